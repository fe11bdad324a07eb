package veldenia.ambi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.cloud.request.CreateSiteRequest;
import app.control.AccessRole;
import app.control.Network2;
import app.control.Site;
import app.pages.FixtureSetupPage;
import app.pages.FullScreenPage;
import app.pages.MainTabsFragment;
import app.pages.MoreFragment;
import app.pages.Popover;
import app.pages.RolePageFragment;
import app.pages.SitePage;
import app.pages.UnitPage;
import app.pages.UserPage;
import app.pages.UserPrivilegesPage;
import veldenia.ambi.gateway.cloud.CloudConnector;
import veldenia.core.gcm.TokenListener;
import veldenia.sylvania.R;

/** The site screens' and the account page's jobs, from Casa's start against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SitePagesTest {

    /** The More tab of the main tabs, which on a site are not the main page of a network. */
    static MoreFragment more(Launcher app) throws Exception {
        MainTabsFragment tabs = app.casa.ui.getPage(false);
        tabs.getNavigationView().setSelectedItemId(6021);
        app.run(1);
        return (MoreFragment) tabs.findFragment(tabs.getPageTag("MorePage"));
    }

    /**
     * Signed in on a saved network's tabs: the cloud holds a site of the user's, which the site
     * list (More tab, Sites) opens.
     */
    static Site openSite(Launcher app) throws Exception {
        // Google's messaging host hands the app its push token, which site changes send.
        new TokenListener(app.casa.ui.gcm).onComplete(Tasks.forResult("fcm-token-1"));
        Site site = createSite(app);
        more(app).getView().findViewById(R.id.more_sites).performClick();
        app.run(1);
        Popover sites = (Popover) app.casa.getSupportFragmentManager().findFragmentByTag("SiteListPage");
        sites.getView().findViewWithTag(site).performClick();
        assertTrue(app.runUntil(10, () -> app.casa.domain.currentSite == site));
        app.run(1);
        return site;
    }

    /** A site the signed-in user creates (as the site page does), so the app holds it. */
    static Site createSite(Launcher app) throws Exception {
        CloudConnector connector = app.casa.cloudConnector;
        Site site = new Site(app.casa.domain);
        site.name = "Campus";
        boolean[] done = new boolean[1];
        connector.checkConnection(new CreateSiteRequest(connector, (code, value) -> done[0] = true, site));
        assertTrue(app.runUntil(10, () -> done[0]));
        return site;
    }

    /** The site's More tab, "Site setup": the site page. */
    static SitePage openSitePage(Launcher app) throws Exception {
        more(app).getView().findViewById(R.id.more_site_setup).performClick();
        app.run(1);
        return (SitePage) app.casa.getSupportFragmentManager().findFragmentByTag("SitePage");
    }

    @Test
    public void editASite() throws Exception {
        Launcher app = NetworkPagesTest.startWithCloudNetwork(true);
        Site site = openSite(app);
        SitePage page = openSitePage(app);
        page.nameField.setText("North campus");
        page.addressField.setText("2 Main Street");
        NetworkPagesTest.tap(page, "save");
        assertTrue(app.runUntil(10, () -> !page.isAdded()));
        assertEquals("North campus", app.cloud.sites.get(site.siteId).getString("name"));
        assertEquals("2 Main Street", app.cloud.sites.get(site.siteId).getString("address"));
        // The tabs, rebuilt when the page closed, show the More page in their new view.
        app.run(1);
        MainTabsFragment tabs = app.casa.ui.getPage(false);
        MoreFragment more = (MoreFragment) tabs.findFragment(tabs.getPageTag("MorePage"));
        assertSame(tabs.getView().findViewById(R.id.main), more.getView().getParent());
        assertTrue(more.getView().isAttachedToWindow());
    }

    /** The site page's Delete, with the user's password in its dialog. */
    static void deleteWithPassword(Launcher app, SitePage page, String password) throws Exception {
        page.getView().findViewById(R.id.site_page_delete).performClick();
        app.run(1);
        AlertDialog dialog = NetworkPagesTest.latestAlert();
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The sites are kept with the app's settings: after a restart the user's site is there again. */
    @Test
    public void aSiteIsKeptAcrossARestart() throws Exception {
        Launcher first = NetworkPagesTest.startWithCloudNetwork(true);
        Site site = createSite(first);
        first.controller.pause().stop().destroy();
        Launcher app = new Launcher(first.cloud);
        assertTrue(app.runUntil(10, () -> app.casa.ui.getMainPage() != null));
        assertEquals(1, app.casa.domain.getSites().size());
        Site kept = app.casa.domain.getSites().get(0);
        assertEquals(site.siteId, kept.siteId);
        assertEquals("Campus", kept.name);
        assertEquals(AccessRole.RoleAdmin, kept.getAccessRole());
    }

    @Test
    public void deleteASite() throws Exception {
        Launcher app = NetworkPagesTest.startWithCloudNetwork(true);
        Site site = openSite(app);
        // A wrong password: the cloud refuses, the page closes with an alert and the site stays.
        SitePage page = openSitePage(app);
        deleteWithPassword(app, page, "wrong");
        assertTrue(app.runUntil(10, () -> !page.isAdded()));
        assertTrue(app.cloud.sites.containsKey(site.siteId));
        assertEquals(1, app.casa.domain.getSites().size());
        NetworkPagesTest.latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        deleteWithPassword(app, openSitePage(app), "secret");
        assertTrue(app.runUntil(10, () -> !app.cloud.sites.containsKey(site.siteId)));
        assertTrue(app.runUntil(10, () -> app.casa.domain.getSites().isEmpty() && app.casa.domain.currentSite == null));
        assertTrue(app.casa.domain.profile.invitations.isEmpty());
        // The app starts again from the scanner page, which opens the last network.
        assertTrue(app.runUntil(15, () -> app.casa.ui.getMainPage() != null));
        assertEquals("Home", app.casa.ui.getMainPage().domain.name);
    }

    @Test
    public void addNetworksToASite() throws Exception {
        Launcher app = NetworkPagesTest.startWithCloudNetwork(true);
        Network2 home = app.casa.domain.currentNetwork;
        Network2 office = CloudTest.syncNewNetwork(app, "Office");
        Site site = openSite(app);
        // The site's Networks tab: its add button opens the page of the networks that may join.
        MainTabsFragment tabs = app.casa.ui.getPage(false);
        tabs.getNavigationView().setSelectedItemId(6001);
        app.run(1);
        FullScreenPage grid = (FullScreenPage) tabs.findFragment(tabs.getPageTag("NetworkGridPage"));
        app.casa.getSupportActionBar().getCustomView().findViewWithTag("add").performClick();
        app.run(1);
        FixtureSetupPage page = (FixtureSetupPage) app.casa.getSupportFragmentManager().findFragmentByTag("SiteAddNetworkPage");
        for (Network2 network : new Network2[] {home, office}) {
            page.getView().findViewWithTag(network).performClick();
            assertTrue(app.runUntil(10, () -> site.networks.contains(network)));
        }
        assertEquals(home.networkId, app.cloud.sites.get(site.siteId).getJSONArray("networks").getString(0));
        assertSame(site, office.site);
        // A network in a site may join no other: the list no longer offers it.
        app.run(1);
        assertNull(page.getView().findViewWithTag(home));
        // Back on the Networks tab, a cell shows each network by its name.
        app.casa.getSupportActionBar().getCustomView().findViewWithTag("back").performClick();
        app.run(1);
        assertEquals(2, grid.adapter.getCount());
        assertEquals("Home", grid.adapter.getItems().get(0).labelText.getText().toString());
        assertEquals("Office", grid.adapter.getItems().get(1).labelText.getText().toString());
    }

    @Test
    public void leaveASiteFromMyInvitations() throws Exception {
        Launcher app = NetworkPagesTest.startWithCloudNetwork(true);
        Site site = createSite(app);
        UserPage account = CloudTest.openUserPage(app, "ann@example.org", "");
        account.getView().findViewById(R.id.user_page_privileges).performClick();
        app.run(1);
        UserPrivilegesPage page = (UserPrivilegesPage) app.casa.getSupportFragmentManager().findFragmentByTag("UserPrivilegesPage");
        ViewGroup sites = page.getView().findViewById(R.id.user_privileges_sites);
        assertEquals(1, sites.getChildCount());
        sites.getChildAt(0).performLongClick();
        app.run(1);
        NetworkPagesTest.choose(app, "Acl", R.string.btn_delete);
        assertTrue(app.runUntil(10, () -> app.cloud.acl.get("site/" + site.siteId).isEmpty()));
        assertTrue(app.runUntil(5, () -> app.casa.domain.getSites().isEmpty()));
        assertTrue(app.casa.domain.profile.invitations.isEmpty());
    }

    @Test
    public void editTheAccount() throws Exception {
        Launcher app = Launcher.startWithSavedNetwork(network -> { });
        app.cloud.accounts.put("ann@example.org", new JSONObject()
                .put("user", "u1").put("email", "ann@example.org").put("password", "secret"));
        UserPage page = CloudJobsTest.openAccountPage(app);
        CloudJobsTest.type(page, R.id.user_page_email, "ann@example.org");
        CloudJobsTest.type(page, R.id.user_page_password, "secret");
        CloudJobsTest.save(app);
        assertTrue(app.runUntil(10, () -> app.casa.domain.loggedIn));
        app.run(1);
        // Signed in, the page shows the profile: a change is saved to the account.
        CloudJobsTest.type(page, R.id.user_page_first, "Ann");
        CloudJobsTest.type(page, R.id.user_page_company, "Acme");
        CloudJobsTest.save(app);
        assertTrue(app.runUntil(10, () -> !page.isAdded()));
        JSONObject account = app.cloud.accounts.get("ann@example.org");
        assertEquals("Ann", account.getString("firstName"));
        assertEquals("Acme", account.getString("company"));
        assertEquals("secret", account.getString("password"));
        assertEquals("Acme", app.casa.domain.profile.company);
    }

    @Test
    public void aSitesUsersAddAndChangeRole() throws Exception {
        Launcher app = NetworkPagesTest.startWithCloudNetwork(true);
        app.cloud.accounts.put("bob@example.org", new JSONObject()
                .put("user", "bob").put("email", "bob@example.org").put("password", "x").put("firstName", "Bob"));
        Site site = openSite(app);
        more(app).getView().findViewById(R.id.more_site_privileges).performClick();
        assertTrue(app.runUntil(10, () -> app.casa.getSupportFragmentManager().findFragmentByTag("SitePrivilegesPage") != null));
        UnitPage page = (UnitPage) app.casa.getSupportFragmentManager().findFragmentByTag("SitePrivilegesPage");
        app.run(1);
        // The site's admin is listed, and an added user gets the user role on the site.
        assertTrue(app.runUntil(5, () -> NetworkPagesTest.userRow(page, "ann@example.org") != null));
        NetworkPagesTest.addUser(app, page, "bob@example.org");
        assertEquals(AccessRole.RoleUser.ordinal(), (int) app.cloud.acl.get("site/" + site.siteId).get("bob"));
        // Bob's row opens his role page: Manager is sent with Ann's session.
        NetworkPagesTest.userRow(page, "bob@example.org").performClick();
        app.run(1);
        RolePageFragment role = (RolePageFragment) app.casa.getSupportFragmentManager().findFragmentByTag("ChangeRolePage");
        role.getView().findViewById(R.id.manager_role).performClick();
        assertTrue(app.runUntil(10, () -> !role.isAdded()));
        assertEquals(AccessRole.RoleManager.ordinal(), (int) app.cloud.acl.get("site/" + site.siteId).get("bob"));
    }
}
