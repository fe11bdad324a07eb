package app.control;

import app.dali.device.DaliBus;
import app.dali.device.GatewayDevice;

/**
 * The device objects of one unit's registry, made on first use by Unit: the DALI bus behind a
 * DALI unit, the gateway of a DALI gateway unit and its energy counters.
 */
public class RegistryEntry {
    public final Registry details;
    public DaliBus daliBus;
    public GatewayDevice gateway;
    public EnergyControl energy;

    public RegistryEntry(Registry details) {
        this.details = details;
    }
}
