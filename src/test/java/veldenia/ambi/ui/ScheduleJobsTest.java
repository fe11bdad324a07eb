package veldenia.ambi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.control.Event;
import app.control.Network2;
import app.control.Scene;
import app.control.TimeSchedule;
import app.pages.EventPage;
import app.pages.SchedulePage;
import app.pages.TimePickerPage;
import veldenia.sylvania.R;

/** Schedule jobs from the start: the More tab (6021), its Schedules row, an event on EventPage. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScheduleJobsTest {

    static Fragment page(Launcher app, String tag) {
        return app.casa.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static void tap(Launcher app, View view) throws Exception {
        view.performClick();
        app.run(1);
    }

    /** Starts with a saved network holding the scene "Evening" and opens its schedule. */
    static SchedulePage openSchedule(Launcher app) throws Exception {
        app.openTab(6021);
        tap(app, app.casa.findViewById(R.id.more_schedules));
        return (SchedulePage) page(app, "SchedulePage");
    }

    @Test
    public void anEventWithTimeAndSceneIsAddedToTheSchedule() throws Exception {
        Launcher app = Launcher.startWithSavedNetwork(network -> {
            Scene scene = new Scene(network, null);
            scene.setName("Evening");
            network.addScene(scene, 0, true);
        });
        Network2 network = app.casa.domain.currentNetwork;
        SchedulePage schedule = openSchedule(app);
        app.screenshot("schedule-1-empty");
        tap(app, schedule.getView().findViewById(R.id.empty_schedule_button));
        EventPage event = (EventPage) page(app, "EventPage");
        tap(app, event.getView().findViewById(R.id.event_turns_on));
        TimePickerPage time = (TimePickerPage) page(app, "TimePage");
        time.timePicker.setHour(18);
        time.timePicker.setMinute(30);
        app.screenshot("schedule-2-time");
        SceneEditJobsTest.tapBar(app, "done");
        tap(app, event.getView().findViewById(R.id.event_page_add_scene));
        ViewGroup list = page(app, "SceneSelectPage").getView().findViewById(R.id.scene_selector);
        tap(app, list.getChildAt(0));
        SceneEditJobsTest.tapBar(app, "done");
        app.screenshot("schedule-3-event");
        SceneEditJobsTest.tapBar(app, "done");
        app.screenshot("schedule-4-schedule");
        assertEquals(1, network.getEventList().size());
        Event added = network.getEventList().get(0);
        TimeSchedule on = added.startTime;
        assertEquals(18 * 60 + 30, on.hour * 60 + on.minute);
        assertEquals("Evening", added.getTargets().get(0).scene.name);
    }
}
