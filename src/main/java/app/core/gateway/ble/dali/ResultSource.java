package app.core.gateway.ble.dali;

/**
 * Where the result of a query comes from. FirmwareSourceHolder keeps one; nothing more of it is
 * used.
 */
public interface ResultSource {
}
