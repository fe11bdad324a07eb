package lighting.core.device;

import android.bluetooth.BluetoothAdapter;

import veldenia.ambi.gateway.bluetooth.BluetoothConnector;
import veldenia.ambi.ui.Casa;

import app.bluetooth.device.BluetoothGateway;
import app.bluetooth.device.BtDevice;
import app.bluetooth.device.ConnectionState;
import app.bluetooth.device.DeviceAction;
import app.bluetooth.device.GatewayConfig;
import app.bluetooth.device.PacketWriter;
import app.bluetooth.device.SyncConfigAction;
import app.bluetooth.device.extended.ExtendedDevice;
import app.bluetooth.device.gatt.GattGateway;
import app.bluetooth.device.g2.ExtendedGateway;
import app.control.Network2;
import app.control.Scene;
import app.control.Unit;
import app.control.ValueRef;
import app.core.bluetooth.Device;
import app.util.Log2;

import lighting.core.device.bluetooth.ConflictResolver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Bluetooth runtime of one network: the gateway link (one paired device of the network that
 * the app stays connected to and that relays state and commands to the other units), the unit
 * states and commands that go out over it, and the network-wide controls.
 *
 * <p>Network-wide controls go out on the gateway's COMMAND characteristic as CONTROL_COMMAND,
 * target unit id (0 for every unit), control kind (CONTROL_*), value (u16), value2 (u16); unit
 * commands as UNIT_COMMAND, unit id, command; both signed with the visitor key (key type 3).
 * Levels and ratios are scaled to 0..65535.
 */
public class NetworkController {
    public static final int CONTROL_COMMAND = 0x0D;
    public static final int UNIT_COMMAND = 0x0E;

    public static final int CONTROL_LEVEL = 1;
    public static final int CONTROL_COLOR_TEMPERATURE = 2;
    public static final int CONTROL_TINT = 3;
    public static final int CONTROL_MODE = 4;
    public static final int CONTROL_COLOR_XY = 5;
    public static final int CONTROL_DELAY = 6;
    public static final int CONTROL_SATURATION = 7;
    public static final int CONTROL_STOP = 8;
    public static final int CONTROL_RESET = 9;
    public static final int CONTROL_ON = 10;

    public final Network2 owner;
    /** The link to the network; null until a paired device of the network is seen. */
    public BluetoothGateway gateway;
    /** The adapter of this phone; null without Bluetooth. */
    public final BluetoothAdapter bluetoothAdapter;
    public boolean enabled;
    public boolean externalBridgeEnabled;
    public final ConflictResolver conflictResolver;
    /** Work that waits for the controller to be enabled, by key; a later one replaces an earlier. */
    public final Map<Integer, Runnable> requests = new TreeMap<>();

    public NetworkController(Network2 owner) {
        this.owner = owner;
        Casa casa = Casa.instance;
        BluetoothConnector connector = casa != null ? casa.bluetoothConnector : null;
        this.bluetoothAdapter = connector != null ? connector.bluetoothAdapter : BluetoothAdapter.getDefaultAdapter();
        this.conflictResolver = new ConflictResolver(owner);
    }

    public ConflictResolver getConflictResolver() {
        return conflictResolver;
    }

    /** The network is started: the connector keeps its gateway link and queued requests run. */
    public void enable() {
        enabled = true;
        List<Runnable> pending;
        synchronized (requests) {
            pending = new ArrayList<>(requests.values());
            requests.clear();
        }
        for (Runnable request : pending) {
            request.run();
        }
    }

    /** The network is stopped: the gateway link is closed. */
    public void disable() {
        enabled = false;
        BluetoothGateway gateway = this.gateway;
        if (gateway != null) {
            gateway.shutdown();
        }
    }

    /** The network is deleted: the link is closed and forgotten with the waiting requests. */
    public void clear() {
        disable();
        gateway = null;
        synchronized (requests) {
            requests.clear();
        }
    }

    /** Drops the gateway link; the next poll picks a device again. */
    public void reset() {
        BluetoothGateway gateway = this.gateway;
        this.gateway = null;
        if (gateway != null) {
            gateway.reset();
        }
    }

