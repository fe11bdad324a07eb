/*
 * Connects the app to Firebase Cloud Messaging and turns received messages into data refreshes.
 * Each start checks Google Play services, requests the messaging token when they are usable,
 * restores the pending count and ids saved in "gcm_count", and then runs syncGcm. The static
 * pendingCount and pendingIds are shared with GcmListenerService, which adds to them for each
 * message, and every access to them in these files holds lock.
 */
package veldenia.ambi.gcm;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import veldenia.ambi.model.Domain;
import veldenia.ambi.ui.Casa;
import veldenia.core.gcm.TokenListener;
import app.control.Network2;
import app.control.Profile;
import app.control.UiRefreshCallback;
import veldenia.core.util.FileProvider;
import app.util.Log2;
import app.util.UiUtils;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.util.Objects;

import org.json.JSONObject;

public class Gcm implements LifecycleObserver {
    public final Casa casa;
    public final Domain domain;
    public final FileProvider fileProvider;

    public FirebaseMessaging firebaseMessaging;
    public String token;

    public Gcm(final Lifecycle lifecycle, final Casa casa, final Domain domain, final FileProvider fileProvider) {
        this.casa = casa;
        this.domain = domain;
        this.fileProvider = fileProvider;
        lifecycle.addObserver(this);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        // Check that Google Play Services are available
        boolean playable = true;
        try {
            int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(casa);
            // 0 means success, and any other code stops the token request.
            if (result != 0) {
                if (GoogleApiAvailability.getInstance().isUserResolvableError(result)) {
                    if (domain.uiVisible) {
                        // The resolution dialog shows only while the UI is visible, and 9000 is
                        // its request code.
                        GoogleApiAvailability.getInstance().getErrorDialog(casa, result, 9000, null).show();
                    }
                } else {
                    Log2.info("This device is not supported.");
                }
                playable = false;
            }
        } catch (Throwable ex) {
            Log2.error("checkPlayServices throw " + ex, ex);
            // Any failure counts as unavailable, but the saved count is still restored below.
            playable = false;
        }
        if (playable) {
            FirebaseMessaging instance;
            instance = FirebaseMessaging.getInstance();
            firebaseMessaging = instance;
            Task<String> tokenTask = instance.getToken();
            tokenTask.addOnCompleteListener(new TokenListener(this));
        } else {
            Log2.info("No valid Google Play Services APK found.");
        }

        synchronized (lock) {
            // This resets first, so when the file yields no JSON, ids stay null and the count
            // stays 0.
            pendingIds = null;
            JSONObject json = UiUtils.readJson(new File(fileProvider.getDirectory(casa), "gcm_count"));
            pendingCount = json != null ? json.optInt("gcmCount", 0) : 0;
            // After a sync the ids key is absent, because org.json's put with a null value removes
            // it, so this then reads null.
            if (json != null) pendingIds = json.optString("ids", null);
        }
        syncGcm();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        if (firebaseMessaging != null) {
            firebaseMessaging = null;
        }
    }

    // Shared with GcmListenerService, which counts the received messages.
    public static final Object lock = new Object();
    /**
     * Counts messages not yet synced: the service adds one per message and syncGcm resets it to 0.
     */
    public static int pendingCount;
    /**
     * Holds the space-separated ids from the messages' network field, for example "n:7 u:3", or
     * null when there are none.
     */
    public static String pendingIds;

    /**
     * Both callers hold lock while calling. Errors are logged and dropped, so the in-memory values
     * stay even if writing fails.
     */
    public static void storeGcmCount(File folder) {
        try {
            JSONObject json = new JSONObject();
            json.put("gcmCount", pendingCount);
            json.put("ids", pendingIds);
            UiUtils.writeJson(new File(folder, "gcm_count"), json);
        } catch (Exception ex) {
            Log2.error("storeGcmCount " + ex, ex);
        }
    }

    public void syncGcm() {
       boolean doSync;
       String ids = null;
        // The pending work is taken and reset under the lock and the zeroed state is saved, while
        // the refreshes below run outside it, so messages arriving meanwhile start a fresh count.
        synchronized (lock) {
            if (pendingCount > 0) {
                Log2.info("gcm syncing " + pendingCount);
                doSync = true;
                ids = pendingIds;
                pendingCount = 0;
                pendingIds = null;
                storeGcmCount(fileProvider.getDirectory(casa));
            } else {
                doSync = false;
            }
        }
        if (doSync) {
            // Only the first id's prefix picks the mode: "n:7 u:3" refreshes network 7 and, if "3"
            // matches the logged-in profile's userId, that profile. Any other or empty value
            // refreshes everything.
            if (ids != null && !ids.isEmpty() && (ids.startsWith("n:") || ids.startsWith("u:"))) {
                // Refresh only the profile and the networks named in the message
                for (String id : ids.split(" ")) {
                    if (id.startsWith("u:")) {
                        String profileId = id.substring(2);
                        if (domain.loggedIn) {
                            Profile profile = domain.profile;
                            // Ids of other users are ignored.
                            if (profile != null && Objects.equals(profileId, profile.userId) && domain.loggedIn) {
                                Profile current = domain.profile;
                                if (current != null) {
                                    domain.cloudConnector.getUser(current, new UiRefreshCallback(domain));
                                }
                            }
                        }
                    } else {
                        // An id without a prefix is used whole as a network id, and networks that
                        // are not found are skipped.
                        if (id.startsWith("n:")) {
                            id = id.substring(2);
                        }
                        Network2 network = domain.findNetwork(id);
                        if (network != null) {
                            network.synchronize(null);
                        }
                    }
                }
            } else {
                for (Network2 network : domain.getNetworks()) {
                    network.synchronize(null);
                }
                if (domain.loggedIn) {
                    Profile profile = domain.profile;
                    if (profile != null) {
                        domain.cloudConnector.getUser(profile, new UiRefreshCallback(domain));
                    }
                }
            }
        }
    }
}
