/*
 * Shows one album's photo with a thumbnail per region inside a container view, and turns clicks,
 * touches, long presses, scrolls and drags into selection, level toggling, editing and album
 * swapping. bind must run before any input arrives, since every handler reads the container,
 * album, items and photoImage it sets up. Two layout listeners added in bind fire once, applying
 * the edit state and computing scaleFactor, then remove themselves. Region callbacks keep items in
 * step with the album's regions. Behaviour branches on whether galleryView is set (grid cell) or
 * null (standalone view), and on editMode.
 */
package app.pages;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import veldenia.ambi.model.EventDispatcher;
import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import app.util.Log2;
import app.util.UiUtils;

import app.control.Album;
import app.control.Profile;
import app.control.ColorSource2;
import app.control.Unit;
import app.control.Region;
import app.control.Scene;
import app.control.UnitList;

import java.util.ArrayList;
import java.util.List;

public class PhotoView extends BaseControlView implements View.OnClickListener, View.OnTouchListener, View.OnLayoutChangeListener, View.OnLongClickListener, DeviceListener, View.OnDragListener {
    public static final int DEFAULT_FLAGS;
    /**
     * Half-size of a new region's bounds in normalized image coordinates; starts at 0.1 and is
     * recomputed from photoImage's size in onLayoutChange.
     */
    public float scaleFactor = 0.1f;
    /**
     * Forces full init on the next bind; set when findChildView has to look a child up again or
     * the container changes.
     */
    public boolean needsInit;
    /**
     * Region created in onDeviceRemoved that onRegionAdded selects once it arrives.
     */
    public Region pendingPhoto;
    public final Casa activity;
    public GalleryFragment galleryView;
    public BigPhotoFragment parentHost;
    public List<PhotoThumb> items;
    public SceneFragment sceneController;
    public Scene photoSelection;
    public Album album;
    public ViewGroup layoutGroup;
    public boolean editMode;
    public ViewGroup container;
    public ImageView photoImage;
    public PhotoThumb selectedItem;
    /**
     * False while a drag runs or the dimmer is driven by a scroll; onClick and onLongClick do
     * nothing while it is false.
     */
    public boolean dragAllowed;
    public ImageButton deleteButton;
    public TextView label;
    /**
     * Position of the last ACTION_DOWN, used for the 20 px movement test and the nearest-thumb
     * search.
     */
    public float touchDownX;
    public float touchDownY;
    /**
     * True from ACTION_DOWN until cancel, movement past 20 px, or a long press uses it up.
     */
    public boolean touchActive;
    /**
     * What clicks, long presses and scrolls act on; chosen at each ACTION_DOWN: a unit, a list of
     * selected units, or the album.
     */
    public ColorSource2 selectionTarget;
    /**
     * Thumb nearest the last touch-down when within the 15% radius, else null.
     */
    public PhotoThumb touchedItem;

    public GestureDetector gestureDetector;

    static {
        DEFAULT_FLAGS = 0;
    }

    public PhotoView(Casa activity) {
        this.activity = activity;
    }

    @Override
    public void onDeviceAdded(Unit unit) {

    }

    @Override
    public void onDeviceRemoved(Unit unit) {
        // Only a standalone view in edit mode with a non-null unit and no region already pending
        // creates a region; every other case clears pendingPhoto.
        if (galleryView == null && editMode) {
            if (unit != null && pendingPhoto == null) {
                Region photo = new Region(album.network);
                photo.unit = unit;
                // Centred square: with scaleFactor 0.1 the bounds are (0.4, 0.4, 0.6, 0.6).
                RectF bounds = new RectF(0.5F - scaleFactor, 0.5F - scaleFactor, 0.5F + scaleFactor, 0.5F + scaleFactor);
                photo.setBounds(bounds);
                pendingPhoto = photo;
                synchronized (album.regions) {
                    // If the list already holds an equal region, return without attaching or
                    // dispatching it.
                    if (album.regions.contains(photo))
                        return;
                    album.regions.add(photo);
                }
                photo.container = album;
                album.network.dispatch(13, photo);
                album.network.markChanged();
                return;
            }
        }
        pendingPhoto = null;
    }

