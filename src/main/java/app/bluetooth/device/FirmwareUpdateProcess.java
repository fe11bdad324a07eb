/*
 * Runs an over-the-air firmware update of one BtDevice as a chain of queued DeviceActions. start
 * obtains a FirmwarePackage from the domain cache, from the domain's fetchFirmware, or from a
 * cloud endpoint chosen by vendor, addon, profile and grade. begin then enables notifications on
 * the OTA characteristic, and once the descriptor write is confirmed it queues a
 * PrepareUpdateTask. The package's blocks are loaded one at a time through blockIndex and
 * consumeNextBlock, and consumeNotifyValue decodes the two-byte notifications the device answers
 * with. The active, started, useVendorOffset, blockIndex and block fields are shared with those
 * tasks, and every stage is reported on the UI thread through notifyProgress.
 */
package app.bluetooth.device;

import android.bluetooth.BluetoothGattDescriptor;

import veldenia.ambi.gateway.bluetooth.BluetoothConnector;
import veldenia.ambi.gateway.cloud.CloudConnector;
import veldenia.ambi.model.Domain;

import app.core.bluetooth.Device;
import app.cloud.request.ResultCode;
import app.control.FirmwareGrade;
import app.control.FirmwarePackage;
import app.control.FixtureInfo;

import app.util.ByteReader;
import app.util.Log2;
import app.util.UiUtils;

