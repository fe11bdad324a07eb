package app.bluetooth.device;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import app.util.ByteWriter;
import app.util.Log2;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * One step of work on a device's GATT connection, queued with BtDevice.enqueueAction. The device
 * connects when needed and calls run once the connection is open; every GATT callback is then
 * offered to onEvent until it returns true (the action is done and leaves the queue). An action
 * that is still pending after timeoutMillis gets onTimeout. Subclasses override what they need;
 * each method gets the action itself, which BtDevice passes in again.
 */
public class DeviceAction {
    /** The Client Characteristic Configuration descriptor that switches notifications on. */
    public static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Poll interval of onTimer while waitForCompletion waits for the device to answer. */
    public static final long TIMER_INTERVAL = 1000L;

    /** How long sendPacket waits for the write callback when asked to wait. */
    public static final long WRITE_WAIT = 3000L;

    /** The device the action runs on; a redirected action moves to the network's gateway. */
    public BtDevice device;
    /** Reports the result; actions call it with true or false once. */
    public BooleanCallback callback;
    /** Milliseconds until onTimeout; 0 or less arms no timeout. */
    public long timeoutMillis;

    public BluetoothGattCharacteristic characteristic;
    /** The notification descriptor written by enableNotifications. */
    public BluetoothGattDescriptor descriptor;

    /** Set while run has been called (or the action is parked); connect skips such actions. */
    public boolean running;
    public boolean done;
    public boolean timedOut;
    /** Only one exclusive action runs on a device at a time; the others are parked. */
    public boolean exclusive;
    /** A secure device with an auth key skips the action unless it requires auth. */
    public boolean noAuth;
    /** Set to keep the action on its own device instead of the network's gateway. */
    public boolean redirected;
    public boolean started;
    /** A read answer arrived (also a failed one). */
    public boolean received;

    /** The value of the last read, as handleResponse stores it. */
    public byte[] data;
    /** The value handed to the callback's owner when the action succeeded. */
    public byte[] result;
    /** Free slot for data that follow-up actions take over. */
    public Object extra;

    /** Runs onTimer while waiting; null when not waiting. */
    public Timer timer;

    public DeviceAction(BtDevice device) {
        this.device = device;
    }

    /**
     * Starts the work on the open connection. The base action has nothing to send and is done.
     */
    public void run(DeviceAction action) {
        action.done = true;
        action.device.removeAction(action, true);
        if (action.callback != null) {
            action.callback.onResult(true);
        }
    }

    /**
     * Offered every GATT event of the device.
     *
     * @return true when the event completes the action
     */
    public boolean onEvent(DeviceAction action, GattEvent event) {
        return false;
    }

    /** Called every TIMER_INTERVAL while waitForCompletion waits. */
    public void onTimer() {
    }

    /** The action was still pending after timeoutMillis, or its device was dropped. */
    public void onTimeout(DeviceAction action) {
        if (action.callback != null) {
            action.callback.onResult(false);
        }
    }

    /**
     * The request went out; the answer comes as an event or shows in the device's state, which
     * onTimer checks every TIMER_INTERVAL until the action is done.
     */
    public synchronized void waitForCompletion() {
        if (timer != null || done) {
            return;
        }
        timer = new Timer("DeviceAction", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (done) {
                    cancelTimer();
                } else {
                    onTimer();
                }
            }
        }, TIMER_INTERVAL, TIMER_INTERVAL);
    }

    /** Stops onTimer; called when the action ends. */
    public synchronized void cancelTimer() {
        Timer timer = this.timer;
        this.timer = null;
        if (timer != null) {
            timer.cancel();
        }
    }

    /** Ends the action at once as if it had timed out. */
    public void fail() {
        if (done) {
            return;
        }
        done = true;
        device.removeAction(this, true);
        onTimeout(this);
    }

    /**
     * Switches notifications of the characteristic on: locally, then by writing the CCCD. The
     * descriptor write is reported as Event_didUpdateNotificationStateForCharacteristic.
     *
     * @return true when the descriptor write was queued
     */
    public boolean enableNotifications() {
        BluetoothGattCharacteristic characteristic = this.characteristic;
        synchronized (device) {
            BluetoothGatt gatt = device.gatt;
            if (characteristic == null || gatt == null || !gatt.setCharacteristicNotification(characteristic, true)) {
                return false;
            }
            BluetoothGattDescriptor cccd = characteristic.getDescriptor(CCCD_UUID);
            if (cccd == null) {
                Log2.debug(device + " enableNotifications: no CCCD on " + characteristic.getUuid());
                return false;
            }
            descriptor = cccd;
            return cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) && gatt.writeDescriptor(cccd);
        }
    }

    /**
     * Writes the writer's bytes to the characteristic. With wait the caller is held until the
     * write callback (the action's onEvent notifies the device) or WRITE_WAIT.
     *
     * @param writeType BluetoothGattCharacteristic.WRITE_TYPE_* value
     * @return true when the write was queued
     */
    public boolean sendPacket(ByteWriter writer, int writeType, boolean wait) {
        synchronized (device) {
            BluetoothGatt gatt = device.gatt;
            if (characteristic == null || gatt == null || !characteristic.setValue(writer.toByteArray())) {
                return false;
            }
            characteristic.setWriteType(writeType);
            if (!gatt.writeCharacteristic(characteristic)) {
                return false;
            }
            if (wait) {
                try {
                    device.wait(WRITE_WAIT);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Takes a read answer: a successful read stores the value in data, then the handler is told
     * whether it succeeded.
     */
    public void handleResponse(GattEvent event, BooleanCallback handler) {
        boolean ok = event.status == BluetoothGatt.GATT_SUCCESS && event.characteristic != null;
        received = true;
        data = ok ? device.identity(event.characteristic.getValue()) : null;
        if (handler != null) {
            handler.onResult(ok);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + (characteristic != null ? characteristic.getUuid() : null) + ", done=" + done + ")";
    }
}
