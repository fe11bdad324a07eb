package veldenia.ambi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.pages.FeedbackFragment;
import veldenia.sylvania.R;

/** Feedback from the More tab: App settings, Feedback, then the page's Send. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedbackTest {

    /** Opens the feedback page from the More tab's app settings. */
    static FeedbackFragment openFeedback(Launcher app) throws Exception {
        View settings = MoreJobsTest.openRow(app, R.id.more_app_settings, "SettingsPage").getView();
        settings.findViewById(R.id.settings_feedback).performClick();
        app.runUntil(2, () -> app.casa.getSupportFragmentManager().findFragmentByTag("FeedbackPage") != null);
        app.run(1);
        return (FeedbackFragment) app.casa.getSupportFragmentManager().findFragmentByTag("FeedbackPage");
    }

    /** Taps the action bar's Send. */
    static void send(Launcher app) {
        View send = app.casa.getSupportActionBar().getCustomView().findViewById(R.id.actionBarRight);
        assertEquals("send", send.getTag());
        assertTrue(send.isEnabled());
        send.performClick();
    }

    @Test
    public void sendFeedbackWithDeviceLogAndNetworkDiagnostics() throws Exception {
        Launcher app = Launcher.startWithSavedNetwork(network -> network.name = "Home");
        FeedbackFragment page = openFeedback(app);
        page.emailField.setText("ann@example.org");
        page.messageField.setText("The hall lamp flickers");
        page.detailToggle.setChecked(true);
        app.screenshot("feedback-1-filled");
        send(app);
        assertTrue(app.runUntil(10, () -> !app.cloud.feedback.isEmpty()));
        JSONObject sent = app.cloud.feedback.get("1");
        assertEquals("ann@example.org", sent.getString("email"));
        assertEquals("The hall lamp flickers", sent.getString("message"));
        JSONObject diagnostics = sent.getJSONObject("diagnostics");
        // The device's details (the log too where logcat can be read) and the network's diagnostics.
        assertEquals(35, diagnostics.getInt("sdk"));
        assertEquals("Home", diagnostics.getJSONObject("network-null").getString("network"));
        assertTrue(app.runUntil(2, () -> app.casa.getSupportFragmentManager().findFragmentByTag("FeedbackPage") == null));
    }

    @Test
    public void feedbackWithoutEmailIsSentOnlyAfterConfirming() throws Exception {
        Launcher app = Launcher.startWithSavedNetwork(network -> { });
        FeedbackFragment page = openFeedback(app);
        page.messageField.setText("No e-mail from me");
        page.diagnosticToggle.setChecked(false);
        send(app);
        app.run(1);
        app.screenshot("feedback-2-no-email");
        assertTrue(app.cloud.feedback.isEmpty());
        DialogFragment warning = (DialogFragment) app.casa.getSupportFragmentManager().findFragmentByTag("NoEmailWarning");
        ((AlertDialog) warning.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(app.runUntil(10, () -> !app.cloud.feedback.isEmpty()));
        JSONObject sent = app.cloud.feedback.get("1");
        assertEquals("", sent.getString("email"));
        assertEquals("No e-mail from me", sent.getString("message"));
        assertEquals(0, sent.getJSONObject("diagnostics").length());
    }
}
