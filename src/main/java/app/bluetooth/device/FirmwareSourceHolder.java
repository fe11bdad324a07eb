/*
 * Wraps a ResultSource in a SourceQuery.Callback; it only stores the source and defines no
 * methods.
 */
package app.bluetooth.device;

import app.core.gateway.ble.dali.ResultSource;

import app.core.gateway.ble.mesh.SourceQuery.Callback;

public final class FirmwareSourceHolder implements Callback {
    public final ResultSource source;

    public FirmwareSourceHolder(ResultSource source) {
        this.source = source;
    }
}
