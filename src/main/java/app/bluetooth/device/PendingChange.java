package app.bluetooth.device;

import app.control.Scene;
import app.control.Unit;
import app.control.ValueRef;

/**
 * A unit state waiting to go out on a gateway link; a newer state for the same unit replaces
 * value and scene.
 */
public class PendingChange {
    public final Unit unit;
    public ValueRef value;
    public Scene scene;

    public PendingChange(Unit unit, ValueRef value, Scene scene) {
        this.unit = unit;
        this.value = value;
        this.scene = scene;
    }
}
