package veldenia.ambi.gateway.cloud;

import app.bluetooth.device.BooleanCallback;
import app.util.Log2;

/**
 * The connection check of RigadoConnector.onStart. The Rigado cloud is only asked on demand, so
 * the result is only logged.
 */
public final class ConnectionStartTask implements BooleanCallback {
    public static final ConnectionStartTask INSTANCE = new ConnectionStartTask();

    @Override
    public void onResult(boolean connected) {
        Log2.info("Rigado connection at start: " + connected);
    }
}
