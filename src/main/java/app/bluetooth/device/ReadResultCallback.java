package app.bluetooth.device;

import app.bluetooth.device.g2.DimmerType;
import app.control.Unit;

/**
 * Receives the answer to a read the Loader sent to a unit: the unit, the kind of command that
 * was answered and the answer's bytes.
 */
public interface ReadResultCallback {
    void onResult(Unit unit, DimmerType type, byte[] data);
}
