/*
 * Robolectric tests for the network screens: the list, creation, setup, sharing and keys, history
 * backups, users, invitations and sites. startWithNetworks and startWithCloudNetwork save networks
 * with a first Launcher, end that activity, and start a second Launcher that loads them.
 * startWithCloudNetwork passes the first launcher's cloud object to the second, so the sign-in and
 * the synced network carry over. Tests act through tap (a synthetic nav-bar button), choose (a
 * menu item) and tapRow (a list row), or through direct clicks. They advance with run or runUntil,
 * then assert on Network2 fields and on the maps of app.cloud: networks, acl, sessions, history,
 * sites and accounts.
 */
package veldenia.ambi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.widget.EditText;
import android.widget.TextView;
import android.widget.LinearLayout;

import app.control.AccessRole;
import app.control.FirmwareGrade;
import app.control.KeyList;
import app.control.Network2;
import app.control.NetworkMode;
import app.control.Profile;
import app.control.Site;
import app.control.Unit;
import app.control.UnitAddress;
import app.control.NetworkType;
import app.pages.KeyPageFragment;
import app.pages.MainTabsFragment;
import app.pages.MenuDialog;
import app.pages.MoreFragment;
import app.pages.NetworkHistoryPage;
import app.pages.NetworkListPage;
import app.pages.NetworkPage;
import app.pages.NetworkSetupPage;
import app.pages.Popover;
import app.pages.RolePageFragment;
import app.pages.SitePage;
import app.pages.UnitPage;
import app.pages.UserPage;
import app.pages.UserPrivilegesPage;
import lighting.core.device.VirtualDevice;
import veldenia.ambi.pages.UI;
import veldenia.sylvania.R;

