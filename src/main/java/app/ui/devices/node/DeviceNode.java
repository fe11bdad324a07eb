package app.ui.devices.node;

import app.ui.devices.DeviceItem;

/**
 * Node of the device tree that the device renderers draw; it carries the device shown in its row.
 */
public abstract class DeviceNode {
    public final DeviceItem item;

    protected DeviceNode(DeviceItem item) {
        this.item = item;
    }
}
