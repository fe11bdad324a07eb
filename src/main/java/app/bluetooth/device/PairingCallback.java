package app.bluetooth.device;

import app.control.Unit;

/**
 * Ends an unpair: on success the unit loses its device, then the caller's callback hears the
 * result.
 */
public final class PairingCallback implements BooleanCallback {
    public final Unit unit;
    public final BooleanCallback callback;

    public PairingCallback(Unit unit, BooleanCallback callback) {
        this.unit = unit;
        this.callback = callback;
    }

    @Override
    public void onResult(boolean success) {
        if (success && unit != null) {
            unit.setDevice(null);
        }
        if (callback != null) {
            callback.onResult(success);
        }
    }
}
