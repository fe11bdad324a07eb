package app.dali.device;

import app.bluetooth.device.Loader;

/**
 * Reads a DALI device's values through the device's requests and keeps each value in the device
 * (putValue), telling the listener of it. done is set when a read ends, updated as soon as a
 * value came in. The subclasses read the vendor kinds (DALI-2 banks, Philips SR).
 */
public abstract class DataSink {
    public final DaliDevice device;
    public DeviceListener listener;
    /** The request the reads are queued on, until finish. */
    public Loader request;
    public boolean done;
    public boolean updated;
    public Runnable onProgress;
    public Runnable onError;

    public DataSink(DaliDevice device) {
        this.device = device;
    }

    public abstract void readEnergyCounters(Runnable onReadComplete);

    public abstract void readGearDetails(Runnable onReadComplete);

    /** Devices without lamp details complete at once. */
    public void readLampDetails(Runnable onReadComplete) {
        done = true;
        if (onReadComplete != null) {
            onReadComplete.run();
        }
    }

    /**
     * A new request at the end of the bus queue, kept as the current one: each read runs on its
     * own request, since the end of a bank read (DaliReadDone) ends the request it is on.
     */
    public Loader newLoader() {
        request = device.loader.startRead(false, null);
        return request;
    }

    /**
     * Ends the reads queued on l and on the requests newLoader made since: done is set and
     * onReadComplete runs once the last of them is through. The next newLoader starts afresh.
     */
    public void finish(Loader l, Runnable onReadComplete) {
        (request != null ? request : l).setCompletion(new ReadCompleteCallback(this, onReadComplete));
        request = null;
    }

    /**
     * Keeps value under key in the device (null removes it) and tells the listener; label names
     * the row, null for the key's own label.
     */
    public void putValue(String key, Object value, String label) {
        if (device.setField(value, key)) {
            device.setMode(true);
        }
        updated = true;
        if (onProgress != null) {
            onProgress.run();
        }
        DeviceListener l = listener;
        if (l != null) {
            l.onDeviceText(device, key, value, label);
        }
    }

    public void setOnProgress(Runnable onProgress) {
        this.onProgress = onProgress;
    }

    public void setOnError(Runnable onError) {
        this.onError = onError;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + device + ")";
    }
}
