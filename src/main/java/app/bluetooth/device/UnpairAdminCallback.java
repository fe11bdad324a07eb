/*
 * Handles the cloud's reply to an unpair request. A byte-array key is written to the device's
 * pairing characteristic, after which it waits on the request and asks an admin network's gateway
 * to refresh the unit. A non-OK result, a missing characteristic, an encoding error or a failed
 * send removes the action and reports false through its callback, and every such path then calls
 * maybeCloseGatt.
 */
package app.bluetooth.device;

import veldenia.ambi.gateway.bluetooth.BluetoothConnector;

import app.cloud.request.ResultCallback;
import app.cloud.request.ResultCode;

import app.control.Network2;
import app.control.Unit;

import app.bluetooth.device.extended.ExtendedDevice;

import lighting.core.device.NetworkController;

import app.util.Log2;

import java.io.IOException;

public final class UnpairAdminCallback implements ResultCallback {

    public final CloudUnpairRequest gateway;
    public final DeviceAction state;


    @Override
    public final void onResult(ResultCode resultCode, Object result) {
        CloudUnpairRequest request = this.gateway;
        DeviceAction action = this.state;
        // Any result other than ResultOk carrying a byte array is treated as a missing key.
        if (resultCode == ResultCode.ResultOk && result instanceof byte[]) {
            byte[] key = (byte[]) result;
            action.characteristic = action.device.getCharacteristic(BluetoothConnector.PAIRING_UUID);
            Log2.log(action.device + "start unpairWithAdmin");
            boolean sent = false;
            if (action.characteristic != null) {
                BtDevice device = action.device;
                // Legacy-UUID devices get a different size argument.
                PacketWriter writer = new PacketWriter(device, -1, device.legacyUuids ? 5 : 2);

                try {
                    // Extended or non-legacy devices take a leading 4 then the key; legacy,
                    // non-extended devices take the key then a trailing 2.
                    if (device instanceof ExtendedDevice || !device.legacyUuids) {
                        writer.writeByte(4);
                        writer.write(key);
                    } else {
                        writer.write(key);
                        writer.writeByte(2);
                    }

                    // The lock keeps nextPacketSeq and the write paired, as in the other senders
                    // on this device.
                    synchronized (device) {
                        sent = writer.send(action.characteristic, 2, device.nextPacketSeq());
                    }
                } catch (IOException e) {
                    Log2.error("unpairWithAdmin " + e, e);
                }
            }

            if (sent) {
                // Success returns early, so the maybeCloseGatt call at the end runs only after a
                // failure.
                request.waitForCompletion();
                Network2 network = request.owner.network;
                BluetoothGateway bluetoothGateway = null;
                if (network != null) {
                    NetworkController controller = network.controller;
                    if (controller != null) {
                        bluetoothGateway = controller.gateway;
                    }
                }

                // bluetoothGateway is non-null only when network is, so isAdmin is never called on
                // null.
                if (bluetoothGateway != null && network.isAdmin()) {
                    Unit unit = request.owner.unit;
                    // Units without a positive deviceId are not refreshed; refreshUnit posts its
                    // refresh one second later.
                    if (unit != null && unit.deviceId > 0) {
                        bluetoothGateway.refreshUnit(unit);
                    }
                }
                return;
            }

            Log2.log(action.device + " unpairWithAdmin failed");
            action.device.removeAction(action, true);
            BooleanCallback callback = action.callback;
            if (callback != null) {
                callback.onResult(false);
            }
        } else {
            Log2.log(action.device + " unpairWithAdmin failed, no key");
            action.device.removeAction(action, true);
            BooleanCallback callback = action.callback;
            if (callback != null) {
                callback.onResult(false);
            }
        }

        // Reached only from the failure paths; success has already returned.
        action.device.maybeCloseGatt();
    }

    public UnpairAdminCallback(CloudUnpairRequest gateway, DeviceAction state) {
        this.gateway = gateway;
        this.state = state;
    }
}
