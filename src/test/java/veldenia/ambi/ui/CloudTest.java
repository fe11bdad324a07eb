/*
 * Tests the CloudConnector jobs behind accounts, networks and images under Robolectric. It checks
 * the app's Domain and Network2 state against the maps of the CloudServer each Launcher holds. The
 * account helpers open UserPage through UI and call its onClick directly, passing either a bare
 * tagged View or a view from the page, then poll with runUntil. syncNewNetwork creates, adds and
 * syncs a network, and returns once the server has given it an id. Several tests change the
 * server's maps between syncs, clearing sessions or networks, to drive the app's re-login and
 * not-found handling.
 */
package veldenia.ambi.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.control.AccessRole;
import app.control.FirmwareGrade;
import app.control.Network2;
import app.control.NetworkType;
import app.cloud.request.CreateUserTask;
import app.cloud.request.ResultCode;
import app.control.BitmapSource2;
import app.control.NetworkStatus;
import app.control.Profile;
import app.pages.UserPage;
import app.util.UiUtils;
import veldenia.ambi.model.Domain;
import veldenia.ambi.pages.UI;
import veldenia.ambi.gateway.cloud.CloudConnector;
import veldenia.sylvania.R;

/** The cloud jobs, from Casa's start against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {

    /** Opens the account page as the More tab's account row does, and fills e-mail and password. */
    static UserPage openUserPage(Launcher app, String email, String password) throws Exception {
        // UI's static opener is used instead of the More tab; run(1) lets the page be added before
        // the tag lookup.
        UI.openUserPage(null, false, null);
        app.run(1);
        UserPage page = (UserPage) app.casa.getSupportFragmentManager().findFragmentByTag("UserPage");
        // The page's own field references are set, so the page must already have its view.
        page.emailField.setText(email);
        page.passwordField.setText(password);
        return page;
    }

    /**
     * A bare View carrying only a tag is passed to onClick. The helper relies on the page choosing
     * its action by the tag, such as "save", not by which widget was clicked.
     */
    static void tap(UserPage page, String tag) {
        View button = new View(page.getContext());
        button.setTag(tag);
        page.onClick(button);
    }

    /** Signs in from the account page with an account the cloud holds. */
    static UserPage signIn(Launcher app) throws Exception {
        app.cloud.accounts.put("ann@example.org", new JSONObject()
                .put("user", "u1").put("email", "ann@example.org").put("password", "secret").put("firstName", "Ann"));
        UserPage page = openUserPage(app, "ann@example.org", "secret");
        tap(page, "save");
        Domain domain = app.casa.domain;
        // Both conditions must hold. page.user is compared by identity with domain.profile, so the
        // page must have taken the very profile the login produced.
        assertTrue(app.runUntil(10, () -> domain.loggedIn && page.user == domain.profile));
        return page;
    }

    @Test
    public void signInWithEmailAndPassword() throws Exception {
        Launcher app = new Launcher();
        signIn(app);
        Domain domain = app.casa.domain;
        assertEquals("u1", domain.profile.userId);
        assertEquals("Ann", domain.profile.firstName);
        // sessions maps a session token to the id of the user it belongs to.
        assertEquals("u1", app.cloud.sessions.get(domain.session));
    }

    @Test
    public void deleteAccount() throws Exception {
        Launcher app = new Launcher();
        UserPage page = signIn(app);
        app.run(1);
        // The delete button is taken from the page's view, so onClick sees the real widget.
        page.onClick(page.getView().findViewById(R.id.user_page_delete));
        app.run(1);
        // The latest dialog asks for the password; the account goes only after the password is
        // given and confirmed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.password)).setText("secret");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The server's account goes first, then the app drops its profile, and no session is left
        // on the server.
        assertTrue(app.runUntil(10, () -> app.cloud.accounts.isEmpty()));
        assertTrue(app.runUntil(2, () -> app.casa.domain.profile == null));
        assertTrue(app.cloud.sessions.isEmpty());
    }

    @Test
    public void passwordReset() throws Exception {
        Launcher app = new Launcher();
        app.cloud.accounts.put("ann@example.org", new JSONObject().put("user", "u1").put("email", "ann@example.org").put("password", "x"));
        // The password is left empty: the reset needs the e-mail alone.
        UserPage page = openUserPage(app, "ann@example.org", "");
        page.onClick(page.getView().findViewById(R.id.user_page_forgot));
        // The server records resets by e-mail.
        assertTrue(app.runUntil(10, () -> app.cloud.resets.containsKey("ann@example.org")));
    }

    @Test
    public void expiredSessionLogsInAgain() throws Exception {
        // 401 on the PUT: the network logs in again with its stored password and syncs.
        Launcher app = new Launcher();
        // After creation and its first sync, the network is at revision 2.
        Network2 network = syncNewNetwork(app, "Home");
        // The re-login after the 401 uses this stored password.
        network.loginPassword = "manage";
        // Emptying the server's sessions makes the network's session unknown, so its next PUT is
        // refused.
        app.cloud.sessions.clear();
        network.synchronize(null);
        // Revision 3 on both sides: the network had 2, and the PUT that went through after the new
        // login made it 3.
        assertTrue(app.runUntil(10, () -> network.revision == 3 && !network.isSyncing()));
        assertEquals(AccessRole.RoleAdmin, network.role);
        assertEquals(3, app.cloud.networks.get(network.networkId).getInt("revision"));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        Launcher app = new Launcher();
        app.cloud.accounts.put("ann@example.org", new JSONObject()
                .put("user", "u1").put("email", "ann@example.org").put("password", "secret"));
        tap(openUserPage(app, "ann@example.org", "wrong"), "save");
        app.run(2);
        assertNull(app.casa.domain.profile);
        assertTrue(app.cloud.sessions.isEmpty());
    }

    /** A new protected network with a manager password, synced to the cloud. */
    static Network2 syncNewNetwork(Launcher app, String name) throws Exception {
        // Protected is the type used by the two-argument form.
        return syncNewNetwork(app, name, NetworkType.NetworkTypeProtected);
    }

    static Network2 syncNewNetwork(Launcher app, String name, NetworkType type) throws Exception {
        // Grade, name, manager password and type are all set before addNetwork and the sync that
        // sends them. networkId stays null until the server answers.
        Network2 network = app.casa.domain.createNetwork();
        network.initializeNew(FirmwareGrade.FirmwareGradeRegular);
        network.name = name;
        network.managerPassword = "manage";
        network.setNetworkType(type);
        app.casa.domain.addNetwork(network);
        network.synchronize(null);
        assertTrue(app.runUntil(10, () -> network.networkId != null && !network.isSyncing()));
        return network;
    }

    @Test
    public void createAccount() throws Exception {
        // What the account page's save sends in create mode (the page itself: CloudJobsTest).
        Launcher app = new Launcher();
        Domain domain = app.casa.domain;
        Profile user = new Profile(domain);
        user.email = "bob@example.org";
        user.password = "pw1";
        user.firstName = "Bob";
        CloudConnector connector = app.casa.cloudConnector;
        // A null callback: success is read from domain.loggedIn, which becomes true for the new
        // account.
        connector.checkConnection(new CreateUserTask(connector, user, null));
        assertTrue(app.runUntil(10, () -> domain.loggedIn));
        JSONObject account = app.cloud.accounts.get("bob@example.org");
        assertEquals("Bob", account.getString("firstName"));
        assertEquals(account.getString("user"), domain.profile.userId);
        // The session the app holds belongs to the new user on the server.
        assertEquals(domain.profile.userId, app.cloud.sessions.get(domain.session));
    }

    @Test
    public void networkIsCreatedAndSyncedToTheCloud() throws Exception {
        Launcher app = new Launcher();
        Network2 network = syncNewNetwork(app, "Home");
        // The server keys networks by the networkId it handed out.
        JSONObject stored = app.cloud.networks.get(network.networkId);
        assertNotNull(stored);
        assertEquals(network.uuid, stored.getString("uuid"));
        assertEquals("Home", stored.getString("name"));
        assertEquals(AccessRole.RoleAdmin, network.role);
        // The network holds its own session. Its server value starts with "network:" and the
        // network id, not with a user id.
        assertTrue(app.cloud.sessions.get(network.session).startsWith("network:" + network.networkId));
        // The PUT of the sync stage replaced the created document.
        assertEquals(2, stored.getInt("revision"));
        // Both sides agree on revision 2 after the create and the sync's PUT.
        assertEquals(2, network.revision);
    }

    @Test
    public void networkIsLoadedBackIntoAnEmptyApp() throws Exception {
        Launcher first = new Launcher();
        Network2 synced = syncNewNetwork(first, "Office");
        // The first app is taken down and its data directory emptied. The second start, which
        // shares first.cloud, therefore has nothing saved.
        first.controller.pause().stop().destroy();
        UiUtils.clearDirectory(first.casa.domain.getDataDir());

        // Resolved by uuid, logged in with the manager password, and the cloud's newer copy loaded.
        Launcher app = new Launcher(first.cloud);
        assertTrue(app.casa.domain.getNetworks().isEmpty());
        // Only the uuid and the login password are known; the Unknown type is left for the sync to
        // fill in.
        Network2 network = app.casa.domain.createNetwork();
        network.uuid = synced.uuid;
        network.setNetworkType(NetworkType.NetworkTypeUnknown);
        network.setLoginPassword("manage");
        app.casa.domain.addNetwork(network);
        network.synchronize(null);
        // Revision 2 is the server's copy, so reaching it means the cloud version was loaded; the
        // networkId check below confirms it is the same network.
        assertTrue(app.runUntil(10, () -> network.revision == 2 && !network.isSyncing()));
        assertEquals(synced.networkId, network.networkId);
        assertEquals("Office", network.name);
        // The type came back from the server.
        assertEquals(NetworkType.NetworkTypeProtected, network.networkType);
        assertEquals(AccessRole.RoleAdmin, network.role);
    }

    @Test
    public void networkUnknownToTheCloudIsReset() throws Exception {
        Launcher app = new Launcher();
        Network2 network = syncNewNetwork(app, "Gone");
        // Removing every network from the server leaves the app's networkId pointing at nothing.
        app.cloud.networks.clear();
        network.synchronize(null);
        assertTrue(app.runUntil(10, () -> !network.isSyncing()));
        assertEquals(NetworkStatus.NetworkStatusNotFound, network.status);
    }

    @Test
    public void closedNetworkRefusesAWrongPassword() throws Exception {
        // 403 on the network login: the password is dropped and the network reset to not found.
        Launcher app = new Launcher();
        Network2 network = syncNewNetwork(app, "Closed", NetworkType.NetworkTypeClosed);
        // A closed network logs in with this password, which the server does not accept.
        network.setLoginPassword("wrong");
        network.synchronize(null);
        assertTrue(app.runUntil(10, () -> !network.isSyncing()));
        assertNull(network.loginPassword);
        assertEquals(NetworkStatus.NetworkStatusNotFound, network.status);
    }

    @Test
    public void imageIsUploadedAndDownloaded() throws Exception {
        // Sent encrypted with the network's visitor key, stored as sent, downloaded and decrypted.
        Launcher app = new Launcher();
        Network2 network = syncNewNetwork(app, "Pictures");
        BitmapSource2 image = network.newImage();
        // 21 bytes of UTF-8 text stand in the image's place; the round trip compares bytes only.
        byte[] picture = "a picture of the room".getBytes("UTF-8");
        image.setData(picture);
        // The add holds the monitor of network.images, so it does not interleave with code that
        // locks the same list.
        synchronized (network.images) {
            network.images.add(image);
        }
        network.synchronize(null);
        // The upload has finished once imageId has more than 8 characters and the sync is over;
        // the server keys images by that id.
        assertTrue(app.runUntil(10, () -> image.imageId.length() > 8 && !network.isSyncing()));
        byte[] stored = app.cloud.images.get(image.imageId);
        // A 21-byte text is stored as 48 bytes (16 + 32), so the stored bytes cannot be the plain
        // text.
        assertEquals(16 + 32, stored.length);

        // A fresh object holding only the network and the id, so any data it ends up with came
        // from the download.
        BitmapSource2 copy = new BitmapSource2(network, 0, image.imageId);
        ResultCode[] result = new ResultCode[1];
        app.casa.cloudConnector.downloadImage(copy, (code, value) -> result[0] = code);
        assertTrue(app.runUntil(10, () -> result[0] != null));
        assertEquals(ResultCode.ResultOk, result[0]);
        // Byte-equal to the original: what was stored is turned back into the same text.
        assertArrayEquals(picture, copy.getData());
    }
}
