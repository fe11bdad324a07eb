/*
 * Robolectric tests that drive the More tab of a saved network through Launcher. Each test starts
 * the app, taps a row or button, and then lets the main looper run with app.run or app.runUntil
 * before it checks the fragment manager, the latest dialog or the latest toast. moreTab finds the
 * More fragment through the main tabs' page tag. openRow opens a page from it, and back pops that
 * page again. The order of these calls matters: every row must be tapped while the More tab is on
 * top, so each opened page is closed before the next row is tapped.
 */
package veldenia.ambi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.control.Network2;
import app.control.Profile;
import app.pages.AboutPage;
import app.pages.AddUnitPage;
import app.pages.DevicePage;
import app.pages.GatewayListFragment;
import app.pages.HelpDialog;
import app.pages.MainTabsFragment;
import app.pages.MoreFragment;
import app.pages.NetworkListPage;
import app.pages.NetworkSetupPage;
import app.pages.OtherDevicesPage;
import app.pages.PageHost;
import app.pages.SchedulePage;
import app.pages.SensorListPage;
import app.pages.SettingsPage;
import app.pages.SitesPage;
import app.pages.UserPage;
import veldenia.ambi.model.Domain;
import veldenia.sylvania.R;

/** Jobs of the More tab (6021) of a saved network. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MoreJobsTest {

    /**
     * The More fragment is looked up through the tab host's tag for "MorePage". The cast throws if
     * another fragment type sits under that tag.
     */
    static MoreFragment moreTab(Launcher app) throws InterruptedException {
        MainTabsFragment tabs = app.openTab(6021);
        return (MoreFragment) tabs.findFragment(tabs.getPageTag("MorePage"));
    }

    /** The phone's back key, down and up. */
    static void back(Launcher app) throws InterruptedException {
        // A back key is sent as a down followed by an up, because the activity acts on the back
        // key when the key comes up after a tracked down. The following run(1) lets the fragment
        // pop finish.
        app.casa.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        app.casa.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        app.run(1);
    }

    /** Taps a row of the More tab and returns the page that opened under the tag. */
    static Fragment openRow(Launcher app, int row, String tag) throws InterruptedException {
        // The More tab is looked up again on every call instead of being kept, so each row is read
        // from whichever More fragment is current.
        View view = moreTab(app).getView().findViewById(row);
        // The tag doubles as the assertion message, so a hidden row names the page it should have
        // opened.
        assertEquals(tag, View.VISIBLE, view.getVisibility());
        view.performClick();
        // The wait's result is not checked. If the page never opens, null is returned and the
        // caller's isInstance check fails with "tag: null".
        app.runUntil(2, () -> app.casa.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return app.casa.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void everyRowOpensWhatItNames() throws Exception {
        // Signed in on a domain with gateways enabled, so the account, sites and other devices rows show.
        Launcher app = Launcher.startWithSavedNetwork(network -> {
            Domain domain = network.domain;
            Profile profile = new Profile(domain);
            profile.userId = "u1";
            profile.email = "ann@example.org";
            profile.sessionToken = "s1";
            domain.setProfile(profile);
            domain.gatewaysEnabled = true;
            domain.save();
        });
        // Each entry holds the row's view id, the tag of the page it opens and the class that page
        // must be. The wall switch row is checked only as a PageHost under "SwitchListPage".
        Object[][] rows = {
            {R.id.more_schedules, "SchedulePage", SchedulePage.class},
            {R.id.more_wallswitches, "SwitchListPage", PageHost.class},
            {R.id.more_sensors, "SensorListPage", SensorListPage.class},
            {R.id.more_other_devices, "OtherDevicesPage", OtherDevicesPage.class},
            {R.id.more_gateways, "GatewayListPage", GatewayListFragment.class},
            {R.id.more_network_setup, "NetworkSetupPage", NetworkSetupPage.class},
            {R.id.more_devices, "NearbyDevicesPage", DevicePage.class},
            {R.id.more_networks, "NetworkListPage", NetworkListPage.class},
            {R.id.more_sites, "SiteListPage", SitesPage.class},
            {R.id.more_account, "UserPage", UserPage.class},
            {R.id.more_app_settings, "SettingsPage", SettingsPage.class},
            {R.id.more_about, "AboutPage", AboutPage.class},
        };
        // Closing each page with back keeps the loop on the More tab, so the next row can be found
        // and tapped.
        for (Object[] row : rows) {
            Fragment page = openRow(app, (Integer) row[0], (String) row[1]);
            assertTrue(row[1] + ": " + page, ((Class<?>) row[2]).isInstance(page));
            back(app);
        }
    }

    @Test
    public void helpOfTheMoreTabIsReadAndDismissed() throws Exception {
        Launcher app = Launcher.startWithSavedNetwork(network -> { });
        MoreFragment more = moreTab(app);
        // One run lets the tab finish showing, so the help container carries this fragment as its
        // tag.
        app.run(1);
        View help = app.casa.findViewById(R.id.help_container);
        assertEquals(more, help.getTag());
        help.performClick();
        app.run(1);
        HelpDialog dialog = (HelpDialog) app.casa.getSupportFragmentManager().findFragmentByTag("MoreHelp");
        assertTrue(dialog.getDialog().isShowing());
        // Schedules, switches, sensors, network, nearby devices, networks, app settings, about.
        assertEquals(8, dialog.contentLayout.getChildCount());
        // A tap on the dialog's content closes it. The fragment leaves the manager, and the static
        // showing flag is cleared.
        dialog.contentLayout.performClick();
        app.run(1);
        assertNull(app.casa.getSupportFragmentManager().findFragmentByTag("MoreHelp"));
        assertFalse(HelpDialog.dialogShowing);
    }

    /** The add page's "Enter code": the code typed and OK. */
    private static void enterCode(Launcher app, AddUnitPage page, String code) throws InterruptedException {
        page.getView().findViewById(R.string.addUnit_enterCode).performClick();
        app.run(1);
        // The latest dialog is the code-entry alert. Its text field is the first child of the
        // appcompat custom frame.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.run(1);
    }

    @Test
    public void withBarcodesOnTheWallSwitchListAddsASwitchByItsTypedCode() throws Exception {
        Launcher app = Launcher.startWithSavedNetwork(network -> { });
        Network2 network = app.casa.domain.currentNetwork;
        // The "#barcode" feedback command turns on barcode entry. Its toast stays the latest one
        // until a later code shows a toast of its own.
        FeedbackTest.command(app, FeedbackTest.openFeedback(app), "#barcode");
        // Two back presses return to the More tab before the wall switch row is tapped.
        back(app);
        back(app);
        openRow(app, R.id.more_wallswitches, "SwitchListPage");
        // The add button is found by its "add" tag anywhere in the window, not only in the switch
        // list page.
        app.casa.getWindow().getDecorView().findViewWithTag("add").performClick();
        app.run(1);
        AddUnitPage page = (AddUnitPage) app.casa.getSupportFragmentManager().findFragmentByTag("AddUnitPage");
        app.screenshot("more-add-switch");
        // An empty code is ignored: nothing added, nothing said.
        enterCode(app, page, "");
        assertTrue(network.getUnits().isEmpty());
        // The toast is still the one from "#barcode", which shows that the empty code produced no
        // toast of its own.
        assertEquals("Enocean barcode enabled.", ShadowToast.getTextOfLatestToast());
        // This code carries both the switch id and its OOB key.
        enterCode(app, page, "SwitchID87654321OOBk2");
        assertEquals(1, network.getUnits().size());
        assertEquals("The switch was added.", ShadowToast.getTextOfLatestToast());
        // A code without its OOB key adds the switch too, with no key.
        enterCode(app, page, "SwitchID12345678");
        assertEquals(2, network.getUnits().size());
    }
}
