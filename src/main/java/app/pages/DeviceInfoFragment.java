/*
 * Shows a device's details as a list of labelled rows and lets a row run a callback when tapped.
 * Each row is an Object[5] held in m_parameterItems, which is guarded by synchronizing on the list
 * itself. addParameter and removeParameter change that list from any thread and then post view
 * work to the UI thread. refreshItem rebinds a row that is already on screen, or else schedules a
 * full rebuild, which onPopupLayout performs. setDevice should run first, because it clears the
 * rows, sets the title, creates the hidden sync icon and marks a refresh as pending.
 */
package app.pages;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import app.util.Log2;
import app.util.UiUtils;

import app.core.bluetooth.Device;
import app.bluetooth.device.BooleanCallback;
import app.bluetooth.device.BtDevice;
import app.control.FirmwareGrade;
import app.control.FixtureInfo;
import app.control.Unit;
import app.control.Network2;
import app.control.ParameterNames;
import app.control.UnitAddress;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Shows info about a device.
 */
public class DeviceInfoFragment extends Popover {

	/**
	 * Row layout: [0] key String, [1] display value, [2] label, [3] BooleanCallback or null, [4]
	 * Integer flags. In the flags, 1 makes the row clickable, 2 shows an arrow, 8 shows a check,
	 * and 0x10 with 0x20 together turn on 8. Every access is synchronized on this list, and
	 * readers iterate over a copyParameters snapshot.
	 */
	public final List<Object[]> m_parameterItems = new ArrayList<>();
	public Device device;

	public String title;

	/**
	 * While true, scheduleRefresh posts nothing. setDevice and scheduleRefresh set it, and only
	 * onPopupLayout clears it, so bursts of updates collapse into one rebuild.
	 */
	public boolean refreshPending;

	/**
	 * Mutated copy, so changing its alpha does not affect other users of the same drawable.
	 * setDevice starts it at alpha 0.
	 */
	public Drawable syncIcon;
	public boolean syncing;