    /**
     * Attaches this controller to container v; child views are reused when still present, and full
     * init is skipped if album, parent, gallery and mode match and no view had to be looked up
     * again.
     */
    public void bind(Album a, ViewGroup v, ViewGroup parent, GalleryFragment g, boolean editMode, BigPhotoFragment bf) {
        parentHost = bf;//always set
        touchActive = false;//always clear
        needsInit = needsInit || container != v;//set before container is set
        // The old container loses its tag; its layout listener is removed only when switching to a
        // different container.
        if (container != null) {
            container.setTag(null);//remove tag
            if (v != container)
                container.removeOnLayoutChangeListener(this);
        }
        container = v;//always set on rebind
        container.setTag(this);
        // findChildView may set needsInit, which defeats the skip check below.
        deleteButton = (ImageButton) findChildView(container, R.id.photo_delete, deleteButton);
        if (photoImage != null)
            photoImage.removeOnLayoutChangeListener(this);
        photoImage = (ImageView) findChildView(container, R.id.photo_image, photoImage);
        label = (TextView) findChildView(container, R.id.photo_label, label);
        photoImage.setBackground(UiUtils.getDrawable(activity, R.drawable.imageborder));
        if (album == a &&
                parent == layoutGroup &&
                galleryView == g &&
                editMode == this.editMode &&
                !needsInit)
        {
            //it the controller is reused with same settings, we do not need to init it
            Log2.debug(this + " skipped init");
            return;
        }
        needsInit = false;//init done
        galleryView = g;//can be null
        album = a;
        layoutGroup = parent;
        this.editMode = editMode;//always set
        // Registers for network events such as region add and remove, when the network has a
        // dispatcher.
        EventDispatcher dispatcher = album.network.eventDispatcher;
        if (dispatcher != null)
            dispatcher.register(this, null, -1L);
        selectedItem = null;//always clear

        if (items == null)//lazy init on first bind
            items = new ArrayList<>();

        dragAllowed = true;

        // The owning scene page comes from the gallery if present, otherwise from the big photo
        // host.
        if (galleryView != null)
            sceneController = galleryView.parentPage;
        else if (bf != null)
            sceneController = bf.parentPage;
        else
            sceneController = null;

        // A non-null scene means selection mode: thumb clicks toggle selection instead of levels,
        // and setSelectedItem does nothing.
        photoSelection = sceneController != null ? sceneController.scene : null;

        if (container != null) {
            // Old thumbs are disposed before being rebuilt from album.getRegions().
            for (PhotoThumb t : items)
                t.dispose();
            items.clear();

            container.setOnClickListener(this);
            container.setOnTouchListener(this);
            container.setOnLongClickListener(this);
            container.addOnLayoutChangeListener(this);
            photoImage.setAdjustViewBounds(true);
            photoImage.addOnLayoutChangeListener(this);

            if (album.image != null) {
                Bitmap bmp = album.image.getBitmap();
                // Standalone only: a bitmap narrower than the display is enlarged to fit. With a
                // 1080x1920 display and a 540x800 bitmap, scale 2 gives 1080x1600; with 540x1200,
                // 2400 exceeds 1920, so scale becomes 1.6 and gives 864x1920.
                if (galleryView == null) {
                    DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
                    int disw = metrics.widthPixels;
                    int dish = metrics.heightPixels;
                    int bmpw = bmp.getWidth();
                    int bmph = bmp.getHeight();
                    if (bmpw < disw) {
                        float scale = disw / (float) bmpw;
                        if (bmph * scale > dish)
                            scale = dish / (float) bmph;
                        // A height-limited scale of 1 or less leaves the bitmap as it is.
                        if (scale > 1) {
                            Log2.debug("dw=" + disw + " dh=" + dish + " scale=" + scale);
                            Bitmap bmp2 = UiUtils.scaleBitmap(bmp, Math.round(bmp.getWidth() * scale), Math.round(bmp.getHeight() * scale), true);
                            Log2.debug("bw=" + bmp2.getWidth() + " bh=" + bmp2.getHeight());
                            bmp = bmp2;
                        }
                    }
                    ((ViewGroup.MarginLayoutParams) photoImage.getLayoutParams()).setMargins(0, 0, 0, 0);
                }

                photoImage.setImageBitmap(bmp);
            }

            // This controller is the gesture listener, so the onScroll override below receives
            // scroll gestures passed on from onTouch.
            gestureDetector = new GestureDetector(container.getContext(), this);
            for (Region r : album.getRegions()) {
                PhotoThumb thumb = new PhotoThumb(r, container, this);
                items.add(thumb);
            }
            if (galleryView != null) {
                label.setText(album.name);

                // For this vendor the label is start-aligned and indented like the image.
                if (activity.domain.hasFeature(Profile.Vendor.Duravit)) {
                    label.setGravity(Gravity.START);

                    ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) label.getLayoutParams();
                    p.setMarginStart(((ViewGroup.MarginLayoutParams) photoImage.getLayoutParams()).getMarginStart());
                }
            } else
                label.setVisibility(View.GONE);
            container.setOnDragListener(this);
        }

    }

    /**
     * Returns child if it is still a direct child of v; otherwise looks it up by id and sets
     * needsInit. A nested child fails indexOfChild and is looked up again on every bind.
     */
    public final View findChildView(ViewGroup v, int id, View child) {
        if (child != null && v.indexOfChild(child) != -1)//reuse
            return child;
        needsInit = true;
        return v.findViewById(id);
    }

    @Override
    public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int r2, int b2) {
        if (v == container) {
            if (editMode) {
                enterEditMode();
            } else
                exitEditMode();
            v.removeOnLayoutChangeListener(this);
        }
        if (v == photoImage) {
            if (photoImage.getWidth() > 0)
                scaleFactor = Math.max(photoImage.getWidth(), photoImage.getHeight()) * 0.1f / photoImage.getWidth();
            v.removeOnLayoutChangeListener(this);
        }
    }

    /**
     * Returns early after clearing the flag if dispose already ran, because container is then
     * null.
     */
    public void exitEditMode() {
        editMode = false;
        if (container == null) return;
        // Gallery: hide the delete button and re-enable thumbs; standalone: drop the selected
        // region.
        if (galleryView != null) {
            if (deleteButton.getVisibility() != View.INVISIBLE)
                deleteButton.setVisibility(View.INVISIBLE);
            if (activity.ui.usesDesignLayout()) {
                float offset = activity.ui.adjustOffset(1F, -0.5F);
                UiUtils.applyOffset(deleteButton, offset);
            }
            for (PhotoThumb thumb : items)
                thumb.enabled = true;
        } else
            setSelectedItem(null);
    }

    public void enterEditMode() {
        editMode = true;
        if (container == null) return;
        if (galleryView != null) {
            if (deleteButton.getVisibility() != View.VISIBLE)
                deleteButton.setVisibility(View.VISIBLE);
            if (activity.ui.usesDesignLayout()) {
                float offset = activity.ui.adjustOffset(1F, -0.5F);
                UiUtils.applyOffset(deleteButton, offset);
            } else {
                int h = deleteButton.getHeight();
                // The tag marks that the half-height shift is done, so repeated layouts don't move
                // it again; with h 48 the button moves 24 px left and up. Height 0 means not laid
                // out yet, so the shift waits.
                if (deleteButton.getTag() != deleteButton && h > 0) {
                    // adjust offset one time only
                    deleteButton.setY(deleteButton.getY() - (float) h / 2);
                    deleteButton.setX(deleteButton.getX() - (float) h / 2);
                    deleteButton.setTag(deleteButton);
                }
            }
            // Thumbs are disabled in the gallery while editing so touches go to the container.
            for (PhotoThumb thumb : items)
                thumb.enabled = false;

            // delete button
            deleteButton.setOnClickListener(this);
        } else {
            deleteButton.setVisibility(View.GONE);
        }
    }

    /**
     * Flips the thumb's selection, then asks whichever host exists to refresh its navigation.
     */
    public final void toggleItemSelection(PhotoThumb photoThumb) {
        photoThumb.setSelected(!photoThumb.selected);
        if (galleryView != null)
            galleryView.updateNavigation(false);
        else if (parentHost != null)
            parentHost.updateNavigation(false);
    }

    // true when not editing and any unit of the album is online
    public final boolean hasSelection() {
        if (!editMode) {
            List<Unit> units = album != null ? album.getUnits() : null;
            if (units != null) {
                for (Unit unit : units) {
                    if (unit.online)
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Reconfigures the host once if any scene contains the region's unit.
     */
    public final void refreshForPhoto(Region photo) {
        for (Scene scene : album.network.getScenes()) {
            if (scene.containsUnit(photo.unit)) {
                parentHost.onConfigurationChanged(null);
                return;
            }
        }
    }

    @Override
    public void onRegionAdded(Region photo) {
        // Only regions of this album count; a thumb may already exist from bind, so one is created
        // only when missing.
        if (photo.container == album) {
            PhotoThumb thumb = findItemFor(photo);
            if (thumb == null) {
                thumb = new PhotoThumb(photo, container, this);
                items.add(thumb);
            }
            if (galleryView == null) {
                // A pending region is selected as soon as its thumb exists.
                if (pendingPhoto == photo) {
                    setSelectedItem(thumb);
                    pendingPhoto = null;
                }
                refreshForPhoto(photo);
            }
            photoImage.requestLayout();
        }
    }

    @Override
    public void onRegionRemoved(Region photo) {
        if (photo.container == album) {
            // Selection is cleared before the thumb is disposed so no disposed thumb stays
            // selected.
            if (galleryView == null) {
                if (selectedItem != null && selectedItem.region == photo)
                    setSelectedItem(null);
                refreshForPhoto(photo);
            }
            PhotoThumb item = findItemFor(photo);
            if (item != null) {
                items.remove(item);
                item.dispose();
            }
        }
    }

    @Override
    public void onAlbumChanged(Album a) {
        // The label is only visible in the gallery, where bind sets its text.
        if (album == a && label != null && label.getVisibility() == View.VISIBLE)
            label.setText(a.name);
    }

    public boolean isStandalone() {
        return galleryView == null;
    }

    /**
     * Unregisters from the domain, disposes thumbs and detaches listeners and tags; with container
     * null, later edit mode calls return early.
     */
    public void dispose() {
        Log2.debug(this + "dispose");
        activity.domain.removeListener(this);
        for (PhotoThumb item : items)
            item.dispose();
        items.clear();
        if (photoImage != null)
            photoImage.removeOnLayoutChangeListener(this);
        if (container != null) {
            container.setTag(null);
            container.removeOnLayoutChangeListener(this);
            container = null;
        }
        if (deleteButton != null)
            deleteButton.setTag(null);
        deleteButton = null;
    }

    @Override
    public void onClick(View v) {
        // A null view also ends the recursive call made with a missing touched thumb.
        if (!dragAllowed || v == null) return;

        // Deletion needs confirmation, which DeleteConfirm handles.
        if (v.getId() == R.id.photo_delete) {
            UiUtils.showAlert(activity, "sceneRemoveAlert", R.string.gallery_reallyRemove, R.string.btn_ok, new DeleteConfirm(this), R.string.btn_cancel, null);
            return;
        }

        // Click on the container itself, whose tag bind set to this controller.
        if (v.getTag() instanceof PhotoView) {
            // In the gallery, a touch away from any thumb, or any click while editing, opens the
            // big photo.
            if (galleryView != null && (editMode || selectionTarget == album ||
                    photoSelection != null && selectionTarget instanceof UnitList)) {
                galleryView.openBigPhoto(((PhotoView) v.getTag()).album, editMode);
                return;
            }
            // Editing with a unit target re-enters onClick with the touched thumb's view.
            if (editMode) {
                if (selectionTarget instanceof Unit)
                    onClick(touchedItem != null ? touchedItem.view : null);
                else
                    setSelectedItem(null);
            } else if (photoSelection == null) {
                setSelectedItem(null);
                if (selectionTarget instanceof Unit) {
                    // Without a scene, a click near a thumb toggles that unit's level.
                    selectionTarget.toggleLevel();
                }
            } else if (touchedItem != null)
                toggleItemSelection(touchedItem);
            return;
        }

        // Click on a thumb's own view.
        if (v.getTag() instanceof PhotoThumb) {
            final PhotoThumb thumb = (PhotoThumb) v.getTag();
            if (photoSelection != null)
                toggleItemSelection(thumb);
            else {
                Region photo;
                if (galleryView != null)
                    photo = thumb.region;
                else if (editMode) {
                    // Standalone editing: the first click selects the thumb, a second click on the
                    // selected thumb toggles its level.
                    if (v.getTag() != selectedItem) {
                        setSelectedItem(thumb);
                        return;
                    }
                    photo = thumb.region;
                } else
                    photo = thumb.region;
                photo.unit.toggleLevel();
            }
        }
    }

    /**
     * No-op in scene selection mode or when nothing changes. The new selection is brought to the
     * front so it draws above other thumbs.
     */
    public void setSelectedItem(PhotoThumb si) {
        if (photoSelection != null) return;
        if (si == selectedItem)
            return;
        if (selectedItem != null)
            selectedItem.setSelected(false);

        selectedItem = si;

        // add selection of PhotoView
        if (selectedItem != null) {
            selectedItem.setSelected(true);
            container.bringChildToFront(selectedItem.view);
        }

        // While editing, the host's trash button is enabled only when a thumb is selected.
        if (editMode && parentHost != null) {
            ActionBarHelper actionBar = parentHost.getActionBarController();
            if (actionBar != null) {
                if (si == null)
                    actionBar.setRightButton("", "trash", UiUtils.getDrawable(activity, R.drawable.icon_trash),
                            parentHost, false);
                else
                    actionBar.setRightButton("", "trash", UiUtils.getDrawable(activity, R.drawable.icon_trash),
                            parentHost, true);
            }
        }
    }

    @Override
    public boolean onDrag(View view, DragEvent dragEvent) {

        Object sender = UiUtils.getDragData(activity, dragEvent);
        // Only drags onto this container carrying a PhotoView payload are handled.
        if (view != container || !(sender instanceof PhotoView)) {
            Log2.debug(this + "got wrong onDrag");
            return false;
        }

        switch (dragEvent.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED: {
                // Accepting the drag start blocks clicks until ACTION_DRAG_ENDED.
                dragAllowed = false;
                return true;
            }
            case DragEvent.ACTION_DRAG_LOCATION:
                // Drag highlight state codes go only to other views, never the source.
                if (sender != this) {
                    UiUtils.setDragState(activity, container, -1);
                }
                break;
            case DragEvent.ACTION_DRAG_ENTERED:
                if (sender != this) {
                    UiUtils.setDragState(activity, container, 1);
                }
                break;
            case DragEvent.ACTION_DROP: {
                Log2.debug(this + "onDrag drop " + dragEvent.getX() + " ownerw " + container.getWidth());
                PhotoView snd = (PhotoView) sender;
                // Dropping onto a different view swaps the two albums in the network's photo list,
                // and the swap's result becomes the drop result.
                if (this != snd) {
                    return UiUtils.swapAlbums(album.network.photos, snd.album, album);
                }
                return false;
            }
            case DragEvent.ACTION_DRAG_EXITED:
                if (sender != this) {
                    UiUtils.setDragState(activity, container, 2);
                }
                break;
            // Every view restores dragAllowed and resets its highlight; only a source whose drop
            // succeeded dispatches the domain event.
            case DragEvent.ACTION_DRAG_ENDED:
                dragAllowed = true;
                UiUtils.setDragState(activity, container, 2);
                if (this == sender && dragEvent.getResult()) {
                    activity.domain.dispatch(3, null);
                }

                break;
        }
        return false;
    }

    @Override
    public boolean onLongClick(View view) {
        // Needs an unmoved touch and no open dimmer; clearing touchActive keeps one press from
        // firing twice.
        if (!dragAllowed || !touchActive || activity.ui.shownDimmerView != null) return false;
        touchActive = false;
        if (view != container) return false;
        // Gallery editing starts a drag; standalone editing forwards to the touched thumb or does
        // nothing.
        if (galleryView != null && editMode) {
            startDragging();
            return true;
        }
        if (galleryView == null && editMode && selectionTarget != album && touchedItem != null) {
            TextView thumbView = touchedItem.view;
            touchedItem.longPressForwarded = true;
            return touchedItem.onLongClick(thumbView);
        }
        if (galleryView == null && editMode) {
            return false;
        }
        // Outside editing, the long press opens controls for the touch-down target.
        activity.ui.showControls(selectionTarget, true, null);
        return true;
    }

    /**
     * dragAllowed is cleared only if the drag starts; this controller is the local state onDrag
     * checks for.
     */
    public final void startDragging() {
        if (container != null && UiUtils.startDrag(activity, container, null, new View.DragShadowBuilder(container), this, 0)) {
            dragAllowed = false;
            UiUtils.setDragState(activity, container, 0);
        }
    }

    /**
     * Linear search by identity; null when the region has no thumb.
     */
    public PhotoThumb findItemFor(Region photo) {
        for (PhotoThumb thumb : items) {
            if (thumb.region == photo)
                return thumb;
        }
        return null;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Scrolls are ignored while an overlay is shown.
        if (container == null || activity.ui == null || activity.ui.hasOverlay()) return false;
        // When not editing and a unit is online, both events go to the dimmer for the touch-down
        // target; clearing dragAllowed lets onTouch close the dimmer on release.
        if (hasSelection()) {
            dragAllowed = false;
            activity.ui.getDimmer().dispatchMotion(selectionTarget, e1);
            activity.ui.getDimmer().dispatchMotion(selectionTarget, e2);
            return true;
        }
        if (editMode && galleryView != null) {
            startDragging();
            return true;
        }

        return super.onScroll(e1, e2, distanceX, distanceY);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        ViewGroup vg = view instanceof ViewGroup ? (ViewGroup) view : container;

        // Touch-down picks the target: selected thumbs' units in scene mode, else the whole album,
        // overridden by a nearby thumb's unit.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            this.touchActive = true;
            if (hasSelection())
                vg.requestDisallowInterceptTouchEvent(true);
            if (selectedItem != null)
                selectedItem.consumed = false;
            touchDownX = event.getX();
            touchDownY = event.getY();

            ColorSource2 source = album; // defaults to whole album
            if (photoSelection != null) { //target selected lights
                UnitList target = new UnitList();
                List<Unit> units = new ArrayList<>();
                for (PhotoThumb thumb : items) {
                    if (thumb.selected)
                        units.add(thumb.region.unit);
                }
                target.units = units;
                source = target;
            }
            selectionTarget = source;

            float min = Float.MAX_VALUE;
            PhotoThumb closest = null;
            for (PhotoThumb thumb : items) {
                View photo = thumb.view;
                if (photo != null) {
                    float photoWidth = photo.getWidth();
                    float photoCenterX = photo.getX() + photoWidth / 2;
                    float photoCenterY = photo.getY() + photoWidth / 2;
                    float dx = Math.abs(touchDownX - photoCenterX);
                    float dy = Math.abs(touchDownY - photoCenterY);
                    float distance = (float) Math.sqrt(dy * dy + dx * dx);
                    if (distance < min) {
                        min = distance;
                        closest = thumb;
                    }
                }
            }
            // Radius is 15% of the image's larger side; a 1000x600 image gives 150 px.
            float maxPhotoDistance = (float) (Math.max(photoImage.getWidth(), photoImage.getHeight()) * 0.15);
            if (closest != null && min < maxPhotoDistance) {
                selectionTarget = closest.region.unit;
                touchedItem = closest;
            } else {
                touchedItem = null;
            }
        }

        if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            touchActive = false;
            vg.requestDisallowInterceptTouchEvent(false);
            return false;
        }

        // Moving more than 20 px on either axis cancels the pending long press.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            float minStrictness = 20f;
            if (Math.max(Math.abs(x - touchDownX), Math.abs(y - touchDownY)) > minStrictness)
                touchActive = false;
        }

        // In standalone editing the selected thumb's detector sees events first and may consume
        // them.
        if (selectedItem != null && galleryView == null && editMode) {
            selectedItem.detector.onTouchEvent(event);
            if (selectedItem.consumed)
                return true;
        }

        // While a scroll drives the dimmer, release closes it and re-enables clicks, and moves
        // keep adjusting the target.
        if (!dragAllowed && activity.ui.shownDimmerView != null) {
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_POINTER_UP) {
                dragAllowed = true;
                touchActive = false;
                activity.ui.closeDimmer();
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                activity.ui.getDimmer().dispatchMotion(selectionTarget, event);
                return true;
            }
        }

        // Holds only for standalone editing, which returns false without the gesture detector.
        if ((editMode || galleryView != null) && galleryView == null)
            return false;

        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public String toString() {
        // Used as the prefix of debug log lines.
        return "PhotoView:" + hashCode() + ": " + container + ": ";
    }
}
