package app.bluetooth.device;

/**
 * Receives the bytes a request read, or null when it failed.
 */
public interface ByteArrayCallback {
    void onValue(byte[] value);
}
