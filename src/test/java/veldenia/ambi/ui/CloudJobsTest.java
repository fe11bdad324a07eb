/*
 * Drives cloud jobs through the app's own pages and CloudConnector requests under Robolectric,
 * against the CloudServer each Launcher carries as app.cloud. The account-page helpers open the
 * page from the More tab, set its fields and press the action bar's right button. Each test then
 * polls with runUntil until a domain, network or callback value changes. It checks both the app's
 * state and the server's maps (accounts, sessions, sites, firmware, icons). The firmware and icon
 * tests seed the server before the start or load that reads it, and synced returns a network the
 * server already knows.
 */
package veldenia.ambi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.cloud.request.CreateSiteRequest;
import app.cloud.request.LoginAction;
import app.cloud.request.ResultCode;
import app.cloud.request.UpdateSiteRequest;
import app.control.AccessRole;
import app.control.FirmwareGrade;
import app.control.Invitation;
import app.control.FixtureInfo;
import app.control.Network2;
import app.control.NetworkStatus;
import app.control.NetworkType;
import app.control.Profile;
import app.control.Site;
import app.core.list.more.network.history.NetworkHistoryItem;
import app.pages.NetworkHistoryPage;
import app.pages.UnitPage;
import app.pages.UserPage;
import standin.CloudServer;
import veldenia.ambi.gateway.cloud.CloudConnector;
import veldenia.ambi.model.Domain;
import veldenia.sylvania.R;

