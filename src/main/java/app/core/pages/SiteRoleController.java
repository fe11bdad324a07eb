/*
 * A detail page for one DALI device. addAddressParameter builds the rows: identity, status and
 * groups, then model-specific attributes, and finally calls rescan to query live status.
 * onDeviceText is the one sink that formats values into rows; memory-bank, value and reader
 * callbacks all pass through it, and it drops updates for any device other than `device`. The
 * shared field rowStyle is set before each block of rows so that onDeviceText picks the matching
 * style. Menu items reach onClick, which starts an address change, a group add, remove or
 * identify, a record removal or a rescan.
 */
package app.core.pages;

import android.annotation.SuppressLint;
import android.view.View;

import app.control.FirmwareGrade;
import app.control.Unit;
import app.control.Network2;
import app.control.ParameterNames;
import app.control.TimeFormat;
import app.bluetooth.device.Loader;
import app.dali.device.AddressAssignStep;
import app.core.dali.device.AddressSwapListener;
import app.dali.device.DaliBus;
import app.dali.device.DaliDevice;
import app.dali.device.DataSink;
import app.dali.device.DeviceListener;
import app.core.dali.device.GroupChangeListener;
import app.core.dali.device.PendingRequest;
import app.util.Log2;
import app.util.UiUtils;
import app.pages.DeviceInfoFragment;
import app.pages.MenuDialog;
import app.pages.StateCallback;
import app.pages.SceneApplyCallback;
import app.pages.ReloadCallback;
import app.pages.DeviceLoadListener;
import app.pages.DaliStatusListener;
import app.pages.EnergyReader;

import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import app.util.ErrorLog;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

public class SiteRoleController extends DeviceInfoFragment implements DeviceListener {
	/**
	 * The page's current device. onDeviceText ignores other devices, and onMemoryBank can swap
	 * this for the object returned by updateIdentity.
	 */
	public DaliDevice device;
	/**
	 * Closed before an address change and when the page is destroyed.
	 */
	public PendingRequest pendingRequest;
	public int rowStyle;

