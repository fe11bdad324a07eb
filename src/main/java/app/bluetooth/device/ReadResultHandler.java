package app.bluetooth.device;

/**
 * Ends a read request: the value read becomes its result (null on failure) and its callback
 * hears whether the read succeeded.
 */
public final class ReadResultHandler implements BooleanCallback {
    public final DeviceAction request;

    public ReadResultHandler(DeviceAction request) {
        this.request = request;
    }

    @Override
    public void onResult(boolean success) {
        request.result = success ? request.data : null;
        if (request.callback != null) {
            request.callback.onResult(success);
        }
    }
}
