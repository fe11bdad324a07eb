package app.core.pages;

import app.bluetooth.device.Loader;
import app.dali.device.DaliDevice;
import app.dali.device.DataSink;
import app.pages.EnergyReader;

/**
 * After the status query of a rescan on the DALI device page: a device found at its address has
 * its details read again (luminaire data and diagnostics, lamp diagnostics, energy counters);
 * each value reaches the page as it comes in, and the energy time stamp row at the end.
 */
public final class StatusLoadListener implements Loader.LoadListener {
    public final SiteRoleController page;
    public final DaliDevice device;

    public StatusLoadListener(SiteRoleController page, DaliDevice device) {
        this.page = page;
        this.device = device;
    }

    @Override
    public final void onLoaded(Loader request) {
        DaliDevice d = this.device;
        if (page.device != d || !d.isPresent() || d.isOffline()) {
            return;
        }
        DataSink reader = d.createReader();
        reader.listener = page;
        reader.readGearDetails(null);
        reader.readLampDetails(null);
        reader.readEnergyCounters(new EnergyReader(page, reader, d));
    }
}