	/**
	 * Does nothing without a device. Rows are added in the order shown, and rowStyle is changed
	 * between blocks so later rows take a different style.
	 */
	@Override public void addAddressParameter() {
		DaliDevice d = device;
		if (d == null) {
			return;
		}
		// rowStyle is the style onDeviceText gives new rows: 0 for identity rows, 48 for attribute rows
		// and 56 for rows arriving after the rescan.
		rowStyle = 0;
		String addr = d.getName();
		// A device that is not present gets " (MISSING)" appended to its name, even if it is also
		// offline; " (OFFLINE)" is used only for a present device.
		if (!d.isPresent()) {
			addr = ErrorLog.newBuilder(addr).append(String.format(Locale.US, " (%s)", "MISSING")).toString();
		} else if (d.isOffline()) {
			addr = ErrorLog.newBuilder(addr).append(String.format(Locale.US, " (%s)", "OFFLINE")).toString();
		}
		addLocalizedParameterWithAction("address", addr, 48, new StateCallback(this, d));
		showStatusRows(d);
		addLocalizedParameter("GTIN", d.getGtin());
		addLocalizedParameter("serial", DaliDevice.formatSerial(d.getSerial()));
		// The ODM value is shown only when the stored attribute is a String; any other type passes
		// null.
		Object o = d.attributes.get("ODM");
		addLocalizedParameter("ODM", (o instanceof String) ? (String)o : null);
		addLocalizedParameter("model", d.model);
		addLocalizedParameter("device_type", d.getType());
		byte[] device_info = d.info;
		// Firmware version is read from info bytes 9 and 10, masked to unsigned, so bytes 0x02 and
		// 0x0A give "2.10". Without an info block the value is null.
		addLocalizedParameter("fw_version", (device_info == null) ? null : String.format(Locale.US, "%d.%d", 0xFF&device_info[9], 0xFF&d.info[10]));
		addLocalizedParameter("hw_version", (device_info == null) ? null : String.format(Locale.US, "%d.%d", 0xFF&device_info[19], 0xFF&d.info[20]));
		o = d.attributes.get("manufacture_date");
		addLocalizedParameter("manufacture_date", (o instanceof String)?(String)o:null);
		// Switched to 48 here so that the attribute rows added through showAttribute and
		// onDeviceText take the attribute style.
		rowStyle = 48;
		addLocalizedParameterWithAction("energy_ts", d.getValue("energy_ts"), rowStyle, new SceneApplyCallback(this, d));

		// DEXAL models get a fixed title and explicit English labels. Other models pass null
		// labels, so onDeviceText looks them up with ParameterNames.
		if (d.matchesModel("DEXAL")) {
			title = "OSRAM DEXAL";
			showAttribute("lamp_time", "Lamp operation time");
			showAttribute("temperature", "Case Temperature, C°");
			showAttribute("temperature_max", "Case Temperature (Max), C°");
			showAttribute("output_power", "Power Consumption");
			showAttribute("energy_total", null);
			showAttribute("energy_rst", null);
		} else {
			// SR models add energy_rst and input_current. All other models add the temperature,
			// output, start and failure rows instead.
			final boolean is_sr = d.matchesModel("SR");
			showAttribute("energy_total", null);
			if (is_sr) {
				showAttribute("energy_rst", null);
			}
			showAttribute("output_power", null);
			showAttribute("apparent_energy", null);
			showAttribute("apparent_power", null);
			showAttribute("loadside_energy", null);
			showAttribute("laodside_power", null);
			showAttribute("system_starts", null);
			showAttribute("operating_time", null);
			showAttribute("lamp_time", null);
			if (!is_sr) {
				showAttribute("temperature", null);
				showAttribute("output_power_p", null);
				showAttribute("output_current_p", null);
				showAttribute("output_current", null);
				showAttribute("output_voltage", null);
				showAttribute("lamp_starts", null);
				showAttribute("lamp_temperature", null);
				showAttribute("failure_count", null);
				showAttribute("failure_status", null);
				showAttribute("lamp_fail_count", null);
				showAttribute("lamp_fail_status", null);
			}
			showAttribute("input_voltage", null);
			if (is_sr) {
				showAttribute("input_current", null);
			}
			// Models matching "50" add a heading row followed by the DT50 OEM attribute block.
			if (d.matchesModel("50")) {
				addParameterWithLabel("_MB1_title", "MB1 OEM extensions (DT50):", "");
				showAttribute("OEM", null);
				showAttribute("OEM_GTIN", null);
				showAttribute("OEM_serial", null);
				showAttribute("nominal_input_power", null);
				showAttribute("nominal_light_output", null);
				showAttribute("min_dim_power", null);
				showAttribute("CRI", null);
				showAttribute("CCT", null);
			}
		}

		// Set to 56 before rescan, so values that arrive from the status query are added with this
		// style.
		rowStyle = 56;
		rescan(device);
	}

	/**
	 * Banks other than 0 go to the device itself. Bank 0 holds identity data, and updateIdentity
	 * may return a different device object. If it replaces the page's device, the page switches to
	 * it and copies the unit across, so the status row that follows still passes the device check
	 * in onDeviceText.
	 */
	@Override public void onMemoryBank(DaliDevice owner, int address, byte[] memory) {
		if (address != 0) {
			owner.handleMemory(address, memory);
			return;
		}
		DaliDevice updated = DaliBus.updateIdentity(owner, memory, this);
		if (updated != owner) {
			if (owner == device) {
				device = updated;
				updated.setUnit(owner.unit);
			}
			owner = updated;
		}
		onDeviceText(owner, "status", owner.getStatus(), null);
	}

	public final void showStatusRows(DaliDevice d) {
		int s = d.getStatus();
		Unit u = d.getUnit();
		// The status shows "N/A (OFFLINE)" whenever the device has no unit or its unit is not
		// online; otherwise it shows the decoded status.
		final String s_text = ((u == null) ||  !u.online) ? "N/A (OFFLINE)" : DaliDevice.statusText(s);
		addParameter("groups", "DALI groups", d.getGroups(), 48, new ReloadCallback(this, d));
		addParameter("status", "DALI status", s_text, 48, new ReloadCallback(this, d));
	}

	/**
	 * Shows the cached attribute of the page's device. A null key or a missing device adds
	 * nothing, and a missing attribute becomes "-" in onDeviceText.
	 */
	public final void showAttribute(String key, String label) {
		if (key != null) {
			DaliDevice d = device;
			if (d != null) {
				onDeviceText(d, key, d.attributes.get(key), label);
			}
		}
	}

