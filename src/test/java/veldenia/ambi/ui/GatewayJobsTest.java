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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.tasks.Tasks;

import org.robolectric.shadows.ShadowDialog;

import android.widget.CompoundButton;
import android.widget.EditText;

import app.control.Network2;
import app.pages.IntervalPickerPage;
import app.pages.GatewaySelectionPage;
import veldenia.core.gcm.TokenListener;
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
@Config(qualifiers = "w360dp-h1600dp")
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

    /** The gateway settings' Gateway row opens the choice of gateway mode. */
    private static GatewaySelectionPage chooseMode(Launcher app, GatewayPage settings) throws Exception {
        row(settings, "Gateway").performClick();
        app.run(1);
        Fragment page = page(app, "GatewaySelectionPage");
        assertTrue(String.valueOf(page), page instanceof GatewaySelectionPage);
        return (GatewaySelectionPage) page;
    }

    private static void confirm(Launcher app) throws Exception {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.run(1);
    }

    @Test
    public void chooseThisDeviceAsGatewayThenRemoveIt() throws Exception {
        Launcher app = startNearLamp();
        // Firebase hands the app its push token, which names this device as a gateway.
        new TokenListener(app.casa.ui.gcm).onComplete(Tasks.forResult("fcm-token-1"));
        Network2 network = app.casa.domain.currentNetwork;
        GatewayPage settings = openGatewaySettings(app);
        row(chooseMode(app, settings), "This device").performClick();
        app.run(1);
        assertEquals("fcm-token-1", network.token);
        assertEquals(3, network.getAccessLevel());
        app.screenshot("gateway-2-this-device");
        assertNotNull(row(settings, "This device"));

        row(chooseMode(app, settings), "Disabled").performClick();
        app.run(1);
        confirm(app);
        assertEquals(null, network.token);
        assertEquals(1, network.getAccessLevel());
        assertNotNull(row(settings, "Disabled"));
    }

    private static void enterInDialog(Launcher app, String text) throws Exception {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.scene_name)).setText(text);
        confirm(app);
    }

    private static void toggle(Fragment page, String label) {
        View row = row(page, label);
        CompoundButton button = row.findViewById(R.id.switch_button);
        button.setChecked(!button.isChecked());
    }

    @Test
    public void notificationsExternalGatewayLoggingAndTaskInterval() throws Exception {
        Launcher app = startNearLamp();
        app.casa.domain.externalGatewayEnabled = true;
        new TokenListener(app.casa.ui.gcm).onComplete(Tasks.forResult("fcm-token-2"));
        Network2 network = app.casa.domain.currentNetwork;
        network.email = "owner@example.com";
        GatewayPage settings = openGatewaySettings(app);
        row(chooseMode(app, settings), "This device").performClick();
        app.run(1);

        toggle(settings, "Notifications");
        assertTrue(network.notify);
        toggle(settings, "External gateway");
        assertTrue(network.externalBridgeEnabled);
        assertTrue(network.controller.externalBridgeEnabled);

        row(settings, "Gateway connection").performClick();
        app.run(1);
        enterInDialog(app, "https://bridge.example.com/api");
        app.run(1);
        assertEquals("https://bridge.example.com/api", network.externalBridgeURL);
        assertNotNull(row(settings, "https://bridge.example.com/api"));
        toggle(settings, "Sensors");
        app.run(1);
        assertTrue(network.isOpen());
        toggle(settings, "Extended data");
        app.run(1);
        assertTrue(network.isClosed());

        row(settings, "Task interval").performClick();
        app.run(1);
        IntervalPickerPage picker = (IntervalPickerPage) page(app, "IntervalPickerPage");
        picker.hourPicker.setValue(2);
        picker.minutePicker.setValue(30);
        picker.onClick(app.casa.getWindow().getDecorView().findViewWithTag("done"));
        app.run(1);
        app.screenshot("gateway-3-options");
        assertEquals(150, network.gwT1);
        assertNotNull(row(settings, "2:30"));
    }
}
