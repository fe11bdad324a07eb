/*
 * Checks the Scenes tab of a saved network: an empty network shows a note instead of the grid, one
 * saved scene appears as a tile that a tap switches on, and holding the tile opens a menu whose
 * Edit opens the scene page. Each test builds its network in the startWithSavedNetwork callback
 * and then opens the tab through scenesTab. After each interaction it runs the app one round
 * before reading views or fragments by tag.
 */
package veldenia.ambi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.control.Network2;
import app.control.Scene;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.pages.MainTabsFragment;
import app.pages.SceneFragment;
import app.pages.ZoneRow;
import veldenia.sylvania.R;

/** Scene jobs from the start: the main tabs of a saved network, then the Scenes tab (6020). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SceneJobsTest {

    /**
     * The scene grid page must exist once the tab is open. The test fails here rather than with a
     * later NullPointerException.
     */
    private static ZoneRow scenesTab(Launcher app) throws InterruptedException {
        MainTabsFragment tabs = app.openTab(6020);
        ZoneRow page = tabs.findSceneGridPage();
        assertNotNull(page);
        return page;
    }

    @Test
    public void scenesTabOfANetworkWithoutScenesShowsTheNote() throws Exception {
        Launcher app = Launcher.startWithSavedNetwork(network -> { });
        ZoneRow page = scenesTab(app);
        app.screenshot("scenes-1-empty-tab");
        // The empty note and the grid exclude each other: the note is VISIBLE and the grid GONE.
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.scene_grid_empty).getVisibility());
        assertEquals(View.GONE, page.getView().findViewById(R.id.scene_grid).getVisibility());
    }

    @Test
    public void aSavedSceneIsShownAndATapSwitchesItOn() throws Exception {
        Launcher app = Launcher.startWithSavedNetwork(network -> {
            Scene scene = new Scene(network, null);
            scene.setName("Evening");
            network.addScene(scene, 0, true);
        });
        Network2 network = app.casa.domain.currentNetwork;
        // The scene is already stored before the tab is opened, so the grid should show exactly
        // this one.
        assertEquals(1, network.getScenes().size());
        ZoneRow page = scenesTab(app);
        app.screenshot("scenes-2-one-scene");
        GridView grid = page.getView().findViewById(R.id.scene_grid);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("Evening", ((Scene) grid.getAdapter().getItem(0)).name);
        // performItemClick with the tile runs the grid's item click listener. The switch is
        // checked on the model's active flag, not on the tile.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        app.run(1);
        app.screenshot("scenes-3-switched-on");
        assertTrue(network.getScenes().get(0).active);
    }

    @Test
    public void holdingASceneOffersEditWhichOpensTheScenePage() throws Exception {
        Launcher app = Launcher.startWithSavedNetwork(network -> {
            Scene scene = new Scene(network, null);
            scene.setName("Evening");
            network.addScene(scene, 0, true);
        });
        GridView grid = scenesTab(app).getView().findViewById(R.id.scene_grid);
        View tile = grid.getChildAt(0);
        // The long-click listener must return true, meaning it took the hold and opened the menu.
        assertTrue(grid.getOnItemLongClickListener().onItemLongClick(grid, tile, 0, grid.getItemIdAtPosition(0)));
        app.run(1);
        app.screenshot("scenes-4-hold-menu");
        DialogFragment menu = (DialogFragment) app.casa.getSupportFragmentManager().findFragmentByTag("SceneMenu");
        assertNotNull(menu);
        menu.getDialog().findViewById(R.string.btn_edit).performClick();
        app.run(1);
        app.screenshot("scenes-5-scene-page");
        Fragment page = app.casa.getSupportFragmentManager().findFragmentByTag("ScenePage");
        assertTrue(String.valueOf(page), page instanceof SceneFragment);
        assertEquals("Evening", ((SceneFragment) page).scene.name);
    }
}