	/**
	 * The menu opens only when the bus adapter is ready. A device that is not present gets a menu
	 * with no items.
	 */
	public final void showDeviceMenu(DaliDevice d) {
		DaliBus b = d.bus;
		if ((b != null) && b.isAdapterReady()) {
			boolean present = d.isPresent();
			MenuDialog menu = MenuDialog.create(Casa.instance);
			if (present) {
				menu.addNamedItem(R.string.btn_identifyDevice, "Identify address", this);
				menu.addNamedItem(R.string.btn_group, "Identify group", this);
				menu.addNamedItem(R.string.change_lamp_name, "Change address", this);
				menu.addNamedItem(R.string.help_lamps_group_select, "Add to group", this);
				menu.addNamedItem(R.string.help_lamps_group_remove, "Remove from group", this);
				menu.addNamedItem(R.string.btn_remove, "Remove device record", this);
				menu.addNamedItem(R.string.scan_devices, "Rescan device", this);
			}
			menu.show(this, "DALIDevicePageMenu", null);
		}
	}

	@SuppressLint("ResourceType")
	@Override public void onClick(View v) {
		int id = v.getId();
		if (id == R.string.btn_remove) {
			DaliDevice d = device;
			if (d != null) {
				DaliBus b = d.bus;
				if (b != null) {
					b.removeDevice(d);
				}
				device.release();
			}
		} else if (id == R.string.btn_identifyDevice) {
			device.bus.queueAddressCommand(Loader.addressCode(device.address));
		} else if (id == R.string.btn_group) {
			// group_type 2 means identify, 1 means add and 0 means remove, and askGroup and
			// changeGroup use the same codes.
			askGroup(device, 2, v);
		} else if (id == R.string.scan_devices) {
			rescan(device);
		} else if (v.getId() == R.string.change_lamp_name) {
			DaliDevice d = device;
			if (d != null) {
				// The dialog is filled with the current address, and its result goes to
				// changeAddress together with the device captured here.
				UiUtils.showInputDialog(Casa.instance, "ChangeAddress", "255", String.valueOf(d.address), "New DALI address 0-63 or 255 (Reset) to remove short-address.", (b, result) -> changeAddress(d, v, b, result));
			}
		} else if (id == R.string.help_lamps_group_select) { 
			askGroup(device, 1, v);
		} else if (id == R.string.help_lamps_group_remove) {
			askGroup(device, 0, v);
		} else {
			super.onClick(v);
		}
	}