    /** Queues work for when the controller is enabled; runs it at once when it is. */
    public void putRequest(int key, Runnable request) {
        if (enabled) {
            request.run();
            return;
        }
        synchronized (requests) {
            requests.put(key, request);
        }
    }

    public boolean isOnline() {
        BluetoothGateway gateway = this.gateway;
        return gateway != null && gateway.device.state == ConnectionState.ConnectionOpened;
    }

    /** Closes the gateway link; the next poll connects again. */
    public void disconnect() {
        BluetoothGateway gateway = this.gateway;
        if (gateway != null) {
            gateway.disconnect();
        }
    }

    /**
     * Called by the connector every poll while enabled: picks the gateway device (the paired
     * device of the network with the best signal, a new one when the current one is gone) and
     * lets the link check its connection.
     */
    public void poll(BluetoothConnector connector) {
        BluetoothGateway gateway = this.gateway;
        if (gateway == null || gateway.device.device == null && gateway.device.state == ConnectionState.ConnectionClosed) {
            BtDevice best = null;
            for (BtDevice device : connector.getDevices()) {
                if (device.network == owner && device.isAssigned() && device.device != null
                        && (best == null || device.getRssi() > best.getRssi())) {
                    best = device;
                }
            }
            if (best != null && (gateway == null || best != gateway.device)) {
                if (gateway != null) {
                    gateway.shutdown();
                }
                gateway = best instanceof ExtendedDevice ? new ExtendedGateway(connector, best) : new GattGateway(connector, best);
                this.gateway = gateway;
                Log2.debug(owner + " gateway " + gateway);
            }
        }
        if (gateway != null) {
            gateway.checkConnectionState();
        }
    }

    /** The devices of this network that the connector knows. */
    public List<Device> getDevices() {
        ArrayList<Device> list = new ArrayList<>();
        Casa casa = Casa.instance;
        BluetoothConnector connector = casa != null ? casa.bluetoothConnector : null;
        if (connector != null) {
            for (BtDevice device : connector.getDevices()) {
                if (device.network == owner) {
                    list.add(device);
                }
            }
        }
        return list;
    }

    /** Diagnostics of the link, kept with the network as "runtime": {"bluetooth": {...}}. */
    public JSONObject getRuntime() {
        JSONObject runtime = new JSONObject();
        BluetoothGateway gateway = this.gateway;
        if (gateway != null) {
            try {
                runtime.put("bluetooth", gateway.buildDiagnostics());
            } catch (JSONException e) {
                Log2.error(owner + " getRuntime " + e, e);
            }
        }
        return runtime;
    }

    /** The network's settings changed (time zone, location): the time and configuration go out again. */
    public void refresh() {
        BluetoothGateway gateway = this.gateway;
        if (gateway != null && gateway.device.state == ConnectionState.ConnectionOpened) {
            gateway.sendTime();
        }
        sync();
    }

    /** Sends the network's configuration to the units again. */
    public void sync() {
        BluetoothGateway gateway = this.gateway;
        GatewayConfig configuration = gateway != null ? gateway.configuration : null;
        if (configuration != null) {
            configuration.setSynced(false);
            configuration.refresh();
        }
    }

    /** This phone relays the network to the cloud (the external bridge). */
    public void setExternalBridgeEnabled(boolean enabled) {
        externalBridgeEnabled = enabled;
    }

    /** Changes the external bridge and publishes the setting as the "default" gateway options. */
    public void updateExternalBridge(boolean enabled) {
        setExternalBridgeEnabled(enabled);
        JSONObject options = new JSONObject();
        try {
            options.put("bridgeURL", owner.externalBridgeURL);
            options.put("enabled", enabled);
        } catch (JSONException e) {
            Log2.error(owner + " updateExternalBridge " + e, e);
        }
        owner.domain.setGatewayOptions("default", options);
    }

    // ----- Unit states and commands -----

    public void applyState(Unit unit, ValueRef state, Scene scene) {
        BluetoothGateway gateway = this.gateway;
        if (gateway != null) {
            gateway.updateUnitState(unit, state, scene);
        }
    }

