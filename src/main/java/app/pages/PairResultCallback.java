package app.pages;

import android.widget.Toast;

import app.bluetooth.device.BooleanCallback;
import app.util.Log2;

import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

/**
 * Result of pairing a device from the nearby devices page, handled on the UI thread: the row is
 * released (it shows the device's new state), a failure is told in a toast, and the queue moves
 * on through the task's callback.
 */
public final class PairResultCallback implements BooleanCallback {
    public final DevicePage.PairTask task;

    public PairResultCallback(DevicePage.PairTask task) {
        this.task = task;
    }

    @Override
    public final void onResult(final boolean success) {
        final DevicePage.PairTask task = this.task;
        Casa.instance.runOnUiThread(() -> {
            Log2.info("pair " + task.device + " to " + task.unit + " success=" + success);
            task.item.release();
            if (!success) {
                Toast.makeText(Casa.instance, R.string.pairing_failed, Toast.LENGTH_LONG).show();
            }
            if (task.callback != null) {
                task.callback.run();
            }
        });
    }
}
