package app.ui.devices.node;

/**
 * The only node of a device list without units; EmptyViewRenderer shows the empty note for it. It
 * carries no device.
 */
public class EmptyNode extends DeviceNode {
    public EmptyNode() {
        super(null);
    }
}
