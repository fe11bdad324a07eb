package app.pages;

import android.content.DialogInterface;

import app.bluetooth.device.BooleanCallback;
import app.core.bluetooth.Device;
import app.util.UiUtils;

import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

/**
 * Asks whether to update the firmware of one device (the gear of a network upgrade). It runs on
 * the UI thread, so a timer posts it there (UiTimerTask3); the answer goes to callback, OK as true
 * and cancel as false.
 */
public final class GearScreen implements Runnable, DialogInterface.OnClickListener {
    public final Casa activity;
    public final Device device;
    public final BooleanCallback callback;

    public GearScreen(Casa activity, Device device, BooleanCallback callback) {
        this.activity = activity;
        this.device = device;
        this.callback = callback;
    }

    public static void showFirmwareUpdate(Casa activity, Device device, BooleanCallback callback) {
        activity.runOnUiThread(new GearScreen(activity, device, callback));
    }

    @Override
    public final void run() {
        UiUtils.showAlert(activity, "GearScreen", UiUtils.getString(activity, R.string.btn_updateFirmware),
                device.name(), R.string.btn_ok, this, R.string.btn_cancel, this);
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        UiUtils.dialogShown = false;
        if (callback != null) {
            callback.onResult(which == DialogInterface.BUTTON_POSITIVE);
        }
    }
}
