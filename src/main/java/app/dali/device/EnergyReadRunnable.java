/*
 * Runs after a counter read. When the reader's done flag is set, it folds the device's
 * output_power and energy_total into the shared EnergyCounterReader, stamps energy_ts and
 * energy_time, and asks the unit's details registry to refresh.
 */
package app.dali.device;

import app.control.Unit;
import app.control.Registry;
import app.control.TimeFormat;
import app.util.Log2;
import app.util.ErrorLog;

import java.util.Locale;

/**
 * Adds the power and energy values just read from a device to the running totals and records the read time.
 */
public final class EnergyReadRunnable implements Runnable {
    public final EnergyCounterReader stats;
    public final DaliDevice device;
    public final DataSink reader;

    public EnergyReadRunnable(EnergyCounterReader stats, DaliDevice device, DataSink r) {
        this.stats = stats;
        this.device = device;
        this.reader = r;
    }

    @Override
    public final void run() {
        EnergyCounterReader stats = this.stats;
        DaliDevice d = this.device;
        DataSink r = this.reader;

        // done is false when the read failed, for example after SrReadCallback reports failure,
        // and then nothing is counted or stamped.
        if (!r.done) {
            Log2.debug("MT_ENERGY: reading failed: " + d + " / " + d.getUnit());
            return;
        }

        // updateCount rises on every successful read, even when both values fall outside their
        // bounds.
        stats.updateCount++;
        long ts = System.currentTimeMillis();

        double sr = d.getDouble("output_power");
        double er = d.getDouble("energy_total");
        // Only power from 0 up to 100000 W and energy from 0 up to 100000000 are added, so
        // negative or oversized readings stay out of the totals.
        if (0.0 <= sr && sr < 100000.0) {
            stats.outputPower += sr;
        }
        if (0.0 <= er && er < 100000000.0) {
            stats.energy += er;
        }

        // energy_ts is read here before it is overwritten below, so the log shows the previous
        // read time.
        Log2.debug(String.valueOf(ErrorLog.newBuilder("MT_ENERGY: ts = ").append(TimeFormat.format(ts)).append(" (last time was ").append(d.getString("energy_ts")).append(')')));
        Log2.debug(String.format(Locale.US, "MT_ENERGY: Power = %.3f W on %s", sr, d));
        Log2.debug(String.format(Locale.US, "MT_ENERGY: Energy = %.3f kW on %s", er / 1000.0, d));
        d.put(ts, "energy_ts");
        d.put(TimeFormat.format(ts), "energy_time");

        Unit u = d.getUnit();
        if (u != null) {
            Registry sd = u.getUnitDetails();
            if (sd != null) {
                sd.refresh(true, true);
            }
        }
    }
}
