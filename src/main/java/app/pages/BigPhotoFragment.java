package app.pages;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import app.control.AccessRole;
import app.control.Album;
import app.control.Scene;
import app.util.Log2;
import app.util.UiUtils;

import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

/**
 * One photo of the Photos tab shown big (layout photo_item). Its lamps are controlled from the
 * photo; in edit mode (manager role, CompletionListener) they are placed on it, moved and removed.
 * Inside a scene page the page picks the photo's lamps for the scene. A configuration change
 * rebuilds the photo view (ConfigChangeRunnable) and keeps the selection.
 */
public class BigPhotoFragment extends Popover {
    public Album photo;
    /** Whether the user may edit the photo. */
    public boolean editable;
    public boolean editing;
    public GalleryFragment galleryPage;
    /** The adapter of the list this page was opened from; not used while the page is shown. */
    public ListAdapter adapter;
    /** The scene page the photo is shown in, null on the Photos tab. */
    public SceneFragment parentPage;
    public Scene scene;
    public PhotoView photoView;
    /** The selected thumb, kept across a rebuild of the photo view. */
    public PhotoThumb selectedItem;
    /** The content view, reused while it is not attached. */
    public View pendingView;
    /** Set after the activity was restarted with this page open. */
    public boolean restored;
    /** When set, leaving the tab keeps the orientation used on this page. */
    public boolean keepOrientation;
    /** The requested orientation before the page was shown, -1 for none. */
    public int savedOrientation = -1;

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log2.debug(this + "onCreateView");
        if (pendingView == null || pendingView.getParent() != null) {
            if (photoView != null) {
                selectedItem = photoView.selectedItem;
                photoView.dispose();
                photoView = null;
            }
            pendingView = inflater.inflate(R.layout.photo_item, container, false);
        }
        return pendingView;
    }

    @Override
    public void onPopupLayout() {
        View view = getView();
        if (view == null || photo == null || pendingView == null) {
            return;
        }
        if (restored) {
            restored = false;
            Log2.debug(this + " restored");
        }
        if (photoView == null) {
            photoView = new PhotoView(Casa.instance);
        }
        ViewGroup parent = pendingView.getParent() instanceof ViewGroup ? (ViewGroup) pendingView.getParent() : null;
        photoView.bind(photo, (ViewGroup) pendingView, parent, null, editing, this);
        if (selectedItem != null) {
            photoView.setSelectedItem(photoView.findItemFor(selectedItem.region));
            selectedItem = null;
        }
        refreshToolbar();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (savedOrientation == -1) {
            savedOrientation = Casa.instance.getRequestedOrientation();
        }
    }

    /**
     * Inside a scene page the parent owns the action bar. Otherwise: back, and edit for an
     * editable photo, or done while editing.
     */
    public void refreshToolbar() {
        if (parentPage != null) {
            parentPage.updateNavigation(false);
            return;
        }
        ActionBarHelper bar = getActionBarController();
        if (bar == null) {
            return;
        }
        bar.resetActions(false, this);
        bar.setTitleText(photo != null ? photo.name : null);
        Drawable back = UiUtils.getDrawable(Casa.instance, R.drawable.icon_back);
        bar.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_back), "back", back, this, true);
        if (editing) {
            // While editing, add places a lamp on the photo, as on the Photos tab.
            bar.setLeftText("", "add", UiUtils.getDrawable(Casa.instance, R.drawable.icon_add), this, true);
            bar.setRightText(UiUtils.getString(Casa.instance, R.string.btn_done_android), "done", null, this, true);
        } else if (editable && photo != null && photo.network.isManager()) {
            bar.setRightText(UiUtils.getString(Casa.instance, R.string.btn_edit_android), "edit", null, this, true);
        }
    }

    /** Shows the photo again in the current mode. */
    public void refreshContent() {
        if (photoView != null && photo != null && pendingView != null) {
            if (editing) {
                photoView.enterEditMode();
            } else {
                photoView.exitEditMode();
            }
        }
    }

    @Override
    public boolean updateNavigation(boolean completed) {
        if (super.updateNavigation(completed)) {
            refreshToolbar();
            return true;
        }
        return false;
    }

    @Override
    public void restoreNavigation() {
        if (isAdded()) {
            UiUtils.refreshFragment(this);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (newConfig != null) {
            super.onConfigurationChanged(newConfig);
        }
        Casa.instance.runOnUiThread(new ConfigChangeRunnable(this));
    }

    @Override
    public void onClick(View view) {
        if (view.getTag() == "back") {
            UiUtils.closePage(Casa.instance, parentPopover, this);
        } else if (view.getTag() == "edit") {
            photo.network.requestRole(AccessRole.RoleManager, new CompletionListener(this));
        } else if (view.getTag() == "add") {
            openUnitPicker();
        } else if (view.getTag() == "trash") {
            // The selected lamp leaves the photo; its thumb goes with the region-removed event.
            if (photoView != null && photoView.selectedItem != null) {
                photoView.selectedItem.region.removeFromContainer();
            }
        } else if (view.getTag() == "done") {
            editing = false;
            refreshContent();
            refreshToolbar();
        }
    }

    /**
     * Opens the network's lamps to pick one; the photo view hears the pick (onDeviceRemoved) and
     * places the lamp in the middle of the photo.
     */
    public void openUnitPicker() {
        FullScreenPage page = (FullScreenPage) Popover.newPopover(FullScreenPage.class.getName(), parentPopover, null, null);
        page.setViewMode(ViewMode.UnitViewModeSelectSingle);
        page.setContent(photo.network, null, photo.network.grid);
        page.selectionListener = photoView;
        UI.openPage(page, "UnitGridPageForPhoto", true, true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (photoView != null) {
            selectedItem = photoView.selectedItem;
            photoView.dispose();
            photoView = null;
        }
        pendingView = null;
    }
}
