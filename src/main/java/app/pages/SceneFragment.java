/*
 * Edits one scene as a page. show() opens it over a parent on a copy of the scene, starting at the
 * owning network's grid cell. updatePage then fills the container with a child page: a
 * FullScreenPage of selectable units for regular scenes, or a ScrollablePage of settings for other
 * scene types. configurePage binds each child page to this page, and the child's selection changes
 * come back through the listener callbacks, which add units to or remove them from the copy.
 * onClick handles the action-bar and toolbar buttons: "done" applies the copy to parentScene,
 * "cancel" drops it, and back/close walk up the cell tree. The methods share scene, cell,
 * childPage and pageMode. updateActionBar reads all four to set the buttons, the title and the
 * toolbar.
 */
package app.pages;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import veldenia.ambi.model.EventDispatcher;
import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import com.google.android.flexbox.FlexboxLayout;

import app.util.UiUtils;

import app.control.Cell;
import app.control.CellType;
import app.control.Unit;
import app.control.Network2;
import app.control.Profile;
import app.control.Scene;
import app.control.SceneType;

import static app.util.Log2.log;

/**
 * Implements the device and form listener interfaces so that child pages can report unit selection
 * and removal back to this page.
 */
public class SceneFragment extends MainTabsFragment implements DeviceListener, FormListener {

    // Values of pageMode.
    private static final int UNITS = 1;
    private static final int SETTINGS = 2;

    /**
     * Only passed to GalleryFragment in configurePage.
     */
    public Network2 unitAdapter;

    /**
     * The working copy that show() makes; every edit on this page goes to it.
     */
    public Scene scene;
    /**
     * The scene that show() was given; "done" merges the copy into it through applyChanges.
     */
    public Scene parentScene;
    /**
     * When set, updateActionBar hides the toolbar, and showHelp at the root cell shows the tap and
     * long-press rows instead of the selection rows.
     */
    public boolean inGallery;
    /** False when the scene is only shown, nested on a network grid, and not edited. */
    public boolean editing;

    /**
     * Current position in the cell tree; goUpOneLevel and the "back"/"close" handling move it
     * toward the root, and updatePage shows the units of this cell.
     */
    public Cell cell;

    /**
     * Either UNITS or SETTINGS; updatePage sets it, and it selects the action-bar layout, the help
     * rows and whether the listener callbacks change the scene.
     */
    public int pageMode = UNITS;

