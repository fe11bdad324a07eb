package app.ui.devices.node;

import app.ui.devices.DeviceItem;

import java.util.List;

/**
 * Node of a group of units, drawn by GroupUnitRenderer with its children in a nested grid.
 */
public class ParentNode extends DeviceNode {
    public final List<DeviceNode> children;

    public ParentNode(DeviceItem item, List<DeviceNode> children) {
        super(item);
        this.children = children;
    }
}
