/*
 * Queued device action that finds the state characteristic, publishes it to the linked gateway and
 * turns on notifications for it, then hands the resulting GATT events to tasks posted 100 ms later
 * on the connector handler. run starts the setup and tears the link down if enabling fails.
 * onEvent handles descriptor confirmations, incoming state values, write acknowledgements on
 * extended devices, and the synthetic event that BluetoothGateway.disconnect sends for removal.
 */
package app.bluetooth.device;

import android.bluetooth.BluetoothGattCharacteristic;

import veldenia.ambi.gateway.bluetooth.BluetoothConnector;

import app.bluetooth.device.extended.ExtendedDevice;

import app.util.Log2;

public class EnableNotifyAction extends DeviceAction {

    /**
     * Device whose connector handler receives the delayed tasks; BluetoothGateway passes the
     * acting device here as well.
     */
    public final BtDevice gateway;

    @Override
    public void run(DeviceAction state) {

        BtDevice btDevice = state.device;
        BluetoothGateway gateway = btDevice.link;
        boolean ok = false;
        synchronized (btDevice) {

            // The characteristic is published to the gateway before enableNotifications, all under
            // the device lock.
            state.characteristic = btDevice.getCharacteristic(BluetoothConnector.STATE_UUID);

            if (gateway != null) {
                gateway.notifyEnabled = true;
                gateway.stateCharacteristic = state.characteristic;
                Log2.log(state.device.getAddress2() + " enableStateNotify " + gateway.stateCharacteristic);
            }
            ok = enableNotifications();
        }

        // On failure the action is removed and the gateway's notify state cleared before
        // disconnecting, so a later poll can queue a fresh action.
        if (!ok) {
            Log2.log(state.device + " enable notify failed");
            btDevice.removeAction(state, true);
            if (gateway != null) {
                gateway.notifyEnabled = false;
                gateway.stateCharacteristic = null;
                gateway.disconnect();

            } else {
                btDevice.disconnect();
            }
        }
    }


    @Override
    public boolean onEvent(DeviceAction action, GattEvent event) {

        BluetoothGateway gateway = action.device.link;

        // Descriptor events for notification setup
        if (action.descriptor != null && action.descriptor == event.descriptor) {
            // Hands off to NotifyRetryTask and returns false, leaving the event unconsumed.
            if (event.type == GattEventType.Event_didUpdateNotificationStateForCharacteristic) {
                this.gateway.connector.handler.postDelayed(new NotifyRetryTask(action), 100);
                return false;
            }
        }

        BluetoothGattCharacteristic characteristic = action.characteristic;
        if (characteristic != null && characteristic == event.characteristic) {
            // This removal case is the only path that returns true.
            if (gateway != null && !gateway.notifyEnabled && gateway.stateCharacteristic == characteristic) {
                Log2.log("removed state notify action");
                gateway.stateCharacteristic = null;
                return true;
            }
            if (event.type == GattEventType.Event_didChangedValueForCharacteristic) {
                // The value is captured when the event arrives and passed to NotifyValueTask.
                byte[] value = characteristic.getValue();
                this.gateway.connector.handler.postDelayed(new NotifyValueTask(action, value), 100);
            }


            BtDevice device = action.device;
            if (device instanceof ExtendedDevice && event.type == GattEventType.Event_didWriteValueForCharacteristic) {
                this.gateway.connector.handler.postDelayed(new WriteAckTask(action), 100);
            }
        }

        return false;
    }


    public EnableNotifyAction(BtDevice gateway, BtDevice device) {
        super(device);

        this.gateway = gateway;
    }

}
