package veldenia.ambi.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.control.FirmwareGrade;
import app.control.Network2;
import app.pages.MainTabsFragment;
import app.pages.MoreFragment;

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
        first.controller.pause().stop().destroy();

        Launcher app = new Launcher();
        assertTrue(Casa.instance == app.casa);
        assertNotNull(app.casa.ui.scannerPage);
        app.screenshot("1-scanner");
        app.run(8);
        app.screenshot("2-main-tabs");
        MainTabsFragment tabs = app.casa.ui.getMainPage();
        assertNotNull(tabs);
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
        assertNull(app.casa.ui.getMainPage());
        assertTrue(app.casa.ui.networksShown);
    }
}
