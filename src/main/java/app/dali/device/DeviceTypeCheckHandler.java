/*
 * Records from one loader result whether the device supports device type dtNumber. If supported,
 * the type is added to the device and "DT" plus the number is appended to the shared log builder;
 * any other outcome removes the type. The listener hears only about additions, and the loader is
 * closed and flushed in every case.
 */
package app.dali.device;

import app.bluetooth.device.Loader;
import app.util.Log2;
import app.util.UiUtils;

public final class DeviceTypeCheckHandler implements Loader.LoadListener {
    public final int dtNumber;
    public final StringBuilder log;
    public final DaliDevice device;
    public final DeviceListener listener;

    public DeviceTypeCheckHandler(int dtNumber, StringBuilder log, DaliDevice device, DeviceListener listener) {
        this.dtNumber = dtNumber;
        this.log = log;
        this.device = device;
        this.listener = listener;
    }

    @Override
    public final void onLoaded(Loader l) {
        int dtNumber = this.dtNumber;
        StringBuilder sb = this.log;
        DaliDevice device = this.device;
        DeviceListener listener = this.listener;

        boolean isType = false;
        int status = l.status;
        byte[] data = l.getData();
        // Status 0 means supported. Another status of at most 1 with reply bytes means not
        // supported, and anything else is logged as an error, but both of these still remove the
        // type.
        if (status == 0) {
            isType = true;
            Log2.debug("Check DT" + dtNumber + ": supported [v:" + UiUtils.toHex(data) + "]");
            sb.append("DT").append(dtNumber);
        } else if (status <= 1 && data != null && data.length != 0) {
            Log2.debug("Check DT" + dtNumber + ": not supported");
        } else {
            Log2.debug("ERR checking DT" + dtNumber);
        }
        String s = String.valueOf(dtNumber);
        if (isType) {
            if (device != null) {
                device.addType(s);
                if (listener != null) {
                    listener.onDeviceValue(device, "device_type", device.getDeviceType());
                }
            }
        } else if (device != null) {
            device.removeType(s);
        }
        l.close();
        l.flush();
    }
}
