package app.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.Checkable;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;

import app.control.AccessRight;
import app.control.ButtonAction;
import app.control.ButtonBinding;
import app.control.Cell;
import app.control.ControlActionType;
import app.control.CellType;
import app.control.FirmwareGrade;
import app.control.FixtureControlType;
import app.control.FixtureInfo;
import app.control.FixtureStatus;
import app.control.ManualControlBehaviour;
import app.control.Network2;
import app.control.Scene;
import app.control.Unit;
import app.control.UnitAddress;
import app.control.UnitStartupMode;
import app.control.WeekdaySettings;
import app.util.UiUtils;
import org.robolectric.shadows.ShadowBluetoothGatt;

import app.bluetooth.device.DeviceAction;
import lighting.core.device.NetworkController;
import lighting.core.device.VirtualDevice;
import standin.CloudServer;
import veldenia.ambi.gateway.bluetooth.BluetoothConnector;
import veldenia.ambi.gateway.bluetooth.LampStandIn;
import veldenia.ambi.ui.Launcher;
import veldenia.ambi.ui.PhotosTest;
import veldenia.sylvania.R;

/** Lamp, switch, sensor and device screens from the start: a saved network with one lamp. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LampScreensTest {

    /** The fixture of a paired lamp ("LampID..." gives fixture 200001): dimmer, colour temperature, xy. */
    static final String LAMP_FIXTURE = "{\"name\":\"Lamp\",\"type\":0,\"smartSwitch\":true,\"startupCapable\":true,\"appearanceIds\":[200002],"
            + "\"controls\":[{\"type\":\"dimmer\",\"id\":0,\"offset\":0,\"size\":1},"
            + "{\"type\":\"colortemperature\",\"id\":1,\"offset\":1,\"size\":2,\"min\":2700,\"max\":6500},"
            + "{\"type\":\"xy\",\"id\":2,\"offset\":3,\"size\":4}]}";

    /** A battery wall switch with two buttons. */
    static final String SWITCH_FIXTURE = "{\"name\":\"Switch\",\"type\":2,\"buttonCount\":2,\"longPress\":true,"
            + "\"items\":[{\"slot\":0,\"label\":\"1\"},{\"slot\":1,\"label\":\"2\"}]}";

    /** Pairs a wall switch (fixture 200003) into the network, as a paired device is added. */
    static Unit addSwitch(Network2 network) {
        // The switch fixture must already be loaded here; startWithLamp waits for fixture 200003
        // before it calls prepare, and addSwitch is only used as such a callback.
        VirtualDevice device = new VirtualDevice(UnitAddress.parse("E21587654321"), network.domain.getFixtureInfo(200003));
        Unit unit = network.createUnit(device, null);
        unit.setName("Switch");
        // The unit gets its name and its device before finishPairing, so pairing completes on a
        // unit that already carries both.
        unit.setDevice(device);
        network.finishPairing(unit, null, device, true);
        return unit;
    }

    /**
     * The start with a saved network holding one lamp: the first launch loads the lamp's fixture
     * from the cloud and saves the network, the second opens its main tabs.
     */
    public static Launcher startWithLamp(Consumer<Network2> prepare) throws Exception {
        // The default lamp fixture has dimmer, colour temperature and xy controls; tests that need
        // more controls or parameters pass an edited copy to the overload below.
        return startWithLamp(LAMP_FIXTURE, prepare);
    }

    /** As startWithLamp(prepare), with the lamp's fixture (200001) as the cloud defines it. */
    static Launcher startWithLamp(String lampFixture, Consumer<Network2> prepare) throws Exception {
        // A dialog or menu an earlier test of this sandbox left open keeps UI from opening the tabs.
        UiUtils.dialogShown = false;
        MenuDialog.showing = false;
        // A fresh cloud for each start keeps fixtures from other tests out. Both launchers get
        // this same cloud, and the reorder test later starts a third launcher on app.cloud.
        CloudServer cloud = new CloudServer();
        // Fixture 200001 may be an edited LAMP_FIXTURE, for example with an added white balance
        // control or a parameters array.
        cloud.fixtures.put("200001", new JSONObject(lampFixture));
        // LAMP_FIXTURE lists 200002 as its only appearance, so this renamed copy is the single row
        // lampPageChoosesAnAppearance expects, with the name "Spot" it asserts.
        cloud.fixtures.put("200002", new JSONObject(LAMP_FIXTURE).put("name", "Spot").put("model", "Spot"));
        cloud.fixtures.put("200003", new JSONObject(SWITCH_FIXTURE));
        Launcher first = new Launcher(cloud);
        FixtureInfo fixture = first.casa.domain.getFixtureInfo(200001);
        FixtureInfo switchFixture = first.casa.domain.getFixtureInfo(200003);
        // Only the lamp and switch fixtures are awaited; the appearance fixture 200002 is left to
        // load later.
        first.runUntil(5, () -> fixture.status == FixtureStatus.FixtureStatusLoaded && switchFixture.status == FixtureStatus.FixtureStatusLoaded);
        Network2 network = first.casa.domain.createNetwork();
        network.initializeNew(FirmwareGrade.FirmwareGradeRegular);
        network.name = "Office";
        // The address string yields the lamp with fixture 200001, as the Lamp class's comment
        // says; it becomes units.get(0), which later helpers and callbacks use.
        network.addUnitFromAddress("LampID12345678OOBk1", 0, null, false);
        // prepare runs after the lamp is added but before the network is registered and saved, so
        // any units, groups, scenes or settings it adds are written to disk with it.
        prepare.accept(network);
        first.casa.domain.addNetwork(network);
        // The network must be on disk before the first launcher is destroyed; the second launcher
        // finds it only through what was saved here.
        network.saveToDisk();
        // The activity is taken through pause, stop and destroy in that order, as the lifecycle
        // requires, before the second launcher starts.
        first.controller.pause().stop().destroy();
        Launcher app = new Launcher(cloud);
        // Waiting for the main page alone is not enough for the tabs, so one more run lets them
        // settle before tests open them.
        app.runUntil(20, () -> app.casa.ui.getMainPage() != null);
        app.run(1);
        return app;
    }

    /**
     * Returns the lamp grid page of the main tabs; the page is looked up by the fragment tag that
     * the tabs fragment builds for "UnitGridPage", and the assert fails the test if it is absent.
     */
    static FullScreenPage lampsTab(Launcher app) throws InterruptedException {
        MainTabsFragment tabs = app.openTab(6010);
        FullScreenPage page = (FullScreenPage) app.casa.getSupportFragmentManager().findFragmentByTag(tabs.getPageTag("UnitGridPage"));
        assertNotNull(page);
        return page;
    }

    /**
     * The network's lamp, near and advertising its state. As a lamp's link: its state
     * characteristic notifies (it has its configuration descriptor), a disconnect is reported after
     * the app's call, not inside it; it keeps what the app writes, takes the state entries (unit
     * id, scene, length, state after the 4-byte check area) and the on and level controls meant for
     * it, and notifies its state back (unit id, flags 1 online 2 on, scene, condition, length, state).
     */
    static class Lamp extends LampStandIn {
        /**
         * Every value the app writes to any characteristic, in order of arrival.
         */
        final List<byte[]> commands = new ArrayList<>();
        /**
         * The link of the current connection; set in onNewGattConnection and used when state is
         * notified back.
         */
        BluetoothGatt gatt;
        BluetoothGattCharacteristic stateCharacteristic;
        Relay relay;
        Handler handler;

        /**
         * The seven state bytes follow LAMP_FIXTURE's layout: byte 0 is the dimmer (offset 0, size
         * 1), bytes 1 and 2 the colour temperature (offset 1, size 2), bytes 3 to 6 the xy point
         * (offset 3, size 4).
         */
        Lamp(Network2 network, Unit unit) {
            super("E2:15:12:34:56:78");
            networkId = Long.parseLong(network.uuid, 16);
            unitId = unit.deviceId;
            fixtureId = 0;
            state = new byte[7];
        }

        /** As LampStandIn's, with a state characteristic that also takes writes and notifies. */
        @Override
        public void onNewGattConnection(BluetoothGatt gatt) {
            // Each new connection rebuilds the service, characteristics, handler and relay, so
            // nothing from a previous connection is kept.
            connections++;
            this.gatt = gatt;
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            BluetoothGattService service = new BluetoothGattService(BluetoothConnector.SERVICE_UUID,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            stateCharacteristic = new BluetoothGattCharacteristic(BluetoothConnector.STATE_UUID,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            // stateValue() can throw IOException, which this override may not declare, so it is
            // rethrown unchecked.
            try {
                stateCharacteristic.setValue(stateValue());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            // Without this descriptor the app could not subscribe to the state characteristic; its
            // write is what triggers the first state notification in the relay below.
            stateCharacteristic.addDescriptor(new BluetoothGattDescriptor(DeviceAction.CCCD_UUID,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(stateCharacteristic);
            service.addCharacteristic(new BluetoothGattCharacteristic(BluetoothConnector.COMMAND_UUID,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE));
            // configChar is inherited from LampStandIn; its two bytes hold configRevision
            // big-endian, so a revision of 0x0102 reads as {0x01, 0x02}.
            configChar = new BluetoothGattCharacteristic(BluetoothConnector.configCharacteristicUuid,
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
            configChar.setValue(new byte[] {(byte) (configRevision >> 8), (byte) configRevision});
            service.addCharacteristic(configChar);
            shadow.addDiscoverableService(service);
            // Robolectric's shadow sends characteristic changes only for characteristics allowed
            // here, so the state notifications depend on this call.
            shadow.allowCharacteristicNotification(stateCharacteristic);
            // Callbacks are posted to the looper of the calling thread when it has one, otherwise
            // to the main looper, so the app receives them only when the test runs that looper.
            handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
            // Relay forwards every callback to the app's callback held in its app field; only
            // these two are changed.
            relay = new Relay(shadow.getGattCallback()) {
                @Override
                public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                    // Posting applies to every connection change, including the connect announced
                    // at the end of this method.
                    handler.post(() -> app.onConnectionStateChange(g, status, newState));
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                    // The app sees the descriptor write first and only then gets the lamp's state,
                    // as a lamp reports after notifications are switched on.
                    app.onDescriptorWrite(g, descriptor, status);
                    notifyState();
                }
            };
            // From here on the shadow calls the relay, which passes calls on to the app's own
            // callback.
            shadow.setGattCallback(relay);
            // The connection is reported from the handler, so it arrives after onNewGattConnection
            // has returned and the service is in place.
            handler.post(() -> shadow.notifyConnection(address));
        }

        @Override
        public int onWrite(BluetoothGattCharacteristic characteristic) {
            int status = super.onWrite(characteristic);
            byte[] value = characteristic.getValue();
            commands.add(value);
            if (BluetoothConnector.STATE_UUID.equals(characteristic.getUuid())) {
                // State entries start after the 4-byte check area; each is unit id, scene, length,
                // then length bytes, and the step jumps by 3 plus that length. For a 14-byte write
                // with one entry of length 7 at offset 4, state becomes bytes 7 to 13 and the loop
                // ends at offset 14.
                for (int i = 4; i + 3 <= value.length; i += 3 + (value[i + 2] & 0xff)) {
                    // The length byte is read unsigned; an entry addressed to another unit, or one
                    // running past the end of the value, is skipped without changing state.
                    if ((value[i] & 0xff) == unitId && i + 3 + (value[i + 2] & 0xff) <= value.length) {
                        state = Arrays.copyOfRange(value, i + 3, i + 3 + (value[i + 2] & 0xff));
                        notifyState();
                    }
                }
            } else if (value.length >= 9 && value[4] == NetworkController.CONTROL_COMMAND && (value[5] == 0 || value[5] == unitId)) {
                if (value[6] == NetworkController.CONTROL_ON) {
                    // On sets the dimmer byte to full, 255, which tests compare with (byte) 255.
                    state[0] = (byte) 255;
                } else if (value[6] == NetworkController.CONTROL_LEVEL) {
                    // The 16-bit big-endian level is scaled to 0..255: 0xFFFF gives 255 and 0x8000
                    // gives 32768 * 255 / 65535 = 127.
                    state[0] = (byte) (((value[7] & 0xff) << 8 | value[8] & 0xff) * 255 / 65535);
                }
                // Every control command meant for this unit is answered with a notification, even
                // one whose control is neither on nor level and so leaves state unchanged.
                notifyState();
            }
            return status;
        }

        void notifyState() {
            // Five header bytes and then the state: unit id, flags, scene and condition (both left
            // 0), length. With state[0] = 255 the flags are 1 | 2 = 3; with 0 they are 1.
            byte[] entry = new byte[5 + state.length];
            entry[0] = (byte) unitId;
            entry[1] = (byte) (1 | (state[0] != 0 ? 2 : 0));
            entry[4] = (byte) state.length;
            System.arraycopy(state, 0, entry, 5, state.length);
            // The entry is built now but set and delivered on the handler, so the app reads it on
            // the looper like a real notification.
            handler.post(() -> {
                stateCharacteristic.setValue(entry);
                relay.onCharacteristicChanged(gatt, stateCharacteristic);
            });
        }
    }

    /** The lamp of the saved network, near the phone, with the network's link to it open. */
    static Lamp nearLamp(Launcher app) throws Exception {
        Network2 network = app.casa.domain.currentNetwork;
        Lamp lamp = new Lamp(network, network.units.get(0));
        lamp.advertise(app.adapter());
        // The assert fails once runUntil gives up before the network link and the lamp both report
        // online.
        assertTrue(app.runUntil(20, () -> network.controller.isOnline() && network.units.get(0).online));
        return lamp;
    }

    /** A finger's tap on a view, then the time a double tap would need. */
    static void tap(Launcher app, View view) throws InterruptedException {
        // Down and up at one point 50 ms apart make a tap, not a hold or a drag.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        app.run(1);
    }

    @Test
    public void tapSwitchesTheLampOnAndOff() throws Exception {
        Launcher app = startWithLamp(network -> { });
        UnitView cell = (UnitView) lampsTab(app).adapter.getItem(0);
        Lamp lamp = nearLamp(app);
        Unit unit = cell.unit;
        assertTrue(unit.online);
        assertEquals(0f, unit.getAverageLevel(), 0f);
        tap(app, cell.rootView);
        app.run(2);
        app.screenshot("lamps-2-switched-on");
        assertTrue(unit.getAverageLevel() > 0f);
        assertEquals((byte) 255, lamp.state[0]);
        tap(app, cell.rootView);
        assertEquals(0f, unit.getAverageLevel(), 0f);
        assertEquals(0, lamp.state[0]);
    }

    /** A finger's swipe over a view from its middle, by dx and dy pixels in ten moves. */
    static void swipe(Launcher app, View view, float dx, float dy) throws InterruptedException {
        // The gesture starts at the view's middle; with dx = 300 each of the ten moves adds 30
        // pixels, ending 300 to the right.
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20 * i, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
            if (i == 1) {
                // The first move opens the slider dialog; the finger waits for it.
                app.run(1);
            }
            // The slider writes each move on its own thread and drops the writes still queued when
            // the finger lifts, so the finger takes the time between moves that the events say.
            Thread.sleep(20);
        }
        // The lift is placed at the last move's point and time 250, after the last move's 200.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 250, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        app.run(2);
    }

    @Test
    public void swipeDimsTheLamp() throws Exception {
        Launcher app = startWithLamp(network -> { });
        UnitView cell = (UnitView) lampsTab(app).adapter.getItem(0);
        Lamp lamp = nearLamp(app);
        swipe(app, cell.rootView, 300, 0);
        app.screenshot("lamps-3-dimmed");
        // The level is put in the message so a failure shows what the swipe gave.
        assertTrue(String.valueOf(cell.unit.getAverageLevel()), cell.unit.getAverageLevel() > 0f);
        assertTrue(lamp.state[0] != 0);
    }

    @Test
    public void verticalSwipeSetsTheColourTemperature() throws Exception {
        Launcher app = startWithLamp(network -> { });
        UnitView cell = (UnitView) lampsTab(app).adapter.getItem(0);
        Lamp lamp = nearLamp(app);
        // The temperature before the swipe is kept because the test asserts only that the vertical
        // swipe raised it.
        int before = cell.unit.getColorTemperature();
        swipe(app, cell.rootView, 0, 300);
        app.screenshot("lamps-5-temperature");
        assertTrue(cell.unit.getColorTemperature() + " after " + before, cell.unit.getColorTemperature() > before);
        assertTrue(lamp.state[1] != 0 || lamp.state[2] != 0);
    }

    /** Holds a lamp's cell: the controls page opens for it and is returned. */
    static ControlsPage holdForControls(Launcher app, UnitView cell) throws InterruptedException {
        // hold may return null when no controls page opens; the assert makes that a failure here.
        ControlsPage page = hold(app, cell);
        assertNotNull(page);
        // The page's source must control this very lamp first.
        assertEquals(cell.unit, page.source.getUnits().get(0));
        return page;
    }

    /** Holds a cell of the grid for a second; returns the controls page that opens. */
    static ControlsPage hold(Launcher app, UnitView cell) throws InterruptedException {
        long now = SystemClock.uptimeMillis();
        // The events say the finger stays down a full second; the run between down and up lets the
        // app's long-press handling see the press.
        cell.rootView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        app.run(1);
        cell.rootView.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, 10, 10, 0));
        app.run(1);
        // The controls page is found by its fragment tag; the result is null if it never opened.
        return (ControlsPage) app.casa.getSupportFragmentManager().findFragmentByTag("CasaControls");
    }

    /** Taps the value of the controls row of this type and enters the text in the "EnterValue" dialog. */
    static void typeValue(Launcher app, ControlsPage page, FixtureControlType type, String text) throws InterruptedException {
        // Every controls row of the given type has its value label clicked, not only the first
        // match.
        for (ColorListener control : page.controls) {
            if (control instanceof FixtureControlView && ((FixtureControlView) control).controlType == type) {
                ((FixtureControlView) control).valueLabel.performClick();
            }
        }
        app.run(1);
        // The value dialog is found through its fragment tag "EnterValue"; the typed text is
        // confirmed with the positive button.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) app.casa.getSupportFragmentManager().findFragmentByTag("EnterValue")).getDialog();
        ((EditText) dialog.findViewById(R.id.enter_number)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.run(2);
    }

    @Test
    public void anExactValueIsTypedAndOneOutOfRangeHeldToTheRange() throws Exception {
        Launcher app = startWithLamp(network -> { });
        UnitView cell = (UnitView) lampsTab(app).adapter.getItem(0);
        Lamp lamp = nearLamp(app);
        ControlsPage page = holdForControls(app, cell);
        app.screenshot("lamps-6-controls");
        typeValue(app, page, FixtureControlType.FixtureControlTypeColorTemperature, "4000");
        // A tolerance of 20 allows for rounding when 4000 is converted and read back.
        assertEquals(4000, cell.unit.getColorTemperature(), 20);
        assertTrue(lamp.state[1] != 0 || lamp.state[2] != 0);
        typeValue(app, page, FixtureControlType.FixtureControlTypeColorTemperature, "9000");
        // 9000 is above the fixture's maximum of 6500, so the unit ends at 6500.
        assertEquals(6500, cell.unit.getColorTemperature());
        typeValue(app, page, FixtureControlType.FixtureControlTypeColorTemperature, "warm");
        // Text that is not a number leaves the temperature where the previous step left it.
        assertEquals(6500, cell.unit.getColorTemperature());
        // Back closes the controls, which the next hold opens again.
        page.dialog.getDialog().onBackPressed();
        app.run(1);
        // A second hold must show the controls again after Back closed them.
        assertTrue(hold(app, cell).dialog.getDialog().isShowing());
    }

    @Test
    public void theWhiteBalanceRowOfAGroupSetsItsLampsBalance() throws Exception {
        // Two lamps whose fixture has a white balance control, in a group; the first is near.
        Launcher app = startWithLamp(LAMP_FIXTURE.replace("]}", ",{\"type\":\"whitecolorbalance\",\"id\":3,\"offset\":7,\"size\":1}]}"), network -> {
            // A second lamp is added so the group holds two units, each cell moved out of the grid
            // into the group before the group goes into the grid.
            network.addUnitFromAddress("LampID12345679OOBk1", 0, null, false);
            Cell group = new Cell(network, CellType.CellTypeGroup);
            for (Unit unit : network.units) {
                Cell lampCell = network.grid.findCellForUnit(unit);
                lampCell.remove(false);
                group.addChild(lampCell, false);
            }
            network.grid.addChild(group, false);
        });
        // When several group views exist the last one found is kept; here the grid holds one
        // group.
        UnitView groupView = null;
        for (UnitView view : lampsTab(app).adapter.getItems()) {
            if (view.cellType == CellType.CellTypeGroup) {
                groupView = view;
            }
        }
        Lamp lamp = nearLamp(app);
        ControlsPage page = hold(app, groupView);
        FixtureControlView balance = null;
        for (ColorListener control : page.controls) {
            if (control instanceof FixtureControlView && ((FixtureControlView) control).controlType == FixtureControlType.FixtureControlTypeWhiteColorBalance) {
                balance = (FixtureControlView) control;
            }
        }
        assertNotNull(balance);
        List<Unit> units = app.casa.domain.currentNetwork.units;
        assertEquals(0f, units.get(0).getColorBalance(), 0f);
        balance.plusButton.performClick();
        assertTrue(app.runUntil(10, () -> lamp.state.length > 7 && lamp.state[7] != 0));
        assertTrue(units.get(0).getColorBalance() > 0f);
    }

    @Test
    public void aTapOnTheColourWheelSetsTheLampsXy() throws Exception {
        Launcher app = startWithLamp(network -> { });
        UnitView cell = (UnitView) lampsTab(app).adapter.getItem(0);
        Lamp lamp = nearLamp(app);
        ControlsPage page = holdForControls(app, cell);
        ColorWheelPicker wheel = null;
        for (ColorListener control : page.controls) {
            if (control instanceof ColorWheelPicker) {
                wheel = (ColorWheelPicker) control;
            }
        }
        assertNotNull(wheel);
        PointF before = cell.unit.getColorPoint();
        View image = wheel.wheelImage;
        long now = SystemClock.uptimeMillis();
        // The tap lands at 30% of the wheel's width and 40% of its height, away from where the
        // starting point is expected, so the colour point should change.
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, image.getWidth() * 0.3f, image.getHeight() * 0.4f, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, image.getWidth() * 0.3f, image.getHeight() * 0.4f, 0));
        app.run(2);
        app.screenshot("lamps-7-colour-wheel");
        PointF after = cell.unit.getColorPoint();
        assertTrue(before + " " + after, after.x != before.x || after.y != before.y);
        assertTrue(lamp.state[3] != 0 || lamp.state[4] != 0 || lamp.state[5] != 0 || lamp.state[6] != 0);
    }

    @Test
    public void tapOnAGroupSwitchesItsLamps() throws Exception {
        // The callback moves the lamp's cell into a new group labelled "Desk", so the grid shows
        // the group rather than the lamp.
        Launcher app = startWithLamp(network -> {
            Cell lampCell = network.grid.findCellForUnit(network.units.get(0));
            Cell group = new Cell(network, CellType.CellTypeGroup);
            group.setLabel("Desk");
            lampCell.remove(false);
            group.addChild(lampCell, false);
            network.grid.addChild(group, false);
        });
        FullScreenPage page = lampsTab(app);
        Lamp lamp = nearLamp(app);
        UnitView groupView = null;
        for (UnitView view : page.adapter.getItems()) {
            if (view.cellType == CellType.CellTypeGroup) {
                groupView = view;
            }
        }
        assertNotNull(groupView);
        app.screenshot("lamps-4-group");
        tap(app, groupView.rootView);
        app.run(1);
        Unit unit = app.casa.domain.currentNetwork.units.get(0);
        assertTrue(unit.getAverageLevel() > 0f);
        // The group tap must reach the lamp itself, not only the unit's stored level.
        assertEquals((byte) 255, lamp.state[0]);
        tap(app, groupView.rootView);
        app.run(1);
        assertEquals(0f, unit.getAverageLevel(), 0f);
    }

    /** A double tap on the lamp's cell opens its page ("UnitPage"), returned. */
    static LampPage openLampPage(Launcher app) throws InterruptedException {
        UnitView cell = (UnitView) lampsTab(app).adapter.getItem(0);
        // Two taps of 40 ms each, the second starting 120 ms after the first, make a double tap on
        // the lamp's cell.
        long now = SystemClock.uptimeMillis();
        View view = cell.rootView;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now + 120, now + 120, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now + 120, now + 160, MotionEvent.ACTION_UP, 10, 10, 0));
        app.run(2);
        // The lamp page is found by the fragment tag "UnitPage" and must show the same unit as the
        // cell.
        LampPage page = (LampPage) app.casa.getSupportFragmentManager().findFragmentByTag("UnitPage");
        assertNotNull(page);
        assertEquals(cell.unit, page.unit);
        return page;
    }

    @Test
    public void lampPageRenamesTheLampAndWarnsOfAnEmoji() throws Exception {
        Launcher app = startWithLamp(network -> { });
        LampPage page = openLampPage(app);
        app.screenshot("lamp-page-1");
        page.nameEdit.setText("Desk lamp");
        // The name is stored when the editor's done action fires.
        page.nameEdit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        app.run(1);
        assertEquals("Desk lamp", page.unit.name());
        // This text is set without the done action; the assert below expects the "EmojiAlert"
        // fragment to be shown.
        page.nameEdit.setText("Desk \uD83D\uDCA1");
        app.run(1);
        app.screenshot("lamp-page-2-emoji");
        assertNotNull(app.casa.getSupportFragmentManager().findFragmentByTag("EmojiAlert"));
    }

    @Test
    public void lampPageShowsSerialAndIdentityAndSetsTheStartupMode() throws Exception {
        Launcher app = startWithLamp(network -> { });
        LampPage page = openLampPage(app);
        page.getView().findViewById(R.id.lamp_vendor_serial).performClick();
        // The shown serial is compared with its colons removed.
        assertEquals("E21512345678", page.vendorValue.getText().toString().replace(":", ""));
        ClipboardManager clipboard = (ClipboardManager) app.casa.getSystemService(Context.CLIPBOARD_SERVICE);
        // The click on the serial row must also put the shown text on the clipboard.
        assertEquals(page.vendorValue.getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        page.getView().findViewById(R.id.lamp_identity).performClick();
        // The identity row shows the unit's device id after "@" and "#0".
        assertEquals("@" + page.unit.deviceId + " #0", page.modelText.getText().toString());
        app.screenshot("lamp-page-3-serial-identity");

        UnitStartupMode before = page.unit.startupMode;
        page.getView().findViewById(R.id.lamp_startup_state_config_view).performClick();
        app.run(1);
        StartupStatePage startup = (StartupStatePage) app.casa.getSupportFragmentManager().findFragmentByTag("StartupStatePage");
        app.screenshot("lamp-page-4-startup");
        // The option clicked is whichever is not the current mode: page 1's view when the mode is
        // the default, page 0's otherwise.
        int other = before == UnitStartupMode.UnitStartupModeDefault ? R.id.startupstatepage1 : R.id.startupstatepage0;
        startup.getView().findViewById(other).performClick();
        app.run(1);
        assertTrue(before != page.unit.startupMode);
    }

    @Test
    public void lampPageSetsAParameterTypedInItsDialogAndIgnoresAnEmptyOne() throws Exception {
        // The fixture gets one parameter, Fade, with range 0 to 60 and default "2", placed before
        // the controls array.
        Launcher app = startWithLamp(LAMP_FIXTURE.replace("\"controls\"",
                "\"parameters\":[{\"tag\":7,\"name\":\"Fade\",\"valueType\":1,\"min\":\"0\",\"max\":\"60\",\"default\":\"2\"}],\"controls\""), network -> { });
        LampPage page = openLampPage(app);
        app.control.Gateway fade = page.unit.getFixtureInfo().parameters.get(0);
        // The empty entry comes first, so the default "2" is still in place when its result is
        // checked; "15" is then taken as typed.
        for (String typed : new String[] {"", "15"}) {
            page.getView().findViewWithTag(fade).performClick();
            app.run(1);
            AlertDialog dialog = (AlertDialog) ((DialogFragment) app.casa.getSupportFragmentManager().findFragmentByTag("changeParameterValue")).getDialog();
            ((EditText) dialog.findViewById(R.id.resetemail)).setText(typed);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            app.run(1);
            // The same parameter row opens the "changeParameterValue" dialog each time, and the
            // value read back must be the default for empty input.
            assertEquals(typed.isEmpty() ? "2" : typed, page.unit.getParameterValue(fade));
        }
    }

    /** Taps the right button of the action bar (Done on the pages that have one). */
    static void tapDone(Launcher app) throws InterruptedException {
        // The right action bar button is the one found by id; pages without Done may give it
        // another meaning.
        app.casa.getSupportActionBar().getCustomView().findViewById(R.id.actionBarRight).performClick();
        app.run(1);
    }

    @Test
    public void lampPageSetsManualBehaviourAndTimeout() throws Exception {
        // Manual control is on in the network's control options.
        Launcher app = startWithLamp(network -> {
            // Manual control is enabled in the network's settings before saving, so the lamp page
            // offers behaviour and timeout rows.
            network.getSettings().control = new AccessRight();
            network.getSettings().control.enabled = true;
        });
        LampPage page = openLampPage(app);
        page.getView().findViewById(R.id.lamp_behaviour).performClick();
        app.run(1);
        MenuDialog menu = (MenuDialog) app.casa.getSupportFragmentManager().findFragmentByTag("BehaviourMenu");
        // Menu entries are found by their string resource ids used as view ids.
        menu.content.findViewById(R.string.network_control_manualControlBehaviourTimeoutAlways).performClick();
        app.run(1);
        assertEquals(ManualControlBehaviour.ManualControlBehaviourTimeoutAlways, page.unit.behaviour);

        page.getView().findViewById(R.id.lamp_timeout).performClick();
        app.run(1);
        IntervalPickerPage picker = (IntervalPickerPage) app.casa.getSupportFragmentManager().findFragmentByTag("IntervalPickerPage");
        app.screenshot("lamp-page-5-timeout");
        // Zero hours and 15 minutes give the unit a timeout of 15.
        picker.hourPicker.setValue(0);
        picker.minutePicker.setValue(15);
        tapDone(app);
        assertEquals(15, page.unit.timeout);
    }

    @Test
    public void lampPageSetsMinimumAndMaximumLevel() throws Exception {
        Launcher app = startWithLamp(network -> { });
        LampPage page = openLampPage(app);
        FixtureControlView min = null;
        FixtureControlView max = null;
        // Every entry of sensorControls is cast to FixtureControlView, and the two rows are told
        // apart by their level labels.
        for (ColorListener control : page.sensorControls) {
            String label = ((FixtureControlView) control).levelLabel.getText().toString();
            if (label.equals(app.casa.getString(R.string.lamp_levelsMin))) {
                min = (FixtureControlView) control;
            } else if (label.equals(app.casa.getString(R.string.lamp_levelsMax))) {
                max = (FixtureControlView) control;
            }
        }
        float minBefore = page.unit.minLevel;
        float maxBefore = page.unit.maxLevel;
        // One step up on the minimum and one down on the maximum are enough, since the asserts
        // only need the limits to move.
        min.plusButton.performClick();
        max.minusButton.performClick();
        app.run(1);
        assertTrue(page.unit.minLevel > minBefore);
        assertTrue(page.unit.maxLevel < maxBefore);
    }

    @Test
    public void lampPageChoosesAnAppearance() throws Exception {
        Launcher app = startWithLamp(network -> { });
        LampPage page = openLampPage(app);
        page.getView().findViewById(R.id.lamp_details_icon).performClick();
        app.run(1);
        MenuDialog menu = (MenuDialog) app.casa.getSupportFragmentManager().findFragmentByTag("LampIcon");
        menu.content.findViewById(R.string.lamp_selectAppearance).performClick();
        app.run(2);
        AppearancePage appearances = (AppearancePage) app.casa.getSupportFragmentManager().findFragmentByTag("AppearanceSelectionPage");
        app.screenshot("lamp-page-6-appearance");
        // The appearance rows are the children of the page view's first child; one row matches the
        // fixture's single appearance id.
        ViewGroup rows = (ViewGroup) ((ViewGroup) appearances.getView()).getChildAt(0);
        assertEquals(1, rows.getChildCount());
        rows.getChildAt(0).performClick();
        app.run(1);
        assertEquals(200002, page.unit.override.id);
        assertEquals("Spot", page.unit.override.name);
    }

    @Test
    public void lampPageSetsTheIconFromTheGalleryAndDeletesIt() throws Exception {
        // Camera permission is granted before the app starts, which the icon menu may check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Launcher app = startWithLamp(network -> { });
        LampPage page = openLampPage(app);
        page.getView().findViewById(R.id.lamp_details_icon).performClick();
        app.run(1);
        ((MenuDialog) app.casa.getSupportFragmentManager().findFragmentByTag("LampIcon")).content.findViewById(R.string.lamp_useGallery).performClick();
        app.run(1);
        ShadowActivity.IntentForResult started = shadowOf(app.casa).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.getAction());
        // The result carries a red picture from PhotosTest as the picked document.
        shadowOf(app.casa).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(PhotosTest.picture(Color.RED)));
        // Loading the chosen picture is asynchronous, so the test runs until the unit has an icon.
        assertTrue(app.runUntil(5, () -> page.unit.getIcon() != null));
        app.screenshot("lamp-page-7-icon");
        assertTrue(app.casa.domain.currentNetwork.images.contains(page.unit.image));
        // A pixel at (10, 10) must be red, the colour of the picture supplied.
        assertEquals(Color.RED, page.unit.getIcon().getPixel(10, 10));

        page.getView().findViewById(R.id.lamp_details_icon).performClick();
        app.run(1);
        ((MenuDialog) app.casa.getSupportFragmentManager().findFragmentByTag("LampIcon")).content.findViewById(R.string.lamp_deleteIcon).performClick();
        app.run(1);
        // Deleting the icon clears both the image and the appearance override.
        assertNull(page.unit.image);
        assertNull(page.unit.override);
    }

    @Test
    public void switchButtonsAreSetToAllLampsToASceneAndCleared() throws Exception {
        // The callback adds the wall switch and a scene named "Evening", so the scene picker has
        // an entry to choose.
        Launcher app = startWithLamp(network -> {
            addSwitch(network);
            Scene scene = new Scene(network, null);
            scene.setName("Evening");
            network.addScene(scene, 0, true);
        });
        LampPage page = openSwitchPage(app);
        Unit unit = page.unit;
        app.screenshot("switch-1-page");
        ViewGroup buttons = page.getView().findViewById(R.id.switch_buttons);
        // SWITCH_FIXTURE declares two buttons, and the page shows one row for each.
        assertEquals(2, buttons.getChildCount());

        switchAction(app, buttons.getChildAt(0), R.string.btn_controlAllLamps);
        assertEquals(ButtonAction.ButtonActionControlAllUnits, unit.getSwitchConfig().getBinding(0, false).command.action);

        switchAction(app, buttons.getChildAt(1), R.string.btn_controlScene);
        ScenePickerPage picker = (ScenePickerPage) app.casa.getSupportFragmentManager().findFragmentByTag("SceneSelectPage");
        app.screenshot("switch-2-scene-picker");
        assertNotNull(picker);
        // The scene's row is found by the scene object used as its view tag.
        picker.getView().findViewWithTag(app.casa.domain.currentNetwork.getScenes().get(0)).performClick();
        app.run(1);
        // Done confirms the chosen scene; the binding below is read afterwards.
        tapDone(app);
        ButtonBinding binding = unit.getSwitchConfig().getBinding(1, false);
        assertEquals(ButtonAction.ButtonActionControlScene, binding.command.action);
        assertEquals("Evening", ((Scene) binding.target).name);

        // Clearing the second button resets its binding's action to none.
        switchAction(app, buttons.getChildAt(1), R.string.btn_clearMode);
        assertEquals(ButtonAction.ButtonActionNone, unit.getSwitchConfig().getBinding(1, false).command.action);
    }

    @Test
    public void lampsSmartSwitchIsSetToCycleModes() throws Exception {
        Launcher app = startWithLamp(network -> { });
        LampPage page = openLampPage(app);
        page.getView().findViewById(R.id.lamp_switch_config_view).performClick();
        app.run(1);
        UnitControlSettingsPage settings = (UnitControlSettingsPage) app.casa.getSupportFragmentManager().findFragmentByTag("SmartSwitchPage");
        app.screenshot("switch-3-smart-switch");
        settings.getView().findViewById(R.id.unit_control_type).performClick();
        app.run(1);
        UnitControlSettingsPage2 types = (UnitControlSettingsPage2) app.casa.getSupportFragmentManager().findFragmentByTag("ControlActionTypePage");
        app.screenshot("switch-4-action-types");
        // The cycle-modes row is found by the action type used as its tag.
        types.getView().findViewWithTag(ControlActionType.ControlActionTypeCycleModes).performClick();
        app.run(1);
        tapDone(app);
        assertEquals(ControlActionType.ControlActionTypeCycleModes, page.unit.getSmartSwitch().getType());
    }

    /** More > wall switches, then the network's one switch: its page ("UnitPage"), returned. */
    static LampPage openSwitchPage(Launcher app) throws InterruptedException {
        // The More page is reached through the main tabs, and its wall switches entry opens the
        // switch list.
        app.openTab(6021).findFragment(app.casa.ui.getMainPage().getPageTag("MorePage")).getView()
                .findViewById(R.id.more_wallswitches).performClick();
        app.run(1);
        PageHost switches = (PageHost) app.casa.getSupportFragmentManager().findFragmentByTag("SwitchListPage");
        // Exactly one switch is listed, the one addSwitch paired.
        assertEquals(1, switches.shownUnits.size());
        switches.listView.getChildAt(0).performClick();
        app.run(2);
        LampPage page = (LampPage) app.casa.getSupportFragmentManager().findFragmentByTag("UnitPage");
        assertEquals(switches.shownUnits.get(0), page.unit);
        return page;
    }

    @Test
    public void pushButtonIsSetToAnotherAction() throws Exception {
        Launcher app = startWithLamp(LampScreensTest::addSwitch);
        LampPage page = openSwitchPage(app);
        ViewGroup pushButtons = page.getView().findViewById(R.id.lamp_push_buttons);
        assertEquals(2, pushButtons.getChildCount());
        // The type before the change is kept so the helper can pick a different one.
        ControlActionType before = page.unit.getPushButton(1).getType();
        pushButtons.getChildAt(1).findViewById(R.id.lamp_push_button_config_view).performClick();
        app.run(1);
        UnitControlSettingsPage settings = (UnitControlSettingsPage) app.casa.getSupportFragmentManager().findFragmentByTag("PushButtonPage");
        ControlActionType chosen = pickAnotherType(app, settings, before);
        app.screenshot("switch-5-push-button");
        assertEquals(chosen, page.unit.getPushButton(1).getType());
        assertTrue(chosen != before);
    }

    @Test
    public void switchTogglesAreFlippedAndKept() throws Exception {
        Launcher app = startWithLamp(LampScreensTest::addSwitch);
        LampPage page = openSwitchPage(app);
        Unit unit = page.unit;
        // The unit's configuration revision before the changes; flipping the toggles must raise
        // it.
        int revision = unit.configRevision;
        page.getView().findViewById(R.id.switch_longpress).performClick();
        page.getView().findViewById(R.id.switch_toggle).performClick();
        page.getView().findViewById(R.id.pushbutton_toggle).performClick();
        app.run(1);
        // One click on each of three toggles, then one run, before the asserts.
        assertFalse(unit.getSwitchConfig().longPressAllOff);
        assertTrue(unit.getSwitchConfig().toggleDisabled);
        assertTrue(unit.pushButtonToggleDisabled);
        // The push-button toggle's checkable view must show the new state.
        assertFalse(((Checkable) page.getView().findViewById(R.id.pushbutton_toggle_toggle)).isChecked());
        assertTrue(unit.configRevision > revision);
    }

    /** Opens the action types of a control's settings page, picks one other than before and taps Done. */
    static ControlActionType pickAnotherType(Launcher app, UnitControlSettingsPage settings, ControlActionType before) throws Exception {
        settings.getView().findViewById(R.id.unit_control_type).performClick();
        app.run(1);
        // The type rows are the grandparent's children of the first unit_control_type view on the
        // "ControlActionTypePage".
        ViewGroup rows = (ViewGroup) app.casa.getSupportFragmentManager().findFragmentByTag("ControlActionTypePage").getView()
                .findViewById(R.id.unit_control_type).getParent().getParent();
        View other = null;
        // The scan stops at the first row whose type view is clickable and whose tag is not the
        // current type.
        for (int i = 0; i < rows.getChildCount() && other == null; i++) {
            View type = rows.getChildAt(i).findViewById(R.id.unit_control_type);
            if (type != null && type.hasOnClickListeners() && type.getTag() != before) {
                other = type;
            }
        }
        ControlActionType chosen = (ControlActionType) other.getTag();
        other.performClick();
        app.run(1);
        // Done stores the chosen type; the returned value lets the caller compare it with the
        // unit.
        tapDone(app);
        return chosen;
    }

    @Test
    public void presenceTimingIsSetForAWeekdayAndCopiedToAll() throws Exception {
        Launcher app = startWithLamp(network -> { });
        // Network setup is reached from the More page, then its control entry opens the control
        // options.
        app.openTab(6021).findFragment(app.casa.ui.getMainPage().getPageTag("MorePage")).getView()
                .findViewById(R.id.more_network_setup).performClick();
        app.run(1);
        app.casa.getSupportFragmentManager().findFragmentByTag("NetworkSetupPage").getView()
                .findViewById(R.id.more_network_setup_control).performClick();
        app.run(1);
        NetworkControlOptionsPage options = (NetworkControlOptionsPage) app.casa.getSupportFragmentManager().findFragmentByTag("NetworkControlOptionsPage");
        app.screenshot("network-control-options");
        // Monday is the first entry of the options' weekdays, and its row is found by that object
        // as the tag.
        WeekdaySettings monday = options.options.weekdays.get(0);
        options.getView().findViewWithTag(monday).performClick();
        app.run(1);
        WeekdayOptionsPage weekday = (WeekdayOptionsPage) app.casa.getSupportFragmentManager().findFragmentByTag("WeekdayOptionsPage");
        app.screenshot("weekday-options");
        ((EditText) weekday.getView().findViewById(R.id.weekday_start)).setText("7");
        ((EditText) weekday.getView().findViewById(R.id.weekday_end)).setText("21");
        // Copy takes the hours typed for this day to every day, so the loop below checks them all.
        weekday.getView().findViewById(R.id.weekday_copy).performClick();
        app.run(1);
        tapDone(app);
        for (WeekdaySettings day : app.casa.domain.currentNetwork.getSettings().control.weekdays) {
            assertEquals(7, day.startHour);
            assertEquals(21, day.endHour);
        }
    }

    /** Taps a switch button's row and then an entry of its menu ("ConfigureSwitch"). */
    static void switchAction(Launcher app, View row, int entry) throws InterruptedException {
        // The row's scene_container opens the "ConfigureSwitch" menu, whose entry is then clicked
        // by its string resource id.
        row.findViewById(R.id.scene_container).performClick();
        app.run(1);
        MenuDialog menu = (MenuDialog) app.casa.getSupportFragmentManager().findFragmentByTag("ConfigureSwitch");
        menu.content.findViewById(entry).performClick();
        app.run(1);
    }

    @Test
    public void lampGridShowsTheLamp() throws Exception {
        Launcher app = startWithLamp(network -> { });
        FullScreenPage page = lampsTab(app);
        app.screenshot("lamps-1-grid");
        Unit unit = app.casa.domain.currentNetwork.units.get(0);
        // The saved network holds one lamp and no groups, so the grid has exactly one item.
        assertEquals(1, page.adapter.getCount());
        UnitView cell = (UnitView) page.adapter.getItem(0);
        assertEquals(unit, cell.unit);
        // The cell's label must read "Lamp".
        assertEquals("Lamp", cell.labelText.getText().toString());
    }
}