	public void changeAddress(final DaliDevice d, View v, boolean s, Object result) {
		// A cancelled dialog or a non-String result becomes 0xFF, which is the reset value. Only
		// 0-63 and 0xFF are acted on.
		int new_address = (s&&(result instanceof String)) ? UiUtils.parseInt((String)result, 10) : 0xFF;
		if (((new_address >= 0) && (new_address <= 63) || (new_address == 0xFF)) && (d != null)) {
			if (pendingRequest != null) {
				pendingRequest.close();
			}
			DaliBus b = d.bus;
			if (b != null) {
				if (b != b) {
					Log2.log(ErrorLog.newBuilder("Unexpected: changeDeviceAddress: device.bus=").append(d.bus).append(" this=").append(b).toString());
				}

				int old_address = d.address;
				// The device currently at the target address. It is passed to AddressAssignStep so
				// that both records can be updated.
				DaliDevice other = b.findActiveDevice(new_address);
				Loader pkt = null;

				// Runs when the address changes, or on any reset to 255. The label lets the search
				// below give up with pkt still null, so no request is completed.
				swap: if ((old_address != new_address) || (new_address == 0xFF)) {
					final boolean address_taken = ((new_address != 0xFF) && (b.findActiveDevice(new_address) != null));
					int temp_address = 0;
					int new_addr_cmd, set_addr_cmd, old_addr_cmd;
					byte[] cmds;

					// A taken target address is swapped through a free temporary address
					if (address_taken) {
						// Finds the lowest free address; if A0 and A1 are in use, A2 becomes the
						// temporary address.
						for (; (temp_address < 64)&&(b.findActiveDevice(temp_address) != null); temp_address++);
						if (temp_address >= 64) {
							Log2.log("No unused address?! Cannot swap DALI addresses");
							break swap;
						}
						Log2.log("Select A" + temp_address + " as temp address for swapping");
					}

					new_addr_cmd = Loader.addressCode(new_address); // new
					set_addr_cmd = Loader.addressCode(temp_address); // temp
					old_addr_cmd = Loader.addressCode(old_address); // old
					// Three 6-byte groups at offsets 0, 6 and 12. Each loads DTR with an address
					// and sends SET_SHORT_ADDRESS twice, as DALI requires for configuration
					// commands. Group 0 moves the occupant from new to temp, group 6 moves this
					// device from old to new, and group 12 moves the occupant from temp to old.
					cmds = new byte[] {
						(byte)0xA3, // DTR
						(byte)set_addr_cmd,
						(byte)new_addr_cmd,
						(byte)0x80, // SET_SHORT_ADDRESS
						(byte)new_addr_cmd,
						(byte)0x80, // SET_SHORT_ADDRESS
						(byte)0xA3, // DTR
						(byte)new_addr_cmd,
						(byte)old_addr_cmd,
						(byte)0x80, // SET_SHORT_ADDRESS
						(byte)old_addr_cmd,
						(byte)0x80, // SET_SHORT_ADDRESS
						(byte)0xA3, // DTR
						(byte)old_addr_cmd,
						(byte)set_addr_cmd,
						(byte)0x80, // SET_SHORT_ADDRESS
						(byte)set_addr_cmd,
						(byte)0x80, // SET_SHORT_ADDRESS
						};
					pkt = b.submitRequest(true, new AddressSwapListener(old_address, new_address));
					// Falls back to the regular grade when the host has no unit or the unit has no
					// controller.
					FirmwareGrade g = FirmwareGrade.FirmwareGradeRegular;
					Unit u = b.host.unit;
					if (u != null) {
						Network2 c = u.controller;
						if (c != null) {
							g = c.grade;
						}
					}
					// Regular firmware sends group 6 alone when the target address is free, and
					// all three groups when it is taken. Other grades pass the whole buffer to
					// sendShort for a swap, or group 6 otherwise.
					if (g == FirmwareGrade.FirmwareGradeRegular) {
						if (address_taken) {
							pkt.sendPacket(cmds, 0, 3, 0, 0);
						}
						pkt.sendPacket(cmds, 6, 3, 0, 0);
						if (address_taken) {
							pkt.sendPacket(cmds, 12, 3, 0, 0);
						}
					} else {
						if (address_taken) {
							pkt.sendShort(cmds, 0, 0);
						} else {
							pkt.sendPacket(cmds, 6, 3, 0, 0);
						}
					}
				}
				// Completions are attached in this order: the address record update first, then
				// AddressChangeDone.
				if (pkt != null) {
					pkt.setCompletion(new AddressAssignStep(other, old_address, d, new_address));
				}
				if (pkt != null) {
					pkt.setCompletion(new AddressChangeDone(this, d));
				}
			}
		}
		// Called whether or not a change was sent.
		super.onClick(v);
	}

	public void changeGroup(int group_type, final DaliDevice d, View v, boolean s, Object result) {
		// A cancelled dialog or a non-String result gives -1. Only groups 0-15 are acted on.
		final int group = (s&&(result instanceof String)) ? UiUtils.parseInt((String)result, 10) : -1;
		if ((group >= 0) && (group <= 15)) {
			if (group_type <= 1) {
				final boolean add_group = (group_type == 1);
				DaliBus b = d.bus;
				Objects.requireNonNull(b);
				Loader pkt = null;
				if ((group >= 0) && (group <= 15)) {
					// The command pair is sent twice, because DALI group add and remove are
					// configuration commands.
					byte group_addr = Loader.addressCode(d.address);
					// 0x60 + n adds to group n, 0x70 + n removes from it
					byte group_cmd = (byte)((add_group ? 0x60 : 0x70) + group);
					byte[] cmds = {
						group_addr,
						group_cmd,
						group_addr,
						group_cmd,
						};
					Log2.log((add_group ? "ADD TO GROUP " : "REMOVE FROM GROUP ") + group);
					pkt = b.submitRequest(true, null);
					pkt.sendPacket(cmds, 0, 2, 0, 0);
					pkt.setCompletion(new GroupChangeListener(d, add_group, group));
				}

				if (pkt != null) {
					// Sets flag 8 on the groups row, the same flag that rescan clears and
					// requestStatus sets, before DeviceLoadListener reloads the device.
					updateFlags(findParameter("groups"), 0, 8, true);
					pkt.setCompletion(new DeviceLoadListener(this, d));
				}
			} else {
				// Builds a DALI group address byte with the group in bits 1-4 and the selector bit
				// set, so group 5 gives 0x8B.
				int code = (group >= 0) && (group <= 15) ? 0x81 | ((group & 15) << 1) : (group | 1);
				d.bus.queueAddressCommand((byte)code);
			}
		}
		super.onClick(v);
	}

