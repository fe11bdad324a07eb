package veldenia.ambi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.control.Network2;
import app.util.UiUtils;
import veldenia.ambi.gcm.Gcm;
import veldenia.ambi.gcm.GcmListenerService;
import veldenia.core.util.FileProvider;

/** Push messages as Google's service hands them to GcmListenerService, with Casa started against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Before
    public void clearPushState() {
        Gcm.pendingCount = 0;
        Gcm.pendingIds = null;
        GcmListenerService.gatewayClosed = false;
    }

    /** Hands a message with the given "network" entry (none for null) to a newly created listener service. */
    static void push(String network) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "1234");
        bundle.putString("google.message_id", "0:1");
        bundle.putString("collapse_key", "veldenia");
        if (network != null) {
            bundle.putString("network", network);
        }
        Robolectric.setupService(GcmListenerService.class).onMessageReceived(new RemoteMessage(bundle));
    }

    static File dataDir() {
        return new FileProvider().getDirectory(RuntimeEnvironment.getApplication());
    }

    /** A synced network whose cloud copy was renamed at a newer revision. */
    static Network2 renamedInTheCloud(Launcher app) throws Exception {
        Network2 network = CloudTest.syncNewNetwork(app, "Home");
        // A PUT still under way would replace the stored document: let the syncs settle first.
        assertTrue(app.runUntil(5, () -> network.revision == 2 && !network.isSyncing()));
        app.run(1);
        synchronized (app.cloud) {
            app.cloud.networks.get(network.networkId).put("name", "Renamed").put("revision", 9);
        }
        return network;
    }

    @Test
    public void networkMessageRefreshesTheNetwork() throws Exception {
        Launcher app = new Launcher();
        Network2 network = renamedInTheCloud(app);
        push("n:" + network.networkId);
        assertTrue(app.runUntil(10, () -> "Renamed".equals(network.name) && !network.isSyncing()));
        assertEquals(0, Gcm.pendingCount);
    }

    @Test
    public void messageWithoutIdsRefreshesEveryNetwork() throws Exception {
        Launcher app = new Launcher();
        Network2 network = renamedInTheCloud(app);
        push(null);
        assertTrue(app.runUntil(10, () -> "Renamed".equals(network.name) && !network.isSyncing()));
    }

    @Test
    public void userMessageRefreshesTheProfile() throws Exception {
        Launcher app = new Launcher();
        CloudTest.signIn(app);
        app.cloud.accounts.get("ann@example.org").put("firstName", "Anna");
        push("u:u1");
        assertTrue(app.runUntil(10, () -> "Anna".equals(app.casa.domain.profile.firstName)));
    }

    @Test
    public void closedGatewayBringsCasaToTheFront() throws Exception {
        Launcher app = new Launcher();
        GcmListenerService.gatewayClosed = true;
        new File(dataDir(), "gw").createNewFile();
        shadowOf(app.casa.getApplication()).clearNextStartedActivities();
        push("w:closed");
        Intent intent = shadowOf(app.casa.getApplication()).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(Casa.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.hasCategory(Intent.CATEGORY_HOME));
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(0, Gcm.pendingCount);
    }

    @Test
    public void messagesWhileStoppedAreKeptAndReplayedAtTheNextStart() throws Exception {
        // The start itself also refreshes the networks and the profile, so what shows the replay is
        // the kept file: read back by Gcm.onStart (the static count is cleared) and consumed.
        // Returning with the account page open used to crash in UserPage.validateNoEmoji.
        Launcher app = new Launcher();
        CloudTest.signIn(app);
        app.controller.pause().stop();
        app.cloud.accounts.get("ann@example.org").put("firstName", "Anna");
        push("u:u1");
        JSONObject kept = UiUtils.readJson(new File(dataDir(), "gcm_count"));
        assertEquals(1, kept.getInt("gcmCount"));
        assertEquals("u:u1", kept.getString("ids"));
        Gcm.pendingCount = 0;  // as after a process restart: only the file is left
        Gcm.pendingIds = null;
        app.controller.start();
        assertTrue(app.runUntil(10, () -> "Anna".equals(app.casa.domain.profile.firstName)));
        assertEquals(0, UiUtils.readJson(new File(dataDir(), "gcm_count")).getInt("gcmCount"));
    }

    @Test
    public void parsingRules() throws Exception {
        // Ids join with a space; a message without "network" still counts; "w:closed" counts
        // while no gateway is closed; FCM's own keys never reach the data map.
        Launcher app = new Launcher();
        app.controller.pause().stop();
        push("n:a");
        push("n:b");
        push(null);
        push("w:closed");
        JSONObject kept = UiUtils.readJson(new File(dataDir(), "gcm_count"));
        assertEquals(4, kept.getInt("gcmCount"));
        assertEquals("n:a n:b w:closed", kept.getString("ids"));
        Bundle bundle = new Bundle();
        bundle.putString("google.x", "1");
        bundle.putString("from", "1234");
        bundle.putString("network", "n:a");
        assertEquals(java.util.Map.of("network", "n:a"), new RemoteMessage(bundle).getData());
    }
}
