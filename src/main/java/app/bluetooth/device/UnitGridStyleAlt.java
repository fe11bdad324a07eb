package app.bluetooth.device;

/**
 * Completion of a GattConnection request: whatever the result, the connection sends its next
 * queued request.
 */
public final class UnitGridStyleAlt implements BooleanCallback {
    public final GattConnection connection;

    public UnitGridStyleAlt(GattConnection connection) {
        this.connection = connection;
    }

    @Override
    public void onResult(boolean success) {
        connection.sendNextRequest();
    }
}
