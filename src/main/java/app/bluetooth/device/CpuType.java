/*
 * Lists the known CPU families plus CPU_unknown; ALL caches values().
 */
package app.bluetooth.device;

public enum CpuType {
    CPU_nRF51,
    CPU_nRF52,
    CPU_unknown;

    public static final CpuType[] ALL = values();
}
