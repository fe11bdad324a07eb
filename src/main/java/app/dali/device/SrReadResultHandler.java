/*
 * Forwards a finished SR read to the ReadCallback, passing the loader's success flag and the
 * reader as info; with no callback the result is dropped.
 */
package app.dali.device;

import app.bluetooth.device.Loader;

public final class SrReadResultHandler implements Loader.LoadListener {
    public final PhilipsSrReader reader;
    public final ReadCallback callback;

    public SrReadResultHandler(PhilipsSrReader reader, ReadCallback callback) {
        this.reader = reader;
        this.callback = callback;
    }

    @Override
    public final void onLoaded(Loader l) {
        PhilipsSrReader r = this.reader;
        ReadCallback callback = this.callback;
        if (callback != null) {
            callback.onReadComplete(l.success, r);
        }
    }
}
