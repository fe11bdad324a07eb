package veldenia.ambi.gcm;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import b.e.a_2;

import veldenia.ambi.ui.Casa;
import veldenia.core.util.FileProvider;
import veldenia.core.util.Log2;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import f.a.d_2;

import java.io.File;
import java.util.Map;

public class GcmListenerService extends FirebaseMessagingService {
    public FileProvider fileProvider;

    @Override
    public void onCreate() {
        Application app = getApplication();
        // The application must implement d_2, or creating the service fails.
        if (!(app instanceof d_2)) {
            throw new RuntimeException(String.format("%s does not implement %s", app.getClass().getCanonicalName(), d_2.class.getCanonicalName()));
        }

        e.c.a.d.a_2.J(this, (d_2) app);
        super.onCreate();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String from = remoteMessage.j.getString("from");
        // The data map is built once and cached in k. It keeps only String values and skips FCM's
        // own keys, such as "from" and anything under "google." or "gcm.".
        if (remoteMessage.k == null) {
            // keep the string extras that are not FCM's own keys
            Bundle bundle = remoteMessage.j;
            a_2<String, String> pairs = new a_2<>();
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value instanceof String) {
                    String strValue = (String) value;
                    if (key.startsWith("google.") ||
                            key.startsWith("gcm.") ||
                            key.equals("from") ||
                            key.equals("message_type") ||
                            key.equals("collapse_key")) {
                        continue;
                    }
                    pairs.put(key, strValue);
                }
            }
            remoteMessage.k = pairs;
        }
        Map data = remoteMessage.k;

        Log2.info("got message from " + from + " data=" + data);
        String ids = null;
        if (data != null) {
            ids = (String) data.get("network");
        }
        // "w:closed" while gatewayClosed is set never counts as a pending message. It returns even
        // when no gw file exists.
        if (ids != null && ids.equals("w:closed") && gatewayClosed) {
            // A closed gateway brings the app to the front while a gateway file exists
            Context context = getApplicationContext();
            File gw = new File(fileProvider.getDirectory(getApplicationContext()), "gw");
            if (gw.exists()) {
                Intent intent = new Intent(context, Casa.class);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
            return;
        }

        File cache = fileProvider.getDirectory(getApplicationContext());
        // Each message bumps the count even with no ids, which leads to a full refresh later. Ids
        // are appended with a space, so "n:a" then "n:b" gives "n:a n:b". The state is persisted
        // so Gcm.onStart can reload it after the process restarts.
        synchronized (Gcm.lock) {
            Gcm.pendingCount++;
            if (ids != null && !ids.isEmpty()) {
                if (Gcm.pendingIds == null) Gcm.pendingIds = ids;
                else Gcm.pendingIds = Gcm.pendingIds + " " + ids;
            }
            Gcm.storeGcmCount(cache);
        }
    }

    public static boolean gatewayClosed;
}
