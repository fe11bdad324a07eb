package app.bluetooth.device;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * A GATT callback as an object: its kind, the characteristic or descriptor it concerns and the
 * GATT status (0 is success).
 */
public class GattEvent {
    public final GattEventType type;
    public BluetoothGattCharacteristic characteristic;
    public BluetoothGattDescriptor descriptor;
    public int status;

    public GattEvent(GattEventType type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "GattEvent(" + type + ", " + (characteristic != null ? characteristic.getUuid() : descriptor != null ? descriptor.getUuid() : null)
                + ", status=" + status + ")";
    }
}
