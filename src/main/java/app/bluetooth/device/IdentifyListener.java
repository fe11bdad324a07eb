package app.bluetooth.device;

import app.control.Unit;

/**
 * Told when a unit identified itself (see IdentifyType).
 */
public interface IdentifyListener {
    void onIdentified(Unit unit, IdentifyType type);
}
