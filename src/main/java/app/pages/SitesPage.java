/*
 * Popover page listing the domain's sites, or an empty-state prompt when there are none.
 * createChildView picks one of the two layouts, and onPopupLayout fills whichever was inflated,
 * rebuilding the fragment when the list has become empty since. Taps on the action bar, the
 * empty-state button and site rows all reach onClick. Add opens a SitePage for a new site, refresh
 * reloads the user profile from the cloud, and a site row requests that site's details, with the
 * reply going to UiThreadResultListener. Adding needs a logged-in profile, and refreshing is
 * skipped without one.
 */
package app.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.cloud.request.ResultCode;
import app.control.Site;
import app.util.Log2;
import app.util.UiUtils;

import veldenia.ambi.gateway.cloud.CloudConnector;
import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import java.util.List;

public class SitesPage extends Popover implements FormListener {

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log2.debug(this + " onCreateView");

        // Fill-viewport stretches the inflated layout to the scroller's full height, which matters
        // for the short empty-state layout.
        ScrollView scroller = new ScrollView(Casa.instance);
        scroller.setBackgroundColor(UiUtils.getColor(Casa.instance, R.color.lightbackground));
        // The layout is chosen from the site count at creation time; onPopupLayout handles a later
        // change in that count.
        scroller.addView(inflater.inflate(
                Casa.instance.domain.getSites().isEmpty() ? R.layout.empty_schedule : R.layout.schedule_page,
                container, false));
        scroller.setFillViewport(Boolean.TRUE);

