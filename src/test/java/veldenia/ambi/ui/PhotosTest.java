package veldenia.ambi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.content.DialogInterface;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowActivity;

import app.control.Album;
import app.control.Cell;
import app.control.Network2;
import app.control.Unit;
import app.pages.BigPhotoFragment;
import app.pages.ControlsPage;
import app.pages.FullScreenPage;
import app.pages.GalleryFragment;
import app.pages.UnitView;
import app.pages.MainTabsFragment;
import app.pages.PhotoView;
import veldenia.sylvania.R;

/** The Photos tab (6011) of a saved network. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotosTest {

    static GalleryFragment photosTab(Launcher app) throws InterruptedException {
        MainTabsFragment tabs = app.openTab(6011);
        return (GalleryFragment) tabs.findFragment(tabs.getPageTag("GalleryPage"));
    }

    /** A picture the phone's gallery hands back: a file with a solid image. */
    public static Uri picture(int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /**
     * From the empty Photos tab: the hint offers the add menu, "Gallery" starts the phone's picker,
     * which hands back a picture; the new photo opens big, returned.
     */
    static BigPhotoFragment addPhoto(Launcher app, int color) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        GalleryFragment page = photosTab(app);
        page.getView().findViewById(R.id.empty_gallery_step1).performClick();
        app.run(1);
        return pickPicture(app, color);
    }

    /** Picks "Gallery" in the open add menu; the phone's picker hands back a picture, which opens big. */
    static BigPhotoFragment pickPicture(Launcher app, int color) throws Exception {
        DialogFragment menu = (DialogFragment) app.casa.getSupportFragmentManager().findFragmentByTag("addPhoto");
        menu.getDialog().findViewById(R.string.gallery_useGallery).performClick();
        app.run(1);
        ShadowActivity.IntentForResult started = shadowOf(app.casa).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
        shadowOf(app.casa).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(picture(color)));
        app.runUntil(3, () -> app.casa.getSupportFragmentManager().findFragmentByTag("BigPhoto") != null);
        app.run(1);
        return (BigPhotoFragment) app.casa.getSupportFragmentManager().findFragmentByTag("BigPhoto");
    }

    /** Taps the action bar button that carries the tag. */
    static void tapBar(Launcher app, String tag) {
        View bar = app.casa.getSupportActionBar().getCustomView();
        View button = bar.findViewWithTag(tag);
        assertNotNull(tag, button);
        button.performClick();
    }

    @Test
    public void addAPhotoFromTheGalleryOpensItBig() throws Exception {
        Launcher app = Launcher.startWithSavedNetwork(network -> { });
        BigPhotoFragment big = addPhoto(app, Color.GREEN);
        app.screenshot("photos-1-added");
        List<Album> photos = app.casa.domain.currentNetwork.getPhotos();
        assertEquals(1, photos.size());
        assertEquals(big.photo, photos.get(0));
        assertEquals(Color.GREEN, photos.get(0).image.getBitmap().getPixel(10, 10));
        assertTrue(big.editing || big.photoView.photoImage.getDrawable() != null);
    }

    /** In the big photo's edit mode, Add opens the network's lamps; the lamp picked is placed on the photo. */
    static void placeLamp(Launcher app, Unit lamp) throws InterruptedException {
        tapBar(app, "add");
        app.run(1);
        FullScreenPage picker = (FullScreenPage) app.casa.getSupportFragmentManager().findFragmentByTag("UnitGridPageForPhoto");
        UnitView item = (UnitView) picker.gridView.getAdapter().getItem(0);
        assertEquals(lamp, item.unit);
        item.onClick(item.rootView);
        app.run(1);
        MoreJobsTest.back(app);
    }

    @Test
    public void placeALampOnAPhotoAndControlIt() throws Exception {
        Launcher app = Launcher.startWithSavedNetwork(network -> {
            network.addUnitFromAddress("LampID12345678OOBk1", 0, null, false);
            network.grid.insertCell(new Cell(network.units.get(0)), false);
        });
        Unit lamp = app.casa.domain.currentNetwork.units.get(0);
        BigPhotoFragment big = addPhoto(app, Color.BLUE);
        tapBar(app, "edit");
        app.run(1);
        assertTrue(big.editing);
        placeLamp(app, lamp);
        assertEquals(1, big.photo.regions.size());
        assertEquals(lamp, big.photo.regions.get(0).unit);
        // While editing, a tap selects the mark and the trash removes it from the photo.
        big.photoView.items.get(0).view.performClick();
        tapBar(app, "trash");
        app.run(1);
        assertTrue(big.photo.regions.isEmpty());
        assertTrue(big.photoView.items.isEmpty());
        placeLamp(app, lamp);
        tapBar(app, "done");
        app.run(1);
        app.screenshot("photos-2-lamp-placed");
        assertEquals(1, big.photoView.items.size());
        // Holding the finger on the lamp's mark opens the controls for that lamp.
        View mark = big.photoView.items.get(0).view;
        float x = mark.getX() + mark.getWidth() / 2f, y = mark.getY() + mark.getWidth() / 2f;
        big.photoView.container.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        big.photoView.container.performLongClick();
        app.run(1);
        app.screenshot("photos-3-lamp-controls");
        ControlsPage controls = (ControlsPage) app.casa.getSupportFragmentManager().findFragmentByTag("CasaControls");
        assertEquals(lamp, controls.source);
    }

    @Test
    public void reorderDeleteOpenAndClosePhotos() throws Exception {
        Launcher app = Launcher.startWithSavedNetwork(network -> { });
        Album green = addPhoto(app, Color.GREEN).photo;
        MoreJobsTest.back(app);
        // Back from the big photo the Photos tab shows again once it is selected again.
        app.openTab(6010);
        // A new photo leaves the Photos tab in edit mode, where Add offers the menu again.
        GalleryFragment page = photosTab(app);
        assertTrue(page.editMode);
        tapBar(app, "add");
        app.run(1);
        Album blue = pickPicture(app, Color.BLUE).photo;
        MoreJobsTest.back(app);
        app.openTab(6010);
        page = photosTab(app);
        List<Album> photos = app.casa.domain.currentNetwork.getPhotos();
        assertEquals(List.of(green, blue), photos);
        app.screenshot("photos-4-edit");
        // Blue is dragged onto green and takes its place.
        PhotoView first = page.findHolder(green), second = page.findHolder(blue);
        second.onDrag(second.container, DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).setLocalState(second).build());
        assertTrue(first.onDrag(first.container, DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setLocalState(second).build()));
        second.onDrag(second.container, DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_ENDED).setLocalState(second).setResult(true).build());
        app.run(1);
        assertEquals(List.of(blue, green), app.casa.domain.currentNetwork.getPhotos());
        // Green's delete button, confirmed, removes it.
        first.deleteButton.performClick();
        app.run(1);
        DialogFragment confirm = (DialogFragment) app.casa.getSupportFragmentManager().findFragmentByTag("sceneRemoveAlert");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.run(1);
        assertEquals(List.of(blue), app.casa.domain.currentNetwork.getPhotos());
        assertEquals(0, blue.position);
        // Done ends edit mode; a tap on a photo then opens it big.
        tapBar(app, "done");
        app.run(1);
        assertFalse(page.editMode);
        PhotoView cell = page.findHolder(blue);
        cell.container.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        cell.container.performClick();
        app.run(1);
        BigPhotoFragment big = (BigPhotoFragment) app.casa.getSupportFragmentManager().findFragmentByTag("BigPhoto");
        assertEquals(blue, big.photo);
        assertFalse(big.editable);
        // Closing it shows the Photos tab with its photo again.
        MoreJobsTest.back(app);
        assertTrue(page.isVisible());
        assertTrue(page.findHolder(blue).container.isShown());
    }

    @Test
    public void leaveTheGuestNetworkFromThePhotosTab() throws Exception {
        Launcher app = Launcher.startWithSavedNetwork(network -> { });
        // The guest (demo) network, as the network list opens it.
        Network2 demo = app.casa.domain.getDemoNetwork();
        app.casa.ui.openNetwork(demo, true);
        app.runUntil(3, () -> app.casa.ui.getMainPage() != null && app.casa.ui.getMainPage().domain == demo);
        app.run(1);
        photosTab(app);
        app.screenshot("photos-5-guest");
        tapBar(app, "leave");
        app.run(1);
        DialogFragment leave = (DialogFragment) app.casa.getSupportFragmentManager().findFragmentByTag("LeaveNetwork");
        ((AlertDialog) leave.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.run(1);
        // Back to the start, no network open.
        assertNull(app.casa.ui.currentNetwork);
        assertNull(app.casa.ui.getMainPage());
        assertTrue(app.casa.ui.scannerPage.isVisible());
    }
}
