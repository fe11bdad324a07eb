package veldenia.ambi.ui;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.tasks.Tasks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import veldenia.core.gcm.TokenListener;

/** The push token and the phone's connectivity, with Casa started against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    @Test
    public void pushTokenReachesTheCloudWithTheLogin() throws Exception {
        // Google's service completes the token task that Gcm.onStart asked for.
        Launcher app = new Launcher();
        new TokenListener(app.casa.ui.gcm).onComplete(Tasks.forResult("fcm-token-1"));
        assertEquals("fcm-token-1", app.casa.domain.token);
        CloudTest.signIn(app);
        assertEquals("fcm-token-1", app.cloud.pushTokens.get("u1"));
    }
}
