/*
 * Drives FeedbackFragment from the More tab's app settings under Robolectric, with native graphics
 * so screenshots can be taken. Each test fills the page's fields, presses the action bar's Send
 * through send(), and reads what the CloudServer received in its feedback list. Messages such as
 * "#log" act as commands. They change a Domain field or a static flag and show a toast instead of
 * being sent, and one of them rebuilds the activity.
 */
package veldenia.ambi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
import org.robolectric.shadows.ShadowToast;

import app.pages.FeedbackFragment;
import app.util.Log2;
import veldenia.ambi.model.Domain;
import veldenia.sylvania.R;

/** Feedback from the More tab: App settings, Feedback, then the page's Send. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedbackTest {

    /** Opens the feedback page from the More tab's app settings. */
    static FeedbackFragment openFeedback(Launcher app) throws Exception {
        // MoreJobsTest.openRow opens the settings page from its More row.
        View settings = MoreJobsTest.openRow(app, R.id.more_app_settings, "SettingsPage").getView();
        settings.findViewById(R.id.settings_feedback).performClick();
        // The result is not checked; a page that never appears comes back as null from the lookup
        // below.
        app.runUntil(2, () -> app.casa.getSupportFragmentManager().findFragmentByTag("FeedbackPage") != null);
        app.run(1);
        return (FeedbackFragment) app.casa.getSupportFragmentManager().findFragmentByTag("FeedbackPage");
    }

    /** Taps the action bar's Send. */
    static void send(Launcher app) {
        View send = app.casa.getSupportActionBar().getCustomView().findViewById(R.id.actionBarRight);
        // The tag and enabled checks make a wrong or disabled button fail here, instead of a click
        // that does nothing.
        assertEquals("send", send.getTag());
        assertTrue(send.isEnabled());
        send.performClick();
    }

    @Test
    public void sendFeedbackWithDeviceLogAndNetworkDiagnostics() throws Exception {
        // This name is what the diagnostics report for the network.
        Launcher app = Launcher.startWithSavedNetwork(network -> network.name = "Home");
        FeedbackFragment page = openFeedback(app);
        page.emailField.setText("ann@example.org");
        page.messageField.setText("The hall lamp flickers");
        page.detailToggle.setChecked(true);
        app.screenshot("feedback-1-filled");
        send(app);
        // Sending works in the background; the server's feedback list gains the message.
        assertTrue(app.runUntil(10, () -> !app.cloud.feedback.isEmpty()));
        JSONObject sent = app.cloud.feedback.get(0);
        assertEquals("ann@example.org", sent.getString("email"));
        assertEquals("The hall lamp flickers", sent.getString("message"));
        JSONObject diagnostics = sent.getJSONObject("diagnostics");
        // The device's details (the log too where logcat can be read) and the network's diagnostics.
        assertEquals(35, diagnostics.getInt("sdk"));
        assertEquals("Home", diagnostics.getJSONObject("network-null").getString("network"));
        // A sent message closes the page.
        assertTrue(app.runUntil(2, () -> app.casa.getSupportFragmentManager().findFragmentByTag("FeedbackPage") == null));
    }

    @Test
    public void feedbackWithoutEmailIsSentOnlyAfterConfirming() throws Exception {
        Launcher app = Launcher.startWithSavedNetwork(network -> { });
        FeedbackFragment page = openFeedback(app);
        page.messageField.setText("No e-mail from me");
        // With diagnostics off, the sent diagnostics object is empty, length 0 below.
        page.diagnosticToggle.setChecked(false);
        send(app);
        // The e-mail is blank, so Send raises the NoEmailWarning dialog, and nothing is sent until
        // its positive button is pressed.
        app.run(1);
        app.screenshot("feedback-2-no-email");
        assertTrue(app.cloud.feedback.isEmpty());
        DialogFragment warning = (DialogFragment) app.casa.getSupportFragmentManager().findFragmentByTag("NoEmailWarning");
        ((AlertDialog) warning.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(app.runUntil(10, () -> !app.cloud.feedback.isEmpty()));
        JSONObject sent = app.cloud.feedback.get(0);
        // The blank e-mail is sent as an empty string.
        assertEquals("", sent.getString("email"));
        assertEquals("No e-mail from me", sent.getString("message"));
        assertEquals(0, sent.getJSONObject("diagnostics").length());
    }

    /** Types the text into the message field and taps Send; returns the toast shown. */
    static String command(Launcher app, FeedbackFragment page, String text) throws InterruptedException {
        page.messageField.setText(text);
        send(app);
        app.run(1);
        // Only the newest toast is read, so each command must show one for its check to mean
        // anything.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void developerCommandsInTheMessageSetFlagsAndAreNotSent() throws Exception {
        Launcher app = Launcher.startWithSavedNetwork(network -> { });
        FeedbackFragment page = openFeedback(app);
        Domain domain = app.casa.domain;
        // Log2.enabled is static and outlives the test, so its value is read first. The expected
        // toast follows from it, since #log flips it.
        boolean logging = Log2.enabled;
        assertEquals(logging ? "logging off" : "logging on", command(app, page, "#log"));
        assertEquals(!logging, Log2.enabled);
        // "#Beacon", written with a capital letter, is accepted and sets beaconEnabled.
        assertEquals("beacon on", command(app, page, "#Beacon"));
        assertTrue(domain.beaconEnabled);
        assertEquals("Utility features enabled.", command(app, page, "#utility"));
        assertTrue(domain.utilityEnabled);
        assertEquals("Extended gateway enabled.", command(app, page, "#extgw"));
        assertTrue(domain.extendedGateway);
        assertEquals("Enocean barcode enabled.", command(app, page, "#barcode"));
        assertTrue(domain.enoceanBarcode);
        assertEquals("GooglePlayServices disabled.", command(app, page, "#googleplayservices"));
        assertFalse(domain.googlePlayServices);
        assertEquals("Gateway configuration V2 enabled.", command(app, page, "#gateway"));
        assertTrue(domain.gatewayConfigV2);
        // #filter takes the rest of the line as the vendor filter, and #filter alone clears it to
        // null.
        command(app, page, "#filter Acme Lights");
        assertEquals("Acme Lights", domain.vendorFilter);
        command(app, page, "#filter");
        assertNull(domain.vendorFilter);
        // The toast reports the old and new values; extra starts at 0 here.
        assertEquals("Changed extra from 0 to 5", command(app, page, "#extra 5"));
        assertEquals(5, domain.extra);
        // The channel is stored in lower case, and "prod" clears it to null.
        command(app, page, "#update from Beta");
        assertEquals("beta", domain.updateChannel);
        command(app, page, "#update from prod");
        assertNull(domain.updateChannel);
        assertEquals("p 2, m 0.100000", command(app, page, "#f %.2f/10"));
        // Any other word gets a toast starting with "Unrecognized command.".
        assertTrue(command(app, page, "#nothing").startsWith("Unrecognized command."));
        // None of it went to the cloud as feedback, and the page stays open.
        assertTrue(app.cloud.feedback.isEmpty());
        assertNotNull(app.casa.getSupportFragmentManager().findFragmentByTag("FeedbackPage"));
    }

    @Test
    public void theNorthgateThemeCommandHidesItsThemeAndRestartsTheScreen() throws Exception {
        Launcher app = Launcher.startWithSavedNetwork(network -> { });
        FeedbackFragment page = openFeedback(app);
        Domain domain = app.casa.domain;
        // The command is sent like any message; two run steps let the activity be rebuilt.
        page.messageField.setText("#doffices");
        send(app);
        app.run(2);
        assertEquals("Northgate theme is not visible.", ShadowToast.getTextOfLatestToast());
        // The activity was built again in the default theme, which the domain saved as chosen.
        Casa casa = Casa.instance;
        assertTrue(casa != app.casa);
        assertTrue(casa.domain.themeHidden);
        assertEquals(0, casa.domain.getTheme());
        assertTrue(casa.domain.themeSelected);
        assertFalse(casa.domain.isValidTheme(0x26));
        assertEquals(800, casa.getResources().getConfiguration().mcc);
        app.run(1);
        // The page the command was typed on is shown again.
        assertTrue(casa.getSupportFragmentManager().findFragmentByTag("FeedbackPage").isVisible());
        // The recreated activity is stopped, as the launcher stops a previous start, so its timer ends.
        assertTrue(app.controller.get() == casa);
        app.controller.pause().stop();
    }
}
