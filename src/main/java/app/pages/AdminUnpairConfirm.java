package app.pages;

import android.content.DialogInterface;

import app.bluetooth.device.BooleanCallback;
import app.bluetooth.device.BtDevice;
import app.bluetooth.device.CloudUnpairRequest;
import app.core.bluetooth.Device;
import app.util.Log2;

import veldenia.ambi.ui.Casa;

/**
 * Confirms an administrative unpair from DevicePage's menu. The unpair key is fetched from the
 * cloud with the admin account (CloudUnpairRequest) and written to the device; the row is held
 * until the result arrives, and the result is then applied on the UI thread.
 */
public final class AdminUnpairConfirm implements DialogInterface.OnClickListener, BooleanCallback {
    public final DevicePage page;
    public final Device device;
    public final DeviceViewHolder item;

    public AdminUnpairConfirm(DevicePage page, Device device, DeviceViewHolder item) {
        this.page = page;
        this.device = device;
        this.item = item;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Only a Bluetooth device can be unpaired this way; any other reports failure at once.
        if (!device.hasDevice()) {
            onResult(false);
            return;
        }
        Log2.info(page + "admin unpair " + device);
        item.hold();
        if (page.bluetooth != null) {
            page.bluetooth.busy = true;
        }
        BtDevice btDevice = (BtDevice) device;
        CloudUnpairRequest request = new CloudUnpairRequest(btDevice, btDevice);
        request.callback = this;
        request.timeoutMillis = 15000;
        btDevice.enqueueAction(request);
    }

    /**
     * May run off the UI thread. The row is released and the connector freed on the UI thread,
     * and the list is reloaded to show the new pairing state.
     */
    @Override
    public final void onResult(boolean success) {
        Log2.info(page + (success ? "admin unpair success " : "admin unpair failed ") + device);
        page.devicesDirty = true;
        Casa.instance.runOnUiThread(new DisconnectTask(page, item, false));
    }
}
