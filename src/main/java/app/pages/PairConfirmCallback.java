package app.pages;

import app.bluetooth.device.BooleanCallback;
import app.control.Network2;
import app.core.bluetooth.Device;
import app.util.Log2;

/**
 * Answer to the trust warning before a device is paired from the nearby devices page. Once the
 * user agrees and the firmware fits, a pairing task is queued; pairings run one at a time, and
 * each finished task starts the next one (the task's callback).
 */
public final class PairConfirmCallback implements BooleanCallback {
    public final DevicePage page;
    public final Device device;
    public final DeviceViewHolder item;
    public final Network2 network;

    public PairConfirmCallback(DevicePage page, Device device, DeviceViewHolder item, Network2 network) {
        this.page = page;
        this.device = device;
        this.item = item;
        this.network = network;
    }

    @Override
    public final void onResult(boolean confirmed) {
        DevicePage page = this.page;
        if (!confirmed || network == null || !page.checkFirmwareSupported(device, network, item)) {
            page.busyDevices.remove(device);
            return;
        }
        final DevicePage.PairTask task = page.new PairTask(device, item, network, false);
        task.callback = () -> startNext(task);
        boolean startNow;
        synchronized (page.pairQueue) {
            page.pairQueue.add(task);
            startNow = page.pairQueue.size() == 1;
        }
        Log2.info(page + " queue pair " + device + " start=" + startNow);
        if (startNow) {
            task.startPair();
        }
    }

    /**
     * Takes the finished task off the queue and starts the next one; with none left the
     * connector is free again and the list is reloaded.
     */
    public final void startNext(DevicePage.PairTask done) {
        DevicePage page = this.page;
        DevicePage.PairTask next;
        synchronized (page.pairQueue) {
            page.pairQueue.remove(done);
            next = page.pairQueue.isEmpty() ? null : page.pairQueue.get(0);
        }
        page.busyDevices.remove(done.device);
        if (next != null) {
            next.startPair();
        } else {
            if (page.bluetooth != null) {
                page.bluetooth.busy = false;
            }
            page.lastRefreshTime = 0L;
            page.reloadDevices();
        }
    }
}
