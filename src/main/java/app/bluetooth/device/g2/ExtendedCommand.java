package app.bluetooth.device.g2;

import app.control.ValueRef;

/**
 * A command for an extended gateway: its type, the session it belongs to and its payload.
 */
public class ExtendedCommand {
    public DimmerType type;
    public int sessionId;
    public ValueRef payload;
}