    /**
     * Sends a command to one unit. An idempotent command is not queued again while the same
     * command to the unit still waits.
     */
    public void sendCommand(Unit unit, int command, boolean idempotent) {
        BluetoothGateway gateway = this.gateway;
        if (gateway == null || unit == null) {
            return;
        }
        if (idempotent) {
            synchronized (gateway.device.pendingActions) {
                for (DeviceAction action : gateway.device.pendingActions) {
                    if (action instanceof UnitCommand && ((UnitCommand) action).unitId == unit.deviceId
                            && ((UnitCommand) action).command == command) {
                        return;
                    }
                }
            }
        }
        PacketWriter writer = new PacketWriter(gateway.device, 3, 16, true, 6);
        try {
            writer.writeByte(UNIT_COMMAND);
            writer.writeByte(unit.deviceId);
            writer.writeByte(command);
        } catch (IOException e) {
            Log2.error(owner + " sendCommand " + e, e);
            return;
        }
        UnitCommand action = new UnitCommand(gateway, writer, unit.deviceId, command);
        action.timeoutMillis = 15000L;
        gateway.device.enqueueAction(action);
    }

    public void switchOn(Unit unit) {
        sendControl(unit, CONTROL_ON, 0, 0);
    }

    public void setLevel(float level, Unit unit) {
        sendControl(unit, CONTROL_LEVEL, scale(level), 0);
    }

    public void setColorTemperature(int kelvin, Unit unit) {
        sendControl(unit, CONTROL_COLOR_TEMPERATURE, kelvin, 0);
    }

    public void setTint(float tint, Unit unit) {
        sendControl(unit, CONTROL_TINT, scale(tint), 0);
    }

    public void setMode(int mode, Unit unit) {
        sendControl(unit, CONTROL_MODE, mode, 0);
    }

    public void setColorXY(float x, float y, Unit unit) {
        sendControl(unit, CONTROL_COLOR_XY, scale(x), scale(y));
    }

    public void setDelay(float delay, Unit unit) {
        sendControl(unit, CONTROL_DELAY, scale(delay), 0);
    }

    public void setSaturation(float saturation, Unit unit) {
        sendControl(unit, CONTROL_SATURATION, scale(saturation), 0);
    }

    public void stop(Unit unit) {
        sendControl(unit, CONTROL_STOP, 0, 0);
    }

    /** Every unit (or the one given) goes back to its default state. */
    public void resetAll(Unit unit) {
        sendControl(unit, CONTROL_RESET, 0, 0);
    }

    public static int scale(float value) {
        return Math.round(Math.max(0f, Math.min(1f, value)) * 65535f);
    }

    /** Sends a CONTROL_COMMAND through the gateway; without a link nothing is sent. */
    public void sendControl(Unit unit, int kind, int value, int value2) {
        BluetoothGateway gateway = this.gateway;
        if (gateway == null) {
            Log2.debug(owner + " control " + kind + " without gateway");
            return;
        }
        PacketWriter writer = new PacketWriter(gateway.device, 3, 16, true, 6);
        try {
            writer.writeByte(CONTROL_COMMAND);
            writer.writeByte(unit != null ? unit.deviceId : 0);
            writer.writeByte(kind);
            writer.writeShort(value);
            writer.writeShort(value2);
        } catch (IOException e) {
            Log2.error(owner + " sendControl " + e, e);
            return;
        }
        SyncConfigAction action = new SyncConfigAction(gateway, gateway.device, writer);
        action.timeoutMillis = 15000L;
        gateway.device.enqueueAction(action);
    }

    @Override
    public String toString() {
        return "NetworkController(" + owner.name + ", gateway=" + gateway + ")";
    }

    /** A UNIT_COMMAND on its way; sendCommand looks for it to drop idempotent repeats. */
    public static final class UnitCommand extends SyncConfigAction {
        public final int unitId;
        public final int command;

        public UnitCommand(BluetoothGateway gateway, PacketWriter writer, int unitId, int command) {
            super(gateway, gateway.device, writer);
            this.unitId = unitId;
            this.command = command;
        }
    }
}
