package veldenia.ambi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.control.Network2;
import app.pages.NetworkUpgradePage;
import veldenia.ambi.pages.UI;
import veldenia.sylvania.R;

/** Upgrading a network's protocol and firmware (NetworkUpgradePage) and moving it to extended firmware. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    /** Opens the upgrade page as a feature that needs protocol 5 does. */
    static NetworkUpgradePage openUpgrade(Launcher app, Network2 network) throws InterruptedException {
        assertTrue(UI.showUpgradeIfOutdated(network, null, null, 5));
        app.run(1);
        return (NetworkUpgradePage) app.casa.getSupportFragmentManager().findFragmentByTag("NetworkUpgradePage");
    }

    @Test
    public void upgradeWithoutTheCloudShowsTheErrorAndCancelCloses() throws Exception {
        Launcher app = Launcher.startWithSavedNetwork(network -> network.protocolVersion = 4);
        Network2 network = app.casa.domain.currentNetwork;
        // An up-to-date network is not offered the page.
        assertFalse(UI.showUpgradeIfOutdated(network, null, null, 4));
        NetworkUpgradePage page = openUpgrade(app, network);
        app.screenshot("upgrade-1-page");
        // The upgrade refreshes from the cloud first; the cloud cannot be reached.
        app.cloud.stop();
        page.getView().findViewById(R.id.upgrade_start).performClick();
        assertTrue(app.runUntil(10, () -> app.casa.getSupportFragmentManager().findFragmentByTag("upgradeError") != null));
        assertEquals(1, page.upgradeState);
        assertEquals(1f, page.actionButton.getAlpha(), 0f);
        assertEquals(4, network.protocolVersion);
        DialogFragment error = (DialogFragment) app.casa.getSupportFragmentManager().findFragmentByTag("upgradeError");
        ((AlertDialog) error.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PhotosTest.tapBar(app, "cancel");
        app.run(1);
        assertNull(app.casa.getSupportFragmentManager().findFragmentByTag("NetworkUpgradePage"));
    }
}