	public void askGroup(final DaliDevice d, int group_type, View v) {
		if (d == null) {
			return;
		}
		// A negative group mask leaves the default at 0.
		int def_group = 0, grouping = d.getGroupMask();
		if (grouping >= 0) {
			int krell_group = 15;
			if (group_type == 1) {
				// first group the device is not a member of
				int user_group = 0;
				// Counts the low set bits, so mask 0b0111 gives group 3. A full 16-bit mask counts
				// to 16 and leaves the default at 0.
				for (; (grouping & 1) != 0; grouping >>= 1) {
					user_group++;
				}
				if (user_group <= 15) {
					def_group = user_group;
				}
			} else {
				// highest group the device is a member of
				for (int m = 0x8000; (m > 0) && ((grouping & m) == 0); m >>= 1) {
					krell_group--;
				}
				def_group = krell_group;
			}
		}
		String title = (group_type == 1) ? "Add to DALI group (0-15)" : (group_type == 0) ? "Remove from DALI group (0-15)" : "Identify group (0-15)";
		UiUtils.showInputDialog(Casa.instance, (group_type == 1) ? "ADD" : (group_type == 0) ? "REMOVE" : "IDENTIFY", null, String.valueOf(def_group), title, (b, result) -> changeGroup(group_type, d, v, b, result));
	}

	/** Reads the device's gear, lamp and energy values again; the energy row gets a new timestamp. */
	public void refreshDevice(DaliDevice d) {
		// The reader reports back to this page through its listener. The energy counters get an
		// EnergyReader, which handles the read result.
		DataSink r = d.createReader();
		r.listener = this;
		r.readGearDetails(null);
		r.readLampDetails(null);
		r.readEnergyCounters(new EnergyReader(this, r, d));
	}

	@SuppressWarnings("unchecked")
	public final void rescan(DaliDevice d) {
		// Reset to default state
		for (final Object[] r : (ArrayList<Object[]>)(ArrayList)copyParameters()) {
			updateFlags(r, 0, 8, false);
		}
		scheduleRefresh();
		// Without a present device the address row is cleared and no query is sent.
		if ((d == null)||!d.isPresent()) {
			addLocalizedParameter("address", null);
			return;
		}
		Loader pkt = requestStatus(d);
		if (pkt == null) {
			return;
		}
		// Attached only when requestStatus actually submitted a request.
		pkt.addListener(new StatusLoadListener(this, d));
	}

	/**
	 * Returns null when there is no device or the adapter is not ready. Otherwise the status and
	 * groups rows are reset to "?" with flag 8 set before the query goes out.
	 */
	public final Loader requestStatus(DaliDevice d) {
		Loader pkt = null;
		if (d == null) {
			return null;
		}
		DaliBus b = d.bus;
		if ((b != null) && b.isAdapterReady()) {
			addParameterWithLabel("status", null, "?");
			updateFlags(findParameter("status"), 0, 8, true);
			addParameterWithLabel("groups", null, "?");
			updateFlags(findParameter("groups"), 0, 8, true);
			pkt = b.submitRequest(true, new DaliStatusListener(this, d));
			pkt.queryStatus(d.address);
		}
		return pkt;
	}

