package app.ui.devices.node;

import app.ui.devices.DeviceItem;

/**
 * Node of a single device (a unit without children).
 */
public class RootNode extends DeviceNode {
    public RootNode(DeviceItem item) {
        super(item);
    }
}
