package veldenia.ambi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.control.Network2;
import app.pages.GatewayListFragment2;
import app.pages.GatewayPage;
import veldenia.ambi.gateway.bluetooth.LampStandIn;
import veldenia.sylvania.R;

/**
 * Gateway jobs from the start: the More tab of a saved network whose lamp is in reach (the
 * network's Bluetooth link, which the gateway pages' role requests go through), then "Gateways".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GatewayJobsTest {

    /** The saved network's lamp advertises; the network's Bluetooth link picks it. */
    private static Launcher startNearLamp() throws Exception {
        Launcher app = Launcher.startWithSavedNetwork(network -> { });
        Network2 network = app.casa.domain.currentNetwork;
        LampStandIn lamp = new LampStandIn("C0:FF:EE:00:01:01");
        lamp.networkId = Long.parseLong(network.uuid, 16);
        lamp.unitId = 1;
        lamp.advertise(app.adapter());
        assertTrue(app.runUntil(10, () -> network.controller.gateway != null));
        return app;
    }

    private static Fragment page(Launcher app, String tag) {
        return app.casa.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The row of a gateway list that shows the given text. */
    static View row(Fragment page, String text) {
        RecyclerView list = page.getView().findViewById(R.id.gateway_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** More tab, "Gateways", then the cloud gateway row: the network's gateway settings. */
    private static GatewayPage openGatewaySettings(Launcher app) throws Exception {
        app.openTab(6021);
        app.casa.findViewById(R.id.more_gateways).performClick();
        app.run(1);
        Fragment list = page(app, "GatewayListPage");
        assertTrue(String.valueOf(list), list instanceof GatewayListFragment2);
        row(list, "Gateway").performClick();
        app.run(1);
        Fragment settings = page(app, "GatewayPage");
        assertTrue(String.valueOf(settings), settings instanceof GatewayPage);
        return (GatewayPage) settings;
    }

    @Test
    public void openTheGatewaySettingsOfANetwork() throws Exception {
        Launcher app = startNearLamp();
        GatewayPage settings = openGatewaySettings(app);
        app.screenshot("gateway-1-settings");
        assertEquals(app.casa.domain.currentNetwork, settings.domain);
        assertNotNull(row(settings, "Disabled"));
        assertNotNull(row(settings, "Task interval"));
    }
}