        return scroller;
    }

    @Override
    public boolean updateNavigation(boolean historyChanged) {
        if (super.updateNavigation(historyChanged)) {
            ActionBarHelper actionBarController = getActionBarController();

            if (actionBarController != null) {
                actionBarController.setTitle(R.string.sites_title);
                actionBarController.resetActions(false, this);
                actionBarController.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_back), "back", UiUtils.getDrawable(Casa.instance, R.drawable.icon_back), this, Boolean.TRUE);

                // Add and refresh appear only with a logged-in profile, while back is always
                // shown.
                if (Casa.instance.domain.profile != null) {
                    actionBarController.setRightButton("", "add", UiUtils.getDrawable(Casa.instance, R.drawable.icon_add), this, Boolean.TRUE);
                    actionBarController.setRightSecondText("", "refresh", UiUtils.getDrawable(Casa.instance, R.drawable.icon_sync), this, Boolean.TRUE);
                }
            }

            return true;
        }

        return false;
    }

    @Override
    public void onPopupLayout() {
        View rootView = getView();

        if (rootView == null) {
            return;
        }

        List<Site> sites = Casa.instance.domain.getSites();

        if (sites.isEmpty()) {
            ImageView header = (ImageView) rootView.findViewById(R.id.empty_schedule_image);

            // The header is missing when the view was built with the list layout but no sites
            // exist now; the view is then built again with the empty layout.
            if (header == null) {
                UiUtils.refreshFragment(this);
                return;
            }

            UiUtils.tintImage(Casa.instance, header, true);
            header.setImageResource(R.drawable.big_site);

            TextView button = (TextView) rootView.findViewById(R.id.empty_schedule_button);
            button.setTextColor(UiUtils.getColor(Casa.instance, Casa.instance.ui.isTopVendor() ? R.color.highlightColorDark : R.color.highlightColor));
            button.setText(R.string.sites_create);
            button.setOnClickListener(this);

            TextView infoText = (TextView) rootView.findViewById(R.id.empty_schedule_text);
            infoText.setText(R.string.sites_info);
        }
        else {
            LinearLayout overviewContainer = (LinearLayout) rootView.findViewById(R.id.schedule_event_container);

            // When the list container is not found, the page is closed rather than rebuilt.
            if (overviewContainer == null) {
                UiUtils.closePage(Casa.instance, parentPopover, this);
                return;
            }

            // Rows are rebuilt from scratch on every layout, so repeated layouts don't duplicate
            // them.
            overviewContainer.removeAllViews();

            for (Site site : sites) {
                View itemLayout = Casa.instance.getLayoutInflater().inflate(R.layout.network_item, null);
                itemLayout.findViewById(R.id.network_item_activity).setVisibility(View.GONE);
                ImageView icon = (ImageView) itemLayout.findViewById(R.id.network_item_icon);
                icon.setImageResource(R.drawable.icon_sites);
                Casa.instance.ui.applyFilterTo(icon, true, false);
                TextView label = (TextView) itemLayout.findViewById(R.id.network_item_label);
                label.setText(site.name);
                // The count picks the detail text: 0 and 1 use fixed strings, and e.g. 3 fills the
                // plural string with 3.
                int networkCount = site.networks.size();

                TextView detail = (TextView) itemLayout.findViewById(R.id.network_item_detail);
                String detailString;

                if (networkCount == 0) {
                    detailString = UiUtils.getString(Casa.instance, R.string.site_networks0);
                }
                else if (networkCount == 1) {
                    detailString = UiUtils.getString(Casa.instance, R.string.site_networks1);
                }
                else {
                    detailString = UiUtils.formatString(Casa.instance, R.string.site_networksN, networkCount);
                }

                detail.setText(detailString);

                // The Site tag lets onClick tell a row from the action bar buttons, whose tags are
                // strings.
                itemLayout.setTag(site);
                itemLayout.setOnClickListener(this);
                overviewContainer.addView(itemLayout);
            }
        }
    }

    @Override
    public void onClick(View v) {
        Log2.debug(this + " onClick " + v);

        // Tags are compared by reference against the literal strings passed to the action bar.
        if (v.getTag() == "back") {
            Popover refPage = this.parentPopover;
            UiUtils.closePage(Casa.instance, refPage, this);
            return;
        }
        else if (v.getTag() == "add" || v.getId() == R.id.empty_schedule_button) {
            Log2.debug(this + " add new site");

            // Without a profile an alert offers login through NavigateHomeListener, and no page is
            // opened.
            if (Casa.instance.domain.profile == null) {
                UiUtils.showAlert(Casa.instance, "SiteListLoginAlert", R.string.user_login_required, R.string.btn_login, new NavigateHomeListener(this), R.string.btn_cancel, null);
                return;
            }

            Popover refPage = this.parentPopover;
            Site site = null;
            String networkName = UI.previousNetworkName;

            // Open the page for a new site
            Popover fragment = Popover.newPopover(SitePage.class.getName(), refPage, null, null);
            SitePage page = (SitePage) fragment;
            UI.openPage(fragment, "SitePage", true, true);
            page.bind(Casa.instance.domain.profile, site);
        }
        else if (v.getTag() == "refresh") {
            Log2.debug(this + " refresh");

            // When logged out, refresh does nothing; otherwise the reply goes to
            // ProfileRefreshCallback.
            if (Casa.instance.domain.profile != null) {
                Casa.instance.cloudConnector.getUser(Casa.instance.domain.profile, new ProfileRefreshCallback(this));
            }

            return;
        }
        else if (v.getTag() instanceof Site) {
            Site site = (Site) v.getTag();
            Log2.debug(this + " open site " + site);
            CloudConnector connector = Casa.instance.cloudConnector;
            String key = site.siteId;
            UiThreadResultListener listener = new UiThreadResultListener(this, site);

            // Site details can only be fetched when logged in
            if (key != null && connector.domain.profile != null) {
                String path = "site/" + key;
                // For site id 42 the path is "site/42", sent as a GET with the listener receiving
                // the reply.
                connector.sendRequest(path, "getSite " + path + ": ", null, true, "GET", null, 2, listener);
            }
            else {
                // Without an id or profile, the listener gets ResultFailed at once, so it runs the
                // same failure path as a failed request.
                listener.onResult(ResultCode.ResultFailed, null);
            }
        }
    }

    @Override
    public void showHelp() {
        // Shows one help row for the add icon and one for the site icon, both tinted with the
        // highlight filter.
        HelpDialog dialog = HelpDialog.create(Casa.instance, parentPopover);

        dialog.addIconRow(R.drawable.icon_add, R.string.help_sites_add, UiUtils.highlightFilter);
        dialog.addIconRow(R.drawable.icon_sites, R.string.help_sites, UiUtils.highlightFilter);

        dialog.show(Casa.instance.getSupportFragmentManager(), "SiteListPageHelp");
    }
}
