package app.ui.devices.node;

import app.ui.devices.DeviceItem;

/**
 * Node of the nearby units cell, drawn by NearbyUniRenderer.
 */
public class UnitNode extends DeviceNode {
    public UnitNode(DeviceItem item) {
        super(item);
    }
}
