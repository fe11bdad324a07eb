/*
 * Robolectric tests of how the app starts from what an earlier run saved. Each test first runs a
 * Launcher that saves networks to disk and destroys its activity, then starts a new Launcher and
 * advances it tick by tick with run or runUntil. One saved network leads to the main tabs and
 * their More tab, two lead to the network list with no main page, and none leads to the scan help
 * dialog, which OK closes.
 */
package veldenia.ambi.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.control.FirmwareGrade;
import app.control.Network2;
import app.pages.MainTabsFragment;
import app.pages.MoreFragment;
import app.util.UiUtils;

/** The start: Casa shows the scanner page, then UI's poll opens the main tabs of a network. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void startReachesMainTabs() throws Exception {
        Launcher first = new Launcher();
        Network2 network = first.casa.domain.createNetwork();
        network.initializeNew(FirmwareGrade.FirmwareGradeRegular);
        first.casa.domain.addNetwork(network);
        network.saveToDisk();
        // Destroying the first activity leaves the second start only what saveToDisk wrote.
        first.controller.pause().stop().destroy();

        Launcher app = new Launcher();
        // The static instance must point at the new activity and not at the destroyed one.
        assertTrue(Casa.instance == app.casa);
        assertNotNull(app.casa.ui.scannerPage);
        app.screenshot("1-scanner");
        // Eight ticks give UI's poll time to move from the scanner page to the network's main
        // tabs.
        app.run(8);
        app.screenshot("2-main-tabs");
        MainTabsFragment tabs = app.casa.ui.getMainPage();
        assertNotNull(tabs);
        // The same item id the SitePagesTest more helper selects; one tick lets the tabs build the
        // More page checked below.
        tabs.getNavigationView().setSelectedItemId(6021);
        app.run(1);
        app.screenshot("3-more-tab");
        assertTrue(tabs.findFragment(tabs.getPageTag("MorePage")) instanceof MoreFragment);
    }

    @Test
    public void severalNetworksOpenTheNetworkList() throws Exception {
        Launcher first = new Launcher();
        for (String name : new String[] {"Home", "Office"}) {
            Network2 network = first.casa.domain.createNetwork();
            network.initializeNew(FirmwareGrade.FirmwareGradeRegular);
            network.name = name;
            first.casa.domain.addNetwork(network);
            network.saveToDisk();
        }
        first.controller.pause().stop().destroy();

        Launcher app = new Launcher();
        app.run(6);
        // With two saved networks no network's tabs open; the list is shown instead.
        assertNull(app.casa.ui.getMainPage());
        assertTrue(app.casa.ui.networksShown);
    }

    @Test
    public void nothingFoundShowsTheScanHelpWhichOkCloses() throws Exception {
        // Nothing nearby and no saved network: after more than 10 ticks the scanner offers help.
        Launcher app = new Launcher();
        // runUntil returns false if the help never appears within 20 ticks, so the assertion
        // fails.
        assertTrue(app.runUntil(20, () -> app.casa.getSupportFragmentManager().findFragmentByTag("scanHelp") != null));
        assertTrue(UiUtils.dialogShown);
        UpgradeTest.button(app, "scanHelp", DialogInterface.BUTTON_POSITIVE).performClick();
        app.run(1);
        // OK both clears the shown flag and removes the fragment.
        assertFalse(UiUtils.dialogShown);
        assertNull(app.casa.getSupportFragmentManager().findFragmentByTag("scanHelp"));
        assertNull(app.casa.ui.getMainPage());
    }
}
