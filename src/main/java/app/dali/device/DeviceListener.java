/*
 * Receives per-device values, text lines, raw memory banks, offline and done events, plus a
 * session-done event, from the DALI reading code.
 */
package app.dali.device;

/**
 * Listener for interesting DALI driver events.
 */
public interface DeviceListener {
    void onDeviceDone(DaliDevice dev);

    void onDeviceValue(DaliDevice dev, String key, Object val);

    void onDeviceOffline(DaliDevice dev);

    void onDeviceText(DaliDevice dev, String key, Object hint, String text);

    void onSessionDone(Object session);

    void onMemoryBank(DaliDevice unit, int bank, byte[] raw);
}
