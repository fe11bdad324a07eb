package app.bluetooth.device;

/**
 * Receives the value a device answered, or null when there was no answer.
 */
public interface ResponseCallback {
    void onResponse(byte[] value);
}
