package app.bluetooth.device;

/**
 * Single-method callback that reports success or failure, so it can be given as a lambda.
 */
public interface BooleanCallback {
    void onResult(boolean result);
}
