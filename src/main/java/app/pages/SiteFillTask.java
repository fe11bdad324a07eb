/*
 * Runnable that applies the result of a site fetch on the sites page. An OK result carrying a JSON
 * object is parsed into a Site, copied into the existing site when they differ, and saved. The
 * sites page then closes, and the site becomes the selected group of the main page, or a new main
 * page is opened on it. Any other result shows a site-fetch failure alert.
 */
package app.pages;

import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import app.cloud.request.ResultCode;
import app.control.Network2;
import app.control.Site;
import app.util.Log2;
import app.util.UiUtils;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public final class SiteFillTask implements Runnable {
    
    public final SitesPage page;
    public final ResultCode result;
    public final Object data;
    public final Site site;
    
    public SiteFillTask(SitesPage _page, ResultCode _code, Object _data, Site _site) {
        page = _page;
        result = _code;
        data = _data;
        site = _site;
    }
    
    @Override
    public final void run() {
        UI ui;
        MainTabsFragment main;
        SitesPage sitesPage = page;
        ResultCode result = this.result;
        Object user = data;
        Site site = this.site;
        // Both an OK code and a JSON object are required; an OK code with any other payload takes
        // the failure path.
        boolean success = result == ResultCode.ResultOk && (user instanceof JSONObject);
        if (success) {
            JSONObject json = (JSONObject)user;
            try {
                // The current site id is written into the payload before parsing. A put failure is
                // ignored and parsing still goes ahead.
                json.put("id", site.siteId);
            } catch (JSONException e) {}
            Site target = Site.fromJson(json, site.domain, true);
            if (! Objects.equals(site, target)) {
                Log2.debug(site + " fillFrom: target=" + target);
                // Fields are copied into the existing Site object rather than replacing it, so
                // every holder of this object sees the new data.
                site.siteId = target.siteId;
                site.name = target.name;
                site.revision = target.revision;
                site.settings = target.settings;
                site.networks.clear();
                site.networks.addAll(target.networks);
                // Each copied network is pointed back at this site, not at the parsed one.
                for (Network2 n: site.networks)
                    n.setSite(site, false);
                // Load and failure counters restart at zero for the new network list before the
                // state is recomputed.
                site.loadedCount = 0;
                site.failedCount = 0;
                site.updateState();
                site.domain.save();
            }
            UiUtils.closePage(Casa.instance, sitesPage.parentPopover, sitesPage);
            ui = Casa.instance.ui;
            Log2.debug(ui + "openSite");
            // Takes a reference on the site before handing it to the main page.
            site.retain();
            main = ui.getPage(false);
            if (main != null) {
                Site activeGroup = main.selectedNetwork;
                // Switching groups releases the previous group and drops the current network. The
                // network is deactivated only when the user does not own it.
                if (site != activeGroup) {
                    if (activeGroup != null)
                        activeGroup.release();
                    main.selectedNetwork = site;
                    Network2 activeNetwork = main.domain;
                    if (activeNetwork != null) {
                        if (!activeNetwork.isOwnedByUser())
                            main.domain.deactivate();
                        main.domain = null;
                        main.updateNavigation2(false);
                        Casa.instance.ui.setCurrentNetwork(null, false);
                    }
                    Casa.instance.ui.setActiveGroup(main.selectedNetwork);
                    // If a group is still selected after setActiveGroup, it is set to this site
                    // and retained once more.
                    if (main.selectedNetwork != null) {
                        main.selectedNetwork = site;
                        site.retain();
                    }
                    main.onNavigationChanged(main.selectedNetwork == null);
                }
                ui.returnToMainPage();
                return;
            } else {
                // Without a main page, a new one is opened on this site with no network.
                ui.openMainPage((Network2)null, site, true);
                return;
            }
        }
        // Clears the shared dialog flag before showing the failure alert.
        UiUtils.dialogShown = false;
        UiUtils.showAlert(Casa.instance, "SiteListPageAlert", R.string.site_get_failed, R.string.btn_ok, null, -1, null);
    }
    
}
