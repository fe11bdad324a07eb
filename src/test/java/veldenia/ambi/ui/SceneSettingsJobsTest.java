/*
 * Edits the settings page of animation scenes (ChannelScene) and conditional scenes (ControlScene)
 * through the screens. editShow builds a network with "Evening" and the scene under test, "Show",
 * and lets a callback add steps or conditions. It then opens Show's page and returns the fragment
 * tagged "subPage"; the started Launcher comes back through a one-element array. Scene, interval
 * and time pickers open as their own tagged fragments and are closed with the bar's "done". A
 * final "done" saves, and saved reads Show back from the network so assertions check the stored
 * model.
 */
package veldenia.ambi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.List;
import java.util.function.BiConsumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.DragEventBuilder;

import app.control.ChannelScene;
import app.control.ControlScene;
import app.control.FixtureControlType;
import app.control.Network2;
import app.control.Scene;
import app.control.SceneCondition;
import app.control.SceneEntry;
import app.pages.ColorListener;
import app.pages.ControlsPage;
import app.pages.FixtureControlView;
import app.pages.LampScreensTest;
import app.pages.IntervalPickerPage;
import app.pages.ScenePickerPage;
import app.pages.ScrollablePage;
import app.pages.TimePickerPage;
import veldenia.sylvania.R;

