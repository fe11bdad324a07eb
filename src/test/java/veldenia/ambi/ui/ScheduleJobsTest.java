/*
 * Drives the schedule screens: opens the More tab and its Schedules row, then adds, edits, copies,
 * deletes and reorders events on EventPage and its picker pages. Results are checked against the
 * network's event list. tap and page are shared with the scene tests: each tap runs one round, so
 * a fragment the tap opened can then be looked up by tag. Most tests start from addEvent's
 * network, which has one 07:00 event playing "Evening". The copy test also advertises a
 * LampStandIn, so the link writes events into the lamp's configuration, which is then read under a
 * timer key.
 */
package veldenia.ambi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.DragEventBuilder;

import app.bluetooth.device.ConfigType;
import app.control.DateType;
import app.control.Event;
import app.control.Network2;
import app.control.Scene;
import app.control.SceneEntry;
import app.control.TimeSchedule;
import app.control.TimeType;
import app.control.Weekday;
import app.pages.EventPage;
import app.pages.IntervalPickerPage;
import app.pages.LampScreensTest;
import app.pages.SchedulePage;
import app.pages.TimePickerPage;
import veldenia.ambi.gateway.bluetooth.LampStandIn;
import veldenia.sylvania.R;

/** Schedule jobs from the start: the More tab (6021), its Schedules row, an event on EventPage. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScheduleJobsTest {

    /**
     * Returns null when no fragment has that tag.
     */
    static Fragment page(Launcher app, String tag) {
        return app.casa.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Callers rely on the round run after the click to find whatever the click opened.
     */
    static void tap(Launcher app, View view) throws Exception {
        view.performClick();
        app.run(1);
    }

    /** Starts with a saved network holding the scene "Evening" and opens its schedule. */
    static SchedulePage openSchedule(Launcher app) throws Exception {
        // Only opens the tab and the Schedules row; the caller must already have started the
        // network.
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
        // The schedule starts empty, so its empty-schedule button is what opens EventPage.
        tap(app, schedule.getView().findViewById(R.id.empty_schedule_button));
        EventPage event = (EventPage) page(app, "EventPage");
        tap(app, event.getView().findViewById(R.id.event_turns_on));
        TimePickerPage time = (TimePickerPage) page(app, "TimePage");
        // 18:30 is compared below as 18 * 60 + 30 = 1110 minutes.
        time.timePicker.setHour(18);
        time.timePicker.setMinute(30);
        app.screenshot("schedule-2-time");
        SceneEditJobsTest.tapBar(app, "done");
        tap(app, event.getView().findViewById(R.id.event_page_add_scene));
        ViewGroup list = page(app, "SceneSelectPage").getView().findViewById(R.id.scene_selector);
        // The first row of the selector is Evening, the network's only scene.
        tap(app, list.getChildAt(0));
        SceneEditJobsTest.tapBar(app, "done");
        app.screenshot("schedule-3-event");
        // The first "done" closed the scene picker; this one closes EventPage and stores the
        // event.
        SceneEditJobsTest.tapBar(app, "done");
        app.screenshot("schedule-4-schedule");
        assertEquals(1, network.getEventList().size());
        Event added = network.getEventList().get(0);
        TimeSchedule on = added.startTime;
        assertEquals(18 * 60 + 30, on.hour * 60 + on.minute);
        assertEquals("Evening", added.getTargets().get(0).scene.name);
    }

    /** Starts with a saved network whose schedule holds a 07:00 event playing "Evening". */
    static Launcher startWithEvent() throws Exception {
        return Launcher.startWithSavedNetwork(ScheduleJobsTest::addEvent);
    }

    static void addEvent(Network2 network) {
        Scene scene = new Scene(network, null);
        scene.setName("Evening");
        network.addScene(scene, 0, true);
        Event event = new Event(network);
        // The start time is created here and set to every weekday and hour 7; its minute stays at
        // the TimeSchedule default.
        event.startTime = new TimeSchedule(network.domain.casa);
        event.startTime.weekdays = TimeSchedule.MAX_WEEKDAYS;
        event.startTime.hour = 7;
        event.add(new SceneEntry(network.domain.casa, scene));
        // The event plays Evening and is added to the network before the app starts.
        network.addEvent(event, true);
    }

    @Test
    public void anEventGetsItsOffTimeFadeAndSwitches() throws Exception {
        Launcher app = startWithEvent();
        Network2 network = app.casa.domain.currentNetwork;
        SchedulePage schedule = openSchedule(app);
        tap(app, schedule.eventContainer.getChildAt(0));
        EventPage event = (EventPage) page(app, "EventPage");
        // Turns-off opens the same TimePage used for the start time; the hour set there becomes
        // endTime.hour.
        tap(app, event.getView().findViewById(R.id.event_turns_off));
        ((TimePickerPage) page(app, "TimePage")).timePicker.setHour(23);
        SceneEditJobsTest.tapBar(app, "done");
        tap(app, event.getView().findViewById(R.id.fade_picker));
        IntervalPickerPage fade = (IntervalPickerPage) page(app, "IntervalPickerPage");
        // 2 minutes and 0 seconds give a fadeTime of 120.
        fade.minutePicker.setValue(2);
        fade.secondsPicker.setValue(0);
        app.screenshot("schedule-5-fade");
        SceneEditJobsTest.tapBar(app, "done");
        // One tap on enabled must leave the saved event disabled.
        tap(app, event.getView().findViewById(R.id.event_enabled));
        View override = event.getView().findViewById(R.id.event_page_allow_override_container);
        // The override switch is tapped only when its container is shown. The final assertion
        // expects overridePresence to be true exactly in that case.
        if (override.getVisibility() == View.VISIBLE) {
            tap(app, override.findViewById(R.id.event_page_allow_override));
        }
        app.screenshot("schedule-6-event");
        SceneEditJobsTest.tapBar(app, "done");
        Event saved = network.getEventList().get(0);
        assertEquals(1, network.getEventList().size());
        assertEquals(23, saved.endTime.hour);
        assertEquals(120, saved.fadeTime);
        assertFalse(saved.enabled);
        assertEquals(override.getVisibility() == View.VISIBLE, saved.overridePresence);
    }

    /** With the network's lamp in reach, the copy goes to the lamp; once deleted, the lamp's entry is cleared. */
    @Test
    public void anEventIsCopiedAndDeleted() throws Exception {
        Launcher app = LampScreensTest.startWithLamp(ScheduleJobsTest::addEvent);
        Network2 network = app.casa.domain.currentNetwork;
        // The lamp takes the network id parsed from the uuid as hexadecimal, the unit's device id
        // and both network keys, so it answers as the network's own unit.
        LampStandIn lamp = new LampStandIn(network.units.get(0).address.toString());
        lamp.networkId = Long.parseLong(network.uuid, 16);
        lamp.unitId = network.units.get(0).deviceId;
        lamp.visitorKey = network.visitorKey;
        lamp.managerKey = network.managerKey;
        lamp.advertise(app.adapter());
        // The link has written the configuration and read its revision back.
        assertTrue(app.runUntil(20, () -> lamp.configReads > 0));
        SchedulePage schedule = openSchedule(app);
        tap(app, schedule.eventContainer.getChildAt(0));
        tap(app, page(app, "EventPage").getView().findViewById(R.id.event_copy));
        assertEquals(2, network.getEventList().size());
        assertEquals(2, schedule.eventContainer.getChildCount());
        // The lamp keeps the copy's entry under ConfigTypeTimer's value OR-ed with the copy's
        // event id.
        int timer = ConfigType.ConfigTypeTimer.value | network.getEventList().get(1).id;
        SceneEditJobsTest.tapBar(app, "edit");
        // edit then refresh makes the app write the schedule to the lamp. The wait ends when the
        // copy's entry exists and its first byte is 1.
        SceneEditJobsTest.tapBar(app, "refresh");
        assertTrue(app.runUntil(10, () -> lamp.config.containsKey(timer) && lamp.config.get(timer)[0] == 1));
        SceneEditJobsTest.tapBar(app, "done");
        View row = schedule.eventContainer.getChildAt(1);
        // Holding the copy's row opens the menu tagged "Event".
        assertTrue(row.performLongClick());
        app.run(1);
        DialogFragment menu = (DialogFragment) page(app, "Event");
        tap(app, menu.getDialog().findViewById(R.string.btn_delete));
        app.screenshot("schedule-7-copy-deleted");
        assertEquals(1, network.getEventList().size());
        assertEquals(1, schedule.eventContainer.getChildCount());
        // Refreshing again rewrites the deleted event's entry. The key is still in the lamp's
        // config, so the check below can read it.
        SceneEditJobsTest.tapBar(app, "edit");
        SceneEditJobsTest.tapBar(app, "refresh");
        // The lamp's entry for the deleted event is written again, switched off.
        assertTrue(app.runUntil(10, () -> lamp.config.get(timer)[0] == 0));
    }

    @Test
    public void eventsAreDraggedIntoANewOrder() throws Exception {
        Launcher app = startWithEvent();
        Network2 network = app.casa.domain.currentNetwork;
        Event morning = network.getEventList().get(0);
        // The copy at hour 19 is added after the 07:00 event, so it is the second row.
        Event evening = morning.copy();
        evening.startTime.hour = 19;
        network.addEvent(evening, true);
        SchedulePage schedule = openSchedule(app);
        SceneEditJobsTest.tapBar(app, "edit");
        View first = schedule.eventContainer.getChildAt(0);
        View second = schedule.eventContainer.getChildAt(1);
        long now = SystemClock.uptimeMillis();
        // Pressing the move handle starts the drag as a user would. The drop below moves the
        // second row onto the first.
        second.findViewById(R.id.event_move).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // The platform hands the drop to the row's drag listener.
        schedule.dragHandler.onDrag(first, DragEventBuilder.newBuilder()
                .setAction(DragEvent.ACTION_DROP).setLocalState(second.getTag()).build());
        app.screenshot("schedule-8-reordered");
        SceneEditJobsTest.tapBar(app, "done");
        // After the drop and "done", the 19 o'clock event comes first and the 7 o'clock one
        // second.
        assertEquals(19, network.getEventList().get(0).startTime.hour);
        assertEquals(7, network.getEventList().get(1).startTime.hour);
    }

    @Test
    public void anEventIsSetToWeekdaysHalfAnHourBeforeSunset() throws Exception {
        Launcher app = startWithEvent();
        Network2 network = app.casa.domain.currentNetwork;
        SchedulePage schedule = openSchedule(app);
        tap(app, schedule.eventContainer.getChildAt(0));
        tap(app, page(app, "EventPage").getView().findViewById(R.id.event_turns_on));
        TimePickerPage time = (TimePickerPage) page(app, "TimePage");
        // Saturday and Sunday are tapped off the full weekday set.
        tap(app, time.weekdayRow.findViewWithTag(Weekday.TimeWeekdaySat));
        tap(app, time.weekdayRow.findViewWithTag(Weekday.TimeWeekdaySun));
        // The offset picker's middle is MAX_OFFSET, so MAX_OFFSET - 30 stores -30 and MAX_OFFSET +
        // 15 stores 15.
        time.offsetPicker.setValue(TimePickerPage.MAX_OFFSET - 30);
        tap(app, time.timeGroup.findViewWithTag(TimeType.TimeTypeSunset.ordinal()));
        app.screenshot("schedule-9-sunset");
        SceneEditJobsTest.tapBar(app, "done");
        // Off a quarter of an hour after sunrise: "after" is picked and left for weekdays again.
        tap(app, page(app, "EventPage").getView().findViewById(R.id.event_turns_off));
        TimePickerPage off = (TimePickerPage) page(app, "TimePage");
        off.offsetPicker.setValue(TimePickerPage.MAX_OFFSET + 15);
        tap(app, off.timeGroup.findViewWithTag(TimeType.TimeTypeSunrise.ordinal()));
        tap(app, off.dateGroup.findViewWithTag(DateType.DateTypeAfter.ordinal()));
        tap(app, off.dateGroup.findViewWithTag(DateType.DateTypeWeekdays.ordinal()));
        SceneEditJobsTest.tapBar(app, "done");
        SceneEditJobsTest.tapBar(app, "done");
        TimeSchedule on = network.getEventList().get(0).startTime;
        // The two taps clear bits 1 and 64 of the full weekday mask.
        assertEquals(TimeSchedule.MAX_WEEKDAYS & ~(1 | 64), on.weekdays);
        assertEquals(TimeType.TimeTypeSunset, on.timeType);
        assertEquals(-30, on.offset);
        // The end time keeps its offset of 15 after sunrise.
        assertEquals(15, network.getEventList().get(0).endTime.offset);
    }
}
