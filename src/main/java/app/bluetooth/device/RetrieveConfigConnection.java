package app.bluetooth.device;

/**
 * Reads a device's hardware configuration into its payload (RetrieveConfigCallback). The
 * connector starts one for each device that advertises GattDevice.FLAG_HARDWARE_CONFIG.
 */
public class RetrieveConfigConnection {
    public final BtDevice device;

    public RetrieveConfigConnection(BtDevice device) {
        this.device = device;
    }

    /**
     * Queues the read (status characteristic; legacy devices: command 09 first) and tells done
     * whether it succeeded.
     */
    public void retrieve(final BooleanCallback done) {
        final ReadCharacteristicRequest request = new ReadCharacteristicRequest(device, device);
        final RetrieveConfigCallback store = new RetrieveConfigCallback(this, request);
        request.callback = success -> {
            store.onResult(success);
            device.maybeCloseGatt();
            if (done != null) {
                done.onResult(success);
            }
        };
        request.timeoutMillis = 15000L;
        device.enqueueAction(request);
    }
}
