package app.bluetooth.device;

/**
 * An extended gateway device acknowledged a state frame: states that came in meanwhile go out.
 */
public final class WriteAckTask implements Runnable {
    public final DeviceAction action;

    public WriteAckTask(DeviceAction action) {
        this.action = action;
    }

    @Override
    public void run() {
        BluetoothGateway gateway = action.device.link;
        if (gateway != null) {
            gateway.flushStateChanges();
        }
    }
}
