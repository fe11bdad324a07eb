package app.control;

import app.bluetooth.device.BooleanCallback;

/**
 * End of the key update that setCurrentNetworkHelper starts when site keys are missing. Once the
 * keys are on the network, the caller is told the network is ready; a failed update leaves it
 * without the keys and the caller is not told.
 */
public final class SyncCompleteCallback implements BooleanCallback {
    public final ControlSetHelper caller;
    public final Network2 network;

    public SyncCompleteCallback(ControlSetHelper caller, Network2 network) {
        this.caller = caller;
        this.network = network;
    }

    @Override
    public final void onResult(boolean success) {
        if (success) {
            caller.onReady(network);
        }
    }
}