    /**
     * The page shown in the container; updateActionBar resets it to whatever fragment the
     * container holds, so it follows back-stack pops.
     */
    public Popover childPage;
    /**
     * Found in onPopupLayout; until then it is null and updateActionBar stops before building
     * buttons.
     */
    public FlexboxLayout toolbar;
    public Cell rootCell;

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log(this + "onCreateView");
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.scene_page, container, false);
    }

    @Override
    public void onPopupLayout() {
        // Read before super runs, so the page is built only on a layout that began with no child
        // page; a later relayout keeps the child already shown.
        boolean empty = (childPage == null);
        super.onPopupLayout();

        View v = getView();
        if (v == null) {
            return;
        }
        toolbar = v.findViewById(R.id.toolbar);

        // With no dispatcher on the domain, registration is skipped and the page still lays out.
        EventDispatcher d = Casa.instance.domain.eventDispatcher;
        if (d != null) {
            d.register(this, null, -1L);
        }

        if (empty) {
            updatePage();
        }
    }

    /**
     * Opens the scene page over parent on a copy of the scene; the page hands the copy back when
     * done.
     */
    public static void show(Scene scene, Casa casa, Popover parent) {
        // The owner network's grid becomes both the root and the current cell, so editing starts
        // at the top of the tree.
        Network2 owner = scene.network;
        SceneFragment page = (SceneFragment) Popover.newPopover(SceneFragment.class.getName(), parent, null, null);
        page.parentScene = scene;
        // Edits go to the copy, so cancel needs no undo; only "done" writes back to parentScene.
        page.scene = scene.createCopy();
        page.rootCell = page.cell = owner.grid;
        // The page is its own scene fragment and main page, so lookups through those references
        // reach this instance.
        page.sceneFragment = page;
        page.mainPageRef = page;
        // Marks the page as editing rather than only showing the scene.
        page.editing = true;
        page.setDomainAndNetwork(owner, null);
        UI.openPage(page, "ScenePage", true, true);
    }

    public final void closeScene() {
        // Regular scenes remove any Popover left in the container and then finish this page. Other
        // scene types use popBackStackImmediate with POP_BACK_STACK_INCLUSIVE on the ScenePage
        // entry, but only while getBackStackEntryCount() is above 1.
        if (scene.getType() == SceneType.SceneTypeRegular) {
            FragmentManager pageMgr = getHostFragmentManager();
            Fragment subPage = pageMgr.findFragmentById(R.id.container);
            if (subPage instanceof Popover) {
                FragmentTransaction pageTrx = pageMgr.beginTransaction();
                pageTrx.remove(subPage);
                pageTrx.commit();
            }
            UiUtils.closePage(Casa.instance, parentPopover, this);
        } else {
            FragmentManager pageMgr = getPageManager();
            // Queued transactions run first, so the entry count below includes them.
            UiUtils.executePending(pageMgr);

            // With one entry or fewer nothing is popped and the page stays.
            if (pageMgr.getBackStackEntryCount() > 1) {
                pageMgr.popBackStackImmediate("ScenePage", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }
    }

    /**
     * Does nothing at the root or with no cell; otherwise it rebuilds the page for the parent
     * cell. For example, from a group cell whose parent is the grid, the grid's units are shown
     * again.
     */
    public void goUpOneLevel() {
        if ((cell != null)) {
            if (cell.parent != null) {
                cell = cell.parent;
                updatePage();
                if (childPage != null) {
                    childPage.updateNavigation(false);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        log(SceneFragment.this + " onClick view=" + v + " tag=" + v.getTag() + " id=" + v.getId());

        if (v.getTag() == "cancel") {
            closeScene();
        } else if ((v.getTag() == "back") || (v.getTag() ==  "close") ) {

            // On a nested page, "back" is left to the superclass; "close" still goes through the
            // handling below.
            if (isNested && (v.getTag() ==  "back")) {
                super.onClick(v);
                return;
            }
            // A button with a laid-out width goes up one level; a zero-width view instead unwinds
            // the whole back stack and returns to the root cell.
            if (v.getWidth() > 0) {
                goUpOneLevel();
            } else {
                if (cell != null) {
                    FragmentManager pageMgr = getHostFragmentManager();
                    UiUtils.executePending(pageMgr);

                    // Pops the entries pushed over the ScenePage entry until at most one is left.
                    while (pageMgr.getBackStackEntryCount() > 1) {
                        pageMgr.popBackStackImmediate("ScenePage", 0);
                    }
                    // Climbs from the current cell to the top of the tree.
                    while (cell.parent != null) {
                        cell = cell.parent;
                    }

                    // After the pops the container may hold the earlier unit page again, so it
                    // becomes childPage before navigation is refreshed.
                    Fragment p = pageMgr.findFragmentById(R.id.container);
                    if (p instanceof FullScreenPage) {
                        childPage = (Popover) p;
                    }
                    updateNavigation(false);
                }
            }
        } else {
            if (v.getTag() ==  "done") {
                // Editing is switched off on the copy before its changes are merged into the
                // original and the page closes.
                scene.setEditing(false);

                parentScene.applyChanges(scene);

                closeScene();
            } else {
                // updateActionBar gives "list" to the back button of a regular scene's settings;
                // mode returns to UNITS before the scene closes.
                if (v.getTag() ==  "list") {
                    pageMode = UNITS;
                    closeScene();
                } else {
                    // Toolbar buttons: the icons use the R.id values, and the text buttons use
                    // their string resources as ids, as updateActionBar creates them. Every action
                    // goes to the child page and does nothing when there is none.
                    switch (v.getId()) {
                        case R.id.scene_deselect_all:
                            if (childPage != null) {
                                childPage.onMinus();
                            }
                            break;
                        case R.id.scene_select_all:
                            if (childPage != null) {
                                childPage.onPlus();
                            }
                            break;
                        case R.string.btn_deselect_all:
                            if (childPage != null) {
                                childPage.deselectAll();
                            }
                            break;
                        case R.string.btn_invert:
                            if (childPage != null) {
                                childPage.invertSelection();
                            }
                            break;
                        case R.string.btn_select_all:
                            if (childPage != null) {
                                childPage.selectAll();
                            }
                            break;
                    }
                    // Any toolbar action can change the selection, so the child's navigation is
                    // refreshed afterwards.
                    if (childPage != null) {
                        childPage.updateNavigation(false);
                    }
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // A detached fragment has no view to refresh.
        if (!isAdded()) return;
        UiUtils.refreshFragment(this);
    }

    @Override
    public void showHelp() {
        int sceneMode = pageMode;
        HelpDialog f =  HelpDialog.create(Casa.instance, parentPopover);
        // True only in the gallery at the grid's root cell; that case replaces the selection help
        // with the tap and long-press rows.
        boolean createScene = (inGallery && (cell.parent == null) && (cell.type == CellType.CellTypeRoot));

        switch (sceneMode)  {
            case UNITS:
                // Inside a sub cell the first row explains back, or close for a group cell; at the
                // root it explains cancel.
                if (cell.parent != null) {
                    int titleId = R.string.btn_back;
                    int helpId = R.string.help_lamps_select1_back;

                    if (cell.type == CellType.CellTypeGroup) {
                        titleId = R.string.btn_close;
                        helpId = R.string.help_lamps_close;
                    }
                    f.addTextRow(titleId, helpId);
                } else {
                    f.addTextRow(R.string.btn_cancel, R.string.help_scenes_edit_cancel);
                }
                f.addTextRow(R.string.btn_done_android, R.string.help_scenes_edit_done);

                if (createScene) {
                    f.addIconRow(R.drawable.icon_tap, R.string.help_networks_tap, UiUtils.highlightFilter);
                    f.addIconRow(R.drawable.icon_hold, R.string.help_networks_long_press, UiUtils.highlightFilter);
                } else {
                    // Gallery and big-photo children get gallery gestures and drop the list-only
                    // rows (deselect/select all, remove, double tap).
                    boolean galVw = ((childPage instanceof GalleryFragment) || (childPage instanceof BigPhotoFragment));
                    f.addIconRow(R.drawable.icon_minus, R.string.help_scenes_minus, UiUtils.highlightFilter);
                    f.addIconRow(R.drawable.icon_plus, R.string.help_scenes_plus, UiUtils.highlightFilter);
                    if (!galVw) {
                        f.addTextRow(R.string.btn_deselect_all, R.string.help_scenes_minus_all);
                    }
                    if (!galVw) {
                        f.addTextRow(R.string.btn_select_all, R.string.help_scenes_plus_all);
                    }
                    f.addIconRow(R.drawable.icon_tap, galVw ? R.string.help_gallery_scene_tap : R.string.help_scene_select_tap, UiUtils.highlightFilter);
                    if (!galVw) {
                        f.addIconRow(Casa.instance.domain.hasFeature(Profile.Vendor.Occhio) ? R.drawable.minus : R.drawable.icon_minus, R.string.help_scene_remove_unit, UiUtils.highlightFilter);
                        f.addIconRow(R.drawable.icon_double_tap, (cell.parent != null) ? R.string.help_lamps_double_tap_group_close : R.string.help_lamps_double_tap_group, UiUtils.highlightFilter);
                    }
                    if (galVw) {
                        f.addIconRow(R.drawable.icon_omnidirectional_drag, R.string.help_gallery_scene_pan, UiUtils.highlightFilter);
                        f.addIconRow(R.drawable.icon_hold, R.string.help_gallery_scene_hold, UiUtils.highlightFilter);
                    } else {
                        // The scene decides which drag gestures apply: vertical pan if it allows
                        // it, the hold-adjust drag if it allows it, and the hold row unless its
                        // pan mode is 1.
                        boolean allowVPan = scene.allowsVerticalPan(null);
                        boolean allowHoldPan = (scene.getPanMode() != 1);
                        boolean allowHoldAdjust = scene.allowsHoldAdjust();

                        f.addIconRow(R.drawable.icon_horizontal_drag, R.string.help_scene_adjust_pan_horizontal, UiUtils.highlightFilter);
                        if (allowVPan) {
                            f.addIconRow(R.drawable.icon_vertical_drag, R.string.help_scene_adjust_pan_vertical, UiUtils.highlightFilter);
                        }
                        if (allowHoldAdjust) {
                            f.addIconRow(R.drawable.icon_vertical_drag, R.string.help_scene_adjust_pan_vertical2, UiUtils.highlightFilter);
                        }
                        if (allowHoldPan) {
                            f.addIconRow(R.drawable.icon_hold, R.string.help_scene_adjust_hold, UiUtils.highlightFilter);
                        }
                    }
                }
                break;
            case SETTINGS:
                // Animation scenes add rows for adding scenes and waits and for repeat; the
                // stay-on timer row appears only while the scene is not staying.
                if (scene.getType() == SceneType.SceneTypeAnimation) {
                    f.addIconRow(R.drawable.icon_plus, R.string.help_scene_animation_add_scene, UiUtils.highlightFilter);
                    f.addIconRow(R.drawable.icon_plus, R.string.help_scene_animation_add_wait, UiUtils.highlightFilter);
                    f.addIconRow(R.drawable.icon_repeat, R.string.help_scene_repeat, UiUtils.highlightFilter);
                    if (!scene.isStaying()) {
                        f.addIconRow(R.drawable.icon_timer, R.string.help_scene_stayOn, UiUtils.highlightFilter);
                    }
                    f.addIconRow(R.drawable.icon_info, R.string.help_scene_animation_info, UiUtils.highlightFilter);
                }
                f.addIconRow(R.drawable.icon_name, R.string.help_scene_name, UiUtils.highlightFilter);
                f.addIconRow(R.drawable.icon_toggle_switch, R.string.help_scene_hidden, UiUtils.highlightFilter);
                f.addIconRow(R.drawable.icon_palette, R.string.help_scene_color, UiUtils.highlightFilter);
                f.addIconRow(R.drawable.icon_scene, R.string.help_scene_icon, UiUtils.highlightFilter);
                break;
        }
        f.show(Casa.instance.getSupportFragmentManager(), "ScenePageHelp");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops domain events from reaching a page whose view is gone.
        Casa.instance.domain.removeListener(this);
        // The page in this view's container goes with it; the next layout shows the scene again.
        childPage = null;
    }

    /**
     * On tablets, inside a sub cell shown within a popup, transactions go to the child's target
     * manager; otherwise to the host's. getContainerId uses the same test, so the manager and the
     * container id always match.
     */
    public final FragmentManager getPageManager() {

        if (Casa.instance.isTablet()) {
            if ((cell != null) && (cell.parent != null) && ((childPage != null) && childPage.hasPopupAncestor())) {
                return  childPage.getTargetFragmentManager();
            }
        }
        return  getHostFragmentManager();
    }

    public final int getContainerId() {
        if (Casa.instance.isTablet()) {
            if ((cell != null) && (cell.parent != null) && ((childPage != null) && childPage.hasPopupAncestor())) {
                return  childPage.getParentId();
            }
        }
        return R.id.container;
    }

    /* Shows the page for the current scene: the unit page for regular scenes,
     * the settings page for all other scene types.
     */
    public final void updatePage() {

        // Reset first; it stays UNITS only on the regular-scene branch.
        pageMode = UNITS;
        if (scene.getType() == SceneType.SceneTypeRegular) {
            // A unit view pending on the current unit page is carried over to the new one.
            UnitView v = null;
            if (childPage instanceof FullScreenPage) {
                v = ((FullScreenPage)childPage).pendingUnit;
            }
            FragmentManager pageMgr = getPageManager();

            // On tablets, a root-type cell other than the starting rootCell that is not yet inside
            // a popup opens as a 400x600 popup anchored at its unit view.
            if (Casa.instance.isTablet() && (cell.type == CellType.CellTypeRoot) && (cell != rootCell) &&
                    !((childPage != null) && childPage.hasPopupAncestor())) {
                View rView = null;
                if (childPage instanceof FullScreenPage) {
                    FullScreenPage page = (FullScreenPage) childPage;
                    if (cell != null) {
                        // Anchor the popup at the unit view that shows this cell.
                        if (page.adapter != null) {
                            // The first unit view showing this cell becomes the anchor; if none
                            // matches, rView stays null.
                            for (UnitView u : page.adapter.getItems()) {
                                if (u.cell != null) {
                                    if (u.cell == cell) {
                                        rView = u.rootView;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                childPage = addSubPage(pageMgr, FullScreenPage.class, rView, Popover.createRect(400, 600), true);
            } else {
                FragmentTransaction pageTrx = pageMgr.beginTransaction();
                UiUtils.prepare(pageTrx);

                FullScreenPage iPage;
                Popover parentPopover = null;

                // Inside a sub cell that is already in a popup, the new page gets the same parent
                // popover, so it stays in that popup.
                if (Casa.instance.isTablet() && (cell.parent != null) && ((childPage != null) && childPage.hasPopupAncestor())) {
                    parentPopover = childPage.parentPopover;
                }

                iPage = (FullScreenPage) Popover.newPopover(FullScreenPage.class.getName(), parentPopover, null, null);

                configurePage(FullScreenPage.class, iPage);
                // Matches the manager picked by getPageManager, so the replace goes to the
                // container that manager holds.
                int containerId = getContainerId();
                if (containerId == 0) {
                    throw new IllegalArgumentException("Must use non-zero containerViewId");
                }
                // 2: replace the page in the container
                pageTrx.replace(containerId, iPage, null);
                childPage = iPage;
                // Added before commit, so the pending view is on the page when it is attached.
                if (v != null) {
                    iPage.addUnitView(v);
                }
                pageTrx.commit();
            }
        } else {

            pageMode = SETTINGS;
            int ix = pageMode;

            // On tablets the settings page is added as a popup parented to this page; on phones it
            // covers android.R.id.content and hides this page.
            boolean addNew = Casa.instance.isTablet();
            log(this + "settings selected ");
            View v = null;
            // This branch only runs for non-regular scenes, so the rect is 450x700 here.
            Rect r = Popover.createRect((scene.getType() == SceneType.SceneTypeRegular) ? 400 : 450, (scene.getType() == SceneType.SceneTypeRegular) ? 660 : 700);

            if (addNew && (ix == UNITS)) {
                v = toolbar.findViewById(R.id.scene_settings);
            } else if (addNew) {
                v = new View(Casa.instance);
            }

            FragmentManager fm = getHostFragmentManager();
            // A settings page still open, when this page is attached again under it, is kept.
            if (!(fm.findFragmentByTag("subPage") instanceof ScrollablePage))
            addSubPage(fm, ScrollablePage.class, v, r, addNew);
        }
    }

    /**
     * Inside the scene the Lamps tab (6010) goes back to the scene's lamps and the Settings tab
     * (6022) opens the scene settings; the Photos tab is shown as on the main page.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Item 6011 is left to the superclass.
        if (item.getItemId() == 6011) {
            return super.onNavigationItemSelected(item);
        }
        // Settings open full-screen (setParent false) in a 400x660 rect, hiding this page until
        // popped.
        if (item.getItemId() == 6022) {
            pageMode = SETTINGS;
            addSubPage(getHostFragmentManager(), ScrollablePage.class, null, Popover.createRect(400, 660), false);
        } else if (pageMode != UNITS) {
            updatePage();
        }
        return true;
    }

    /** Shown again when a sub page that addSubPage hid this page for is closed. */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // Restores this page's action bar after the sub page that hid it is popped.
            updateNavigation(false);
        }
    }

    @Override
    public boolean updateNavigation(boolean onScreenOnly) {
        // The action bar is rebuilt only when the superclass reports that navigation was updated.
        if (super.updateNavigation(onScreenOnly)) {
            updateActionBar(getActionBarController());
            return true;
        }
        return false;
    }

    /**
     * Creates the page class through newPopover, binds it with configurePage and adds it in one
     * transaction with tag and back-stack name "subPage", which updatePage looks up. With
     * setParent it becomes a popup parented to this page, anchored at parentView or parentRect,
     * and is added with container id 0. Without setParent it covers android.R.id.content and hides
     * this page.
     */
    public final Popover addSubPage(FragmentManager fm, Class page, View parentView, Rect parentRect, boolean setParent) {


        Popover iPage = Popover.newPopover(page.getName(), (setParent ? this : null),
                parentView, parentRect);
        configurePage(page, iPage);

        FragmentTransaction pageTrx = fm.beginTransaction();
        UiUtils.prepare(pageTrx);

        // 1: add the page
        pageTrx.add(setParent ? 0: android.R.id.content, iPage, "subPage");
        if (!setParent) {
            pageTrx.hide(this);
        }
        // The back-stack entry lets a pop remove the sub page and show this page again, which then
        // triggers onHiddenChanged.
        pageTrx.addToBackStack("subPage");

        pageTrx.commit();
        log(this + " added fr=" + iPage);

        return iPage;
    }

    /**
     * Binds a new child page to this page according to its class; other classes are left as they
     * are.
     */
    public void configurePage(Class page, Fragment f) {
        if (page == FullScreenPage.class) {
            FullScreenPage iPage = (FullScreenPage)f;
            Scene s = this.scene;
            Cell c = this.cell;
            log(iPage + " setScene " + s + " cell " + c + " scenePage " + this);
            // A page that already has its views invalidates its adapter before it is bound again.
            if (iPage.contentView != null && iPage.adapter != null && iPage.gridView != null) {
                log(iPage + "setScene1 unitviews " + iPage.adapter.getItems().size());
                iPage.adapter.notifyDataSetInvalidated();
            }
            iPage.scenePage = this;
            // prepareEdit runs only when a different scene is bound, so binding the same scene
            // again does not repeat it.
            if (s != null && s != iPage.scene) {
                s.prepareEdit();
            }
            iPage.scene = s;
            // With no scene the page only shows units; with one, it allows multiple selection,
            // shows the members and their states for cell c, and reports selection changes to this
            // page.
            if (s == null) {
                iPage.setViewMode(ViewMode.UnitViewModeNormal);
                iPage.selectionListener = null;
            } else {
                iPage.setViewMode(ViewMode.UnitViewModeSelectMultiple);
                Scene current = iPage.scene;
                iPage.showUnits(current.members, current.getMemberStates(), c);
                iPage.selectionListener = this;
            }
        } else if (page == ScrollablePage.class) {
           ((ScrollablePage) f).setParentPage(this);
        } else if (page == DaylightSettingsPage.class) {
            ((DaylightSettingsPage)f).onBeforeShow(this);
        } else if (page == SiteEditScreen.class) {
            ((SiteEditScreen)f).bindScene(this);
        } else if (page == GalleryFragment.class) {
            ((GalleryFragment)f).setPhotoSet(this.unitAdapter, this);
        }
    }

    public void updateActionBar(ActionBarHelper ab) {
        // With no action bar helper nothing is updated, toolbar included.
        if (ab == null) return;
        String titleSuffix = "";

        switch (pageMode) {
            case UNITS: {
                // The UNITS branches are checked in order, and the first match wins: a nested page
                // at the root gets the default actions; a page opened over a popover, or the root
                // on the main action bar, gets cancel/done; a group cell gets close; any other
                // cell gets back.
                if (isNested && (cell == rootCell)) {
                    ab.resetActions(true, this);
                    break;
                } else if (parentPopover != null) {
                    ab.resetActions(false, this);
                    ab.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_cancel), "cancel", null, this, Boolean.TRUE);
                    ab.setRightText(UiUtils.getString(Casa.instance, R.string.btn_done_android), "done", null, this, Boolean.TRUE);
                    break;
                } else if ((cell == rootCell) && (ab == Casa.instance.ui.actionBarHelper)) {
                    ab.resetActions(false, this);
                    ab.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_cancel), "cancel", null, this, Boolean.TRUE);
                    ab.setRightText(UiUtils.getString(Casa.instance, R.string.btn_done_android), "done", null, this, Boolean.TRUE);
                    break;
                } else if ((cell != null) && (cell.type == CellType.CellTypeGroup)) {
                    ab.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_close), "close", null, this, Boolean.TRUE);
                    ab.setRightText(null, null, null, null, Boolean.FALSE);
                    break;
                } else {
                    // On a tablet's main action bar the buttons of a non-group cell are left as
                    // they are.
                    if (Casa.instance.isTablet() && (ab == Casa.instance.ui.actionBarHelper)) {
                        break;
                    }
                    // On tablets, inside a sub cell, the back label is empty; the back icon is
                    // used only on phones.
                    ab.setLeftText(Casa.instance.isTablet() && ((cell!= null) && (cell.parent != null)) ? "": UiUtils.getString(Casa.instance, R.string.btn_back), "back",
                            Casa.instance.isTablet() ? null : UiUtils.getDrawable(Casa.instance, R.drawable.icon_back), this, Boolean.TRUE);
                    ab.setRightText(null, null, null, null, Boolean.FALSE);
                }
                break;
            }

            case SETTINGS:
                // On a tablet's main action bar the settings buttons are left as they are; the
                // title and toolbar are still updated.
                if (!Casa.instance.isTablet() || (ab != Casa.instance.ui.actionBarHelper)) {
                    ab.resetActions(false, this);
                } else {
                    break;
                }

                if ((scene.getType() == SceneType.SceneTypeAnimation) || (scene.getType() == SceneType.SceneTypeConditional)) {
                    if (Casa.instance.isTablet()) {
                        ab.setLeftText("", "cancel", null, this, Boolean.TRUE);
                    } else {
                        ab.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_cancel), "cancel", null, this, Boolean.TRUE);
                    }
                    ab.setRightText(UiUtils.getString(Casa.instance, R.string.btn_done_android), "done", null, this, Boolean.TRUE);
                } else if (scene.getType() == SceneType.SceneTypeRegular) {
                    ab.setLeftText(Casa.instance.isTablet() ? "" : UiUtils.getString(Casa.instance, R.string.btn_back), "list", Casa.instance.isTablet() ? null : UiUtils.getDrawable(Casa.instance, R.drawable.icon_back), this, Boolean.TRUE);
                    ab.setRightText(null, null, null, null, Boolean.FALSE);
                }
                break;
        }
        // Title suffix: none for conditional scenes, the formatted step list for animations, and
        // otherwise a unit count. Example: a scene named "Eve" with 5 units, 3 of them controlled
        // by the cell's network, gives "Eve [3]".
        Object units;
        if (scene.getType() == SceneType.SceneTypeConditional) {
            titleSuffix = "";
        } else {
            if (scene.getType() == SceneType.SceneTypeAnimation) {
                units = UiUtils.formatSteps(scene.getSteps(), null);
            } else {
                // Needs a non-null cell here; when the cell has no network, every unit of the
                // scene is counted.
                Network2 n = cell.network;
                int count;
                if (n != null) {
                    count = 0;
                    for (Unit ux : scene.getUnits()) {
                        if (ux.controller == n) {
                            count++;
                        }
                    }
                } else {
                    count = scene.getUnitCount();
                }
                units = count;
            }

            titleSuffix = " ["+ units  + ']';
        }

        ab.setTitleText(scene.name + titleSuffix);
        // Takes whatever is in the container now, so childPage follows pages that a back-stack pop
        // brought back.
        Popover pg = (Popover) getPageManager().findFragmentById(getContainerId());
       if (childPage != pg) {
           childPage = pg;
       }

        Class<?> page = (pg != null) ? pg.getClass() : null;

        // Before onPopupLayout there is no toolbar to build.
        if (toolbar == null) return;

        // The toolbar is shown only for regular scenes outside the gallery, while a unit, gallery
        // or big-photo page is in the container.
        if ((scene.getType() == SceneType.SceneTypeRegular) && !inGallery &&
                ((page == FullScreenPage.class) || (page == GalleryFragment.class) || (page == BigPhotoFragment.class))) {
            toolbar.setVisibility(View.VISIBLE);
            toolbar.setBackgroundColor(ContextCompat.getColor(Casa.instance, R.color.toolbarbg));
            toolbar.removeAllViews();
            // Gallery and photo pages get 4 buttons (minus, plus, back, invert); the unit page
            // gets 6 (minus, plus, back, deselect all, invert, select all).
            boolean small = (page != FullScreenPage.class);
            int limit = small ? 4 : 6;
            // 16 dp in pixels; for example, density 2.0 gives 32.
            int minLayoutWidth = Math.round((float)16 * Casa.instance.getResources().getDisplayMetrics().density);

            // Sized to the button count, so the loop below fills every slot: ix runs from 3 to 4
            // when small and from 3 to 6 otherwise.
            FrameLayout[] layouts = new FrameLayout[limit];
            layouts[0] = UiUtils.createIconLayout(Casa.instance, R.drawable.icon_minus, R.id.scene_deselect_all, minLayoutWidth);
            layouts[1] = UiUtils.createIconLayout(Casa.instance, R.drawable.icon_plus, R.id.scene_select_all, 0);
            layouts[2] = UiUtils.createTextLayout(Casa.instance, R.string.btn_back, 0, 0);

            int ix = 3;
            if (!small) {
                layouts[ix++] = UiUtils.createTextLayout(Casa.instance, R.string.btn_deselect_all, R.string.btn_deselect_all, minLayoutWidth);
            }
            layouts[ix++] = UiUtils.createTextLayout(Casa.instance, R.string.btn_invert, R.string.btn_invert, small ? minLayoutWidth : 0);
            if (!small) {
                layouts[ix++] = UiUtils.createTextLayout(Casa.instance, R.string.btn_select_all, R.string.btn_select_all, minLayoutWidth);
            }
            for (FrameLayout f : layouts) {
                toolbar.addView(f);
                // Every toolbar button's click goes to onClick, which sends it on to the child
                // page.
                f.setOnClickListener(this);
            }
        } else {
            toolbar.setVisibility(View.GONE);
        }
    }

    /**
     * This and the other selection actions below forward to the child page and do nothing when
     * there is none.
     */
    @Override
    public void onPlus() {
        if (childPage != null) {
            childPage.onPlus();
        }
    }

    @Override
    public void selectAll() {
        if (childPage != null) {
            childPage.selectAll();
        }
    }

    @Override
    public void onMinus() {
        if (childPage != null) {
            childPage.onMinus();
        }
    }

    @Override
    public void onUnitRemoved(Unit u) {
        // Only in unit mode, and only for units the scene allows to be changed.
        if ((pageMode == UNITS) && scene.canModify(u)) {
            scene.removeUnit(u);
        }
    }
    /** A lamp dropped on the grid (UnitView deselected) leaves the scene. */
    @Override
    public void onDeviceAdded(Unit u) {
        if ((pageMode == UNITS) && scene.canModify(u)) {
            scene.removeUnit(u);
        }
    }

    @Override
    public void onDeviceRemoved(Unit u) {
        // A lamp picked on the grid (UnitView selected) joins the scene. Only acts in unit mode,
        // without the canModify check.
        if ((pageMode == UNITS) ) {
            scene.addUnit(u);
        }
    }
    @Override
    public void deselectAll() {
        if (childPage != null) {
            childPage.deselectAll();
        }
    }

    @Override
    public void invertSelection() {
        if (childPage != null) {
            childPage.invertSelection();
        }
    }
}
