package app.ui.devices.node;

import app.ui.devices.DeviceItem;

/**
 * Node of the "all lamps" cell that switches every unit of the network, drawn by AllUnitRenderer.
 */
public class GroupNode extends DeviceNode {
    public GroupNode(DeviceItem item) {
        super(item);
    }
}
