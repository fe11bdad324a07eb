package veldenia.ambi.gcm;

import android.content.Context;
import android.content.Intent;

import veldenia.ambi.ui.Casa;
import veldenia.core.util.FileProvider;
import app.util.Log2;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import dagger.android.AndroidInjection;

import java.io.File;
import java.util.Map;

public class GcmListenerService extends FirebaseMessagingService {
    public FileProvider fileProvider;

    @Override
    public void onCreate() {
        // The application must implement HasAndroidInjector, or creating the service fails.
        AndroidInjection.inject(this);
        super.onCreate();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String from = remoteMessage.getFrom();
        // The data map is built once and cached by the message. It keeps only String values and
        // skips FCM's own keys, such as "from" and anything under "google." or "gcm.".
        Map data = remoteMessage.getData();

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
