/*
 * Shows a bottom navigation bar whose tabs each open a page in one child fragment slot, and keeps
 * the action bar title and back control in step with the selected tab. updateNavigation2 rebuilds
 * the menu from three pieces of state: whether a site is selected, whether a scene page is set,
 * and whether this page is nested. onNavigationItemSelected then finds or creates the matching
 * page by tag, gives it the current network and site, and swaps it in through showFragment. The
 * selected position is saved under tabindex, read back when the view and activity are created, and
 * reapplied in onPopupLayout. notifyPagesUpdated pushes the network and site to each tab page
 * already created.
 */
package app.pages;

import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import veldenia.ambi.model.Domain;
import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import app.control.AppHandlers;
import app.control.Network2;
import app.control.Profile;
import app.control.SceneType;
import app.control.Site;

import app.util.Log2;
import app.util.UiUtils;

import app.util.ErrorLog;

public class MainTabsFragment extends Popover implements BottomNavigationView.OnNavigationItemSelectedListener {

    /**
     * The model that network state is read from and notified on. It is set by setDomainAndNetwork,
     * or filled from Casa.instance.domain in onPopupLayout when still null.
     */
    public Domain currentDomain;
    /**
     * The network shown by the tabs. Its name takes the place of the tab title in the action bar.
     */
    public Network2 domain;
    /**
     * The position of the selected item in the menu, not its item id.
     */
    public int selectedTabIndex;
    /**
     * When true, the bar shows a back control, page tags gain a Nested prefix and the scene
     * settings tab is left out.
     */
    public boolean isNested;
    public boolean isTabRestored;

    /**
     * When set, pages go into R.id.container instead of R.id.main and tags gain a Scene prefix.
     * The action bar is then filled by this scene page.
     */
    public SceneFragment sceneFragment;
    /**
     * The selected site. When set, the networks tab takes the place of the lamps and photos tabs.
     */
    public Site selectedNetwork;


    /**
     * Keeps one page attached in the slot. Whatever occupies the slot is detached first; the page
     * is then added under tag, or reattached when it already exists.
     */
    public void showFragment(Popover popover, String tag, boolean add) {
        FragmentManager childFragmentManager = getHostFragmentManager();
        FragmentTransaction transactionManager = childFragmentManager.beginTransaction();
        SceneFragment parentFragment = this.sceneFragment;
        int n = parentFragment != null ? R.id.container : R.id.main;
        Fragment current = childFragmentManager.findFragmentById(n);
        if (current != null && !current.isDetached()) {
            transactionManager.detach(current);
        }
        if (add) {
            int i = this.sceneFragment != null ? R.id.container : R.id.main;
            transactionManager.add(i, popover, tag);
        } else {
            // Detach and attach in one transaction do nothing: the page's view is rebuilt only
            // when they are committed apart.
            transactionManager.detach(popover).commit();
            (transactionManager = childFragmentManager.beginTransaction()).attach(popover);
        }
        transactionManager.commit();
    }

    /**
     * A restart sends the app back to the splash screen instead of refreshing the bar and the tab
     * pages. The domain is notified in both cases.
     */
    public final void onNavigationChanged(boolean isRestarted) {
        this.currentDomain.notifyChanged();
        if (isRestarted) {
            Casa.instance.ui.returnToSplashScreen(null);
        } else {
            updateActionBar();
            notifyPagesUpdated();
        }
    }

