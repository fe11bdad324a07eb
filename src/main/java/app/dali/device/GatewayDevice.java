/*
 * Holds the settings of a DALI gateway bound to a registry: a control priority, the scene id of a
 * preferred control set, and an options bit mask whose bits mirror the boolean flags. The setters
 * change a flag and its bit together, and they call markChanged(true) only when the value differs.
 * fromJson restores the state and ends with markChanged(false). toJson writes only the priority,
 * the control set and the mask, so the flags survive a round trip only through the options bits.
 */
package app.dali.device;

import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import app.control.ControlScene;
import app.control.Control;
import app.control.ControlPriority;
import app.control.Network2;
import app.control.Registry;
import app.control.Scene;
import app.control.Unit;
import app.util.Log2;
import app.util.UiUtils;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GatewayDevice extends Control {
	public final Registry unit;

	/** parameters */
	public int options;
	public ControlPriority controlPriority;
	/** scene id of the preferred control set */
	public int controlSet;

	public boolean autoAddressing;
	public boolean autoGrouping;
	/**
	 * After fromJson, each flag equals the options bit with the same number; flag3, flag4 and
	 * flag6 have no setters and change only there.
	 */
	public boolean flag3, flag4, flag6, flag7, flag8;

	public GatewayDevice(Registry unit) {
		super("DALIGW");
		this.unit = unit;
		this.registry = unit;
		controlSet = 0;
		controlPriority = ControlPriority.ControlPriorityUndefined;
	}

	/**
	 * Bit 0 of options tracks this flag, and bit 1 likewise tracks autoGrouping.
	 */
	public void setAutoAddressing(boolean flag) {
		if (autoAddressing != flag) {
			autoAddressing = flag;
			setOptionBit(0, flag);
			markChanged(true);
		}
	}

	public void setAutoGrouping(boolean flag) {
		if (autoGrouping != flag) {
			autoGrouping = flag;
			setOptionBit(1, flag);
			markChanged(true);
		}
	}

	public void setFlag7(boolean flag) {
		if (flag7 != flag) {
			flag7 = flag;
			setOptionBit(7, flag);
			markChanged(true);
		}
	}

	public void setFlag8(boolean flag) {
		if (flag8 != flag) {
			flag8 = flag;
			setOptionBit(8, flag);
			markChanged(true);
		}
	}

	public final boolean isOptionSet(int b) {
		return (options & (1 << b)) != 0;
	}

	public final void setOptionBit(int b, boolean flag) {
		// Clears bit b and then ORs in the new value: for example, options 0b101 with b = 2 and
		// false gives 0b001.
		options = (options & ~(1 << b)) | ((flag ? 1 : 0) << b);
	}

	@Override
	public void fromJson(final JSONObject jobj) {
		if (jobj == null) {
			controlPriority = ControlPriority.ControlPriorityManual;
			autoAddressing = autoGrouping = false;
			controlSet = 0;
			options = 0;
		} else {
			// A missing controlPriority key falls back to value 3; with no object at all, manual
			// priority is set directly.
			controlPriority = ControlPriority.fromValue(jobj.optInt("controlPriority", 3));
			autoAddressing = jobj.optBoolean("autoAddressing", false);
			autoGrouping = jobj.optBoolean("autoGrouping", false);
			controlSet = jobj.optInt("controlSet", 0);
			options = jobj.optInt("options", 0);
		}
		// A zero mask counts as unset: bits 0 and 1 come from the boolean keys and bits 2 to 4 are
		// switched on, so an object with both booleans false yields options 28.
		if (options == 0) {
			setOptionBit(0, autoAddressing);
			setOptionBit(1, autoGrouping);
			setOptionBit(2, true);
			setOptionBit(3, true);
			setOptionBit(4, true);
		}
		// The flags are read back from the mask, so a non-zero stored mask overrides the
		// autoAddressing and autoGrouping keys.
		autoAddressing = isOptionSet(0);
		autoGrouping = isOptionSet(1);
		flag3 = isOptionSet(3);
		flag4 = isOptionSet(4);
		flag6 = isOptionSet(6);
		flag7 = isOptionSet(7);
		flag8 = isOptionSet(8);

		markChanged(false);
	}

	public boolean isFlag7() {
		return flag7;
	}

	public boolean isFlag8() {
		return flag8;
	}

	public boolean isFlag6() {
		return flag6;
	}

	public boolean isFlag3() {
		return flag3;
	}

	public boolean isFlag4() {
		return flag4;
	}

	@Override
	public JSONObject toJson() {
		JSONObject jj = new JSONObject();
		try {
			jj.put("controlPriority", controlPriority.value);
			jj.put("controlSet", controlSet);
			jj.put("options", options);
		} catch (JSONException e) {
			Log2.error(this + " export: " + e, e);
		}
		return jj;
	}

	/**
	 * @return preferred control set
	 */
	public ControlScene getControlSetDevice() {
		Network2 net = null;
		Unit u = unit.unit;
		if (u != null) net = u.controller;
		// Returns null when the unit or its controller is missing, or when the scene with id
		// controlSet is not a ControlScene.
		Scene sc = net != null ? net.findSceneById(controlSet) : null;
		return (sc instanceof ControlScene) ? (ControlScene) sc : null;
	}

	@Override
	public String toString() {
		Unit u = unit.unit;
		return u == null ? "DALIGateway (detached)"
		: String.format(Locale.US, "DALIGateway @%d (%s)\"", u.deviceId, u.name());
	}

	public void setControlSet(ControlScene sc) {
		// A null scene stores id 0, the same value that the constructor and fromJson use when no
		// set is chosen.
		final int idr = sc == null ? 0 : sc.sceneId;
		if (idr != controlSet) {
			controlSet = idr;
			markChanged(true);
		}
	}

	public ControlPriority getControlPriority() {
		ControlPriority p = controlPriority;
		if (p == null || p == ControlPriority.ControlPriorityUndefined) p = ControlPriority.ControlPriorityManual;
		return p;
	}

	public JSONObject getControlPriorityParameter(Casa ui) {
		JSONObject jj = new JSONObject();
		try {
			jj.put("name", UiUtils.getString(ui, R.string.gateway_control_priority));
			jj.put("valueType", 0);
			jj.put("direction", 0);
			jj.put("style", "hidden-value");
			jj.put("length", 8);
			JSONArray array = new JSONArray();

			array.put(createOption(UiUtils.getString(ui, R.string.gateway_priority_high), 2));
			array.put(createOption(UiUtils.getString(ui, R.string.gateway_priority_manual), 3));
			array.put(createOption(UiUtils.getString(ui, R.string.gateway_priority_automation_max), 14));
			array.put(createOption(UiUtils.getString(ui, R.string.gateway_priority_automation_min), 4));
			jj.put("options", array);
		} catch (JSONException e) {
			Log2.error(this + " controlPriorityParameter: " + e, e);
		}
		return jj;
	}

	public void setControlPriority(ControlPriority cp) {
		// Undefined priorities and values above 15 are turned into manual before the comparison.
		if (cp == ControlPriority.ControlPriorityUndefined) cp = ControlPriority.ControlPriorityManual;
		else if (cp.value > 15) cp = ControlPriority.ControlPriorityManual;
		if (controlPriority != cp) {
			controlPriority = cp;
			markChanged(true);
		}
	}

	public final JSONObject createOption(String l, int data) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("label", l);
		o.put("data", data);
		return o;
	}
}
