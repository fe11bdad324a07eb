package app.pages;

import androidx.appcompat.app.AlertDialog;
import android.app.Dialog;

import java.util.List;

import app.bluetooth.device.BooleanCallback;
import app.bluetooth.device.beacon.Beacon;
import app.util.Log2;
import app.util.UiUtils;

import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

/**
 * Result of adding one upgraded beacon to NetworkSetupPage's network. On the UI thread the beacon
 * leaves the list, the dialog shows how many of total are done, and the next beacon is added.
 */
public final class AddDeviceResultCallback implements BooleanCallback, Runnable {
    public final NetworkSetupPage page;
    public final List<Beacon> list;
    public final UiUtils.DialogHandle handle;
    public final int total;
    public final Beacon beacon;

    public AddDeviceResultCallback(NetworkSetupPage page, List<Beacon> list, UiUtils.DialogHandle handle, int total, Beacon beacon) {
        this.page = page;
        this.list = list;
        this.handle = handle;
        this.total = total;
        this.beacon = beacon;
    }

    @Override
    public final void onResult(boolean success) {
        Log2.debug(page + (success ? " added " : " failed to add ") + beacon);
        Casa.instance.runOnUiThread(this);
    }

    @Override
    public final void run() {
        synchronized (list) {
            list.remove(beacon);
        }
        Dialog dialog = handle != null ? handle.getDialog() : null;
        if (dialog instanceof AlertDialog) {
            // Example: 5 devices with 2 left shows "3 of 5".
            ((AlertDialog) dialog).setMessage(UiUtils.formatString(Casa.instance,
                    R.string.more_network_setup_adding_devices, total - list.size(), total));
        }
        page.applyToDevices(list, total, handle);
    }
}