/** Cloud jobs from the main tabs against the cloud stand-in: the account page, history, ACL, init. */
@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {

    /** The More tab's account row, as a user taps it; the account page is returned. */
    static UserPage openAccountPage(Launcher app) throws Exception {
        // Goes to the tab holding the account row, then clicks the row. app.run(1) lets the page's
        // fragment be added before it is looked up by its tag; a page that never appears comes
        // back as null, and the callers' getView() then fails on it.
        app.openTab(6021);
        app.casa.findViewById(R.id.more_account).performClick();
        app.run(1);
        return (UserPage) app.casa.getSupportFragmentManager().findFragmentByTag("UserPage");
    }

    /**
     * Sets the text directly, with no key events. The page must have its view, since getView() is
     * null before the view is created and after it is destroyed.
     */
    static void type(UserPage page, int id, String text) {
        ((EditText) page.getView().findViewById(id)).setText(text);
    }

    /**
     * Returns View.VISIBLE, INVISIBLE or GONE; the tests tell from it which section of the page is
     * on screen: login entry, profile fields or account buttons.
     */
    static int shown(UserPage page, int id) {
        return page.getView().findViewById(id).getVisibility();
    }

    /** The action bar's right button: Save, Create or Log in. */
    static void save(Launcher app) {
        // Reaches the button through the support action bar's custom view, so it works only while
        // a page has set that custom view. The same click logs in, creates or saves, depending on
        // the page's mode.
        app.casa.getSupportActionBar().getCustomView().findViewById(R.id.actionBarRight).performClick();
    }

    @Test
    public void accountIsCreatedFromTheAccountPage() throws Exception {
        // A saved network with nothing changed, because the consumer does nothing, so the app
        // starts on its main tabs with a network.
        Launcher app = Launcher.startWithSavedNetwork(network -> { });
        UserPage page = openAccountPage(app);
        // Before Create is tapped, the page offers the login entry.
        assertEquals(View.VISIBLE, shown(page, R.id.user_page_entry));
        // Create switches the page to sign-up; run(1) lets the page redraw before its mode and
        // sections are checked.
        page.getView().findViewById(R.id.user_page_create).performClick();
        app.run(1);
        // The sign-up form: the profile fields, no login entry.
        assertTrue(page.createMode);
        assertEquals(View.VISIBLE, shown(page, R.id.user_page_info));
        assertEquals(View.GONE, shown(page, R.id.user_page_entry));
        type(page, R.id.user_page_email, "bob@example.org");
        type(page, R.id.user_page_password, "pw1");
        type(page, R.id.user_page_first, "Bob");
        // In create mode the right button sends the new account. runUntil polls up to its bound
        // and returns false if the condition never holds, so assertTrue fails instead of the test
        // hanging.
        save(app);
        Domain domain = app.casa.domain;
        assertTrue(app.runUntil(10, () -> domain.loggedIn));
        // The server keys accounts by e-mail. The account's user field must equal the profile's
        // userId, which shows the app took its identity from the created account.
        JSONObject account = app.cloud.accounts.get("bob@example.org");
        assertEquals("Bob", account.getString("firstName"));
        assertEquals(account.getString("user"), domain.profile.userId);
    }

    @Test
    public void emptyPasswordIsRefusedThenLogInAndLogOut() throws Exception {
        Launcher app = Launcher.startWithSavedNetwork(network -> { });
        // The account is put straight into the server's map, so the login below needs no sign-up.
        app.cloud.accounts.put("ann@example.org", new JSONObject()
                .put("user", "u1").put("email", "ann@example.org").put("password", "secret"));
        UserPage page = openAccountPage(app);
        type(page, R.id.user_page_email, "ann@example.org");
        // Save is pressed with the e-mail alone; the password field is still empty.
        save(app);
        app.run(2);
        // After two run steps there is no server session and no profile: the empty password logged
        // nobody in.
        assertTrue(app.cloud.sessions.isEmpty());
        assertNull(app.casa.domain.profile);

        // On the same page, now with the stored password, the login must succeed after the
        // refusal.
        type(page, R.id.user_page_password, "secret");
        save(app);
        assertTrue(app.runUntil(10, () -> app.casa.domain.loggedIn));
        // One more step after loggedIn lets the page switch its sections before their visibility
        // is read.
        app.run(1);
        // Signed in: the account buttons replace the login entry.
        assertEquals(View.VISIBLE, shown(page, R.id.user_page_buttons));
        assertEquals(View.GONE, shown(page, R.id.user_page_entry));
        // Logging out clears the domain's profile, and the page shows the login entry again, the
        // reverse of the sign-in checks.
        page.getView().findViewById(R.id.user_page_logout).performClick();
        app.run(1);
        assertNull(app.casa.domain.profile);
        assertEquals(View.VISIBLE, shown(page, R.id.user_page_entry));
        assertEquals(View.GONE, shown(page, R.id.user_page_buttons));
    }

    /** A firmware image in the legacy format FirmwarePackage reads: header, CRC-32 of the rest, one block. */
    static byte[] firmwareImage(int version) {
        // 30 bytes in all. An 8-byte header holds a fixed int and a zero int that later takes the
        // CRC. Then come ten bytes of five shorts led by the version, two ints, and one 4-byte
        // block.
        java.nio.ByteBuffer image = java.nio.ByteBuffer.allocate(8 + 10 + 8 + 4);
        image.putInt(-900071423).putInt(0).putShort((short) version).putShort((short) 1).putShort((short) 2)
                .putShort((short) 0).putShort((short) 1).putInt(1).putInt(4).putInt(0x01020304);
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        // The CRC covers everything after the 8-byte header, bytes 8 to 29, which is 22 bytes
        // here. It must be computed after every body byte is written, or the stored CRC would not
        // match.
        crc.update(image.array(), 8, image.capacity() - 8);
        // The absolute putInt at index 4 replaces the zero placeholder without moving the
        // position. CRC32.getValue() is a long below 2^32, so the int cast keeps all 32 bits.
        return image.putInt(4, (int) crc.getValue()).array();
    }

    @Test
    public void initAtStartLoadsTheNewFirmware() throws Exception {
        // The cloud holds a newer regular-grade image: the start's init reports its version and the
        // app downloads it (GET firmware/0) and keeps it.
        CloudServer cloud = new CloudServer();
        // The image is seeded before the Launcher is built, since init runs during the start; key
        // 0 matches the firmware/0 download.
        cloud.firmware.put(0, firmwareImage(0x0203));
        Launcher app = new Launcher(cloud);
        Domain domain = app.casa.domain;
        // Waits for the package parsed from the image built above. Its version must come back as
        // 0x0203, the value written into the image.
        assertTrue(app.runUntil(10, () -> domain.getFirmwarePackage(FirmwareGrade.FirmwareGradeRegular) != null));
        assertEquals(0x0203, domain.cloudConfig.getInt("firmware"));
        assertEquals(0x0203, domain.getFirmwarePackage(FirmwareGrade.FirmwareGradeRegular).version);
        assertTrue(domain.getFirmwareFile(FirmwareGrade.FirmwareGradeRegular).isFile());
        // Only the regular grade was seeded, so the extended grade has no package.
        assertNull(domain.getFirmwarePackage(FirmwareGrade.FirmwareGradeExtended));
    }

    @Test
    public void fixtureIconIsLoadedFromTheCloud() throws Exception {
        // Launcher() builds its own server, reached as app.cloud.
        Launcher app = new Launcher();
        // A real 4 by 4 PNG, so the downloaded icon decodes to a bitmap whose width can be
        // checked.
        Bitmap picture = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Icons are keyed by the fixture id as a string: "7" for the fixture built with id 7
        // below.
        app.cloud.icons.put("7", png.toByteArray());
        FixtureInfo fixture = new FixtureInfo(app.casa, 7);
        // loadIcon works in the background; fixture.icon stays null until the download has
        // decoded.
        fixture.loadIcon();
        assertTrue(app.runUntil(10, () -> fixture.icon != null));
        assertEquals(4, fixture.icon.getWidth());
    }

    /** Starts on the main tabs of a saved protected network named Home, synced to the cloud stand-in. */
    static Network2 synced(Launcher[] started) throws Exception {
        // The Launcher is handed back through started[0], while the network is the return value.
        // Before the start, the consumer names the network, gives it a manager password and makes
        // it protected.
        Launcher app = started[0] = Launcher.startWithSavedNetwork(n -> {
            n.name = "Home";
            n.managerPassword = "manage";
            n.setNetworkType(NetworkType.NetworkTypeProtected);
        });
        Network2 network = app.casa.domain.currentNetwork;
        // Syncs with no callback. Completion is read from networkId being set and isSyncing()
        // turning false; one more run step then lets the UI settle.
        network.synchronize(null);
        assertTrue(app.runUntil(10, () -> network.networkId != null && !network.isSyncing()));
        app.run(1);
        return network;
    }

    @Test
    public void aRemovedNetworkIsGone() throws Exception {
        // Removed from the cloud by its admin, the network is answered 410, which the app maps to
        // not found: its next sync resets it.
        Launcher[] started = new Launcher[1];
        Network2 network = synced(started);
        Launcher app = started[0];
        ResultCode[] result = new ResultCode[1];
        // restoreNetwork must report ResultOk through its callback before the following sync is
        // checked. That sync ends with the network marked not found.
        app.casa.cloudConnector.restoreNetwork(network, (code, value) -> result[0] = code);
        assertTrue(app.runUntil(10, () -> result[0] != null));
        assertEquals(ResultCode.ResultOk, result[0]);
        network.synchronize(null);
        assertTrue(app.runUntil(10, () -> network.status == NetworkStatus.NetworkStatusNotFound));
    }

    @Test
    public void siteIsCreatedAndUpdatedWithItsInvitationAndUsers() throws Exception {
        // The request layer of the site page: POST site makes the user its admin, PUT site/ID
        // stores a change, and the profile's invitations name the site.
        Launcher app = new Launcher();
        // The account exists only on the server; the LoginAction below signs into it.
        app.cloud.accounts.put("ann@example.org", new JSONObject().put("user", "u1").put("email", "ann@example.org").put("password", "secret"));
        CloudConnector connector = app.casa.cloudConnector;
        Domain domain = app.casa.domain;
        // checkConnection runs the request. This callback ignores the result, and the test watches
        // domain.loggedIn instead.
        connector.checkConnection(new LoginAction(connector, "secret", "ann@example.org", (code, value) -> { }));
        assertTrue(app.runUntil(10, () -> domain.loggedIn));
        Site site = new Site(domain);
        site.name = "Campus";
        ResultCode[] result = new ResultCode[1];
        // Creating the site fills in site.siteId. The server stores the site under that key, and
        // every later request and check uses it.
        connector.checkConnection(new CreateSiteRequest(connector, (code, value) -> result[0] = code, site));
        assertTrue(app.runUntil(10, () -> result[0] != null));
        assertEquals(ResultCode.ResultOk, result[0]);
        assertEquals("Campus", app.cloud.sites.get(site.siteId).getString("name"));

        // The same Site object is reused, so UpdateSiteRequest sends the siteId the create
        // returned.
        site.name = "North campus";
        result[0] = null;
        connector.checkConnection(new UpdateSiteRequest(connector, site, (code, value) -> result[0] = code));
        assertTrue(app.runUntil(10, () -> result[0] != null));
        assertEquals(ResultCode.ResultOk, result[0]);
        assertEquals("North campus", app.cloud.sites.get(site.siteId).getString("name"));

        // Clearing the list first means any invitation present after getUser came from the
        // server's answer.
        domain.profile.invitations.clear();
        result[0] = null;
        connector.getUser(domain.profile, (code, value) -> result[0] = code);
        assertTrue(app.runUntil(10, () -> result[0] != null));
        // The first invitation names the new site, with the admin role.
        Invitation invitation = domain.profile.invitations.get(0);
        assertEquals(site.siteId, invitation.uuid);
        assertEquals(AccessRole.RoleAdmin, invitation.role);

        // The site's users, as the privileges page loads them (site/ID/acl with the user's session).
        UnitPage users = new UnitPage();
        // The page is built directly, not added to the activity. Its site and domain are set
        // before loadSiteAcl, and roles stays null until the list arrives.
        users.site = site;
        users.domain = domain;
        users.loadSiteAcl(null);
        assertTrue(app.runUntil(10, () -> users.roles != null));
        // Each role's user is a Profile; the only user is the signed-in account, as admin.
        assertEquals("ann@example.org", ((Profile) users.roles.get(0).user).email);
        assertEquals(AccessRole.RoleAdmin, users.roles.get(0).role);
    }
}
