/*
 * Device action that writes a prepared config packet to the command characteristic and reports
 * once through the action's callback: false if the send fails or times out, otherwise the status
 * of the matching write confirmation.
 */
package app.bluetooth.device;

import veldenia.ambi.gateway.bluetooth.BluetoothConnector;

import app.util.Log2;

public class SyncConfigAction extends DeviceAction {

    public final PacketWriter writeCommand;


    public SyncConfigAction(BluetoothGateway gateway, BtDevice device, PacketWriter writeCommand) {
        super(device);
        this.writeCommand = writeCommand;
    }

    @Override
    public void run(DeviceAction state) {
        boolean sent = false;
        state.characteristic = state.device.getCharacteristic(BluetoothConnector.COMMAND_UUID);
        // The lock keeps nextPacketSeq and the write paired, as in the other senders on this
        // device.
        synchronized (state.device) {
            sent = this.writeCommand.send(state.characteristic, 2, state.device.nextPacketSeq());
        }

        if (!sent) {
            Log2.log(state.device + " syncConfig failed");
            state.device.removeAction(state, true);
            BooleanCallback callback = state.callback;
            if (callback != null) {
                callback.onResult(false);
            }
        }
    }

    @Override
    public void onTimeout(DeviceAction state) {
        Log2.log(state.device + " synchronizeConfig timeout");
        BooleanCallback callback = state.callback;
        if (callback != null) {
            callback.onResult(false);
        }
    }


    @Override
    public boolean onEvent(DeviceAction state, GattEvent event) {
        if (event.type != GattEventType.Event_didWriteValueForCharacteristic) {
            return false;
        }
        // Confirmations for other characteristics are ignored, so another write cannot complete
        // this action.
        if (event.characteristic != state.characteristic) {
            return false;
        }
        // Status 0 is BluetoothGatt.GATT_SUCCESS; any other status reports false.
        boolean success = event.status == 0;
        Log2.log(state.device + " syncConfig done " + success);
        state.done = true;
        BooleanCallback callback = state.callback;
        if (callback != null) {
            callback.onResult(success);
        }
        return true;
    }
}
