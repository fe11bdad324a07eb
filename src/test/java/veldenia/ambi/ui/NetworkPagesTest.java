package veldenia.ambi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.control.FirmwareGrade;
import app.control.Network2;
import app.pages.NetworkListPage;
import veldenia.sylvania.R;

/** The network screens' jobs, from Casa's start against the cloud and Bluetooth stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class NetworkPagesTest {

    /** Saves networks with the given names, starts again and waits for the network list. */
    static Launcher startWithNetworks(String... names) throws Exception {
        Launcher first = new Launcher();
        for (String name : names) {
            Network2 network = first.casa.domain.createNetwork();
            network.initializeNew(FirmwareGrade.FirmwareGradeRegular);
            network.name = name;
            first.casa.domain.addNetwork(network);
            network.saveToDisk();
        }
        first.controller.pause().stop().destroy();
        Launcher app = new Launcher();
        assertTrue(app.runUntil(10, () -> networkList(app) != null && networkList(app).getView() != null));
        app.run(1);
        return app;
    }

    static NetworkListPage networkList(Launcher app) {
        return (NetworkListPage) app.casa.getSupportFragmentManager().findFragmentByTag("showNetworks");
    }

    /** The row of the named network in the list. */
    static View row(NetworkListPage page, String name) {
        ViewGroup list = page.getView().findViewById(R.id.network_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((Network2) row.getTag()).name)) {
                return row;
            }
        }
        return null;
    }

    @Test
    public void listNetworksAndOpenOne() throws Exception {
        Launcher app = startWithNetworks("Home", "Office");
        NetworkListPage page = networkList(app);
        assertEquals(2, ((ViewGroup) page.getView().findViewById(R.id.network_list)).getChildCount());
        row(page, "Office").performClick();
        assertTrue(app.runUntil(5, () -> app.casa.ui.getMainPage() != null));
        assertEquals("Office", app.casa.ui.getMainPage().domain.name);
        assertEquals("Office", app.casa.domain.currentNetwork.name);
    }
}
