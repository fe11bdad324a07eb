/*
 * Completion callback for a hardware-config read: on success it stores the bytes the action read
 * as the connection device's payload, and on failure it only logs. For legacy-UUID devices the
 * config sits behind a leading byte that is stripped.
 */
package app.bluetooth.device;

import app.util.ErrorLog;

import app.util.Log2;
import app.util.UiUtils;

public final class RetrieveConfigCallback implements BooleanCallback {

    public final RetrieveConfigConnection connection;
    public final DeviceAction action;

    @Override
    public final void onResult(boolean success) {
        RetrieveConfigConnection connection = this.connection;
        DeviceAction action = this.action;
        StringBuilder builder;
        if (success) {
            if (action.device.legacyUuids) {
                // Example: data {5, 0x12, 0x34} gives the two-byte payload {0x12, 0x34}; null or
                // empty data, or any other first byte, gives null.
                if (action.data != null && action.data.length > 0 && action.data[0] == 5) {
                    connection.device.payload = new byte[action.data.length - 1];
                    System.arraycopy(action.data, 1, connection.device.payload, 0, action.data.length - 1);
                } else {
                    connection.device.payload = null;
                }
            } else {
                // Other devices keep the array as read, which may be null.
                connection.device.payload = action.data;
            }

            builder = ErrorLog.newBuilder("retrieveHardwareConfig accept ok for ");
            builder.append(connection.device);
            builder.append(" config=");
            builder.append(UiUtils.toHex(connection.device.payload));
            builder.append(" l=");
            builder.append(connection.device.payload != null ? connection.device.payload.length : 0);
            Log2.log(builder.toString());

        } else {
            builder = ErrorLog.newBuilder("retrieveHardwareConfig accept false for ");
            builder.append(connection.device);
            Log2.log(builder.toString());

        }
    }

    public RetrieveConfigCallback(RetrieveConfigConnection conn, DeviceAction action) {

        this.connection = conn;
        this.action = action;
    }
}