/** The network screens' jobs, from Casa's start against the cloud and Bluetooth stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class NetworkPagesTest {

    /** Saves networks with the given names, starts again and waits for the network list. */
    static Launcher startWithNetworks(String... names) throws Exception {
        // The first Launcher only writes the networks. Each one is created, initialised for the
        // regular grade, named, added to the domain and saved to disk, in that order.
        Launcher first = new Launcher();
        for (String name : names) {
            Network2 network = first.casa.domain.createNetwork();
            network.initializeNew(FirmwareGrade.FirmwareGradeRegular);
            network.name = name;
            first.casa.domain.addNetwork(network);
            network.saveToDisk();
        }
        // The first activity is taken through pause, stop and destroy before the second Launcher
        // starts, so the second start works from what saveToDisk wrote.
        first.controller.pause().stop().destroy();
        Launcher app = new Launcher();
        // The wait covers both the fragment and its view, because row and the other helpers read
        // getView() at once. It allows up to 20 where the other starts allow 10.
        assertTrue(app.runUntil(20, () -> networkList(app) != null && networkList(app).getView() != null));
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
            // Every row's tag is expected to be a Network2, and any other tag would throw a
            // ClassCastException. With duplicate names the first row wins, and a missing name
            // gives null.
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
        // Tapping a row opens that network's main page and makes it the domain's current network.
        assertTrue(app.runUntil(5, () -> app.casa.ui.getMainPage() != null));
        assertEquals("Office", app.casa.ui.getMainPage().domain.name);
        assertEquals("Office", app.casa.domain.currentNetwork.name);
    }

    /** Taps a nav-bar button of a page: the pages compare the tag with ==. */
    static void tap(Popover page, String tag) {
        // The view is never attached; it only carries the tag. Java interns string literals, so
        // the literal passed here is the same object as an equal literal in the page's code, and
        // the page's == comparison matches.
        View button = new View(page.getContext());
        button.setTag(tag);
        page.onClick(button);
    }

    /** Picks an item of the menu shown under the tag. */
    static void choose(Launcher app, String menuTag, int item) throws Exception {
        // The menu must already be shown under menuTag. Otherwise the lookup is null and the call
        // throws.
        MenuDialog menu = (MenuDialog) app.casa.getSupportFragmentManager().findFragmentByTag(menuTag);
        menu.content.findViewById(item).performClick();
        app.run(1);
    }

    /** Taps the row of a page's list whose tag is the given value (a network type or mode). */
    static void tapRow(Launcher app, String pageTag, Object value) throws Exception {
        Popover page = (Popover) app.casa.getSupportFragmentManager().findFragmentByTag(pageTag);
        // findViewWithTag matches with equals, so an enum value such as NetworkTypeProtected finds
        // the row tagged with it.
        page.getView().findViewById(R.id.network_type_list).findViewWithTag(value).performClick();
        app.run(1);
    }

    /**
     * From the network list: add, the regular grade, then the new network's fields, the sharing
     * type Protected (NetworkTypePage), radio mode 1M (NetworkModePage) and channels 5 and 30.
     */
    static NetworkPage fillNewNetwork(Launcher app, String managerPassword) throws Exception {
        networkList(app).getView().findViewById(R.id.networks_add).performClick();
        app.run(1);
        // Picking the regular grade in the "SelectNetworkType" menu opens NetworkPage for a new
        // network.
        choose(app, "SelectNetworkType", R.string.devices_firmwareRegular);
        NetworkPage page = (NetworkPage) app.casa.getSupportFragmentManager().findFragmentByTag("NetworkPage");
        page.nameField.setText("Garden");
        page.emailField.setText("ann@example.org");
        page.typeText.performClick();
        app.run(1);
        tapRow(app, "NetworkTypePage", NetworkType.NetworkTypeProtected);
        page.managerPasswordField.setText(managerPassword);
        page.guestPasswordField.setText("Guest-Pass2");
        ((View) page.modeText.getParent()).performClick();
        app.run(1);
        tapRow(app, "NetworkModePage", NetworkMode.NetworkMode1M);
        // The pickers hold values one below the channel number. createANetwork asserts that 4 and
        // 29 give channels 5 and 30.
        page.channel0Picker.setValue(4);
        page.channel1Picker.setValue(29);
        return page;
    }

    @Test
    public void createANetwork() throws Exception {
        Launcher app = startWithNetworks("Home", "Office");
        NetworkPage page = fillNewNetwork(app, "Mgr-pass1");
        assertEquals(NetworkType.NetworkTypeProtected, page.networkType);
        tap(page, "save");
        // Saving first makes the network findable by name. Only later does it get a cloud id and
        // finish syncing, so the two waits are separate.
        assertTrue(app.runUntil(10, () -> app.casa.domain.findNetworkByName("Garden", false) != null));
        Network2 network = app.casa.domain.findNetworkByName("Garden", false);
        assertTrue(app.runUntil(10, () -> network.networkId != null && !network.isSyncing()));
        assertEquals(NetworkMode.NetworkMode1M, network.mode);
        // The two channels are packed into one int, the first in the low byte and the second
        // shifted up by 8: 5 | 30 << 8 = 5 + 7680 = 7685.
        assertEquals(5 | 30 << 8, network.channels);
        assertEquals("Mgr-pass1", network.managerPassword);
        // The cloud's networks map is keyed by the id the sync gave the network.
        JSONObject stored = app.cloud.networks.get(network.networkId);
        assertEquals("Garden", stored.getString("name"));
        assertEquals("ann@example.org", stored.getString("email"));
        // The page closes and its caller, the start's scanner page, opens the new network.
        assertTrue(app.runUntil(5, () -> app.casa.ui.getMainPage() != null));
        assertEquals(network, app.casa.domain.currentNetwork);
    }

    @Test
    public void aWeakManagerPasswordIsRefused() throws Exception {
        Launcher app = startWithNetworks("Home", "Office");
        NetworkPage page = fillNewNetwork(app, "secret");
        // The strength check already marks the password invalid before save is tapped.
        assertTrue(page.managerPasswordStrength.isInvalid());
        tap(page, "save");
        // After a fixed run, neither the app nor the cloud holds the network, and the password
        // field shows an error.
        app.run(2);
        assertNull(app.casa.domain.findNetworkByName("Garden", false));
        assertNotNull(page.managerPasswordField.getError());
        assertTrue(app.cloud.networks.isEmpty());
    }

    /** Starts on the main tabs of a saved protected network, synced to the cloud stand-in. */
    static Launcher startWithCloudNetwork() throws Exception {
        return startWithCloudNetwork(false);
    }

    /** The same, after a first start where the account page signed in (kept for the next start). */
    static Launcher startWithCloudNetwork(boolean signIn) throws Exception {
        Launcher first = new Launcher();
        // Signing in happens before the network is made, so the account is in place when the
        // second start loads.
        if (signIn) {
            CloudTest.signIn(first);
        }
        Network2 network = first.casa.domain.createNetwork();
        network.initializeNew(FirmwareGrade.FirmwareGradeRegular);
        network.name = "Home";
        network.setNetworkType(NetworkType.NetworkTypeProtected);
        network.email = "ann@example.org";
        network.managerPassword = "Mgr-pass1";
        network.guestPassword = "Guest-Pass2";
        first.casa.domain.addNetwork(network);
        network.saveToDisk();
        first.controller.pause().stop().destroy();
        // The second Launcher shares the first one's cloud object, so the signed-in account and
        // any cloud records from the first start are still there.
        Launcher app = new Launcher(first.cloud);
        assertTrue(app.runUntil(10, () -> app.casa.ui.getMainPage() != null));
        app.run(1);
        Network2 current = app.casa.domain.currentNetwork;
        // An explicit sync gives the network its cloud id. Tests that use the cloud wait for that
        // id and for the sync to end.
        current.synchronize(null);
        assertTrue(app.runUntil(10, () -> current.networkId != null && !current.isSyncing()));
        return app;
    }

    /** The More tab's "Network setup" row, after the role check, opens NetworkSetupPage. */
    static NetworkSetupPage openNetworkSetup(Launcher app) throws Exception {
        MainTabsFragment tabs = app.openTab(6021);
        MoreFragment more = (MoreFragment) tabs.findFragment(tabs.getPageTag("MorePage"));
        // When the role check asks for a password instead of opening the page, the lookup below
        // returns null. roleCheckAsksAGuestForTheManagerPassword relies on that.
        more.getView().findViewById(R.id.more_network_setup).performClick();
        app.run(1);
        return (NetworkSetupPage) app.casa.getSupportFragmentManager().findFragmentByTag("NetworkSetupPage");
    }

    /** A row of the network setup page opens the network page. */
    static NetworkPage openSetupRow(Launcher app, int row) throws Exception {
        // This helper assumes the setup page opened. A null page throws here.
        openNetworkSetup(app).getView().findViewById(row).performClick();
        app.run(1);
        return (NetworkPage) app.casa.getSupportFragmentManager().findFragmentByTag("NetworkPage");
    }

    @Test
    public void editAndSaveNetworkSettings() throws Exception {
        Launcher app = startWithCloudNetwork();
        Network2 network = app.casa.domain.currentNetwork;
        NetworkPage page = openSetupRow(app, R.id.more_network_setup_settings);
        // The settings row opens the network page in mode 3, and the sharing row opens it in mode
        // 4.
        assertEquals(3, page.mode);
        page.nameField.setText("Cottage");
        page.showNearbyToggle.performClick();
        tap(page, "save");
        // The wait reads the name from the cloud document, which shows that the save was sent and
        // not only applied locally.
        assertTrue(app.runUntil(10, () -> "Cottage".equals(app.cloud.networks.get(network.networkId).optString("name"))));
        assertEquals("Cottage", network.name);
        // The network page closes after saving, but NetworkSetupPage stays in the fragment
        // manager, so its history row can be tapped below.
        assertTrue(app.runUntil(5, () -> !page.isAdded()));
        // The save made the next sync log in with the manager password, the creator's
        // administrator password: History opens without asking for a password.
        network.synchronize(null);
        // The wait is on needsRelogin being cleared, which shows that the sync's login succeeded.
        assertTrue(app.runUntil(10, () -> !network.needsRelogin && !network.isSyncing()));
        View setup = app.casa.getSupportFragmentManager().findFragmentByTag("NetworkSetupPage").getView();
        setup.findViewById(R.id.more_network_setup_history).performClick();
        app.run(1);
        assertNotNull(app.casa.getSupportFragmentManager().findFragmentByTag("NetworkHistoryPage"));
    }

    @Test
    public void refreshTheNetworkStartsANewGeneration() throws Exception {
        Launcher app = startWithCloudNetwork();
        Network2 network = app.casa.domain.currentNetwork;
        // The generation is read before the refresh, so the wait can require exactly one step up.
        int generation = network.generation;
        NetworkSetupPage page = openNetworkSetup(app);
        View refresh = page.getView().findViewById(R.id.more_network_setup_refresh);
        refresh.performClick();
        // Checking for exactly one step up fails if the refresh runs twice or not at all.
        assertTrue(app.runUntil(10, () -> network.generation == generation + 1));
        // The row is used up until the page opens again.
        assertFalse(refresh.isEnabled());
    }

    @Test
    public void makeANetworkPrivate() throws Exception {
        Launcher app = startWithCloudNetwork();
        Network2 network = app.casa.domain.currentNetwork;
        // The id is kept here because leaving the cloud sets networkId to null.
        String cloudId = network.networkId;
        NetworkPage page = openSetupRow(app, R.id.more_network_setup_sharing);
        assertEquals(4, page.mode);
        page.typeText.performClick();
        app.run(1);
        tapRow(app, "NetworkTypePage", NetworkType.NetworkTypePrivate);
        // The warning, then the alert that the network leaves the cloud.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.run(1);
        assertEquals(NetworkType.NetworkTypePrivate, page.networkType);
        tap(page, "save");
        app.run(1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The network leaves the cloud: its local id is cleared, and the cloud no longer holds the
        // old id.
        assertTrue(app.runUntil(10, () -> network.networkId == null));
        assertFalse(app.cloud.networks.containsKey(cloudId));
        assertEquals(NetworkType.NetworkTypePrivate, network.networkType);
    }

    /**
     * The start's network list with "Home" and "Office"; Office is made protected and synced to
     * the cloud, so the app holds it as its admin with a cloud id.
     */
    static Launcher startWithSharedOffice() throws Exception {
        Launcher app = startWithNetworks("Home", "Office");
        Network2 office = app.casa.domain.findNetworkByName("Office", false);
        // Office is loaded from disk as a regular network. It gets a sharing type and passwords
        // here, and the sync then creates it in the cloud.
        office.setNetworkType(NetworkType.NetworkTypeProtected);
        office.managerPassword = "Mgr-pass1";
        office.guestPassword = "Guest-Pass2";
        office.synchronize(null);
        assertTrue(app.runUntil(10, () -> office.networkId != null && !office.isSyncing()));
        return app;
    }

    /** Long-presses the network's row in the list and picks the menu item. */
    static void longPressAndChoose(Launcher app, String name, int item) throws Exception {
        // If the named row is missing, row returns null and the long-press throws.
        row(networkList(app), name).performLongClick();
        app.run(1);
        choose(app, "Network", item);
    }

    static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void deleteANetworkWithItsCode() throws Exception {
        Launcher app = startWithSharedOffice();
        Network2 office = app.casa.domain.findNetworkByName("Office", false);
        String cloudId = office.networkId;
        longPressAndChoose(app, "Office", R.string.btn_delete);
        // The dialog asks for the code it shows at the end of its message.
        AlertDialog dialog = latestAlert();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // (?s) lets the lazy .*? cross line breaks. (\d+)\D*$ then takes the last run of digits
        // with only non-digits after it, and the whole message is replaced by that run. For
        // example, "Type 4821 to delete." gives "4821". A message without digits is left
        // unchanged.
        String code = message.replaceAll("(?s).*?(\\d+)\\D*$", "$1");
        ((EditText) dialog.findViewById(R.id.resetemail)).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(app.runUntil(10, () -> !app.cloud.networks.containsKey(cloudId)));
        assertTrue(app.runUntil(5, () -> row(networkList(app), "Office") == null));
        assertNull(app.casa.domain.findNetworkByName("Office", false));
    }

    @Test
    public void forgetASharedNetwork() throws Exception {
        Launcher app = startWithSharedOffice();
        String cloudId = app.casa.domain.findNetworkByName("Office", false).networkId;
        longPressAndChoose(app, "Office", R.string.btn_forget);
        // Forgetting involves no cloud call, so one run is enough before the list is checked.
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.run(1);
        assertNull(row(networkList(app), "Office"));
        assertNull(app.casa.domain.findNetworkByName("Office", false));
        // Only this app forgets it: the cloud keeps the network.
        assertTrue(app.cloud.networks.containsKey(cloudId));
    }

    @Test
    public void reloginToASharedNetwork() throws Exception {
        Launcher app = startWithSharedOffice();
        Network2 office = app.casa.domain.findNetworkByName("Office", false);
        // The admin session is kept so the test can show that the re-login replaced it.
        String adminSession = office.session;
        longPressAndChoose(app, "Office", R.string.btn_relogin);
        AlertDialog dialog = latestAlert();
        ((EditText) dialog.findViewById(R.id.password)).setText("Guest-Pass2");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(app.runUntil(10, () -> office.role == AccessRole.RoleUser));
        assertFalse(adminSession.equals(office.session));
        // The cloud records every session, and the one made by the re-login must end in ":1".
        assertTrue(app.cloud.sessions.get(office.session).endsWith(":1"));
    }

    /** The history list's row that shows the text, or null. */
    static View historyRow(NetworkHistoryPage page, String text) {
        ViewGroup list = page.getView().findViewById(R.id.network_history_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            // The null check skips rows without a setting label. contentEquals compares the text
            // whatever CharSequence type the label holds.
            TextView label = list.getChildAt(i).findViewById(R.id.setting_label);
            if (label != null && text.contentEquals(label.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The network history page, opened from the setup page, after a backup with the description. */
    static NetworkHistoryPage backUp(Launcher app, String description) throws Exception {
        openNetworkSetup(app).getView().findViewById(R.id.more_network_setup_history).performClick();
        app.run(1);
        NetworkHistoryPage page = (NetworkHistoryPage) app.casa.getSupportFragmentManager().findFragmentByTag("NetworkHistoryPage");
        // The row text comes from the same string resource the page uses, so the match does not
        // depend on the text itself.
        String create = app.casa.getString(R.string.networkHistory_createBackup);
        // The history list loads after the page opens, so the create row is waited for.
        assertTrue(app.runUntil(5, () -> historyRow(page, create) != null));
        // Back up with a description: the list is loaded again and shows the backup.
        historyRow(page, create).performClick();
        app.run(1);
        AlertDialog dialog = latestAlert();
        ((EditText) dialog.findViewById(R.id.edit_backup_description)).setText(description);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the backup, the list is loaded again from the cloud, and a row with the
        // description shows that the backup was stored.
        assertTrue(app.runUntil(10, () -> historyRow(page, description) != null));
        return page;
    }

    @Test
    public void networkHistoryBackupAndRestore() throws Exception {
        Launcher app = startWithCloudNetwork();
        Network2 network = app.casa.domain.currentNetwork;
        NetworkHistoryPage page = backUp(app, "Before the party");

        // A later change, then the backup restored: the sync brings its copy back.
        network.setName("Party");
        network.synchronize(null);
        assertTrue(app.runUntil(10, () -> "Party".equals(app.cloud.networks.get(network.networkId).optString("name"))));
        historyRow(page, "Before the party").performClick();
        app.run(1);
        choose(app, "SelectNetworkAction", R.string.networkHistory_restoreRestore);
        // The restored copy still has the name "Home" from startWithCloudNetwork.
        assertTrue(app.runUntil(10, () -> "Home".equals(network.name)));
    }

    @Test
    public void aFailedRestoreIsToldAndItsButtonLoadsTheHistoryAgain() throws Exception {
        Launcher app = startWithCloudNetwork();
        Network2 network = app.casa.domain.currentNetwork;
        String backup = "Before the move";
        NetworkHistoryPage page = backUp(app, backup);
        // The cloud lost the backup meanwhile: its restore fails, and OK shows the list as it is now.
        app.cloud.history.get(network.networkId).clear();
        historyRow(page, backup).performClick();
        app.run(1);
        choose(app, "SelectNetworkAction", R.string.networkHistory_restoreRestore);
        // The failure is shown under the fragment tag "networkRestore", and its positive button
        // loads the list again.
        assertTrue(app.runUntil(10, () -> app.casa.getSupportFragmentManager().findFragmentByTag("networkRestore") != null));
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(app.runUntil(10, () -> historyRow(page, backup) == null));
    }

    /** The key rows of the network page, by their labels. */
    static java.util.List<String> keyNames(NetworkPage page) {
        ViewGroup keys = page.getView().findViewById(R.id.network_page_pw_container);
        java.util.List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < keys.getChildCount(); i++) {
            // Each child of the key container is assumed to have a network_item_label TextView.
            names.add(((TextView) keys.getChildAt(i).findViewById(R.id.network_item_label)).getText().toString());
        }
        return names;
    }

    static KeyList.KeyEntry keyEntry(NetworkPage page, String name) {
        // The entries come back untyped, so each one is cast to KeyEntry. The first entry with the
        // name wins, and null means there is none.
        for (Object entry : page.keyList.getEntries()) {
            if (name.equals(((KeyList.KeyEntry) entry).name)) {
                return (KeyList.KeyEntry) entry;
            }
        }
        return null;
    }

    static KeyPageFragment keyPage(Launcher app) {
        return (KeyPageFragment) app.casa.getSupportFragmentManager().findFragmentByTag("KeyPage");
    }

    @Test
    public void createAndEditANetworkKey() throws Exception {
        Launcher app = startWithNetworks("Home", "Office");
        networkList(app).getView().findViewById(R.id.networks_add).performClick();
        app.run(1);
        // This test uses the extended grade, unlike fillNewNetwork.
        choose(app, "SelectNetworkType", R.string.devices_firmwareExtended);
        NetworkPage page = (NetworkPage) app.casa.getSupportFragmentManager().findFragmentByTag("NetworkPage");
        page.typeText.performClick();
        app.run(1);
        tapRow(app, "NetworkTypePage", NetworkType.NetworkTypeProtected);
        // The type added its admin and user keys.
        int before = page.keyList.getEntries().size();

        // A new admin key: a weak password is refused first.
        page.getView().findViewById(R.id.network_page_addpw).performClick();
        app.run(1);
        KeyPageFragment key = keyPage(app);
        key.nameInput.setText("Owner");
        key.passwordInput.setText("owner");
        // The role row is found by its AccessRole tag.
        key.getView().findViewById(R.id.key_page_role_container).findViewWithTag(AccessRole.RoleAdmin).performClick();
        tap(key, "done");
        // With the weak password, done leaves the key page open and puts an error on the password
        // field. The same page object is then reused.
        assertNotNull(key.passwordInput.getError());
        key.passwordInput.setText("Own-pass1");
        tap(key, "done");
        app.run(1);
        assertEquals(before + 1, keyNames(page).size());
        assertTrue(keyNames(page).contains("Owner"));
        assertEquals(AccessRole.RoleAdmin, keyEntry(page, "Owner").role);
        assertEquals("Own-pass1", keyEntry(page, "Owner").password);

        // Tapping its row edits it.
        ViewGroup keys = page.getView().findViewById(R.id.network_page_pw_container);
        // keyNames reads the rows in their order, so a label's index is also its row's index in
        // the container.
        keys.getChildAt(keyNames(page).indexOf("Owner")).performClick();
        app.run(1);
        key = keyPage(app);
        assertEquals("Owner", key.nameInput.getText().toString());
        key.nameInput.setText("Ann");
        tap(key, "done");
        app.run(1);
        assertEquals(before + 1, keyNames(page).size());
        assertTrue(keyNames(page).contains("Ann"));
        assertFalse(keyNames(page).contains("Owner"));
        assertEquals(AccessRole.RoleAdmin, keyEntry(page, "Ann").role);

        // The type's admin key is deleted; the save asks for the user key's password first.
        keys.getChildAt(keyNames(page).indexOf("admin")).performLongClick();
        app.run(1);
        choose(app, "KeyEntry", R.string.btn_delete);
        page.nameField.setText("Garden");
        page.emailField.setText("ann@example.org");
        // The first save stops and opens a key page for the user key's password. Only the second
        // save commits the network.
        tap(page, "save");
        app.run(1);
        keyPage(app).passwordInput.setText("User-pass1");
        tap(keyPage(app), "done");
        app.run(1);
        tap(page, "save");
        // The network has no lamps: its keys land at once, in the app and in the cloud; the next
        // sync logs in with the admin key's password, which gives Admin and that key.
        assertTrue(app.runUntil(15, () -> !page.isAdded()));
        Network2 network = app.casa.domain.findNetworkByName("Garden", false);
        // "admin" is gone and "Ann" remains. storedKeyNames also checks that the cloud holds the
        // same names in the same order.
        assertEquals(java.util.List.of("user", "Ann"), storedKeyNames(app, network));
        assertTrue(app.cloud.networks.get(network.networkId).toString().contains("User-pass1"));
        network.synchronize(null);
        assertTrue(app.runUntil(10, () -> !network.needsRelogin && !network.isSyncing()));
        assertEquals(AccessRole.RoleAdmin, network.role);
        // The login used the admin key's password, so the network's keyId is that key's id.
        assertEquals(network.getKeyStore().getAdminKey().id, network.keyId);
    }

    /** The names of the network's keys in the app's key store, asserted the same in the cloud's document. */
    static java.util.List<String> storedKeyNames(Launcher app, Network2 network) throws Exception {
        java.util.List<String> names = new java.util.ArrayList<>();
        // The app's order and the cloud's order must match, not just the sets of names.
        for (Object entry : network.getKeyStore().getEntries()) {
            names.add(((KeyList.KeyEntry) entry).name);
        }
        java.util.List<String> stored = new java.util.ArrayList<>();
        // The cloud document keeps the keys under keyStore.keys.
        org.json.JSONArray keys = app.cloud.networks.get(network.networkId).getJSONObject("keyStore").getJSONArray("keys");
        for (int i = 0; i < keys.length(); i++) {
            stored.add(keys.getJSONObject(i).getString("name"));
        }
        assertEquals(names, stored);
        return names;
    }

    @Test
    public void keysOfANetworkWithLampsLandOnceTheLampsAreUpdated() throws Exception {
        Launcher app = Launcher.startWithSavedNetwork(network -> {
            network.grade = FirmwareGrade.FirmwareGradeExtended;
            network.setNetworkType(NetworkType.NetworkTypeProtected);
            network.email = "ann@example.org";
            // The key store is given the protected type's keys before the lamp is paired.
            network.getKeyStore().applyNetworkType(network.networkType);
            VirtualDevice device = new VirtualDevice(UnitAddress.parse("C0FFEE000207"), network.domain.getFixtureInfo(101));
            Unit unit = network.createUnit(device, null);
            unit.setDevice(device);
            // Pairing a virtual device with the given address and fixture info gives the network a
            // unit.
            network.finishPairing(unit, null, device, true);
        });
        Network2 network = app.casa.domain.currentNetwork;
        network.synchronize(null);
        assertTrue(app.runUntil(10, () -> network.networkId != null && !network.isSyncing()));
        // Sharing: the user key is deleted and the change saved; the lamp is a mains unit, so the
        // keys wait for the units to be updated and then land.
        NetworkPage page = openSetupRow(app, R.id.more_network_setup_sharing);
        ViewGroup keys = page.getView().findViewById(R.id.network_page_pw_container);
        keys.getChildAt(keyNames(page).indexOf("user")).performLongClick();
        app.run(1);
        choose(app, "KeyEntry", R.string.btn_delete);
        tap(page, "save");
        assertTrue(app.runUntil(10, () -> !page.isAdded()));
        // keyStorePending is cleared once the keys have landed.
        assertNull(network.keyStorePending);
        assertEquals(java.util.List.of("admin"), storedKeyNames(app, network));
    }

    /** The user rows of the users page, by their e-mail subtitles. */
    static View userRow(UnitPage page, String email) {
        ViewGroup rows = page.getView().findViewById(R.id.schedule_event_container);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView subtitle = rows.getChildAt(i).findViewById(R.id.event_item_subtitle);
            // Every row is assumed to have a subtitle view. A row without one would throw.
            if (email.contentEquals(subtitle.getText())) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    /** Adds the user with the e-mail address from the users page's add dialog. */
    static void addUser(Launcher app, UnitPage page, String email) throws Exception {
        tap(page, "add");
        app.run(1);
        AlertDialog dialog = latestAlert();
        ((EditText) dialog.findViewById(R.id.resetemail)).setText(email);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(app.runUntil(10, () -> userRow(page, email) != null));
    }

    @Test
    public void aNetworksUsersAddChangeRoleAndRemove() throws Exception {
        // Removing a user needs a signed-in account.
        Launcher app = startWithCloudNetwork(true);
        String networkId = app.casa.domain.currentNetwork.networkId;
        // Each account added to the cloud's accounts map is keyed by its address, so the added
        // users can be found.
        for (String name : new String[] {"bob", "carl"}) {
            app.cloud.accounts.put(name + "@example.org", new JSONObject()
                    .put("user", name).put("email", name + "@example.org").put("password", "x").put("firstName", name));
        }
        MainTabsFragment tabs = app.openTab(6021);
        MoreFragment more = (MoreFragment) tabs.findFragment(tabs.getPageTag("MorePage"));
        more.getView().findViewById(R.id.more_site_privileges).performClick();
        assertTrue(app.runUntil(10, () -> app.casa.getSupportFragmentManager().findFragmentByTag("SitePrivilegesPage") != null));
        UnitPage page = (UnitPage) app.casa.getSupportFragmentManager().findFragmentByTag("SitePrivilegesPage");
        app.run(1);

        // Added users get the user role.
        addUser(app, page, "bob@example.org");
        addUser(app, page, "carl@example.org");
        // The ACL map is keyed "network/" plus the cloud id, and it maps each user name to the
        // ordinal of its role.
        assertEquals(AccessRole.RoleUser.ordinal(), (int) app.cloud.acl.get("network/" + networkId).get("bob"));

        // A tap on a row opens its role page; Manager is sent and the page closes.
        userRow(page, "bob@example.org").performClick();
        app.run(1);
        RolePageFragment role = (RolePageFragment) app.casa.getSupportFragmentManager().findFragmentByTag("ChangeRolePage");
        role.getView().findViewById(R.id.manager_role).performClick();
        assertTrue(app.runUntil(10, () -> !role.isAdded()));
        assertEquals(AccessRole.RoleManager.ordinal(), (int) app.cloud.acl.get("network/" + networkId).get("bob"));
        // The row's level text must be the label AccessRole gives for Manager.
        assertEquals(AccessRole.getLabel(app.casa, AccessRole.RoleManager), ((TextView) userRow(page, "bob@example.org").findViewById(R.id.event_item_level)).getText().toString());

        // Long-press, Delete: bob's access is removed.
        userRow(page, "bob@example.org").performLongClick();
        app.run(1);
        choose(app, "SitePrivileges", R.string.btn_delete);
        assertTrue(app.runUntil(10, () -> userRow(page, "bob@example.org") == null));
        // After the delete, only carl's entry is left in the network's ACL.
        assertEquals(1, app.cloud.acl.get("network/" + networkId).size());
        assertNotNull(userRow(page, "carl@example.org"));
    }

    @Test
    public void leaveANetworkFromMyInvitations() throws Exception {
        Launcher app = startWithCloudNetwork(true);
        String networkId = app.casa.domain.currentNetwork.networkId;
        // The network's admin gave Ann access; the cloud tells her app with a push.
        app.cloud.acl.put("network/" + networkId, new java.util.LinkedHashMap<>(java.util.Map.of("u1", 1)));
        PushTest.push("u:u1");
        Profile profile = app.casa.domain.profile;
        // The push makes the app fetch its invitations, which then include this network.
        assertTrue(app.runUntil(10, () -> profile.networkInvitations.size() == 1));

        UserPage account = CloudTest.openUserPage(app, "ann@example.org", "");
        account.getView().findViewById(R.id.user_page_privileges).performClick();
        app.run(1);
        UserPrivilegesPage page = (UserPrivilegesPage) app.casa.getSupportFragmentManager().findFragmentByTag("UserPrivilegesPage");
        ViewGroup networks = page.getView().findViewById(R.id.user_privileges_networks);
        assertEquals(1, networks.getChildCount());
        assertEquals("Home", ((TextView) networks.getChildAt(0).findViewById(R.id.network_item_label)).getText().toString());

        networks.getChildAt(0).performLongClick();
        app.run(1);
        choose(app, "Acl", R.string.btn_delete);
        assertTrue(app.runUntil(10, () -> app.cloud.acl.get("network/" + networkId).isEmpty()));
        // The profile's invitations list must also empty, after the network's ACL entry is
        // removed.
        assertTrue(app.runUntil(5, () -> profile.invitations.isEmpty()));
    }

    @Test
    public void createASite() throws Exception {
        Launcher app = startWithCloudNetwork(true);
        MainTabsFragment tabs = app.openTab(6021);
        MoreFragment more = (MoreFragment) tabs.findFragment(tabs.getPageTag("MorePage"));
        more.getView().findViewById(R.id.more_sites).performClick();
        app.run(1);
        Popover sites = (Popover) app.casa.getSupportFragmentManager().findFragmentByTag("SiteListPage");
        // This button on the empty site list opens a new SitePage.
        sites.getView().findViewById(R.id.empty_schedule_button).performClick();
        app.run(1);
        SitePage page = (SitePage) app.casa.getSupportFragmentManager().findFragmentByTag("SitePage");
        page.nameField.setText("Campus");
        page.addressField.setText("1 Main Street");
        tap(page, "save");
        assertTrue(app.runUntil(10, () -> !page.isAdded()));
        // The new site is the only one in the cloud's sites map, so the first value is taken.
        JSONObject site = app.cloud.sites.values().iterator().next();
        assertEquals("Campus", site.getString("name"));
        assertEquals("1 Main Street", site.getString("address"));
        // The site's ACL entry "site/" plus its id gives u1 the ordinal of the admin role.
        assertEquals(AccessRole.RoleAdmin.ordinal(), (int) app.cloud.acl.get("site/" + site.getString("id")).get("u1"));
        // The app holds the site with the admin role.
        Site created = app.casa.domain.getSites().get(0);
        assertEquals(site.getString("id"), created.siteId);
        assertEquals(AccessRole.RoleAdmin, created.getAccessRole());
        // The site list, opened again, shows it.
        app.run(1);
        more.getView().findViewById(R.id.more_sites).performClick();
        app.run(1);
        View list = app.casa.getSupportFragmentManager().findFragmentByTag("SiteListPage").getView();
        // The new site's row is found by the Site object set as its tag.
        assertEquals("Campus", ((TextView) list.findViewWithTag(created).findViewById(R.id.network_item_label)).getText().toString());
    }

    @Test
    public void roleCheckAsksAGuestForTheManagerPassword() throws Exception {
        Launcher app = startWithCloudNetwork();
        Network2 network = app.casa.domain.currentNetwork;
        // The app holds the network as a guest after a re-login with the guest password (as the
        // network list's Re-login asks).
        network.askForPassword(false, AccessRole.RoleDenied, 0, null, true);
        app.run(1);
        AlertDialog relogin = latestAlert();
        ((EditText) relogin.findViewById(R.id.password)).setText("Guest-Pass2");
        relogin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(app.runUntil(10, () -> network.role == AccessRole.RoleUser));

        // Network setup needs the manager role: the password is asked for first.
        assertNull(openNetworkSetup(app));
        AlertDialog dialog = latestAlert();
        ((EditText) dialog.findViewById(R.id.password)).setText("Mgr-pass1");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(app.runUntil(10, () -> app.casa.getSupportFragmentManager().findFragmentByTag("NetworkSetupPage") != null));
        // The manager password from startWithCloudNetwork logs in with the admin role, and the
        // setup page opens.
        assertEquals(AccessRole.RoleAdmin, network.role);
    }

    static boolean shown(NetworkPage page, int id) {
        // This check throws if the page has no view with that id.
        return page.getView().findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void sharingTypeAndPasswordStrengthRulesOfANewNetwork() throws Exception {
        Launcher app = startWithNetworks("Home", "Office");
        networkList(app).getView().findViewById(R.id.networks_add).performClick();
        app.run(1);
        choose(app, "SelectNetworkType", R.string.devices_firmwareRegular);
        NetworkPage page = (NetworkPage) app.casa.getSupportFragmentManager().findFragmentByTag("NetworkPage");
        page.nameField.setText("Garden");
        // No type chosen yet: nothing is valid.
        assertFalse(page.readAndValidateFields(false));

        // Private: no e-mail or passwords needed.
        page.setNetworkType(NetworkType.NetworkTypePrivate);
        assertFalse(shown(page, R.id.network_page_admin));
        assertTrue(page.readAndValidateFields(false));

        // Open: e-mail and manager password, no guest password.
        page.setNetworkType(NetworkType.NetworkTypeOpen);
        assertTrue(shown(page, R.id.network_page_admin));
        assertFalse(shown(page, R.id.network_page_guest));
        assertFalse(page.readAndValidateFields(false));
        page.emailField.setText("ann@example.org");
        page.managerPasswordField.setText("Mgr-pass1");
        assertTrue(page.readAndValidateFields(false));

        // Protected: the guest password too.
        page.setNetworkType(NetworkType.NetworkTypeProtected);
        assertTrue(shown(page, R.id.network_page_guest));
        assertFalse(page.readAndValidateFields(false));
        page.guestPasswordField.setText("Guest-Pass2");
        assertTrue(page.readAndValidateFields(false));

        // Strength: six letters of one kind are too weak; three kinds are weak but accepted, and
        // so is a long password of one kind.
        page.managerPasswordField.setText("secretpassword");
        assertFalse(page.managerPasswordStrength.isInvalid());
        page.managerPasswordField.setText("secret");
        assertTrue(page.managerPasswordStrength.isInvalid());
        assertFalse(page.readAndValidateFields(false));
        // "Secret12" is accepted with three kinds of character, although it is short.
        page.managerPasswordField.setText("Secret12");
        assertFalse(page.managerPasswordStrength.isInvalid());
        assertTrue(page.readAndValidateFields(false));
    }
}
