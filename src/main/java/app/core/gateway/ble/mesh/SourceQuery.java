package app.core.gateway.ble.mesh;

/**
 * A query for a result source. Only its callback type is used, by FirmwareSourceHolder.
 */
public final class SourceQuery {

    /**
     * Hears the answer of a source query.
     */
    public interface Callback {
    }

    private SourceQuery() {
    }
}