	@Override
	public boolean updateNavigation(boolean force)
	{
		// The action bar is rebuilt only when the base class reports a navigation change.
		boolean changed = super.updateNavigation(force);

		if (changed)
		{
			ActionBarHelper actionBar = getActionBarController();
			if (actionBar != null)
			{
				actionBar.setTitleText(title);
				actionBar.resetActions(false, this);

				Resources resources = Casa.instance.getResources();
				actionBar.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_back), "back", UiUtils.getDrawable(Casa.instance, R.drawable.icon_back), this, true);

				ImageView imgView = actionBar.actionBar.getCustomView().findViewById(R.id.actionBarRightSecondImage);
				imgView.setAdjustViewBounds(true);
				// 12 dp converted to pixels, e.g. density 2.0 gives 24 px padding on each side.
				int padding = Math.round(12 * resources.getDisplayMetrics().density);
				imgView.setPadding(padding, padding, padding, padding);

				// Both right slots use the "refresh" action. The second slot shows syncIcon, whose
				// alpha decides whether it is seen.
				actionBar.setRightButton("", "refresh", null, this, true);
				actionBar.setRightSecondText("", "refresh", syncIcon, this, false);

				Animation ccwAnim = imgView.getAnimation();
				// start the rotation only once
				if (ccwAnim == null)
				{
					ccwAnim = AnimationUtils.loadAnimation(Casa.instance, R.anim.rotate_gear_ccw);
					ccwAnim.setRepeatCount(Animation.INFINITE);
					imgView.startAnimation(ccwAnim);
				}
			}
		}

		return changed;
	}

	@Override
	public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log2.log(this+"onCreateView");

		return inflater.inflate(R.layout.parameter_list, container, false);
	}

	/**
	 * Adds or updates one parameter in m_parameterItems.
	 *
	 * @param key name of the parameter INTERNAL
	 * @param label name of the parameter
	 * @param value value to be displayed
	 * @param flags bit flags
	 * @param callback a callback that is invoked when the parameter field is tapped
	 */
	public void addParameter(String key, String label, Object value, int flags, final BooleanCallback callback)
	{
		if (!UiUtils.hasText(key))
		{
			return;
		}

		Object[] item = findParameter(key);

		if (item != null)
		{
			// Existing row: the value is always replaced, with a missing value shown as "-". The
			// label is replaced only when one is given.
			item[1] = value != null ? UiUtils.toDisplayString(value) : "-";
			if (label != null)
			{
				item[2] = label;
			}

			// The old flags are merged with the new ones, so this call can add bits but never
			// remove them; updateFlags can clear them. Example: stored 0x10, passed 0x20, combined
			// 0x30, result 0x38 with the check bit set.
			int flagValue = item[4] instanceof Integer ? (Integer) item[4] : 0;
			int combined = flagValue | flags;

			// bits 0x10 and 0x20 together set the checked flag (8), otherwise it is cleared
			if ((combined & 0x30) == 0x30)
			{
				flags = applyFlags(combined, 8, 0);
			}
			else
			{
				flags = applyFlags(combined, 0, 8);
			}
		}
		else
		{
			// New row: the label falls back to the key, and the flags start at 0. The 0x30 rule is
			// not applied here.
			label = (label != null) ? label : key;
			item = new Object[5];
			item[0] = key;
			item[1] = value != null ? UiUtils.toDisplayString(value) : "-";
			item[2] = label;
			item[4] = 0;

			synchronized (m_parameterItems)
			{
				m_parameterItems.add(item);
			}
		}

		// Flags and callback are stored only when non-zero and non-null, so passing 0 or null
		// keeps whatever the row already has.
		if (flags != 0)
		{
			item[4] = flags;
		}
		if (callback != null)
		{
			item[3] = callback;
		}

		final Object[] finalItem = item;
		// The row array is captured so the UI thread rebinds exactly this row.
		Casa.instance.runOnUiThread(() -> refreshItem(finalItem));
	}

	public static int applyFlags(int flags, int set, int clear)
	{
		// The clear mask is applied after the set mask, so clear wins. Example: applyFlags(0x31,
		// 8, 8) gives 0x31, and applyFlags(0x31, 8, 0) gives 0x39.
		return (flags | set) & ~(clear);
	}

	/**
	 * Adds a localized parameter (label looked up from the key)
	 *
	 * @param key parameter key
	 * @param value parameter value
	 */
	public void addLocalizedParameter(String key, Object value)
	{
		String label = ParameterNames.lookup(key);

		addParameterWithLabel(key, label, value);
	}

	public void addLocalizedParameterWithAction(String key, Object value, int flags, BooleanCallback callback)
	{
		String label = ParameterNames.lookup(key);

		addParameter(key, label, value, flags, callback);
	}

	/**
	 * Adds a parameter with custom label.
	 *
	 * @param key parameter key
	 * @param label custom label
	 * @param value parameter value
	 */
	public void addParameterWithLabel(String key, String label, Object value)
	{
		addParameter(key, label, value, 0, null);
	}

	public void addAddressParameter()
	{
		// With no device or no address, the value is null, which addParameter shows as "-".
		UnitAddress addr = device != null ? device.getAddress2() : null;
		String addrStr = addr != null ? addr.toDisplayString() : null;

		addParameterWithLabel("address", "Unit Address", addrStr);

		// We also initialize other device related info here.
		buildDeviceParameters();
	}

	public void buildDeviceParameters()
	{
		// Build device details and update them.
		Device device = this.device;

		if (device == null)
		{
			return;
		}

		// Each row's key equals its label, so calling this again updates the existing rows instead
		// of adding duplicates.
		Unit unit = device.getUnit();
		// Values read directly from the device win over those from its Unit.
		FixtureInfo fixture = (device.getFixture() != null) ? device.getFixture() : (unit != null ? unit.fixtureType : null);
		Network2 network = (device.getNetwork() != null) ? device.getNetwork() : (unit != null ? unit.controller : null);

		String name = (unit != null) ? unit.name() : null;
		name = (name != null) ? name : device.name();

		addParameterWithLabel("Unit name", "Unit name", name);
		if (unit != null && !unit.online)
		{
			addParameterWithLabel("Unit status", "Unit status", "OFFLINE");
		}
		// The device's own unit id is used when non-zero; otherwise the Unit's deviceId, otherwise
		// 0.
		int unitId = (device.getUnitId() != 0) ? device.getUnitId() : unit != null ? unit.deviceId : 0;
		int groupId = (unit != null) ? unit.groupId : 0;
		// With no fixture the row reads "0" rather than "-".
		addParameterWithLabel("Fixture ID", "Fixture ID", String.format(Locale.US, "%d", fixture != null ? fixture.id : 0));
		addParameterWithLabel("Fixture mode", "Fixture mode", fixture != null ? fixture.mode : null);
		addParameterWithLabel("Model", "Model", fixture != null ? fixture.model : null);
		addParameterWithLabel("Vendor", "Vendor", fixture != null ? fixture.vendor : null);
		addParameterWithLabel("Network ID", "Network ID", network != null ? network.uuid : null);
		addParameterWithLabel("Unit ID", "Unit ID", String.valueOf(unitId));
		if (groupId != 0)
		{
			addParameterWithLabel("Group ID", "Group ID", String.valueOf(groupId));
		}
		// Firmware rows appear only for versions above 0. The main firmware is prefixed with the
		// localized grade, as in "<grade>/<version>".
		if (device.getFirmware() > 0)
		{
			String gradeStr = (device.getFirmwareGrade() == FirmwareGrade.FirmwareGradeExtended) ? UiUtils.getString(Casa.instance, R.string.devices_firmwareExtended) :
					UiUtils.getString(Casa.instance, R.string.devices_firmwareRegular);

			String firmware = String.format(Locale.US, "%s/%s", gradeStr, UiUtils.formatVersion(device.getFirmware()));
			addParameterWithLabel("Firmware", "Firmware", firmware);
		}
		if (device.getVendorFirmware() > 0)
		{
			String firmware = UiUtils.formatVersion(device.getVendorFirmware());
			if (fixture != null && fixture.firmwarePrefix != null)
			{
				firmware = String.format(Locale.US, "%s/%s", fixture.firmwarePrefix, firmware);
			}
			addParameterWithLabel("Vendor firmware", "Vendor firmware", firmware);
		}
		if (device.getAddonFirmware() > 0)
		{
			addParameterWithLabel("Addon firmware", "Addon firmware", UiUtils.formatVersion(device.getAddonFirmware()));
			addParameterWithLabel("Addon type", "Addon type", fixture != null ? fixture.addonType : null);
		}
		// An RSSI of 0 becomes null and so shows as "-". For example, -67 shows as "-67 dBm".
		addParameterWithLabel("RSSI", "RSSI", device.getRssi() != 0 ? (device.getRssi() + " dBm") : null);

		// info below is shown only for compatible units
		if (device.isCompatible())
		{
			// add a Unit condition code info from BtDevice reserved byte
			addParameterWithLabel("Unit condition code", "Unit condition code", String.format(Locale.US, "0x%02X", ((BtDevice) device).reserved));
			addParameterWithLabel("Protocol", "Protocol", String.valueOf(device.getProtocolVersion()));
			addParameterWithLabel("CPU", "CPU", String.valueOf(device.getCpuType()));
		}
		addParameterWithLabel("Supports BT Long Range", "Supports BT Long Range", (device.hasFlag14()) ? "Yes" : "No");
	}

	public void removeParametersWithPrefix(String prefix)
	{
		// Iterates over a snapshot, so removeParameter can change m_parameterItems during the
		// loop.
		for (Object[] item : copyParameters())
		{
			Object key = item[0];

			if (key instanceof String)
			{
				String keyString = (String)key;
				if (keyString.startsWith(prefix))
				{
					removeParameter(keyString);
				}
			}
		}
	}

	public void removeParameter(String key)
	{
		// The list holds the very array findParameter returned, and arrays compare by identity, so
		// remove takes out exactly that row.
		Object[] item = findParameter(key);

		if (item != null)
		{
			synchronized (m_parameterItems)
			{
				m_parameterItems.remove(item);
			}

			Casa.instance.runOnUiThread(new RemoveItemRunnable(this, item));
		}
	}

	public void setDevice(Device device)
	{
		if (device == null)
		{
			return;
		}

		Log2.log(this + " init: device=" + device);

		this.device = device;

		synchronized (m_parameterItems)
		{
			// Rows from a previous device are dropped. onPopupLayout rebuilds them when it finds
			// the list empty.
			m_parameterItems.clear();
		}

		title = device.name();

		syncIcon = UiUtils.getDrawable(Casa.instance, R.drawable.icon_sync).mutate();
		syncIcon.setAlpha(0);

		refreshPending = true;
	}

	public void setSyncing(boolean syncing)
	{
		// Only a real change posts work. With no icon yet, only the field is updated.
		if (this.syncing == syncing)
		{
			return;
		}
		this.syncing = syncing;
		if (syncIcon != null)
		{
			UiUtils.postDelayed(Casa.instance, new AlphaRunnable(this), 0);
		}
	}

	public void scheduleRefresh()
	{
		if (refreshPending)
		{
			return;
		}
		refreshPending = true;

        // Posted after a 300 ms delay while refreshPending stays true, so calls in that window are
        // ignored.
        UiUtils.postDelayed(Casa.instance, new RefreshDeviceRunnable(this), 300);
	}

	public void refreshItem(Object[] item)
	{
		if (item == null)
		{
			return;
		}

		View content = getView();
		// Rows carry their own array as the view tag, set in bindItemView. Since arrays match by
		// identity, this finds the view of this exact row.
		View itemView = (content != null) ? content.findViewWithTag(item) : null;

		if (itemView != null)	// item is already visible in UI?
		{
			bindItemView(itemView, item);
		}
		else	// need to do a full refresh?
		{
			scheduleRefresh();
		}
	}

	public final Object[] findParameter(String key)
	{
		Object[] result = null;

		if (key != null)
		{
			// Linear scan that returns the first match. The live array is returned, so changes a
			// caller makes to it alter the stored row.
			for (Object[] item : copyParameters())
			{
				if (Objects.equals(item[0], key))
				{
					result = item;
					break;
				}
			}
		}

		return result;
	}

	public final void bindItemView(View root, final Object[] item)
	{
		TextView label = root.findViewById(R.id.parameter_item_label);
		TextView value = root.findViewById(R.id.parameter_item_value);

		label.setText((CharSequence)item[2]);
		value.setText((CharSequence)item[1]);

		// Every row gets an Integer here from addParameter or updateFlags, so this unboxing
		// expects a non-null flag.
		int flags = (Integer)item[4];

		root.setTag(item);

		Drawable arr = UiUtils.getDrawable(Casa.instance, R.drawable.icon_arrow).mutate();
		Drawable check = UiUtils.getDrawable(Casa.instance, R.drawable.icon_checked).mutate();

		// The arrow (bit 2) takes precedence over the check (bit 8).
		if ((flags & 2) != 0)
		{
			value.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, arr, null);
		}
		else if ((flags & 8) != 0)
		{
			value.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, check, null);
		}
		else
		{
			value.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
			// With no end drawable, the end padding is copied from the parent so the text lines up
			// with the row edge.
			value.setPaddingRelative(value.getPaddingStart(), value.getPaddingTop(), ((View)value.getParent()).getPaddingEnd(), value.getPaddingBottom());
		}

		// If the item is clickable, add an onClickListener to handle the event
		if (item[3] != null || ((flags & 1) != 0))
		{
			// The listener is only ever added here; onClick then reads the row back from the tag.
			root.setOnClickListener(this);
		}
	}

	@Override
	public void onPopupLayout()
	{
		int itemCount;

		synchronized (m_parameterItems)
		{
			itemCount = m_parameterItems.size();
		}
		// First layout after setDevice: an empty list is filled with the address and device rows
		// before building views.
		if (itemCount == 0)
		{
			addAddressParameter();
		}

		// Expects the inflated parameter_list layout to have a ScrollView root whose first child
		// holds the parameter_list LinearLayout.
		ScrollView scroll = (ScrollView)getView();

		View scrollChild = (scroll != null) ? scroll.getChildAt(0) : null;

		if (scrollChild != null)
		{
			LinearLayout list = scrollChild.findViewById(R.id.parameter_list);

			// Every row view is discarded and re-inflated from a snapshot, one view per row in
			// list order.
			list.removeAllViews();

			for (Object[] item : copyParameters())
			{
				View itemView = Casa.instance.getLayoutInflater().inflate(R.layout.parameter_list_item, null);

				bindItemView(itemView, item);

				list.addView(itemView);
			}
		}

		// Cleared after the rebuild so later changes can schedule another.
		refreshPending = false;
	}

	public final List<Object[]> copyParameters()
	{
		List<Object[]> list;
		synchronized (m_parameterItems)
		{
			list = new ArrayList<>(m_parameterItems);
		}

		return list;
	}

	public void updateFlags(Object[] item, int set, int clear, boolean instantUpdate)
	{
		if (item == null)
		{
			return;
		}

		int flagValue0 = item[4] instanceof Integer ? (Integer) item[4] : 0;
		int flags = applyFlags(flagValue0, set, clear);

		// The row is written, and optionally rebound, only when the flags actually change. With
		// instantUpdate false the screen waits for the next rebind.
		if (flagValue0 != flags)
		{
			item[4] = flags;
			if (instantUpdate)
			{
				refreshItem(item);
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		Log2.log(this + "onClick " + v);

		// Reference comparison against the literal "back", the same action name passed to
		// setLeftText. It matches only when the tag is that same interned string.
		if (v.getTag() == "back")
		{
			UiUtils.closePage(Casa.instance, this.parentPopover, this);
		}
		else if (v.getTag() instanceof Object[])
		{
			Object[] item = (Object[])v.getTag();
			// Rows flagged only as clickable (bit 1) with no callback do nothing here.
			BooleanCallback callback = (BooleanCallback) item[3];
			if (callback != null)
			{
				callback.onResult(true);
			}
		}
	}

	@Override
	public void restoreNavigation()
	{
		// Hides the sync icon before leaving. A new ActionBarHelper is then made and the current
		// page redraws its own navigation.
		syncing = false;
		syncIcon.setAlpha(0);

		if (getActionBarController() != null)
		{
			Log2.log("restoring actionbar");
			Casa.instance.ui.actionBarHelper = new ActionBarHelper(Casa.instance.ui.activity, false);

			Popover currentPage =  Casa.instance.ui.currentPage;
			if (currentPage != null)
			{
				currentPage.updateNavigation(false);
			}
		}
		super.restoreNavigation();
	}

	@Override
	public String toString()
	{
		return super.toString() + "{m_device=" + device + "} ";
	}
}
