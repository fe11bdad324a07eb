/*
 * Checks that an NFC tag delivered while the NFC page is open adds a switch to the saved network
 * and closes the page. Delivering the same tag again adds nothing and shows an error dialog.
 * Confirming that dialog closes the page. The tag helper builds the NDEF intent that each delivery
 * passes to the activity controller.
 */
package veldenia.ambi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.control.Network2;
import app.pages.NfcSettingsFragment;

/** Adding a switch or sensor by holding its NFC tag to the phone while the NFC page is open. */
@RunWith(RobolectricTestRunner.class)
public class NfcTest {

    /** The tag of a switch, as the phone's NFC foreground dispatch hands it to Casa. */
    static Intent tag(String code) {
        // The code string's bytes, in the platform's default charset, become the payload of a
        // single plain-text MIME record.
        NdefMessage message = new NdefMessage(NdefRecord.createMime("text/plain", code.getBytes()));
        // The messages extra is an array, here holding that one message.
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {message});
    }

    @Test
    public void aSwitchTagAddsTheSwitchAndATagAlreadyAddedIsRefused() throws Exception {
        Launcher app = Launcher.startWithSavedNetwork(network -> { });
        Network2 network = app.casa.domain.currentNetwork;
        // The page as the add-switch page's scan opens it (BarcodeScanAction).
        app.casa.ui.openNfcPage(network, null, null, false);
        // Lets queued work run so the opened page is in the fragment manager before it is looked
        // up.
        app.run(1);
        assertTrue(app.casa.getSupportFragmentManager().findFragmentByTag("DolphinNfcPage") instanceof NfcSettingsFragment);
        app.controller.newIntent(tag("SwitchID87654321OOBk2"));
        app.run(1);
        // The network started empty, so exactly one unit proves the tag was read once.
        assertEquals(1, network.getUnits().size());
        assertEquals("Switch", network.getUnits().get(0).name());
        assertNull(app.casa.getSupportFragmentManager().findFragmentByTag("DolphinNfcPage"));

        // Reopened with the last flag set to true, unlike the first opening.
        app.casa.ui.openNfcPage(network, null, null, true);
        app.run(1);
        app.controller.newIntent(tag("SwitchID87654321OOBk2"));
        app.run(1);
        // The count stays at 1 because the repeated tag is refused rather than added twice.
        assertEquals(1, network.getUnits().size());
        DialogFragment error = (DialogFragment) app.casa.getSupportFragmentManager().findFragmentByTag("DolphinError");
        ((AlertDialog) error.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.run(1);
        // Confirming the error also removes the NFC page.
        assertNull(app.casa.getSupportFragmentManager().findFragmentByTag("DolphinNfcPage"));
    }
}
