package app.pages;

import android.content.DialogInterface;

import app.control.Network2;
import app.core.bluetooth.Device;

/**
 * OK on DevicePage's "unit requires a firmware update" alert: opens the update page for the
 * device with its current firmware grade, anchored like the menu entries.
 */
public final class FirmwareUpdateClickListener implements DialogInterface.OnClickListener {
    public final DevicePage page;
    public final Device device;
    public final Network2 network;
    public final DeviceViewHolder item;

    public FirmwareUpdateClickListener(DevicePage page, Device device, Network2 network, DeviceViewHolder item) {
        this.page = page;
        this.device = device;
        this.network = network;
        this.item = item;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        page.openUpdatePage(device, null, device.getFirmwareGrade(), item, false, false, false);
    }
}
