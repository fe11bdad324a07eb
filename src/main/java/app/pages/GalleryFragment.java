/*
 * Shows the photos of one photo set either in a grid list or, when the set is empty, as a tappable
 * empty-state hint, and runs an edit mode with auto-scroll while dragging. createChildView picks
 * the layout and onPopupLayout wires up the adapter or the hint. clearGrid and restoreNavigation
 * tear down and rebuild the view whenever it no longer matches the set. New photos come from
 * camera or gallery intents in onActivityResult and are held as pendingPhoto until onAlbumAdded
 * reports them. Around showing and animation, the units of every photo are added to, removed from
 * or toggled in the parent scene.
 */
package app.pages;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import app.control.AccessRole;
import app.control.AppHandlers;
import app.control.Album;
import app.control.BitmapSource2;
import app.control.Unit;
import app.control.Network2;
import app.control.Scene;

import app.util.Log2;
import app.util.UiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GalleryFragment extends Popover implements FragmentHost, View.OnDragListener, FormListener {
    /**
     * Holders for the grid's photo views. onPopupLayout and clearGrid empty this list, clearGrid
     * also disposes each holder, and the delayed scroll looks holders up by position.
     */
    public final ArrayList<PhotoView> holders = new ArrayList<>();
    /**
     * Inflated grid layout. It is null while the empty-state view is shown, and onPopupLayout
     * compares it with the current view to detect a mismatch.
     */
    public View pageView;
    public boolean editMode;
    /**
     * Photo added in onActivityResult that is waiting for onAlbumAdded to report it.
     */
    public Album pendingPhoto;
    /**
     * A value of -1 means no scroll is pending. onAlbumAdded sets it, and onPopupLayout consumes
     * it once.
     */
    public int scrollToPosition = -1;
    /**
     * Kept so that later openBigPhoto calls reuse the same page instead of creating a new one.
     */
    public BigPhotoFragment bigPhotoPage;
    public SceneFragment parentPage;
    public File cameraFile;
    public Network2 photoSet;
    /**
     * Scene of the parent page that receives this gallery's units.
     */
    public Scene photoManager;
    /**
     * Fragment last opened through setFragment. setPhotoSet checks it to tell whether the big
     * photo page is showing.
     */
    public Fragment openFragment;

    public ListView gridView;
    public ListAdapter adapter;
    /**
     * Divider height in pixels, computed from 22 dp in onPopupLayout.
     */
    public int dividerHeight;

    public void showAddMenu(View button) {
        // The add menu contains different entries depending on whether the camera is available.

        MenuDialog menu = MenuDialog.create(Casa.instance);
        if (Casa.instance.hasCamera()) {
            menu.addItem(R.string.gallery_useCamera, this);
        }
        menu.addItem(R.string.gallery_useGallery, this);
        // This fragment listens to both entries. onClick tells them apart by comparing the view id
        // with these string resource ids.
        menu.show(this, "addPhoto", button);
    }

    /**
     * Fills the big photo page with the photo and its context, shows it inside the parent scene
     * page when there is one or as a top-level page otherwise, and records it as the open
     * fragment.
     */
    public void openBigPhoto(Album photo, boolean editable) {
        BigPhotoFragment bigPhoto;
        if (bigPhotoPage != null) {
            bigPhoto = bigPhotoPage;
        } else {
            bigPhoto = (BigPhotoFragment)Popover.newPopover(BigPhotoFragment.class.getName(), null, null, null);
        }
        bigPhoto.photo = photo;
        bigPhoto.editable = editable;
        bigPhoto.galleryPage = this;
        bigPhoto.adapter = null;
        bigPhoto.parentPage = parentPage;
        bigPhoto.scene = ((parentPage == null) ? null : parentPage.scene);

        if (parentPage != null) {
            parentPage.showFragment(bigPhoto, "BigPhoto", true);
        } else {
            UI.openPage(bigPhoto, "BigPhoto", true, false);
        }
        bigPhotoPage = bigPhoto;
        setFragment(bigPhoto);
    }

    /**
     * @param photoSet   The photo domain.
     * @param parentPage The scene page.
     */
    public void setPhotoSet(Network2 photoSet, SceneFragment parentPage) {
        // parentPage is always replaced, but photoManager changes only when a parent is given. The
        // listener on the old set is always removed, while a null photoSet leaves the old set
        // assigned but unregistered.
        this.parentPage = parentPage;
        if (parentPage != null) {
            photoManager = parentPage.scene;
        }
        if (this.photoSet != null) {
            this.photoSet.removeListener(this);
        }
        if (photoSet != null) {
            this.photoSet = photoSet;
            if (photoSet.eventDispatcher != null) {
                photoSet.eventDispatcher.register(this, null, -1);
            }
        }

        // Runs only when the tab is restored. It rebuilds the view, and if the big photo page is
        // open on a photo of this set, it points that page at the set's photo with the same image
        // id.
        if (mainPageRef != null && mainPageRef.isTabRestored) {
            restoreNavigation();

            if (bigPhotoPage != null && openFragment == bigPhotoPage) {
                Album bpp = bigPhotoPage.photo;
                if (bpp != null && this.photoSet != null && bpp.network == this.photoSet) {
                    Album photo = null;
                    BitmapSource2 s = bpp.image;
                    if (s != null) {
                        String k = s.imageId;
                        if (k != null) {
                            // Find the photo with the same image key in the current photo set.
                            for (Album p : this.photoSet.getPhotos()) {
                                s = p.image;
                                if (s != null && k.equals(s.imageId)) {
                                    photo = p;
                                    break;
                                }
                            }
                        }
                    }
                    if (photo != null) {
                        bigPhotoPage.photo = photo;
                    }
                    // The big photo page is refreshed even when no photo with a matching image id
                    // was found.
                    bigPhotoPage.onConfigurationChanged(null);
                }
            }
        }
    }

    @Override
    public void onAlbumRemoved(final Album ref) {
        Log2.debug(this + "photoWasRemoved " + ref);
        // Removals from other sets are ignored. When the last photo is gone, or no grid exists,
        // the view is rebuilt so the empty-state layout can replace the grid; otherwise the grid
        // just redraws.
        if (photoSet == null || ref == null || ref.network != photoSet) {
            return;
        }

        if (photoSet.getPhotos().isEmpty() || gridView == null) {
            restoreNavigation();
        } else {
            ((BaseAdapter)gridView.getAdapter()).notifyDataSetInvalidated();
            gridView.invalidateViews();
        }
    }

    /**
     * Inside a scene page the parent owns the action bar. Edit mode shows done and add. Otherwise
     * edit is offered only to managers, and leave only on a guest (demo) network, as on the More tab.
     */
    public void refreshActions() {
        if (parentPage == null) {
            ActionBarHelper actions = getActionBarController();
            if (actions != null) {
                actions.resetActions(false, this);
                if (editMode) {
                    String right = UiUtils.getString(Casa.instance, R.string.btn_done_android);
                    actions.setRightText(right, "done", null, this, true);
                    Drawable aIc = UiUtils.getDrawable(Casa.instance, R.drawable.icon_add);
                    actions.setLeftText("", "add", aIc, this, true);
                } else {
                    if (photoSet != null && photoSet.isManager()) {
                        String right = UiUtils.getString(Casa.instance, R.string.btn_edit_android);
                        actions.setRightText(right, "edit", null, this, true);
                    }
                    // Leave is offered only on a demo network. Otherwise the left slot gets no
                    // text, no tag and no listener.
                    boolean isWorking = (photoSet != null && photoSet.isDemoNetwork());
                    String left = isWorking ? UiUtils.getString(Casa.instance, R.string.btn_leave) : null;
                    String leaveIcon = isWorking ? "leave" : null;
                    actions.setLeftText(left, leaveIcon, null, isWorking ? this : null, isWorking);
                }
            }
        } else {
            parentPage.updateNavigation(false);
        }
    }

    @Override
    public void onPopupLayout() {
        // clearGrid removes this listener, so each layout registers it again.
        if (photoSet != null && photoSet.eventDispatcher != null) {
            photoSet.eventDispatcher.register(this, null, -1);
        }

        View page = getView();
        holders.clear();
        if (page == null) {
            return;
        }

        List<Album> photos = photoSet != null ? photoSet.getPhotos() : null;
        // Empty set: if the grid layout is still present or the hint view is missing, the view
        // doesn't match, so it is rebuilt and nothing else happens. Otherwise the hint is coloured
        // for the theme and the hint and image become tappable when a set exists; onClick answers
        // such a tap by requesting the manager role.
        if (photos == null || photos.isEmpty()) {
            TextView hint = page.findViewById(R.id.empty_gallery_step1);
            if (pageView != null || hint == null) {
                restoreNavigation();
                return;
            }
            Casa app = Casa.instance;
            hint.setTextColor(UiUtils.getColor(app, app.domain.isDarkTheme() ? R.color.highlightColorDark : R.color.highlightColor));

            ImageView icon = page.findViewById(R.id.empty_gallery_image);

            if (photoSet != null) {
                hint.setOnClickListener(this);
                icon.setOnClickListener(this);
            }
        } else {
            // Photos exist but the current view is not the inflated grid page, for example the
            // empty-state scroll view, so the view is rebuilt.
            if (pageView != page) {
                restoreNavigation();
                return;
            }
            // The adapter and grid are set up once per page view. The divider is 22 dp in pixels,
            // so a density of 2.0 gives 44 px.
            if (adapter == null || gridView == null) {
                if (gridView != null) {
                    gridView.invalidateViews();
                }
                adapter = new GalleryAdapter(this);
                gridView = page.findViewById(R.id.unit_grid);
                int dp = 22;
                float pScale = Casa.instance.getResources().getDisplayMetrics().density;
                int pixelPadding = Math.round(pScale * dp);
                gridView.setDivider(null);
                gridView.setDividerHeight(pixelPadding);
                dividerHeight = pixelPadding;
            }
            // The adapter is rebound and invalidated on every layout so the grid reflects the
            // current photos.
            gridView.setAdapter(adapter);
            ((BaseAdapter)adapter).notifyDataSetInvalidated();
        }

        // A pending scroll is reset at once so it happens only once. After 100 ms the runnable
        // reposts itself to the UI thread, and on that second run it scrolls pageView to the top
        // of the holder at that position.
        final int position = scrollToPosition;
        if (position != -1) {
            scrollToPosition = -1;
            AppHandlers.handler.postDelayed(new Runnable() {
                public boolean started;

                @Override
                public void run() {
                    if (started) {
                        if (pageView != null) {
                            // Positions outside the current holders are ignored.
                            PhotoView holder = (position >= 0 && position < holders.size()) ? holders.get(position) : null;
                            if (holder != null) {
                                View view = holder.container;
                                pageView.scrollTo(0, view.getTop());
                                Log2.debug(GalleryFragment.this + " moved to pos " + position + " view.top=" + view.getTop());
                            }
                        }
                    } else {
                        // Run a second time on the UI thread before scrolling.
                        started = true;
                        Casa.instance.runOnUiThread(this);
                    }
                }
            }, 100);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // cameraFile is passed for the camera case. A null bitmap ends the method here and leaves
        // cameraFile as it is.
        Bitmap bmp = UiUtils.decodeImageResult(Casa.instance, requestCode, R.string.gallery_useCamera, R.string.gallery_useGallery, resultCode, data, cameraFile, 1000, false);
        if (bmp != null) {
            if (photoSet != null) {
                if (photoSet.eventDispatcher != null) {
                    photoSet.eventDispatcher.register(this, null, -1);
                }

                // Register file
                BitmapSource2 source = photoSet.newImage();
                // The new photo starts with alpha 0.3 and the new image. It is remembered as
                // pendingPhoto so onAlbumAdded can open it once the set reports it.
                source.setBitmap(bmp);

                // The image is added to the set before the Album that references it is created.
                photoSet.addImage(source, true);

                Album photo = new Album(photoSet);
                if (0.3f != photo.height) {
                    photo.height = 0.3f;
                    photo.network.notifyChanged();
                }
                if (source != photo.image) {
                    photo.image = source;
                    (source.network = photo.network).notifyChanged();
                }
                pendingPhoto = photo;

                // Append the photo to the set unless it is already contained.
                boolean contains;
                // Every access to photos holds its lock.
                synchronized (photoSet.photos) {
                    contains = photoSet.photos.contains(photo);
                }
                if (!contains) {
                    int size;
                    synchronized (photoSet.photos) {
                        size = photoSet.photos.size();
                    }
                    // The new photo gets the current list size as its position, so with 4 photos
                    // it becomes position 4, at the end.
                    photo.setPosition(size, true);
                    synchronized (photoSet.photos) {
                        photoSet.photos.add(photo);
                    }
                    // Listeners receive event 3 with the new photo, followed by a general change
                    // notification.
                    photoSet.dispatch(3, photo);
                    photoSet.notifyChanged();
                }
                // Adding a photo enters edit mode, which still goes through the manager role
                // request in startEdit.
                if (!editMode) {
                    startEdit();
                }
            }
            // Once a bitmap is decoded, the temporary camera file is deleted. A failed delete is
            // only logged, and the reference is cleared either way.
            if (cameraFile != null) {
                if (!cameraFile.delete()) {
                    Log2.debug(this + "onActivityResult delete failed for file " + cameraFile);
                }
                cameraFile = null;
            }
        }
    }

    @Override
    public void onAlbumAdded(Album ref) {
        Log2.debug(this + "photoWasAdded " + ref);
        // A null ref is accepted and only refreshes the grid, while a photo from another set is
        // ignored. The added photo's position becomes the pending scroll. If it is the photo from
        // onActivityResult, pendingPhoto is cleared and a PendingLoadRunnable for it is posted
        // after 100 ms.
        if (photoSet == null || ref != null && ref.network != photoSet) {
            return;
        }
        if (gridView != null) {
            ((BaseAdapter)gridView.getAdapter()).notifyDataSetInvalidated();
            gridView.invalidateViews();
        }
        if (ref != null) {
            scrollToPosition = ref.position;
        }

        if (pendingPhoto != null && pendingPhoto == ref) {
            pendingPhoto = null;
            UiUtils.postDelayed(Casa.instance, new PendingLoadRunnable(this, ref), 100);
        }
    }

    @Override
    @SuppressLint("ResourceType")
    public void onClick(View view) {
        // Action bar items are matched by comparing their tags by reference with the literals used
        // in refreshActions, and add-menu entries by view ids equal to the string resource ids.
        // Other views are ignored while a grid exists, unless they are the empty-state hint or
        // image. When no grid exists, any other view requests the manager role.
        if (view.getTag() == "edit") {
            startEdit();
        } else if (view.getTag() == "done") {
            // Done takes every holder out of edit mode, resets the flag and actions only if edit
            // mode was on, and removes the drag listener from the grid.
            for (PhotoView p : holders) {
                p.exitEditMode();
            }
            if (editMode) {
                editMode = false;
                refreshActions();
            }
            if (gridView != null) {
                gridView.setOnDragListener(null);
            }
        } else if (view.getTag() == "add") {
            showAddMenu(view);
        } else if (view.getTag() == "leave") {
            UiUtils.showLeaveDialog(Casa.instance, parentPopover, this);
        } else if (view.getId() == R.string.gallery_useGallery) {
            Intent gallery = new Intent(Intent.ACTION_GET_CONTENT);
            gallery.setType("image/*");
            gallery.addCategory(Intent.CATEGORY_OPENABLE);
            // The request code is the menu entry's string id, and onActivityResult passes it to
            // the decoder together with both ids.
            requestCameraPermission(gallery, R.string.gallery_useGallery);
        } else if (view.getId() == R.string.gallery_useCamera) {
            Intent camera = new Intent();
            // The file is kept so onActivityResult can decode it and then delete it.
            cameraFile = UiUtils.createCameraFile(Casa.instance, camera);
            requestCameraPermission(camera, R.string.gallery_useCamera);
        } else if (gridView != null && view.getId() != R.id.empty_gallery_step1 && view.getId() != R.id.empty_gallery_image) {
            return;
        } else {
            photoSet.requestRole(AccessRole.RoleManager, new ViewVisibilityListener(this, view));
        }
    }

    @Override
    public boolean onDrag(View v, DragEvent event) {
        // Only drag-location events over the grid in edit mode count, and the cast requires the
        // grid's grandparent to be a ScrollView. The drag Y becomes a position relative to the
        // scroll view, so Y 50 with the grid top at 200 and scrollY 120 gives 130; autoScroll uses
        // a 100 dp margin. The method always returns false.
        if (editMode && v == gridView && event.getAction() == DragEvent.ACTION_DRAG_LOCATION) {
            ScrollView scrollView = (ScrollView)v.getParent().getParent();
            Rect rGridOnScreen = new Rect();
            v.getGlobalVisibleRect(rGridOnScreen);
            int pixel = (int)event.getY();

            float pScale = Casa.instance.getResources().getDisplayMetrics().density;
            int scrollMargin = Math.round(pScale * 100);
            UiUtils.autoScroll(scrollView, rGridOnScreen, pixel + rGridOnScreen.top - scrollView.getScrollY(), scrollMargin);
        }
        return false;
    }

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log2.debug(this + "onCreateView ");
        // A non-empty set gets the grid layout, reusing pageView while it has no parent and
        // otherwise clearing the old grid and inflating anew. An empty set leaves edit mode and
        // returns the empty layout in a fill-viewport ScrollView, with pageView null so
        // onPopupLayout knows there is no grid.
        if (photoSet != null && !photoSet.getPhotos().isEmpty()) {
            if (pageView != null && pageView.getParent() == null) {
                return pageView;
            }
            clearGrid();
            pageView = inflater.inflate(R.layout.gallery_grid_page, container, false);
            return pageView;
        } else {
            pageView = null;
            if (editMode) {
                editMode = false;
                refreshActions();
            }

            ScrollView scrollView = new ScrollView(Casa.instance);
            View content = inflater.inflate(R.layout.empty_gallery, container, false);
            scrollView.addView(content);
            scrollView.setFillViewport(true);
            return scrollView;
        }
    }

    @Override
    public void restoreNavigation() {
        // Called whenever the current view no longer matches the set's state. The fragment is only
        // refreshed while it is added.
        clearGrid();
        if (isAdded()) {
            UiUtils.refreshFragment(this);
        }
    }

    @Override
    public void showHelp() {
        // The help rows follow the current mode: done, add, drag and delete while editing, and
        // otherwise edit, general use, tapping and control gestures.
        HelpDialog help = HelpDialog.create(Casa.instance, parentPopover);
        if (editMode) {
            help.addTextRow(R.string.btn_done_android, R.string.help_gallery_edit_done);
            help.addIconRow(R.drawable.icon_add, R.string.help_gallery_edit_add, UiUtils.highlightFilter);
            help.addIconRow(R.drawable.icon_omnidirectional_drag, R.string.help_gallery_edit_drag, UiUtils.highlightFilter);
            help.addIconRow(R.drawable.icon_delete, R.string.help_gallery_edit_delete, UiUtils.highlightFilter);
        } else {
            help.addTextRow(R.string.btn_edit_android, R.string.help_gallery_edit);
            help.addIconRow(R.drawable.icon_gallery, R.string.help_gallery_general, UiUtils.highlightFilter);
            help.addIconRow(R.drawable.icon_tap, R.string.help_gallery_photo_tap, UiUtils.highlightFilter);
            help.addIconRow(R.drawable.icon_control, R.string.help_gallery_control_gestures, UiUtils.highlightFilter);
        }
        help.show(Casa.instance.getSupportFragmentManager(), "GalleryPageHelp");
    }

    @Override
    public void onBeforeShow() {
        // Adds every unit of every photo to the parent scene, and onPrepareAnimation removes them
        // again. photoSet must be set whenever photoManager is.
        if (photoManager == null) {
            return;
        }
        for (Album photo : photoSet.getPhotos()) {
            for (Unit unit : photo.getUnits()) {
                photoManager.addUnit(unit);
            }
        }
    }

    @Override
    public boolean updateNavigation(boolean isSamePage) {
        // The action bar is rebuilt only when the base class handled the navigation.
        boolean done = super.updateNavigation(isSamePage);
        if (done) {
            refreshActions();
        }
        return done;
    }

    /**
     * Unregisters from the set, disposes every holder, drops the adapter, grid and page view, and
     * forgets any pending scroll, so that createChildView and onPopupLayout start from scratch.
     */
    public final void clearGrid() {
        if (photoSet != null) {
            photoSet.removeListener(this);
        }
        for (PhotoView p : holders) {
            p.dispose();
        }
        holders.clear();

        adapter = null;
        if (gridView != null) {
            gridView.setAdapter(null);
            gridView.invalidateViews();
            gridView = null;
        }
        pageView = null;
        scrollToPosition = -1;
    }

    @Override
    public void setFragment(Fragment open) {
        Log2.debug(this + " setOpen " + open);
        openFragment = open;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Configuration changes rebuild the view only while the fragment is attached.
        if (isAdded()) {
            Log2.debug(this + "onConfigurationChanged");
            restoreNavigation();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearGrid();
    }

    @Override
    public Fragment getFragment() {
        return openFragment;
    }

    /**
     * Edit mode needs the manager role, and ListDragCallback continues once the role request is
     * answered.
     */
    public final void startEdit() {
        Log2.debug(this + "onEdit");
        // Requires a photo set. The edit action and the photo-adding path only reach here when one
        // exists.
        photoSet.requestRole(AccessRole.RoleManager, new ListDragCallback(this));
    }

    @Override
    public void onPrepareAnimation() {
        if (photoManager == null) {
            return;
        }
        for (Album p : photoSet.getPhotos()) {
            for (Unit unit : p.getUnits()) {
                photoManager.removeUnit(unit);
            }
        }
    }

    @Override
    public void invertSelection() {
        // Toggles every unit of every photo in the scene: units that are already present are
        // removed, and the others are added.
        if (photoManager == null) {
            return;
        }
        for (Album p : photoSet.getPhotos()) {
            for (Unit unit : p.getUnits()) {
                if (photoManager.containsUnit(unit)) {
                    photoManager.removeUnit(unit);
                } else {
                    photoManager.addUnit(unit);
                }
            }
        }
    }

    /**
     * Only a holder whose container still carries that holder as its tag counts. Returns null when
     * no such holder shows the photo.
     */
    public PhotoView findHolder(Album photo) {
        for (PhotoView holder : holders) {
            if (holder.container != null && holder.album == photo && holder.container.getTag() == holder) {
                return holder;
            }
        }
        return null;
    }
}
