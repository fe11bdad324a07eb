/*
 * Reads the device's config characteristic as a queued DeviceAction and passes the returned bytes
 * to a ResponseCallback. On legacy-UUID devices, run first writes a one-byte request (8) through
 * PacketWriter, and the confirmation of that write starts the actual read; other devices read
 * directly. Success, GATT error, timeout and a failed start all report through the callback, with
 * null for each failure; the failure paths also call maybeCloseGatt.
 */
package app.bluetooth.device;

import android.bluetooth.BluetoothGatt;

import veldenia.ambi.gateway.bluetooth.BluetoothConnector;

import app.bluetooth.device.gateway.GatewayDevice;

public class ConfigWriteTask extends DeviceAction {

    public final BtDevice owner;
    public final ResponseCallback callback;

    @Override
    public boolean onEvent(DeviceAction act, GattEvent event) {
        // Events for other characteristics are not answered here; returning false keeps this
        // action waiting.
        if (event.characteristic != act.characteristic) {
            return false;
        }

        if (act.device.legacyUuids) {
            if (event.type == GattEventType.Event_didWriteValueForCharacteristic) {
                // On legacy devices the write is only the first step; the reply is fetched by
                // reading the same characteristic, and the action keeps waiting (false) while that
                // read is pending.
                return !act.device.gatt.readCharacteristic(act.characteristic);
            }
        }

        if (event.type != GattEventType.Event_didUpdateValueForCharacteristic) {
            return false;
        }

        act.received = true;

        if (event.status == BluetoothGatt.GATT_SUCCESS) {
            byte[] value = act.device.identity(event.characteristic.getValue());
            if (callback != null) {
                if (act.device.legacyUuids) {
                    // Legacy replies must begin with the 8 the request carried; that byte is
                    // stripped, so {8, 1, 2} reaches the callback as {1, 2}, and any other reply,
                    // including an empty one, is reported as null.
                    if (value != null && value.length > 0 && value[0] == 8) {
                        byte[] shifted = new byte[value.length - 1];
                        System.arraycopy(value, 1, shifted, 0, value.length - 1);
                        callback.onResponse(shifted);
                    } else {
                        callback.onResponse(null);
                    }
                } else {
                    callback.onResponse(value);
                }
            }
        } else {
            // A GATT error reports null and then calls maybeCloseGatt.
            if (callback != null) {
                callback.onResponse(null);
            }
            act.device.maybeCloseGatt();
        }
        return true;
    }

    @Override
    public void onTimeout(DeviceAction act) {
        if (callback != null) {
            callback.onResponse(null);
        }
        act.device.maybeCloseGatt();
    }

    /**
     * The characteristic is looked up on every run; if it is missing or gatt is null, success
     * stays false.
     */
    @Override
    public void run(DeviceAction act) {
        act.characteristic = act.device.getCharacteristic(BluetoothConnector.configCharacteristicUuid);
        boolean success = false;
        // The checks and the GATT calls run under the device's lock, the same lock the other tasks
        // here hold around their gatt calls.
        synchronized (act.device) {
            if (act.characteristic != null && act.device.gatt != null) {
                if (act.device.legacyUuids) {
                    // The legacy request is the single byte 8; any exception from writeByte is
                    // ignored.
                    PacketWriter writer = new PacketWriter(act.device, 2, 2, true, 6);
                    try {
                        writer.writeByte(8);
                    } catch (Exception ignored) {
                    }
                    // Gateway devices get the next packet sequence number; all others send 0.
                    success = writer.send(act.characteristic, 2, act.device instanceof GatewayDevice ? act.device.nextPacketSeq() : 0);
                } else {
                    if (act.device.gatt.readCharacteristic(act.characteristic)) {
                        success = true;
                    }
                }
            }
        }

        // When nothing was issued, the action removes itself from the queue and reports null at
        // once instead of waiting for its timeout.
        if (!success) {
            act.device.removeAction(act, true);
            if (callback != null) {
                callback.onResponse(null);
            }
            act.device.maybeCloseGatt();
        }
    }

    public ConfigWriteTask(BtDevice owner, BtDevice target, ResponseCallback callback) {
        super(target);
        this.owner = owner;
        this.callback = callback;
    }
}
