/*
 * Drives scene editing through the real screens under Robolectric. Each test starts a saved
 * network, opens the Scenes tab, and reaches a scene page either with the action bar's add button
 * or by holding a tile and choosing a menu item. The helpers chain in that order: startWithScenes,
 * then holdAndChoose or tapBar, then editScene or enterName. Each step runs the app one round, so
 * fragments and dialogs exist before the next lookup by tag. Assertions read both the current
 * network's scene list and the grid adapter, so the stored model and the drawn tiles are each
 * checked. Other job tests reuse editScene and tapBar.
 */
package veldenia.ambi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.control.Cell;
import app.control.CircadianProfile;
import app.control.Network2;
import app.control.Scene;
import app.pages.FullScreenPage;
import app.pages.GraphPage;
import app.pages.SceneFragment;
import app.pages.UnitView;
import app.pages.ScrollablePage;
import app.pages.SiteEditScreen;
import veldenia.sylvania.R;

/** Scene editing jobs from the start: the Scenes tab (6020), a scene held and opened with Edit. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SceneEditJobsTest {

    /** Starts with a saved network holding the named scenes, opens the Scenes tab and returns it. */
    static Launcher startWithScenes(String... names) throws Exception {
        // Scenes are built inside the start callback, so they are already part of the saved
        // network when the app comes up. Each one is added with position argument 0.
        Launcher app = Launcher.startWithSavedNetwork(network -> {
            for (String name : names) {
                Scene scene = new Scene(network, null);
                scene.setName(name);
                network.addScene(scene, 0, true);
            }
        });
        // The tab is opened only after the network is set up, so the grid is built from the scenes
        // just added.
        app.openTab(6020);
        return app;
    }

    static GridView sceneGrid(Launcher app) {
        // The grid is looked up again through the main page on every call rather than held, so
        // callers always get the view the scene grid page has at that moment.
        return app.casa.ui.getMainPage().findSceneGridPage().getView().findViewById(R.id.scene_grid);
    }

    /** Holds the scene tile at the position and chooses the menu item with the given string id. */
    static void holdAndChoose(Launcher app, int position, int item) throws Exception {
        GridView grid = sceneGrid(app);
        // The long-click listener is called directly instead of simulating a touch, with the tile
        // at the position and id 0. The position must be a laid-out child, or getChildAt gives
        // null.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, 0);
        // The menu fragment only exists after a round has run, so it is looked up after this.
        app.run(1);
        DialogFragment menu = (DialogFragment) app.casa.getSupportFragmentManager().findFragmentByTag("SceneMenu");
        // Menu entries are found by the string resource id of their label used as the view id. The
        // item must therefore be one of those ids, such as R.string.btn_edit, btn_copy or
        // btn_delete.
        menu.getDialog().findViewById(item).performClick();
        app.run(1);
    }

    /**
     * Returns null if Edit did not open a fragment tagged "ScenePage". It throws
     * ClassCastException if another kind of fragment holds that tag.
     */
    static SceneFragment editScene(Launcher app, int position) throws Exception {
        holdAndChoose(app, position, R.string.btn_edit);
        return (SceneFragment) app.casa.getSupportFragmentManager().findFragmentByTag("ScenePage");
    }

    /** Taps the action bar item with the given tag and lets the page react. */
    static void tapBar(Launcher app, String tag) throws Exception {
        // The bar's buttons are views in its custom view, tagged with strings such as "add",
        // "done", "list", "back", "edit" and "refresh". A tag missing from the current bar gives
        // null here, and the click then throws NullPointerException.
        app.casa.ui.actionBarHelper.actionBar.getCustomView().findViewWithTag(tag).performClick();
        app.run(1);
    }

    /** Types the name into the open scene-name dialog and presses OK. */
    static void enterName(Launcher app, String name) throws Exception {
        // The name dialog is an AlertDialog held by the DialogFragment tagged "sceneName". It is
        // opened by tapping "add".
        AlertDialog dialog = (AlertDialog) ((DialogFragment) app.casa.getSupportFragmentManager()
                .findFragmentByTag("sceneName")).getDialog();
        ((EditText) dialog.findViewById(R.id.scene_name)).setText(name);
        // The name is taken when the positive button is pressed. The round run afterwards lets the
        // resulting page open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.run(1);
    }

    @Test
    public void addCreatesANamedSceneAndRefusesAnEmptyName() throws Exception {
        // Starts with no scenes, so every count check begins from 0.
        Launcher app = startWithScenes();
        Network2 network = app.casa.domain.currentNetwork;
        tapBar(app, "add");
        app.screenshot("scene-create-1-name");
        // A name of only spaces must not create a scene; the next assertion keeps the count at 0.
        enterName(app, "  ");
        assertEquals(0, network.getScenes().size());
        tapBar(app, "add");
        // A valid name both adds the scene and opens its scene page, which the lookup by
        // "ScenePage" then finds.
        enterName(app, "Reading");
        app.screenshot("scene-create-2-scene-page");
        assertEquals(1, network.getScenes().size());
        SceneFragment page = (SceneFragment) app.casa.getSupportFragmentManager().findFragmentByTag("ScenePage");
        assertEquals("Reading", page.scene.name);
        // Done closes the scene page. The grid is visible again now that the network has one
        // scene, and it shows one tile.
        tapBar(app, "done");
        assertEquals(View.VISIBLE, sceneGrid(app).getVisibility());
        assertEquals(1, sceneGrid(app).getAdapter().getCount());
    }

    @Test
    public void holdingASceneCopiesOrDeletesIt() throws Exception {
        Launcher app = startWithScenes("Evening");
        Network2 network = app.casa.domain.currentNetwork;
        // Copy adds a scene with the same name at index 1, after the original at 0.
        holdAndChoose(app, 0, R.string.btn_copy);
        assertEquals(2, network.getScenes().size());
        assertEquals("Evening", network.getScenes().get(1).name);
        assertEquals(2, sceneGrid(app).getAdapter().getCount());
        // Deleting the tile at 0 leaves one scene. Model and adapter are both checked, so a grid
        // left out of step would fail.
        holdAndChoose(app, 0, R.string.btn_delete);
        app.screenshot("scene-copy-delete");
        assertEquals(1, network.getScenes().size());
        assertEquals(1, sceneGrid(app).getAdapter().getCount());
    }

    @Test
    public void aLampTappedOnTheScenePageJoinsTheScene() throws Exception {
        Launcher app = Launcher.startWithSavedNetwork(network -> {
            // The unit is created from an address string and placed in the network grid as a cell,
            // so the scene page's lamp list holds one item.
            network.addUnitFromAddress("LampID12345678OOBk1", 0, null, false);
            network.grid.addChild(new Cell(network.units.get(0)), true);
            Scene scene = new Scene(network, null);
            scene.setName("Evening");
            network.addScene(scene, 0, true);
        });
        app.openTab(6020);
        SceneFragment page = editScene(app, 0);
        // The scene page's child page is the lamps page. Its adapter items are UnitViews.
        FullScreenPage lamps = (FullScreenPage) page.childPage;
        UnitView lamp = lamps.adapter.getItems().get(0);
        // onClick gets the item's root view, as a tap on the lamp would.
        lamp.onClick(lamp.rootView);
        app.run(1);
        app.screenshot("scene-lamps-1-picked");
        tapBar(app, "done");
        Network2 network = app.casa.domain.currentNetwork;
        // After Done, the scene's units equal the network's whole unit list, here the single lamp.
        assertEquals(network.units, network.getScenes().get(0).getUnits());
    }

    @Test
    public void theSettingsTabOfTheScenePageRenamesAndHidesTheScene() throws Exception {
        Launcher app = startWithScenes("Evening");
        SceneFragment page = editScene(app, 0);
        assertNotNull(page.getNavigationView());
        // Selecting item 6022 must show a ScrollablePage under the tag "subPage", as the next
        // assertions require.
        page.getNavigationView().setSelectedItemId(6022);
        app.run(1);
        app.screenshot("scene-edit-1-settings");
        Fragment settings = app.casa.getSupportFragmentManager().findFragmentByTag("subPage");
        assertTrue(String.valueOf(settings), settings instanceof ScrollablePage);
        EditText name = settings.getView().findViewById(R.id.scene_setting_name);
        name.setText("Night");
        // Clicking the hidden control marks the scene hidden. The rename and the flag are only
        // read after "list" and then "done" have left the page.
        settings.getView().findViewById(R.id.scene_setting_hidden).performClick();
        tapBar(app, "list");
        tapBar(app, "done");
        app.screenshot("scene-edit-2-renamed");
        Network2 network = app.casa.domain.currentNetwork;
        assertEquals("Night", network.getScenes().get(0).name);
        assertTrue(network.getScenes().get(0).hidden);
        // With its only scene hidden, the grid itself is GONE.
        assertEquals(View.GONE, sceneGrid(app).getVisibility());
    }

    @Test
    public void aCircadianProfileIsCreatedChosenAndItsCurveEdited() throws Exception {
        Launcher app = startWithScenes("Evening");
        SceneFragment page = editScene(app, 0);
        page.getNavigationView().setSelectedItemId(6022);
        app.run(1);
        Fragment settings = app.casa.getSupportFragmentManager().findFragmentByTag("subPage");
        // Opens the circadian settings screen, tagged "SceneCircadianSettings".
        settings.getView().findViewById(R.id.scene_setting_circadian).performClick();
        app.run(1);
        SiteEditScreen circadian = (SiteEditScreen) app.casa.getSupportFragmentManager().findFragmentByTag("SceneCircadianSettings");
        // Add opens a name dialog tagged "profileName", which uses the same scene_name field id as
        // the scene-name dialog.
        circadian.getView().findViewById(R.id.scene_circadian_add).performClick();
        app.run(1);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) app.casa.getSupportFragmentManager()
                .findFragmentByTag("profileName")).getDialog();
        ((EditText) dialog.findViewById(R.id.scene_name)).setText("Office day");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.run(1);
        Network2 network = app.casa.domain.currentNetwork;
        // The new profile is the first entry of the network's circadian profile list.
        CircadianProfile profile = network.getCircadianProfiles().get(0);
        assertEquals("Office day", profile.name);
        // Tapping the first row chooses the profile for the edited scene. page.scene holds its id
        // at once, before anything is saved.
        circadian.profileList.getChildAt(0).performClick();
        assertEquals(profile.id, page.scene.getCircadianId());
        // Tapping the graph preview opens the fragment tagged "GraphPage".
        circadian.graphView.performClick();
        app.run(1);
        GraphPage graph = (GraphPage) app.casa.getSupportFragmentManager().findFragmentByTag("GraphPage");
        float left = graph.graphView.getGraphContentLeft();
        float top = graph.graphView.getGraphContentTop();
        // Down and up one pixel right of the content's left edge, at its top edge. The first
        // control point is then expected at the y axis maximum.
        graph.onTouch(graph.graphView, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, left + 1, top, 0));
        graph.onTouch(graph.graphView, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, left + 1, top, 0));
        app.screenshot("scene-circadian-1-curve");
        tapBar(app, "done");
        app.screenshot("scene-circadian-2-profile");
        // A delta of 1 allows for rounding between the touch position and the stored value.
        assertEquals(graph.yAxis.max, profile.graph.getControlPoints().get(0).y, 1);
        // Back on Settings, the bar is the Settings page's own again (its back, no Import).
        tapBar(app, "back");
        // "list" and then "done" save the scene, so the chosen profile id is read from the stored
        // scene.
        tapBar(app, "list");
        tapBar(app, "done");
        assertEquals(profile.id, network.getScenes().get(0).getCircadianId());
    }
}