    public final void updateActionBar() {
        int titleId;
        ActionBarHelper helper = getActionBarController();
        BottomNavigationView navigationView = getNavigationView();
        if (navigationView != null && helper != null) {
            // The switch covers the ids added in updateNavigation2 except 6001. On the networks
            // tab titleId therefore stays 0, and the title comes only from a network or site name.
            switch (navigationView.getSelectedItemId()) {
                case 6010:
                    titleId = R.string.tab_lamps_title;
                    break;
                case 6011:
                    titleId = R.string.tab_photos_title;
                    break;

                case 6020:
                    titleId = R.string.tab_scenes_title;
                    break;
                case 6021:
                    titleId = R.string.tab_more_title;
                    break;
                case 6022:
                    titleId = R.string.tab_settings_title;
                    break;

                default:
                    titleId = 0;
                    break;
            }
            SceneFragment scenePage = this.sceneFragment;
            if (scenePage == null) {
                String title = titleId != 0 ? UiUtils.getString(Casa.instance, titleId) : null;
                Network2 network2 = this.domain;
                // The network name takes precedence over the tab title, and the site name comes
                // next. For example, on tab 6011 with a network named Kitchen, the bar reads
                // Kitchen rather than the photos title.
                if (network2 != null) {
                    title = network2.name;
                } else {
                    Site site = this.selectedNetwork;
                    if (site != null) {
                        title = site.name;
                    }
                }
                // A null or blank title becomes an empty string, so setTitleText never receives
                // null.
                if (!UiUtils.hasText(title)) {
                    title = "";
                }
                helper.setTitleText(title);
            } else {
                scenePage.updateActionBar(helper);
            }
            // Only a nested page shows a back control. Its tag back is what onClick checks.
            String backText = this.isNested ? UiUtils.getString(Casa.instance, R.string.btn_back) : null;
            String back = backText;
            Drawable backIcon = UiUtils.getDrawable(Casa.instance, R.drawable.icon_back);
            TextView right = (TextView) helper.actionBar.getCustomView().findViewById(R.id.actionBarBack);
            if (back != null) {
                helper.setCompoundText(back, "back", backIcon, this, Boolean.TRUE, right);
            } else {
                // Outside a nested page, the back action is removed and the text of the back view
                // is cleared.
                helper.setBackAction(null, null);
                ActionBarHelper.clearText(right, true);
            }
        }
    }

    /**
     * i is the item id, i2 its order, i3 the icon drawable id and i4 the title string id.
     */
    public final void addMenuItem(Menu menu, int i, int i2, int i3, int i4) {
        String title = UiUtils.getString(Casa.instance, i4);
        // When the profile has the SkyLux feature, titles are upper-cased with the locale of the
        // current configuration.
        if (this.currentDomain.hasFeature(Profile.Vendor.SkyLux)) {
            title = title.toUpperCase(Casa.instance.getResources().getConfiguration().locale);
        }

        MenuItem item = menu.add(0, i, i2, title);
        // Icons are added only for the standard vendor. mutate gives the item its own drawable
        // state, so tinting the tab does not alter the shared drawable.
        if (Casa.instance.ui.isStandardVendor()) {
            item.setIcon(UiUtils.getDrawable(Casa.instance, i3).mutate());
        }
    }

    @Override
    public boolean updateNavigation(boolean completed) {

        if (!super.updateNavigation(completed)) {
            return false;
        }
        updateActionBar();
        return true;
    }

