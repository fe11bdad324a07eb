/*
 * Walks the control settings of a lamp's switch and of a switch's push button into ScenePickerPage
 * and the unit grid, selecting scenes, a group and a lamp. It then checks what the unit's
 * ControlAction holds. chooseType opens the action type list, picks the type and then opens the
 * parameter row, which brings up the picker. Rows are found by view tags that are the model
 * objects or enum values themselves. Each tap is followed by app.run(1) so that fragment changes
 * settle before the next lookup, and results are read only after the Done taps.
 */
package app.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.DragEventBuilder;

import app.control.ActionParameter;
import app.control.Cell;
import app.control.CellType;
import app.control.ControlAction;
import app.control.ControlActionType;
import app.control.Network2;
import app.control.Scene;
import veldenia.ambi.ui.Launcher;
import veldenia.sylvania.R;

/** The picker of scenes, lamps and groups, as the control settings of a lamp or a switch open it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScenePickerJobsTest {

    /**
     * Clicks, then gives the UI one step, so that a page opened by the click can be looked up
     * right afterwards.
     */
    static void tap(Launcher app, View view) throws InterruptedException {
        view.performClick();
        app.run(1);
    }

    static ScenePickerPage picker(Launcher app) {
        return (ScenePickerPage) app.casa.getSupportFragmentManager().findFragmentByTag("SceneSelectPage");
    }

    /** On a control's settings page: chooses the action type, then opens its parameter's row. */
    static void chooseType(Launcher app, UnitControlSettingsPage settings, ControlActionType type, ActionParameter parameter)
            throws InterruptedException {
        tap(app, settings.getView().findViewById(R.id.unit_control_type));
        // The type list is its own fragment, tagged ControlActionTypePage, whose rows are tagged
        // with ControlActionType values. The parameter row on the settings page is tagged with its
        // ActionParameter.
        tap(app, app.casa.getSupportFragmentManager().findFragmentByTag("ControlActionTypePage").getView().findViewWithTag(type));
        tap(app, settings.getView().findViewWithTag(parameter));
    }

    @Test
    public void cycledScenesArePickedAndDraggedIntoTheirOrder() throws Exception {
        Launcher app = LampScreensTest.startWithLamp(network -> {
            for (String name : new String[] {"Evening", "Morning", "Night"}) {
                Scene scene = new Scene(network, null);
                scene.setName(name);
                network.addScene(scene, 0, true);
            }
        });
        // Each scene is inserted at position 0, so the test takes indices from getScenes rather
        // than from the order of the names.
        List<Scene> scenes = app.casa.domain.currentNetwork.getScenes();
        LampPage page = LampScreensTest.openLampPage(app);
        tap(app, page.getView().findViewById(R.id.lamp_switch_config_view));
        UnitControlSettingsPage settings = (UnitControlSettingsPage) app.casa.getSupportFragmentManager().findFragmentByTag("SmartSwitchPage");
        chooseType(app, settings, ControlActionType.ControlActionTypeCycleScenes, ActionParameter.ActionParameterSceneList);
        ScenePickerPage picker = picker(app);
        assertEquals(3, picker.selectionMode);
        View evening = picker.getView().findViewWithTag(scenes.get(0));
        View night = picker.getView().findViewWithTag(scenes.get(2));
        // Only these two scenes are selected; the third is left out and must not appear in the
        // saved list.
        tap(app, evening);
        tap(app, night);
        // Night's move handle is held and the row dropped on Evening's (the platform hands the drop
        // to the row's drag listener).
        long now = android.os.SystemClock.uptimeMillis();
        // The handle touch comes first, then the drop is fed straight to the picker's drag
        // listener with the dragged scene as local state.
        night.findViewById(R.id.scene_list_item_move).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        picker.dragListener.onDrag(evening, DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setLocalState(scenes.get(2)).build());
        app.run(1);
        app.screenshot("picker-1-scenes-reordered");
        ViewGroup rows = picker.getView().findViewById(R.id.scene_selector);
        // After the drop, the dragged scene is the first row, ahead of the scene it was dropped
        // on.
        assertEquals(scenes.get(2), rows.getChildAt(0).getTag());
        LampScreensTest.tapDone(app);
        LampScreensTest.tapDone(app);
        ControlAction action = page.unit.getSmartSwitch();
        assertEquals(ControlActionType.ControlActionTypeCycleScenes, action.getType());
        // The saved list keeps only the selected scenes in their dragged order: the third scene,
        // then the first.
        assertEquals(Arrays.asList(scenes.get(2), scenes.get(0)), action.getProperty(ActionParameter.ActionParameterSceneList));
    }

    @Test
    public void aPushButtonPicksAGroupAndThenALamp() throws Exception {
        Launcher app = LampScreensTest.startWithLamp(network -> {
            LampScreensTest.addSwitch(network);
            Cell group = new Cell(network, CellType.CellTypeGroup);
            group.setLabel("Desk");
            network.grid.addChild(group, false);
        });
        Network2 network = app.casa.domain.currentNetwork;
        LampPage page = LampScreensTest.openSwitchPage(app);
        // Child 1 of the push button container is the button that getPushButton(1) reads below.
        View button = ((ViewGroup) page.getView().findViewById(R.id.lamp_push_buttons)).getChildAt(1);
        tap(app, button.findViewById(R.id.lamp_push_button_config_view));
        UnitControlSettingsPage settings = (UnitControlSettingsPage) app.casa.getSupportFragmentManager().findFragmentByTag("PushButtonPage");
        chooseType(app, settings, ControlActionType.ControlActionTypeControlGroup, ActionParameter.ActionParameterGroup);
        ScenePickerPage picker = picker(app);
        app.screenshot("picker-2-groups");
        Cell desk = null;
        // allScenes mixes item types, so only Cells are compared by name. The loop keeps the last
        // Cell named Desk, and null if there is none.
        for (Object item : picker.allScenes) {
            desk = item instanceof Cell && "Desk".equals(((Cell) item).name()) ? (Cell) item : desk;
        }
        assertNotNull(desk);
        tap(app, picker.getView().findViewWithTag(desk));
        LampScreensTest.tapDone(app);
        LampScreensTest.tapDone(app);
        assertEquals(ControlActionType.ControlActionTypeControlGroup, page.unit.getPushButton(1).getType());
        assertEquals(desk, page.unit.getPushButton(1).getProperty(ActionParameter.ActionParameterGroup));

        // The same button is configured again. The ControlUnit type opens a unit grid tagged
        // UnitGridPageForPushButton instead of the scene picker.
        tap(app, button.findViewById(R.id.lamp_push_button_config_view));
        settings = (UnitControlSettingsPage) app.casa.getSupportFragmentManager().findFragmentByTag("PushButtonPage");
        chooseType(app, settings, ControlActionType.ControlActionTypeControlUnit, ActionParameter.ActionParameterUnit);
        FullScreenPage lamps = (FullScreenPage) app.casa.getSupportFragmentManager().findFragmentByTag("UnitGridPageForPushButton");
        app.screenshot("picker-3-lamps");
        UnitView lamp = null;
        // The cell for the network's first unit is found by identity, and its onClick is called
        // directly with its root view.
        for (UnitView cell : lamps.adapter.getItems()) {
            lamp = cell.unit == network.units.get(0) ? cell : lamp;
        }
        assertNotNull(lamp);
        lamp.onClick(lamp.rootView);
        app.run(1);
        // One Done tap is enough here. The button's new type and unit replace the group chosen
        // earlier.
        LampScreensTest.tapDone(app);
        assertEquals(ControlActionType.ControlActionTypeControlUnit, page.unit.getPushButton(1).getType());
        assertEquals(network.units.get(0), page.unit.getPushButton(1).getProperty(ActionParameter.ActionParameterUnit));
    }
}