import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class FirmwareUpdateProcess {

    public final FirmwareGrade grade;
    public FirmwareUpdateListener pendingStep;
    /**
     * The notification-enabling action built by begin; cancel sends its rollback through it.
     */
    public DeviceAction task;
    public TimerTask timeoutTask;
    /**
     * Set by start and cleared by fail and cancel; begin and the descriptor handler check it, so a
     * cancelled process queues no further step.
     */
    public boolean active;
    /**
     * While false, cancel also writes the rollback command.
     */
    public boolean started;
    public final boolean addon;
    public final boolean vendor;
    public int retryCount;
    public FirmwarePackage firmware;
    public final FixtureInfo profile;
    public BtDevice device;
    public boolean completed;
    public Timer timer;
    /**
     * Chosen from the prepare reply (65535 sets it, 65530 clears it); when false, consumeNextBlock
     * overwrites each block's first four bytes with a checksum.
     */
    public boolean useVendorOffset;
    /**
     * Set by the network upgrade (NetworkUpgradePage, AnalysisStarter): the device analyses the new
     * image itself after the last block, so the end is reported as FirmwareUpdateProcessVerifying
     * instead of FirmwareUpdateStageCompleted and the page waits longer before it looks at the
     * device again.
     */
    public boolean analysisOnly;

    /**
     * Current block and its index into firmware.blocks; block becomes null once blockIndex reaches
     * blockCount.
     */
    public ByteReader block;
    public int blockIndex;

    @Override
    public String toString() {
        // Prefix for every log line here; it carries no device or state detail.
        return "UpdateProcess: ";
    }

    /**
     * Posts the stage and progress to the domain's UI thread through a DelayChangeHandler, so it
     * may be called from any thread.
     */
    public final void notifyProgress(FirmwareUpdateEvent stage, float progress) {
        this.device.connector.domain.casa.runOnUiThread(new DelayChangeHandler(this, stage, progress));
    }

    /**
     * Clears active before rolling back, so handlers that check it stop queuing work, then reports
     * Failed with progress 1.
     */
    public void fail(DeviceAction act) {
        Log2.debug(this + "failed");
        active = false;
        rollback(act);
        notifyProgress(FirmwareUpdateEvent.FirmwareUpdateStageFailed, 1f);
    }

    /**
     * Sends the single-byte command 6 without waiting for a response; a null action, or a missing
     * characteristic, Android device or gatt, makes it a no-op.
     */
    public final void rollback(DeviceAction act) {
        if (act == null) {
            return;
        }
        synchronized (act.device) {
            if (act.characteristic != null && act.device.device != null && act.device.gatt != null) {
                Log2.debug(this + "rollback");
                act.characteristic.setWriteType(1); // WRITE_TYPE_NO_RESPONSE
                byte[] data = new byte[]{6};
                if (device.gatt != null) {
                    if (act.characteristic.setValue(data)) {
                        device.gatt.writeCharacteristic(act.characteristic);
                    }
                }
            }
        }
    }

    /**
     * Loads firmware.blocks[blockIndex] into block, or sets block to null past the last index.
     */
    public void consumeNextBlock() {
        if (blockIndex < firmware.blockCount) {
            byte[] raw = firmware.blocks.get(blockIndex);
            block = new ByteReader(raw);
            if (!useVendorOffset) {
                // In the checksummed layout, bytes 4 onward are summed and the result is stored
                // little-endian in bytes 0 to 3; for example, crc 0x11223344 becomes 44 33 22 11.
                int crc = UiUtils.checksum(0, block.getBytes(), 4, block.size() - 4);
                for (int i = 0; i < 4; i++) {
                    block.getBytes()[i] = (byte)(crc >> (i * 8) & 255);
                }
            }
            return;
        }
        Log2.debug(this + "consumeNextBlock: No more blocks to send");
        block = null;
    }
    /**
     * Accepts only a value-changed notification on the task's characteristic; offset[0] becomes
     * the little-endian value of a two-byte payload (05 00 gives 5, FF FF gives 65535), or -1 for
     * any other length, and is left untouched when the event is rejected.
     */
    public boolean consumeNotifyValue(DeviceAction task, GattEvent event, int[] offset) {
        boolean success = false;
        if (event.characteristic == task.characteristic && event.type == GattEventType.Event_didChangedValueForCharacteristic) {
            success = true;
            offset[0] = -1;
            byte[] raw = event.characteristic.getValue();
            if (raw.length == 2) {
                offset[0] = (raw[0] & 255) | ((raw[1] & 255) << 8);
            }
        }
        Log2.debug(this + "consumeNotifyValue " + offset[0] + " " + success);
        return success;
    }
    /**
     * Stops the process without a Failed report; pendingStep is dropped and, unless started is
     * set, the rollback command goes out through task.
     */
    public void cancel() {
        active = false;
        pendingStep = null;

        if (!started) {
            rollback(task);
        }
    }

    public void onTimeout(DeviceAction act) {
        Log2.debug(this + "timeout");
        fail(act);
    }

    /**
     * Each path ends in begin, in fetchFirmware, in a call to FirmwareDownloadCallback (made
     * directly with ResultFailed when the device has no fixture), or in fail when no Android
     * device is found.
     */
    public void start() {
        Log2.debug(this + "start");
        active = true;
        // A BtDevice with no Android device is replaced by the connector's device at the same
        // address, if the connector is open and has one.
        if (device.device == null && device.connector != null && !device.connector.closed) {
            BtDevice real = device.connector.getDevice(device.getAddress2());
            if (real != null) {
                device = real;
            }
        }
        if (device.device != null) {
            ResultCode code = ResultCode.ResultFailed;
            notifyProgress(FirmwareUpdateEvent.FirmwareUpdateStageDownloading, 0f);
            CloudConnector cloud = device.connector.domain.cloudConnector;
            FirmwareDownloadCallback act = new FirmwareDownloadCallback(this);
            // vendor is checked before addon, so it wins when both are set.
            if (vendor) {
                FixtureInfo fix = device.getFixture();
                if (fix == null) {
                    act.onResult(code, null);
                } else {
                    cloud.getWithChannel("fixture/" + fix.id + "/vendor_firmware_image", "loadVendorFirmware", 1, act);
                }
            } else if (addon) {
                FixtureInfo fix = device.getFixture();
                if (fix == null) {
                    act.onResult(code, null);
                } else {
                    // cpu and grade are sent as ordinals, so reordering CpuType or FirmwareGrade
                    // constants changes what the cloud receives.
                    cloud.getWithChannel("fixture/" + fix.id + "/addon_firmware_image?currentVersion=" + device.firmware + "&cpu=" + device.getCpuType().ordinal() + "&grade=" + device.getFirmwareGrade().ordinal() + "&address=" + device.getAddress2().toText(), "loadAddonFirmware", 1, act);
                }
            } else {
                boolean noReset = false;
                // For firmware 3072 and above, noReset holds when there is no profile and the
                // grade is either FirmwareGradeExtendedUpgrade or the device's current grade;
                // below 3072 it stays false.
                if (device.firmware >= 3072) {
                    if (profile != null || grade != FirmwareGrade.FirmwareGradeExtendedUpgrade && device.getFirmwareGrade() != grade) {
                        noReset = false;
                    } else {
                        noReset = true;
                    }
                }

                if (noReset) {
                    // A cached package is used only if it meets the fixture's minimum: for Regular
                    // the min version, for Extended the larger of that and fallbackVersion
                    // (minimum 10 with fallback 12 requires 12). Other grades, a missing fixture
                    // or an older cache go to fetchFirmware.
                    FirmwarePackage cached = device.connector.domain.getFirmwarePackage(grade);
                    if (cached != null) {
                        if (grade == FirmwareGrade.FirmwareGradeRegular && device.getFixture() != null && cached.version >= device.getFixture().getMinVersion()) {
                            begin(cached);
                            return;
                        } else if (grade == FirmwareGrade.FirmwareGradeExtended && device.getFixture() != null) {
                            int current = cached.version;
                            FixtureInfo fix = device.getFixture();
                            int minimum = fix.getMinVersion();
                            if (minimum < fix.fallbackVersion) {
                                minimum = fix.fallbackVersion;
                            }

                            if (current >= minimum) {
                                begin(cached);
                                return;
                            }
                        }
                    }

                    Domain dom = device.connector.domain;
                    // The fetched package is delivered to a SceneSelectionListener that holds this
                    // process.
                    SceneSelectionListener listener = new SceneSelectionListener(this);
                    dom.fetchFirmware(grade, listener);
                    return;
                }

                if (profile != null) {
                    FixtureInfo fix = device.getFixture();
                    if (fix == null) {
                        act.onResult(code, null);
                    } else {
                        cloud.getWithChannel("fixture/" + profile.id + "/changeconfig/" + fix.id + '/' + device.firmware + "?address=" + device.getAddress2().toText() + "&grade=" + device.getFirmwareGrade().ordinal() + "&cpu=" + device.getCpuType().ordinal(), "loadProfile", 1, act);
                    }
                } else {
                    FixtureInfo fix = device.getFixture();
                    if (fix == null) {
                        act.onResult(code, null);
                    } else {
                        cloud.getWithChannel("fixture/" + fix.id + "/firmware/" + device.firmware + "?cpu=" + device.getCpuType().ordinal() + "&currentGrade=" + device.getFirmwareGrade().ordinal() + "&grade=" + grade.ordinal() + "&address=" + device.getAddress2().toText(), "loadFirmware", 1, act);
                    }
                }
            }
        } else {
            // task is still null here unless begin ran earlier, and rollback ignores null.
            fail(task);
        }
    }
    /**
     * Stores the package and reports Connecting even when the process is no longer active, then
     * queues an action that subscribes to OTA notifications with a 20000 ms timeout.
     */
    public void begin(FirmwarePackage cached) {
        firmware = cached;
        notifyProgress(FirmwareUpdateEvent.FirmwareUpdateStageConnecting, 0f);
        if (!active) {
            return;
        }
        task = (new DeviceAction(device) {

            @Override
            public void onTimeout(DeviceAction act) {
                FirmwareUpdateProcess.this.onTimeout(act);
            }
            @Override
            public void run(DeviceAction act) {
                Log2.debug(this + " connect apply");
                act.characteristic = act.device.getCharacteristic(BluetoothConnector.otaCharacteristicUuid);
                boolean accepted = false;
                synchronized (act.device) {
                    // Notifications are enabled locally and then on the device by writing
                    // ENABLE_NOTIFICATION_VALUE to the standard 0x2902 client configuration
                    // descriptor; only the first matching descriptor is tried.
                    if (act.characteristic != null && act.device.gatt != null && act.device.gatt.setCharacteristicNotification(act.characteristic, true)) {
                        Iterator<BluetoothGattDescriptor> it = act.characteristic.getDescriptors().iterator();
                        while (true) {
                            if (!it.hasNext()) {
                                break;
                            }
                            BluetoothGattDescriptor descriptor = it.next();
                            if (descriptor.getUuid().toString().equals("00002902-0000-1000-8000-00805f9b34fb")) {
                                act.descriptor = descriptor;
                                if (descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) && act.device.gatt.writeDescriptor(descriptor)) {
                                    accepted = true;
                                }
                                break;
                            }
                        }
                    }
                }

                // If either step could not be issued, no descriptor event will arrive, so the
                // action removes itself and fails the process.
                if (!accepted) {
                    act.device.removeAction(act, true);
                    FirmwareUpdateProcess.this.fail(act);
                }
            }

            @Override
            public boolean onEvent(DeviceAction act, GattEvent event) {
                // The confirmation is matched by descriptor identity; PrepareUpdateTask reuses
                // this action's characteristic and extra and is queued only while active, but the
                // event is consumed either way.
                if (act.descriptor != null && act.descriptor == event.descriptor && event.type == GattEventType.Event_didUpdateNotificationStateForCharacteristic) {
                    Log2.debug(FirmwareUpdateProcess.this + "written descriptor");
                    if (active) {
                        notifyProgress(FirmwareUpdateEvent.FirmwareUpdateStageUploading, 0f);
                        DeviceAction prepare = new PrepareUpdateTask(FirmwareUpdateProcess.this, act.device);
                        prepare.characteristic = act.characteristic;
                        prepare.extra = act.extra;
                        prepare.timeoutMillis = 20000;
                        prepare.device.enqueueAction(prepare);
                    }
                    return true;
                }
                return false;
            }
        });
        task.timeoutMillis = 20000;
        device.enqueueAction(task);
    }
    /**
     * The Device is cast to BtDevice, so any other Device type throws ClassCastException here.
     */
    public FirmwareUpdateProcess(Device targetDevice, FixtureInfo profile, FirmwareGrade grade, boolean addon, boolean vendor) {
        this.device = (BtDevice)targetDevice;
        this.profile = profile;
        this.grade = grade;
        this.addon = addon;
        this.vendor = vendor;
    }
}
