/*
 * Reads energy counters from each DALI device of a unit that carries the SR, DT51 or DEXAL type,
 * then writes the collected output power and total energy into the unit's registry entry.
 * startUnit zeroes both values before the base reader walks the devices. processDevice starts an
 * asynchronous counter read for each matching device, deviceFinished moves on to the next device,
 * and onUnitProcessed stores the result.
 */
package app.dali.device;

import app.control.Control;
import app.control.EnergyControl;
import app.control.Network2;
import app.control.Registry;
import app.control.RegistryEntry;
import app.control.Unit;
import app.util.Log2;

public class EnergyCounterReader extends UnitReader {
	/** output power */
	public double outputPower;
	/** total consumed energy */
	public double energy;

	public EnergyCounterReader(Network2 net) {
		super(net);
		tag = "MT_ENERGY_" + (net != null ? net.uuid : "");
	}

	@Override
	public void onUnitProcessed(Unit u) {
		Log2.debug("MT_ENERGY: Unit processed, " + updateCount + " updates: "
			+ "power=" + outputPower + " energy=" + energy);
		if (u == null) return;

		Registry r = u.getUnitDetails();
		// Nothing is written unless at least one update arrived and the registry is enabled; the
		// entry's energy control is created on first use.
		if (updateCount > 0 && r != null && r.enabled) {
			Registry r2 = u.getUnitDetails();
			RegistryEntry entry;
			Control d;
			if (r2 != null && (entry = r2.entry) != null) {
				if (entry.energy == null) entry.energy = new EnergyControl("energy");
				d = entry.energy;
			} else {
				d = null;
			}
			d.setDouble(outputPower, "output_power");
			double total = energy;
			double stored = d.getDouble("energy_total");
			// a total slightly below the stored one (by less than 1E06) is not taken over
			if (!(total < stored) || !(total > stored - 1E06)) d.setDouble(total, "energy_total");
			d.updatedAt = System.currentTimeMillis();
			u.getUnitDetails().commit();
		}
	}

	@Override
	public boolean processDevice(DaliDevice d) {
		if (d == null) return false;

		String dali = d.hasType("SR") ? "SR" : d.hasType("51") ? "DT51" :
			(d.hasType("DEXAL") ? "DEXAL" : null);
		if (dali == null) {
			Log2.debug("processDevice: skip (no energy counters) " + d);
			return false;
		}

		DataSink reader = d.createReader();
		if (reader == null) {
			Log2.debug("processDevice: failed to create DALIDeviceReader on " + d);
			return false;
		}

		Log2.debug("MT_ENERGY: process " + d.getLabel() + " (" + dali + ")");

		// Progress and error callbacks are cleared, so only the EnergyReadRunnable reacts to this
		// read.
		reader.setOnProgress(null);
		reader.setOnError(null);
		reader.readEnergyCounters(new EnergyReadRunnable(this, d, reader));
		super.state = 3;

		return true;
	}

	@Override
	public void deviceFinished() {
		nextDevice();
	}

	@Override
	public int startUnit(Unit unit, DaliBus b) {
		outputPower = 0;	/** output power */
		energy = 0;	/** total consumed energy */
		final int done = super.startUnit(unit, b);
		return done;
	}
}
