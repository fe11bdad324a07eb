package veldenia.ambi.gateway.cloud;

import android.content.DialogInterface;

import app.bluetooth.device.BooleanCallback;
import app.control.AppHandlers;

/**
 * Retry button of the Rigado connector's "no internet connection" alert: checks the connection
 * again for the same callback.
 */
public final class RigadoRetryHandler implements DialogInterface.OnClickListener {
    /**
     * Milliseconds between the button press and the new check.
     */
    public static final long RETRY_DELAY = 500;

    public final RigadoConnector connector;
    public final BooleanCallback callback;

    public RigadoRetryHandler(RigadoConnector connector, BooleanCallback callback) {
        this.connector = connector;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Checked once the closing alert is gone: an alert with the same tag that is still shown
        // would stand in for the new one and then close.
        AppHandlers.mainHandler.postDelayed(() -> connector.checkConnection(callback), RETRY_DELAY);
    }
}
