/*
 * Runnable that stamps a device's energy data with the current time. When the DataSink reports an
 * update, the epoch milliseconds are stored on the device under "energy_ts", and a formatted
 * timestamp goes to the controller under the same key. A debug line is written whether or not an
 * update happened.
 */
package app.pages;

import app.core.pages.SiteRoleController;
import app.dali.device.DaliDevice;
import app.dali.device.DataSink;
import app.util.Log2;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class EnergyReader implements Runnable {
    public final SiteRoleController owner;

    public final DataSink energyData;

    public final DaliDevice dataSink;

    @Override
    public final void run() {
        Date date = new Date(System.currentTimeMillis());
        Locale locale = Locale.US;
        // SimpleDateFormat uses the default time zone, so this text can differ from the UTC
        // seconds in the log line.
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale).format(date);

        if (energyData.updated) {
            dataSink.putLong(date.getTime(), "energy_ts");
            owner.addLocalizedParameter("energy_ts", timestamp);
        }

        // The time is logged as seconds with six decimals, e.g. 1500 ms becomes 1.500000.
        Log2.debug(String.format(locale, "Device reader Energy updated: [%s] UTC=%f: %s",
                energyData.updated, (double) date.getTime() / 1000.0, timestamp));
    }

    public EnergyReader(SiteRoleController owner, DataSink energyData, DaliDevice dataSink) {
        this.owner = owner;
        this.energyData = energyData;
        this.dataSink = dataSink;
    }
}
