package app.pages;

import app.bluetooth.device.BooleanCallback;
import app.control.Network2;
import app.control.Unit;

import veldenia.ambi.ui.Casa;

/**
 * Result of one direct unpair from DevicePage. network and unit are the values the device had
 * before unpairing: on success the unit leaves its network, which is then synchronized. In every
 * case the queue moves on through UnpairFinishTask on the UI thread.
 */
public final class FirmwareResultCallback implements BooleanCallback {
    public final DevicePage.UnpairTask task;
    public final Network2 network;
    public final Unit unit;

    public FirmwareResultCallback(DevicePage.UnpairTask task, Network2 network, Unit unit) {
        this.task = task;
        this.network = network;
        this.unit = unit;
    }

    @Override
    public final void onResult(boolean success) {
        if (success && unit != null && network != null) {
            unit.dispose();
            network.notifyChanged();
            network.exportAndSync();
        }
        Casa.instance.runOnUiThread(new UnpairFinishTask(task, success));
    }
}