	/**
	 * Every value row is formatted here. A null name, a null device or any device other than
	 * `device` is dropped.
	 */
	@Override public void onDeviceText(DaliDevice d, String name, Object value, String label) {
		if ((name == null)||(d == null)||(device != d)) {
			return;
		}

		Log2.log("dataUpdate: " + name + " = " + value);

		byte[] value_data = UiUtils.EMPTY_BYTES;
		if (Objects.equals(name, "noaddr")) {
			addParameterWithLabel("address", null, null);
		} else if (Objects.equals(name, "status")) {
			String s_text = "-";
			// A device with a unit shows its decoded status, and a missing device shows "N/A". A
			// present device without a unit shows "OFFLINE" only when it is offline and has a
			// nonzero serial; otherwise it shows "-".
			if (d.unit != null) {
				int s = d.getStatus();
				s_text = DaliDevice.statusText(s);
			} else if (!d.isPresent()) {
				s_text = "N/A";
			} else {
				if (d.isOffline() && (d.getSerial() != 0)) {
 					s_text = "OFFLINE";
				}
			}
			addParameterWithLabel("status", null, s_text);
		} else if (Objects.equals(name, "err")) {
			// errors are not shown
		} else {
			String value_text = null;
			Number n = null;
			// A null value shows "-" and a String shows as it is. Numbers are formatted by name
			// below, and any other type falls through to String.valueOf.
			if (value == null) {
				value_text = "-";
			} else if (value instanceof String) {
				value_text = (String)value;
			} else if (value instanceof Number) {
				n = (Number)value;
			}
			final double numeric_value = (n != null) ? n.doubleValue() : 0.0;
			final long u = (n != null) ? n.longValue() : 0;
			if (value_text == null) {
				if (Objects.equals(name, "energy_total") || Objects.equals(name, "loadside_energy")) {
					// The raw count is divided by 1000, so 12345 shows as "12.35 kWh".
					value_text = String.format(Locale.US, "%.2f kWh", numeric_value/1000);
				} else if (Objects.equals(name, "apparent_energy")) {
					value_text = String.format(Locale.US, "%.2f kWAh", numeric_value/1000);
				} else if (Objects.equals(name, "energy_rst")) {
					value_text = String.format(Locale.US, "%.3f Wh", numeric_value);
				} else if (name.endsWith("lamp_time") || name.endsWith("operating_time")) {
					// Values are seconds: 5400 gives 90 minutes, shown as "1:30 hours". Zero and
					// values of 0xFFFFFFFE and above show "n/a".
					if ((u <= 0)||(u >= 0xFFFFFFFEL)) {
						value_text = "n/a";
					} else {
						long h, m = u / 60;
						h = m / 60;
						m = m % 60;
						value_text = String.format(Locale.US, "%d:%02d hours", h, m);
					}
				} else if (name.endsWith("_power")) {
					// The suffix checks run in order: output_power_p skips "_power" and reaches
					// "_p", so 0.5 shows "50.0%". output_current 0.35 shows "350 mA".
					value_text = String.format(Locale.US, "%.1f W", numeric_value);
				} else if (name.endsWith("_voltage")) {
					value_text = String.format(Locale.US, "%.1f V", numeric_value);
				} else if (name.endsWith("_current")) {
					value_text = String.format(Locale.US, "%.0f mA", numeric_value*1000);
				} else if (name.endsWith("_p")) {
					value_text = String.format(Locale.US, "%.1f%%", numeric_value*100);
				} else if (name.endsWith("_ts")) {
					value_text = TimeFormat.format(u);
				} else if (Objects.equals(name, "failure_status")) {
					// Shows the status as a 6-bit string; lamp_fail_status below uses 5 bits.
					value_text = UiUtils.toBitString(u, 6, true, '\0');
				} else if (Objects.equals(name, "lamp_fail_status")) {
					value_text = UiUtils.toBitString(u, 5, true, '\0');
				} else if (Objects.equals(name, "temperature") || Objects.equals(name, "temperature_max") || Objects.equals(name, "lamp_temperature")) {
					// Readings outside -60 to 200 are shown as "?".
					if ((numeric_value < -60)||(numeric_value > 200)) {
						value_text = "?";
					} else {
						value_text = String.format(Locale.US, "%.0f C°", numeric_value);
					}
				}
			}
			// Numbers with no matching rule, such as system_starts, are shown as plain text.
			if (value_text == null) {
				value_text = String.valueOf(value);
			}
			if (label == null) {
				label = ParameterNames.lookup(name);
			}
			// The row takes whatever rowStyle is set at the moment of this call.
			addParameter(name, label, value_text, rowStyle, null);
		}
	}

	/**
	 * Plain value updates take the looked-up label.
	 */
	@Override public void onDeviceValue(DaliDevice d, String name, Object value) {
		onDeviceText(d, name, value, null);
	}

	@Override public void onDestroy()  {
		super.onDestroy();
		// Closes any open request so it does not outlive the page.
		if (pendingRequest != null) {
			pendingRequest.close();
			pendingRequest = null;
		}
	}
	/**
	 * Going offline, finishing the device and ending the session all clear the syncing state.
	 */
	@Override public void onDeviceOffline(DaliDevice d) {
		setSyncing(false);
	}
	@Override public void onDeviceDone(DaliDevice d) {
		setSyncing(false);
	}
	@Override public void onSessionDone(Object reason) {
		setSyncing(false);
	}
}