    /**
     * Pushes the new network and site to the ui, notifies the domain and resets the tab position
     * to 0. With a site set, the unit grid page is put back into normal view mode.
     */
    public void setDomainAndNetwork(Network2 network2, Site site) {

        this.domain = network2;
        this.selectedNetwork = site;
        this.currentDomain = Casa.instance.domain;
        Casa.instance.ui.setCurrentNetwork(this.domain, false);
        Casa.instance.ui.setActiveGroup(this.selectedNetwork);
        this.currentDomain.notifyChanged();

        this.selectedTabIndex = 0;
        if (this.selectedNetwork != null) {
            FullScreenPage findUnitGridPage = findUnitGridPage();
            if (findUnitGridPage != null) {
                findUnitGridPage.setViewMode(ViewMode.UnitViewModeNormal);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Index 1 with no site is the photos tab, because updateNavigation2 then adds 6010 at
        // position 0 and 6011 at position 1.
        if (this.selectedTabIndex == 1 && selectedNetwork == null) {
            GalleryFragment findGalleryPage = findGalleryPage();
            if (findGalleryPage != null) {
                Fragment openFragment = findGalleryPage.openFragment;
                if (openFragment instanceof BigPhotoFragment) {
                    Log2.debug("found big photo");
                    BigPhotoFragment galleryHost = (BigPhotoFragment) openFragment;
                    // A full-size photo that is not asked to keep its orientation gets back the
                    // orientation it saved. A saved value of -1 is skipped.
                    if (!galleryHost.keepOrientation) {
                        int orientation = galleryHost.savedOrientation;
                        if (orientation != -1) {
                            Casa.instance.setRequestedOrientation(orientation);
                        }
                    }
                }
            }
        }
    }

    /**
     * Restyles the bar and clears and rebuilds its menu, so the tabs reflect the site, scene page
     * and nesting as they are at the time of the call.
     */
    public void updateNavigation2(boolean isRestarted) {
        BottomNavigationView navigationView = getNavigationView();
        if (navigationView == null) {
            return;
        }
        int i = R.style.TextAppearance_BottomNavigationView_Normal;
        int i2 = 0;
        // Non-standard vendors get the large text style for both active and inactive items.
        if (!Casa.instance.ui.isStandardVendor()) {
            i = R.style.TextAppearance_BottomNavigationView_Large;
        }
        navigationView.setItemTextAppearanceActive(i);
        navigationView.setItemTextAppearanceInactive(i);
        // tabColorStates and tabColors pair up by index: checked items use the highlight colour
        // and unchecked items use grey, for text and icons alike.
        ColorStateList colorStateList = new ColorStateList(this.tabColorStates, this.tabColors);
        navigationView.setItemTextColor(colorStateList);
        navigationView.setItemIconTintList(colorStateList);

        navigationView.setBackgroundColor(ContextCompat.getColor(Casa.instance, R.color.tabbackground));
        Menu menu = navigationView.getMenu();
        // i2 counts the order given to each item. For example, with no site and no scene page the
        // menu gets 6010, 6011, 6020 and 6021 at orders 0 to 3, and i2 ends at 4.
        menu.clear();

        if (selectedNetwork != null) {

            addMenuItem(menu, 6001, i2++, Casa.instance.ui.mapIconForTheme(R.drawable.icon_network), R.string.tab_networks_title);
        } else {

            addMenuItem(menu, 6010, i2++, Casa.instance.ui.mapIconForTheme(R.drawable.icon_lamp), R.string.tab_lamps_title);
            addMenuItem(menu, 6011, i2++, Casa.instance.ui.mapIconForTheme(R.drawable.icon_gallery), R.string.tab_photos_title);
        }

        if (this.sceneFragment == null) {
            int sceneIcon = Casa.instance.ui.mapIconForTheme(R.drawable.icon_scene);
            addMenuItem(menu, 6020, i2++, sceneIcon, R.string.tab_scenes_title);
            addMenuItem(menu, 6021, i2++, Casa.instance.ui.mapIconForTheme(R.drawable.icon_more), R.string.tab_more_title);
        } else if (!this.isNested) {
            addMenuItem(menu, 6022, i2++, Casa.instance.ui.mapIconForTheme(R.drawable.icon_scene), R.string.tab_settings_title);
        }
        Log2.debug(this + "refreshNavigation: index of final menu item = " + i2);
        GalleryFragment findGalleryPage = findGalleryPage();
        // After a restart, a full-size photo still open in the gallery is marked as restored.
        if (isRestarted && findGalleryPage != null && findGalleryPage.openFragment != null && (findGalleryPage.openFragment instanceof BigPhotoFragment)) {
            ((BigPhotoFragment) findGalleryPage.openFragment).restored = true;
        }
        // Set after the menu is rebuilt, so selections reach onNavigationItemSelected.
        navigationView.setOnNavigationItemSelectedListener(this);
        Casa.instance.ui.relocateIndicators();
    }

    /**
     * The second state is the negated attribute, which matches items that are not checked.
     */
    public final int[][] tabColorStates =
            {
                    {android.R.attr.state_checked},
                    {-android.R.attr.state_checked}
            };
    public final int[] tabColors = {
            UiUtils.highlightColorTab, UiUtils.tabGray
    };


    /**
     * Shows the page of the chosen tab in R.id.main, reusing the page a tab showed before. The tab
     * ids are those of updateNavigation2; the page tags are those the find methods look up.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        String tag;
        Class<?> pageClass;
        // Each tab id maps to a page tag and a page class. The scene settings tab, 6022, is not
        // handled and returns false.
        switch (item.getItemId()) {
            case 6001: tag = "NetworkGridPage"; pageClass = FullScreenPage.class; break;
            case 6010: tag = "UnitGridPage"; pageClass = FullScreenPage.class; break;
            case 6011: tag = "GalleryPage"; pageClass = GalleryFragment.class; break;
            case 6020: tag = "SceneGridPage"; pageClass = ZoneRow.class; break;
            case 6021: tag = "MorePage"; pageClass = MoreFragment.class; break;
            default: return false;
        }
        Menu menu = getNavigationView().getMenu();
        // Records the item's menu position, found by identity, as the index to save. That position
        // is the order the item was added in.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i) == item) selectedTabIndex = i;
        }
        // The tag gets the Scene and Nested prefixes, so the lookup finds the page of this context
        // only.
        tag = getPageTag(tag);
        Popover page = findFragment(tag);
        // A page found under the tag is reused as it is. Only a missing page is created and then
        // added.
        boolean add = page == null;
        if (add) page = Popover.newPopover(pageClass.getName(), null, null, null);
        page.mainPageRef = this;
        // Each page type receives the current network and site, except that the networks tab page
        // (6001) gets null for the network and the gallery gets the scene page.
        if (page instanceof FullScreenPage) ((FullScreenPage) page).setContent(item.getItemId() == 6001 ? null : domain, selectedNetwork, null);
        else if (page instanceof ZoneRow) ((ZoneRow) page).setContent(domain, selectedNetwork);
        else if (page instanceof GalleryFragment) ((GalleryFragment) page).setPhotoSet(domain, sceneFragment);
        else if (page instanceof MoreFragment) ((MoreFragment) page).setTarget(domain, selectedNetwork);
        showFragment(page, tag, add);
        updateActionBar();
        return true;
    }


    public BottomNavigationView getNavigationView() {
        View view = getView();
        if (view == null) {
            return null;
        }
        return (BottomNavigationView) view.findViewById(R.id.navigation);
    }

    @Override
    public void onPopupLayout() {

        Casa casa = Casa.instance;
        // The restart flag is read once and cleared, so only the first layout after a restart
        // treats it as one.
        boolean wasRestarted = casa.restarted;
        casa.restarted = false;
        Log2.debug("isRestarted " + wasRestarted);
        if (!Casa.instance.isClosing()) {

            if (this.currentDomain == null) {
                this.currentDomain = Casa.instance.domain;
            }
            // When neither a network nor a site is set, both are taken from the domain's current
            // network and current site.
            if (domain == null && selectedNetwork == null) {
                Domain activeDomain = this.currentDomain;
                domain = activeDomain.currentNetwork;
                selectedNetwork = activeDomain.currentSite;
            }
            updateNavigation2(wasRestarted);
            updateActionBar();
            // The domain's restoring flag is cleared only on a layout that is not a restart.
            if (!wasRestarted) {
                Casa.instance.domain.restoring = false;
            }
            SceneFragment sceneFragment = this.sceneFragment;
            // The saved tab is reselected only without a scene page or for a regular scene. The
            // bounds check skips an index the rebuilt menu lacks, for example index 3 when only
            // two items were added.
            if (sceneFragment == null || sceneFragment.scene.getType() == SceneType.SceneTypeRegular) {
                BottomNavigationView navigationView = getNavigationView();
                if (navigationView != null) {
                    Menu menu = navigationView.getMenu();
                    int size = menu.size();
                    int i = this.selectedTabIndex;
                    if (i >= 0 && i < size) {
                        // setSelectedItemId behaves like a tap, so the listener set in
                        // updateNavigation2 shows that tab's page.
                        navigationView.setSelectedItemId(menu.getItem(i).getItemId());
                    }
                }
            }
        }
    }

    /**
     * "tabindex" must match the key written in onSaveInstanceState.
     */
    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        Log2.debug(this + "onActivityCreated " + bundle);
        if (bundle != null) {
            // getInt returns 0 when the key is absent, which selects the first tab.
            this.selectedTabIndex = bundle.getInt("tabindex");
            ErrorLog.appendAndLog(new StringBuilder().append(this).append("restored index "), selectedTabIndex);
        }
    }

    @Override
    public void onClick(View view) {
        // The reference comparison matches because the tag passed in updateActionBar is the same
        // string literal, which Java interns.
        if (view.getTag() == "back") {
            UiUtils.closePage(Casa.instance, null, null);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (Casa.instance != null) {
            new Thread(new DelayedUiPost(this)).start();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        ErrorLog.appendAndLog(new StringBuilder().append(this).append("onSaveInstanceState, save index = "), selectedTabIndex);
        // This is the same key that onActivityCreated and createChildView read back.
        bundle.putInt("tabindex", this.selectedTabIndex);
    }

    /**
     * Returns null for a null tag, a missing fragment manager, or a fragment under the tag that is
     * not a Popover.
     */
    public final Popover findFragment(String str) {
        if (str != null) {
            FragmentManager hostFragmentManager = getHostFragmentManager();
            if (hostFragmentManager != null) {
                Fragment fragment = hostFragmentManager.findFragmentByTag(str);
                if (fragment instanceof Popover) {
                    return (Popover) fragment;
                }
            }
        }
        return null;
    }

    /**
     * Does nothing under a scene page. Otherwise each tab page that exists receives the current
     * network and site, and the gallery is given no scene page.
     */
    public void notifyPagesUpdated() {
        if (this.sceneFragment != null) {
            return;
        }
        FullScreenPage findUnitGridPage = findUnitGridPage();
        if (findUnitGridPage != null) {
            findUnitGridPage.setContent(domain, selectedNetwork, null);
        }
        ZoneRow findSceneGridPage = findSceneGridPage();
        if (findSceneGridPage != null) {
            findSceneGridPage.setContent(domain, selectedNetwork);
        }
        GalleryFragment findGalleryPage = findGalleryPage();
        if (findGalleryPage != null) {
            findGalleryPage.setPhotoSet(domain, null);
        }

        Popover fragment2;
        if ((fragment2 = findFragment(getPageTag("MorePage"))) instanceof MoreFragment) {
            ((MoreFragment) fragment2).setTarget(domain, selectedNetwork);
        }
        FullScreenPage findNetworkGridPage = findNetworkGridPage();
        if (findNetworkGridPage != null) {
            findNetworkGridPage.setContent(domain, selectedNetwork, null);
        }
    }

    /**
     * Each find method looks up the prefixed tag and returns null when the page is missing or is
     * of another type.
     */
    public FullScreenPage findUnitGridPage() {
        Popover findFragment = findFragment(getPageTag("UnitGridPage"));
        if (findFragment instanceof FullScreenPage) {
            return (FullScreenPage) findFragment;
        }
        return null;
    }

    public FullScreenPage findNetworkGridPage() {
        Popover findFragment = findFragment(getPageTag("NetworkGridPage"));
        if (findFragment instanceof FullScreenPage) {
            return (FullScreenPage) findFragment;
        }
        return null;
    }

    public final ZoneRow findSceneGridPage() {
        Popover findFragment = findFragment(getPageTag("SceneGridPage"));
        if (findFragment instanceof ZoneRow) {
            return (ZoneRow) findFragment;
        }
        return null;
    }

    public final GalleryFragment findGalleryPage() {
        Popover findFragment = findFragment(getPageTag("GalleryPage"));
        if (findFragment instanceof GalleryFragment) {
            return (GalleryFragment) findFragment;
        }
        return null;
    }

    /**
     * Prefixes Scene, then Nested, through ErrorLog.concat. This keeps the plain, scene, nested
     * and nested scene tab pages under separate tags in the fragment manager.
     */
    public final String getPageTag(String str) {
        if (this.sceneFragment != null) {
            str = ErrorLog.concat("Scene", str);
        }
        if (this.isNested) {
            return ErrorLog.concat("Nested", str);
        }
        return str;
    }

    @Override
    public View createChildView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Log2.debug(this + "onCreateView " + bundle);
        // The index is restored here as well as in onActivityCreated, so it is set before the layout runs.
        if (bundle != null) {
            this.selectedTabIndex = bundle.getInt("tabindex");
            ErrorLog.appendAndLog(new StringBuilder().append(this).append("restored index "), selectedTabIndex);
        }
        return layoutInflater.inflate(R.layout.casamain, viewGroup, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes this page from currentDomain's listeners. This is skipped when currentDomain was
        // never set.
        AppHandlers appHandlers = this.currentDomain;
        if (appHandlers != null) {
            appHandlers.removeListener(this);
        }
    }


    @Override
    public String toString() {
        // The trailing colon and space let log calls append their text straight after the page.
        return super.toString() + "{nested=" + this.isNested + "}: ";
    }
}