/** The settings of animation and conditional scenes, opened with Edit on the Scenes tab (6020). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SceneSettingsJobsTest {

    /** A saved network with the regular scene "Evening" and the given scene "Show" first; Show is edited. */
    static Fragment editShow(Launcher[] started, boolean animation, BiConsumer<Scene, Scene> prepare) throws Exception {
        // Evening is added before Show, both with position argument 0. prepare runs only once both
        // exist, and receives Show first, then Evening.
        Launcher app = Launcher.startWithSavedNetwork(network -> {
            Scene evening = new Scene(network, null);
            evening.setName("Evening");
            network.addScene(evening, 0, true);
            // animation picks ChannelScene, otherwise ControlScene; both are built with
            // network.domain.
            Scene show = animation ? new ChannelScene(network, network.domain) : new ControlScene(network, network.domain);
            show.setName("Show");
            network.addScene(show, 0, true);
            prepare.accept(show, evening);
        });
        // The method's result is the settings fragment, so the Launcher is handed back through the
        // array.
        started[0] = app;
        app.openTab(6020);
        // The tile position is found by name in the list the grid shows, rather than assumed from
        // the order of insertion.
        SceneEditJobsTest.editScene(app, indexOf(app, "Show"));
        return page(app, "subPage");
    }

    static int indexOf(Launcher app, String name) {
        // Returns -1 when no shown scene has the name, and editScene would then pass -1 on to the
        // long-click.
        List<Scene> shown = app.casa.ui.getMainPage().findSceneGridPage().scenes;
        for (int i = 0; i < shown.size(); i++) {
            if (name.equals(shown.get(i).name)) {
                return i;
            }
        }
        return -1;
    }

    static Fragment page(Launcher app, String tag) {
        return app.casa.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** In the open scene picker, taps the scene with the name and Done. */
    static void pick(Launcher app, String name) throws Exception {
        ScenePickerPage picker = (ScenePickerPage) page(app, "SceneSelectPage");
        // Picker rows are tagged with their Scene objects, so findViewWithTag(scene) finds the
        // row. Every scene with a matching name is tapped.
        for (Object scene : picker.allScenes) {
            if (name.equals(((Scene) scene).name)) {
                ScheduleJobsTest.tap(app, picker.getView().findViewWithTag(scene));
            }
        }
        // Done is pressed whether or not a match was found.
        SceneEditJobsTest.tapBar(app, "done");
    }

    /**
     * Returns the first scene named "Show" in the network, or null if there is none.
     */
    static Scene saved(Launcher app) {
        Network2 network = app.casa.domain.currentNetwork;
        for (Scene scene : network.getScenes()) {
            if ("Show".equals(scene.name)) {
                return scene;
            }
        }
        return null;
    }

    @Test
    public void anAnimationGetsASceneStepAndAWaitStep() throws Exception {
        Launcher[] started = new Launcher[1];
        Fragment settings = editShow(started, true, (show, evening) -> { });
        Launcher app = started[0];
        ScheduleJobsTest.tap(app, settings.getView().findViewById(R.id.scene_setting_add_step));
        pick(app, "Evening");
        // A wait step carries no scene; only its interval is set.
        ScheduleJobsTest.tap(app, settings.getView().findViewById(R.id.scene_setting_add_wait));
        IntervalPickerPage wait = (IntervalPickerPage) page(app, "IntervalPickerPage");
        // One minute and 30 seconds: 1 * 60 + 30 = 90, the time asserted below.
        wait.minutePicker.setValue(1);
        wait.secondsPicker.setValue(30);
        SceneEditJobsTest.tapBar(app, "done");
        app.screenshot("scene-settings-1-animation");
        // The first "done" closed the interval picker; this second one closes the scene page and
        // stores the steps.
        SceneEditJobsTest.tapBar(app, "done");
        List<SceneEntry> steps = saved(app).getSteps();
        assertEquals(2, steps.size());
        assertEquals("Evening", steps.get(0).scene.name);
        // The wait step is stored as a SceneEntry whose scene is null.
        assertNull(steps.get(1).scene);
        assertEquals(90, steps.get(1).time);
    }

    @Test
    public void aConditionGetsItsTimeAndAScene() throws Exception {
        Launcher[] started = new Launcher[1];
        Fragment settings = editShow(started, false, (show, evening) -> { });
        Launcher app = started[0];
        // Add creates a condition row, and the controls used next are found inside the condition
        // list.
        ScheduleJobsTest.tap(app, settings.getView().findViewById(R.id.scene_setting_condition_add));
        ViewGroup conditions = settings.getView().findViewById(R.id.scene_setting_condition_list);
        ScheduleJobsTest.tap(app, conditions.findViewById(R.id.scene_setting_condition_time));
        TimePickerPage time = (TimePickerPage) page(app, "TimePage");
        // 21:15 is compared as minutes since midnight: 21 * 60 + 15 = 1275.
        time.timePicker.setHour(21);
        time.timePicker.setMinute(15);
        SceneEditJobsTest.tapBar(app, "done");
        ScheduleJobsTest.tap(app, conditions.findViewById(R.id.scene_setting_condition_add_scene));
        pick(app, "Evening");
        app.screenshot("scene-settings-2-condition");
        SceneEditJobsTest.tapBar(app, "done");
        List<SceneCondition> saved = saved(app).getConditions();
        assertEquals(1, saved.size());
        assertEquals(21 * 60 + 15, saved.get(0).schedule.hour * 60 + saved.get(0).schedule.minute);
        assertEquals("Evening", saved.get(0).getEntries().get(0).scene.name);
    }

    @Test
    public void anAnimationsStepsAreReorderedTimedAndRepeated() throws Exception {
        Launcher[] started = new Launcher[1];
        // Show starts with two steps: Evening, then a wait of 30.
        Fragment settings = editShow(started, true, (show, evening) -> {
            show.addStep(new SceneEntry(show.getCasa(), evening));
            SceneEntry wait = new SceneEntry(show.getCasa(), null);
            wait.time = 30;
            show.addStep(wait);
        });
        Launcher app = started[0];
        ViewGroup steps = settings.getView().findViewById(R.id.scene_setting_steps_list);
        View evening = steps.getChildAt(0);
        View wait = steps.getChildAt(1);
        // The platform hands the drop of the wait row on the scene row to the row's drag listener.
        ((ScrollablePage) settings).dragHelper.onDrag(evening, DragEventBuilder.newBuilder()
                .setAction(DragEvent.ACTION_DROP).setLocalState(wait.getTag()).build());
        // After the drop the Evening row keeps its view. Tapping it opens an interval picker for
        // that step's time: 0 minutes and 5 seconds give 5.
        ScheduleJobsTest.tap(app, evening);
        IntervalPickerPage fade = (IntervalPickerPage) page(app, "IntervalPickerPage");
        fade.minutePicker.setValue(0);
        fade.secondsPicker.setValue(5);
        SceneEditJobsTest.tapBar(app, "done");
        // Tapping repeat must leave isRepeat true on the saved scene.
        ScheduleJobsTest.tap(app, settings.getView().findViewById(R.id.scene_setting_repeat));
        app.screenshot("scene-settings-3-steps");
        SceneEditJobsTest.tapBar(app, "done");
        List<SceneEntry> saved = saved(app).getSteps();
        // The wait step, with its null scene, now comes first and Evening second.
        assertNull(saved.get(0).scene);
        assertEquals("Evening", saved.get(1).scene.name);
        assertEquals(5, saved.get(1).time);
        assertTrue(saved(app).isRepeat());
    }

    @Test
    public void aConditionsFadeIsSetAndAnotherConditionDeleted() throws Exception {
        Launcher[] started = new Launcher[1];
        Fragment settings = editShow(started, false, (show, evening) -> {
            // Two conditions are added in order, at hours 8 and 22, so row 0 is the 8 o'clock one.
            for (int hour : new int[] {8, 22}) {
                SceneCondition condition = new SceneCondition(show.getCasa());
                condition.schedule.weekdays = 127;
                condition.schedule.hour = hour;
                show.addCondition(condition);
            }
        });
        Launcher app = started[0];
        ViewGroup conditions = settings.getView().findViewById(R.id.scene_setting_condition_list);
        // The fade of the first condition: 1 minute and 0 seconds give a fadeTime of 60.
        ScheduleJobsTest.tap(app, conditions.getChildAt(0).findViewById(R.id.scene_setting_condition_fade));
        IntervalPickerPage fade = (IntervalPickerPage) page(app, "IntervalPickerPage");
        fade.minutePicker.setValue(1);
        fade.secondsPicker.setValue(0);
        SceneEditJobsTest.tapBar(app, "done");
        // Holding the second condition's time opens the menu tagged "SceneRef". performLongClick
        // must report that the hold was handled.
        assertTrue(conditions.getChildAt(1).findViewById(R.id.scene_setting_condition_time).performLongClick());
        app.run(1);
        ScheduleJobsTest.tap(app, ((DialogFragment) page(app, "SceneRef")).getDialog().findViewById(R.string.btn_delete));
        app.screenshot("scene-settings-4-conditions");
        // The row disappears from the list at once, before the scene is saved.
        assertEquals(1, conditions.getChildCount());
        SceneEditJobsTest.tapBar(app, "done");
        List<SceneCondition> saved = saved(app).getConditions();
        assertEquals(1, saved.size());
        // The 8 o'clock condition remains, with the fade set above.
        assertEquals(8, saved.get(0).schedule.hour);
        assertEquals(60, saved.get(0).fadeTime);
    }

    /** With one lamp in the condition's scene, the controls set the entry's level, not the lamp. */
    @Test
    public void aConditionsSceneGetsItsLevelFromTheControls() throws Exception {
        // Evening holds the single lamp, and Show's one condition points at Evening. The
        // condition's entry therefore has a lamp the controls can act on.
        Launcher app = LampScreensTest.startWithLamp(network -> {
            Scene evening = new Scene(network, null);
            evening.setName("Evening");
            network.addScene(evening, 0, true);
            evening.addUnit(network.units.get(0));
            Scene show = new ControlScene(network, network.domain);
            show.setName("Show");
            network.addScene(show, 0, true);
            SceneCondition condition = new SceneCondition(show.getCasa());
            condition.setEntries(List.of(new SceneEntry(show.getCasa(), evening)));
            show.addCondition(condition);
        });
        app.openTab(6020);
        SceneEditJobsTest.editScene(app, indexOf(app, "Show"));
        View conditions = page(app, "subPage").getView().findViewById(R.id.scene_setting_condition_list);
        // The icon's parent is the entry row. Tapping it opens the controls fragment tagged
        // "CasaControls".
        ScheduleJobsTest.tap(app, (View) conditions.findViewById(R.id.scene_list_item_icon).getParent());
        for (ColorListener control : ((ControlsPage) page(app, "CasaControls")).controls) {
            // Minus is pressed only on dimmer controls.
            if (control instanceof FixtureControlView && ((FixtureControlView) control).controlType == FixtureControlType.FixtureControlTypeDimmer) {
                ((FixtureControlView) control).minusButton.performClick();
            }
        }
        // The controls are closed before saving, so the chosen level is read from the entry once
        // they are gone.
        app.casa.ui.closeControls();
        app.run(1);
        app.screenshot("scene-settings-5-condition-level");
        SceneEditJobsTest.tapBar(app, "done");
        float level = saved(app).getConditions().get(0).getEntries().get(0).level;
        // The level must end strictly between 0.9 and 1.0, while the lamp's own average level
        // stays 0, showing the controls changed the entry and not the lamp.
        assertTrue(String.valueOf(level), level < 1.0f && level > 0.9f);
        assertEquals(0f, app.casa.domain.currentNetwork.units.get(0).getAverageLevel(), 0f);
    }
}
