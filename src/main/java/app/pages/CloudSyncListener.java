/*
 * Continues a network update after a boolean step. Failure goes to the updater's onFailed. Success
 * first checks whether the update needs Bluetooth, then reports success to the updater's callback
 * and either stages the scanned key list on its network or cancels it. Finally it shows a sync
 * dialog and schedules KeyStoreSyncTask one second later. The updater's fields scanResult,
 * pending, device and callback carry the shared state.
 */
package app.pages;

import veldenia.sylvania.R;

import app.bluetooth.device.BooleanCallback;
import app.control.FixtureType;
import app.control.KeyList;
import app.control.Unit;
import app.control.Network2;

import app.util.Log2;
import app.util.UiUtils;

public final class CloudSyncListener implements BooleanCallback {

    public final NetworkUpdater owner;

    @Override
    public void onResult(final boolean success) {
        final NetworkUpdater owner = this.owner;
        if (success) {
            if (owner.scanResult != null) {
                // Bluetooth is needed once an addressable unit is not battery powered
                boolean hasBatteryDevices = false;
                // The loop stops at the first addressable unit whose fixture type is neither
                // battery switch nor battery sensor; non-addressable units never set the flag.
                for (final Unit unit : owner.device.getUnitList()) {
                    if (!unit.isAddressable())
                        continue;
                    final FixtureType type = unit.fixtureType.type;
                    if (type != FixtureType.FixtureTypeBatterySwitch &&
                            type != FixtureType.FixtureTypeBatterySensor) {
                        hasBatteryDevices = true;
                        break;
                    }
                }

                if (hasBatteryDevices) {
                    owner.pending = true;
                    // With no Bluetooth adapter only the dialog appears and the method stops: no
                    // callback, no key list staging, no sync task, while pending stays true.
                    if (owner.device.controller.bluetoothAdapter == null) {
                        owner.showDialog(R.string.msg_updateNeedsBluetooth,
                                R.string.btn_ok, -1, false,
                                new DismissClickListener(owner));
                        return;
                    }
                }
            }

            Log2.debug(owner + " syncWithCloud");
            if (owner.callback != null)
                owner.callback.onResult(true);
            final KeyList scanResult = owner.scanResult;
            if (scanResult != null) {
                // A pending result waits for the units (keyStorePending); cancel commits any other.
                if (owner.pending) {
                    final KeyStoreSyncCallback syncCallback = new KeyStoreSyncCallback(owner);
                    // A pending but inactive key list is neither staged nor cancelled.
                    if (scanResult.active) {
                        Log2.debug(scanResult + " commitPhaseOne: " + scanResult.network);
                        scanResult.commitCallback = syncCallback;
                        final Network2 network = scanResult.network;
                        network.keyStorePending = scanResult;
                        // nextGeneration runs on the 2000th commit and on every one after
                        // it.
                        if (++scanResult.commitCount >= 2000)
                            network.nextGeneration();
                        scanResult.network.notifyChanged();
                    }
                } else
                    scanResult.cancel();
            }
            owner.showDialog(R.string.msg_synchronizingNetworkWithCloud, -1, -1, true, null);
            // KeyStoreSyncTask is posted on the updater's activity and runs 1000 ms after the sync
            // dialog is shown.
            UiUtils.postDelayed(owner.activity(), new KeyStoreSyncTask(owner), 1000);
        } else
            owner.onFailed();
    }

    public CloudSyncListener(final NetworkUpdater owner) {
        this.owner = owner;
    }
}
