/*
 * Drives a paired lamp from LampScreensTest through scene editing, scene activation, the scene
 * toolbar and scheduled events. It then inspects what reached the lamp: its state bytes, the
 * commands it received, its stored configuration and its clock. timerStateAt reads the lamp's
 * config map back by its byte layout. ClockLamp adds the network's keys and keeps the
 * daylight-saving fields of the commands it gets. Most tests build the network in the
 * startWithLamp callback, then wait with runUntil for the lamp to catch up before asserting.
 */
package app.pages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.zone.ZoneOffsetTransition;
import java.util.Calendar;
import java.util.TimeZone;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.bluetooth.device.ConfigType;
import app.bluetooth.device.ConnectionState;
import app.control.Event;
import app.control.Network2;
import app.control.Scene;
import app.control.SceneEntry;
import app.control.TimeSchedule;
import app.control.Unit;
import app.control.ValueRef;
import veldenia.ambi.gateway.bluetooth.LampStandIn;
import veldenia.ambi.ui.Launcher;
import veldenia.sylvania.R;

/** Scenes and schedules with an online lamp: what a scene and an event make the lamp do. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SceneLampJobsTest {

    static GridView sceneGrid(Launcher app) {
        return app.casa.ui.getMainPage().findSceneGridPage().getView().findViewById(R.id.scene_grid);
    }

    /** The Scenes tab: holds the first scene's tile and chooses Edit; the scene page, returned. */
    static SceneFragment editFirstScene(Launcher app) throws Exception {
        // The long click is delivered straight to the grid's listener for the first tile. The
        // SceneMenu dialog's Edit entry is found by its string resource id. Each app.run(1) lets
        // the fragment change finish before the next lookup.
        app.openTab(6020);
        GridView grid = sceneGrid(app);
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        app.run(1);
        DialogFragment menu = (DialogFragment) app.casa.getSupportFragmentManager().findFragmentByTag("SceneMenu");
        menu.getDialog().findViewById(R.string.btn_edit).performClick();
        app.run(1);
        return (SceneFragment) app.casa.getSupportFragmentManager().findFragmentByTag("ScenePage");
    }

    static void tapBar(Launcher app, String tag) throws Exception {
        // Action bar buttons are found by their view tag, such as done, edit or refresh.
        app.casa.ui.actionBarHelper.actionBar.getCustomView().findViewWithTag(tag).performClick();
        app.run(1);
    }

    static Launcher startWithScene() throws Exception {
        // Gives the lamp network one empty scene named Evening at position 0, which editFirstScene
        // and the grid tap use as tile 0.
        return LampScreensTest.startWithLamp(network -> {
            Scene scene = new Scene(network, null);
            scene.setName("Evening");
            network.addScene(scene, 0, true);
        });
    }

    @Test
    public void aSceneKeepsTheLampsLevelAndColourAndAppliesThem() throws Exception {
        Launcher app = startWithScene();
        LampScreensTest.Lamp lamp = LampScreensTest.nearLamp(app);
        Network2 network = app.casa.domain.currentNetwork;
        Unit unit = network.units.get(0);
        SceneFragment page = editFirstScene(app);
        // The scene page's child page is a grid of unit cells, and the first cell is taken as the
        // lamp's.
        UnitView cell = ((FullScreenPage) page.childPage).adapter.getItems().get(0);
        // A tap, then a horizontal swipe and a vertical swipe, change the lamp in the scene
        // editor. The checks below require only that byte 0 and one of bytes 1 and 2 end up
        // non-zero, not particular values.
        LampScreensTest.tap(app, cell.rootView);
        LampScreensTest.swipe(app, cell.rootView, 200, 0);
        LampScreensTest.swipe(app, cell.rootView, 0, 300);
        app.screenshot("scene-lamp-1-set");
        // The member state is read from the network's scene only after done has been tapped.
        tapBar(app, "done");
        Scene scene = network.getScenes().get(0);
        ValueRef stored = scene.getMemberStates().get(unit);
        assertNotNull(stored);
        assertTrue(stored.data[0] != 0);
        assertTrue(stored.data[1] != 0 || stored.data[2] != 0);

        // The lamp is switched off on the Lamps tab, then the scene's tile is tapped.
        LampScreensTest.tap(app, ((UnitView) LampScreensTest.lampsTab(app).adapter.getItem(0)).rootView);
        // The wait treats a zero in state byte 0 as off. The command log is cleared afterwards so
        // that only commands caused by the scene tap are searched.
        assertTrue(app.runUntil(10, () -> lamp.state[0] == 0));
        lamp.commands.clear();
        app.openTab(6020);
        GridView grid = sceneGrid(app);
        // Tapping the tile applies the scene. The lamp's whole state must then equal the bytes
        // stored for its unit, and both the scene and the unit must record the scene as active.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertTrue(app.runUntil(10, () -> lamp.state[0] != 0));
        app.screenshot("scene-lamp-2-applied");
        assertArrayEquals(stored.data, lamp.state);
        assertTrue(scene.active);
        assertEquals(scene.sceneId, unit.sceneId);
        // The state entry (after the 4-byte check area: unit id, scene id, length, state) names the scene.
        assertTrue(lamp.commands.stream().anyMatch(c -> c.length > 7 && c[4] == unit.deviceId && c[5] == scene.sceneId));
    }

    @Test
    public void theScenesToolbarSelectsInvertsAndDropsAllLamps() throws Exception {
        Launcher app = startWithScene();
        Network2 network = app.casa.domain.currentNetwork;
        SceneFragment page = editFirstScene(app);
        Scene scene = page.scene;
        page.getView().findViewById(R.string.btn_select_all).performClick();
        app.run(1);
        app.screenshot("scene-toolbar-1-all");
        assertEquals(network.units, scene.getUnits());
        page.getView().findViewById(R.string.btn_invert).performClick();
        assertTrue(scene.getUnits().isEmpty());
        page.getView().findViewById(R.id.scene_select_all).performClick();
        assertEquals(network.units, scene.getUnits());
        page.getView().findViewById(R.string.btn_deselect_all).performClick();
        assertTrue(scene.getUnits().isEmpty());
    }

    /**
     * What the lamp's own timers do at a minute of a weekday (0 Sunday): the state that the scene
     * of a matching timer entry gives the lamp's unit, or null. The entries are read in
     * ClassicConfig's layout, the start time in TimeSchedule.encode's (weekday dates, hour-minute).
     */
    static byte[] timerStateAt(LampStandIn lamp, int weekday, int hour, int minute) {
        // Config keys carry the record type in their high byte and an id in the low byte, so the
        // timer for event id e is ConfigTypeTimer.value | e. Timer records whose first byte is
        // zero are skipped.
        for (int key : lamp.config.keySet()) {
            ByteBuffer timer = ByteBuffer.wrap(lamp.config.get(key));
            if ((key & 0xff00) != ConfigType.ConfigTypeTimer.value || timer.get() == 0) {
                continue;
            }
            // One byte before the start time and one int after it are skipped; only the start time
            // is used.
            timer.get();
            int start = timer.getInt();
            timer.getInt();
            // The start must be in the weekday form (low two bits 0), include weekday in the mask
            // in bits 2 to 8, have bits 19 and 20 clear, and carry the hour in bits 21 to 25 and
            // the minute in bits 26 to 31. For Wednesday (3) at 19:30 that is 8<<2 | 19<<21 |
            // 30<<26. The >>> keeps a minute above 31 from being read as negative.
            if ((start & 3) != 0 || (start >> 2 & 1 << weekday) == 0 || (start >>> 19 & 3) != 0
                    || (start >>> 21 & 31) != hour || start >>> 26 != minute) {
                continue;
            }
            // The timer lists its scene ids after a count byte. Each scene record is looked up
            // under ConfigTypeScene.value | id and holds a unit count, followed for each unit by
            // its id, a length byte and that many state bytes. The first state found for
            // lamp.unitId is returned; if there is no match, the result is null.
            for (int count = timer.get(); count > 0; count--) {
                ByteBuffer scene = ByteBuffer.wrap(lamp.config.get(ConfigType.ConfigTypeScene.value | timer.get() & 0xff));
                for (int units = scene.get(); units > 0; units--) {
                    int unit = scene.get() & 0xff;
                    byte[] state = new byte[scene.get()];
                    scene.get(state);
                    if (unit == lamp.unitId) {
                        return state;
                    }
                }
            }
        }
        return null;
    }

    @Test
    public void theLampGetsTheScheduleAndPlaysItsSceneAtTheEventsTime() throws Exception {
        // Calendar counts Sunday as 1, so subtracting one gives the 0-based weekday used for both
        // the mask bit and timerStateAt. On a Wednesday, DAY_OF_WEEK 4 gives 3 and the mask 8.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        byte[] evening = {(byte) 200, 0x0f, (byte) 0xa0, 0, 0, 0, 0};
        Launcher app = LampScreensTest.startWithLamp(network -> {
            Scene scene = new Scene(network, null);
            scene.setName("Evening");
            network.addScene(scene, 0, true);
            scene.addUnit(network.units.get(0));
            // The member state is written directly, so the timer's scene on the lamp should carry
            // exactly these seven bytes.
            scene.memberStates.put(network.units.get(0), new ValueRef(0, evening));
            Event event = new Event(network);
            event.startTime = new TimeSchedule(network.domain.casa);
            event.startTime.weekdays = 1 << today;
            event.startTime.hour = 19;
            event.startTime.minute = 30;
            event.add(new SceneEntry(network.domain.casa, scene));
            network.addEvent(event, true);
        });
        Network2 network = app.casa.domain.currentNetwork;
        ClockLamp lamp = new ClockLamp(network);
        lamp.advertise(app.adapter());
        // The wait needs the clock to be set, the lamp's config revision to equal the network's,
        // and the timer record keyed by the event's id to be present.
        assertTrue(app.runUntil(20, () -> lamp.clock != null && lamp.configRevision == network.revision
                && lamp.config.containsKey(ConfigType.ConfigTypeTimer.value | network.getEventList().get(0).id)));
        assertEquals(0, lamp.badSignatures);
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH), lamp.clock[2]);
        // The timer matches only the exact weekday and minute: one minute earlier gives null, and
        // so does the next day, which wraps Saturday 6 to Sunday 0.
        assertArrayEquals(evening, timerStateAt(lamp, today, 19, 30));
        assertEquals(null, timerStateAt(lamp, today, 19, 29));
        assertEquals(null, timerStateAt(lamp, (today + 1) % 7, 19, 30));
    }

    @Test
    public void theSchedulesSyncButtonSendsTheEventsToTheLampAgain() throws Exception {
        Launcher app = LampScreensTest.startWithLamp(network -> {
            Event event = new Event(network);
            event.startTime = new TimeSchedule(network.domain.casa);
            event.startTime.weekdays = TimeSchedule.MAX_WEEKDAYS;
            event.startTime.hour = 7;
            network.addEvent(event, true);
        });
        Network2 network = app.casa.domain.currentNetwork;
        // Only the presence of this event's timer record on the lamp is checked, not its contents.
        int timer = ConfigType.ConfigTypeTimer.value | network.getEventList().get(0).id;
        ClockLamp lamp = new ClockLamp(network);
        lamp.advertise(app.adapter());
        assertTrue(app.runUntil(20, () -> lamp.config.containsKey(timer)));
        // With the config cleared, the record can reappear only through the sync below.
        lamp.config.clear();
        // The schedules list is reached through more_schedules. Edit mode offers the refresh
        // button in the action bar, which sends the events again.
        app.openTab(6021);
        app.casa.findViewById(R.id.more_schedules).performClick();
        app.run(1);
        tapBar(app, "edit");
        tapBar(app, "refresh");
        assertTrue(app.runUntil(10, () -> lamp.config.containsKey(timer)));
    }

    /**
     * The saved network's lamp, paired (it checks the network's signatures and takes the time and
     * configuration) and keeping the daylight-saving part of the time command (BluetoothGateway
     * .sendTime): the next change (TimeSchedule.encode, a date) and its shift in minutes.
     */
    static class ClockLamp extends LampScreensTest.Lamp {
        /**
         * The start of the next daylight-saving change, in the encoded date form that
         * assertNextChange unpacks.
         */
        int transition;
        /**
         * The signed length of that change in minutes; it is 0 for a zone without one, as the
         * Tokyo check shows.
         */
        int dstChange;

        ClockLamp(Network2 network) {
            super(network, network.units.get(0));
            // The network's keys are copied into the lamp, which the badSignatures check depends
            // on.
            visitorKey = network.visitorKey;
            managerKey = network.managerKey;
        }

        @Override
        public void onCommand(byte[] command) throws IOException {
            // The base lamp handles the command first, so clock and config are still maintained.
            // For a command whose first byte is 0x0A, the five bytes from offset 10 are then read
            // big-endian as an int and a signed byte.
            super.onCommand(command);
            if (command[0] == 0x0A) {
                ByteBuffer in = ByteBuffer.wrap(command, 10, 5);
                transition = in.getInt();
                dstChange = in.get();
            }
        }
    }

    /** The network's zone changes; the time goes out again; the lamp is told of the zone's next change. */
    static void assertNextChange(Launcher app, ClockLamp lamp, String zone) throws InterruptedException {
        Network2 network = app.casa.domain.currentNetwork;
        network.timeZone = TimeZone.getTimeZone(zone);
        // clock is reset so that the wait succeeds only on the time sent after this refresh.
        lamp.clock = null;
        network.controller.refresh();
        assertTrue(app.runUntil(10, () -> lamp.clock != null));
        // The expected values come from java.time's rules for the same zone. clock[6] must be the
        // offset before the change, in minutes, and dstChange the change's length: 60 for a
        // forward change and -60 for a backward one.
        ZoneOffsetTransition next = ZoneId.of(zone).getRules().nextTransition(Instant.now());
        assertEquals(next.getOffsetBefore().getTotalSeconds() / 60, lamp.clock[6]);
        assertEquals(next.getDuration().toMinutes(), lamp.dstChange);
        // The change as the wall clock reads it before: 02:00 when clocks go forward, 03:00 back.
        LocalDateTime before = next.getDateTimeBefore();
        int date = lamp.transition;
        // Low bits of 1 mark the date form, where timers use 0. The year minus 2000 sits in bits 2
        // to 9, the month in 10 to 13, the day in 14 to 18, the hour in 21 to 25 and the minute
        // from bit 26; hour and minute are compared as minutes of the day.
        assertEquals(1, date & 3);
        assertEquals(before.getYear() - 2000, date >> 2 & 0xff);
        assertEquals(before.getMonthValue(), date >> 10 & 15);
        assertEquals(before.getDayOfMonth(), date >> 14 & 31);
        assertEquals(before.getHour() * 60 + before.getMinute(), (date >> 21 & 31) * 60 + (date >>> 26));
    }

    @Test
    public void theLampsClockCarriesTheZonesNextDaylightSavingChange() throws Exception {
        Launcher app = LampScreensTest.startWithLamp(network -> { });
        Network2 network = app.casa.domain.currentNetwork;
        ClockLamp lamp = new ClockLamp(network);
        lamp.advertise(app.adapter());
        assertTrue(app.runUntil(20, () -> lamp.clock != null && network.controller.gateway.device.state == ConnectionState.ConnectionOpened));
        // Whatever the season, one of the two goes forward next and the other back.
        assertNextChange(app, lamp, "Europe/Berlin");
        assertNextChange(app, lamp, "Australia/Sydney");

        // A zone without daylight saving: no change.
        network.timeZone = TimeZone.getTimeZone("Asia/Tokyo");
        lamp.clock = null;
        network.controller.refresh();
        assertTrue(app.runUntil(10, () -> lamp.clock != null));
        // Tokyo's fixed offset of UTC+9 gives 540 minutes.
        assertEquals(9 * 60, lamp.clock[6]);
        assertEquals(0, lamp.dstChange);
    }
}
