/*
 * Builds and drives the detail page for one unit, which may be a luminaire, a switch, a sensor or
 * a gateway. configure must run first: it binds the unit, copies its modes and creates the list of
 * slider controls that later steps walk. onPopupLayout then rebuilds the whole layout, shows or
 * hides each section from pageMode, the fixture info and a style string, and fills the paired
 * rowViews/rowIds arrays that updateButtonState and setRowVisible work on. The single onClick
 * handler routes row taps, menu picks and toggles by view id or tag, writing changes back to the
 * unit, its switch config or its gateway and then refreshing only the affected views. Listener
 * callbacks (unit changed, renamed, removed, network reload, parameter changed) keep the page in
 * sync with the model or close it.
 */
package app.pages;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

import veldenia.ambi.gateway.bluetooth.BluetoothConnector;
import veldenia.ambi.model.EventDispatcher;
import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import app.control.AccessRight;
import app.control.AccessRole;
import app.control.Action;
import app.control.Beacon;
import app.control.BitmapSource;
import app.control.BitmapSource2;
import app.control.ButtonAction;
import app.control.ButtonBinding;
import app.control.Cell;
import app.control.ColorControl;
import app.control.ControlAction;
import app.control.ControlItem;
import app.control.ControlPriority;
import app.control.FirmwareGrade;
import app.control.FixtureInfo;
import app.control.FixtureType;
import app.control.FormattedControl;
import app.control.Gateway;
import app.control.Unit;
import app.control.UnitItem;
import app.control.ManualControlBehaviour;
import app.control.Network2;
import app.control.Profile;
import app.control.ParameterChange;
import app.control.ParameterOption;
import app.control.Scene;
import app.control.SceneEntry;
import app.control.ScenePreset;
import app.control.SwitchConfig;
import app.control.UnitStartupMode;

import app.core.bluetooth.Device;
import app.bluetooth.device.FirmwareUpdateProcess;
import app.bluetooth.device.IdentifyType;
import app.dali.device.GatewayDevice;
import app.util.Log2;
import app.util.UiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Registers itself as the click, long-click, text-change and editor-action listener for its own
 * views, so every menu entry and row it creates comes back through onClick or onLongClick.
 */
public class LampPage extends Popover implements View.OnLongClickListener, UnitListener, ColorListener
{
	public static final int defaultMode = 0;

	public Unit unit;
	/**
	 * Copy of the unit's modes made by configure and cut to at most the first four entries;
	 * onPopupLayout creates one mode button per entry.
	 */
	public List<ControlItem> modeList;
	/**
	 * Cleared and refilled by onPopupLayout from the fixture's parameters; onParameterChanged
	 * scans it to find which rows to rebind.
	 */
	public final List<Gateway> parameterList = new ArrayList<>();

	/**
	 * Takes one of the four PageMode constants below; showHelp switches on pageMode - 1, so the
	 * values 1 to 4 map to cases 0 to 3.
	 */
	public int pageMode = PageModeLuminaire;

	private static final int PageModeLuminaire = 1;
	private static final int PageModeSwitch = 2;
	private static final int PageModeSensor = 3;
	private static final int PageModeGateway = 4;

	/**
	 * An input event to act on once the layout exists; onPopupLayout handles it at its very end
	 * and then clears it, so a later rebuild does not repeat it.
	 */
	public IdentifyType pendingEvent;

	public TextView vendorValue, vendorLabel;
	/**
	 * Boxed flag that onClick unboxes; onPopupLayout sets it to FALSE before it attaches the
	 * vendor/serial click listener, so it is set before the first tap.
	 */
	public Boolean vendorSerialShown;
	/**
	 * Set by onNetworkWillReload and consumed by onNetworkReloaded, so the page reacts only to
	 * reloads of its own unit's network that it was told about beforehand.
	 */
	public boolean pendingRefresh;
	public TextView modelText;
	public TextView editModeView;
	public ImageView iconView, largeIconView;
	public TextView iconPlaceholder;
	public EditText nameEdit;
	/**
	 * Set on any text change in nameEdit; onEditorAction writes the name back to the unit only
	 * while it is true.
	 */
	public boolean nameEdited;
	/**
	 * Temporary file made for a camera capture; onActivityResult reads the image from it and then
	 * deletes it.
	 */
	public File cameraFile;
	/**
	 * Non-null while the behaviour menu is open; the first branch of onClick uses it to read the
	 * next click as a behaviour choice.
	 */
	public MenuDialog pendingPopup;
	/**
	 * Scene button whose action menu is open; onClick reads the menu pick against it, and
	 * onMenuDismissed and onStart keep its selected highlight in step.
	 */
	public UnitItem selectedButton;
	/**
	 * The control-set or control-priority row that was long-pressed, so that a following "clear"
	 * menu pick knows which gateway setting to reset.
	 */
	public View pendingLongPressView;
	/**
	 * Switches the model row between the fixture model name and the numeric identity; the identity
	 * row's click flips it.
	 */
	public boolean showIdentity;
	/**
	 * Set by refresh while the page is hidden; updateNavigation forces a rebuild when it is set,
	 * and createChildView and onPopupLayout clear it.
	 */
	public boolean needsRefresh;
	/**
	 * All slider controls built by onPopupLayout; they get detached on rebuild and on destroy, and
	 * take part in selection forwarding and tracking checks.
	 */
	public List<ColorListener> sensorControls;

	/**
	 * Kept so onUnitChanged and refreshDaylightSubtitle can update the daylight row text without
	 * searching the view tree again.
	 */
	public TextView daylightSubtitle;
	/**
	 * Views stored in pairs: the even slot holds the TextView label and the odd slot its
	 * LinearLayout row. onPopupLayout uses pairs 0/1 (update), 2/3 (beacon), 4/5 (unpair), 10/11
	 * (replace), 12/13 (state) and 14/15 (details); a pair left null is skipped by
	 * updateButtonState.
	 */
	public final View[] rowViews = new View[16];

	/**
	 * View ids matching rowViews slot for slot; setRowVisible reads them to look up the views on
	 * demand, so onPopupLayout must fill them first.
	 */
	public final int[] rowIds = new int[16];

	public BluetoothConnector bluetoothConnector;

	/**
	 * Shows the unit's battery level as an icon and, when a layout is given, as icon plus
	 * percentage text in the layout's second child. Either target may be null, so callers can
	 * update just the icon or just the row.
	 */
	public static void updateBatteryIndicator(Casa casa, Unit unit, ImageView iconView, LinearLayout layout)
	{
		ColorControl battery = unit.fixtureType.batteryControl;
		// A missing battery control or a reading of zero or less takes the else branch, which
		// hides the icon and clears the text.
		int value = battery != null ? (int)battery.toPercent(unit.getState()) : 0;
		if (battery != null && value > 0)
		{
			// Readings above 100 are not percentages; they are clamped into 169..203 and mapped
			// onto an 11-step table. For example 186 gives round((203 - 186) / 34 * 10) = 5, so
			// the table yields 57.
			if (value > 100)
			{
				if (value > 203)
					value = 203;
				else if (value < 169)
					value = 169;

				// The step runs from 0 at 203 to 10 at 169 and is clamped to 0..10 again so it can
				// never index outside the table.
				int step = Math.min(10, Math.max(0, Math.round((203.0f - value) / 34.0f * 10.0f)));
				final int[] steps = { 100, 96, 88, 79, 68, 57, 46, 35, 24, 12, 1 };
				value = steps[step];
			}

			// The level picks one of four icons at 75, 50 and 25 percent: 57 gives 0.57, which is
			// "high"; 24 gives "low".
			float percent = (float)value / 100.0f;
			int res;
			if (percent >= 0.75f)
				res = R.drawable.icon_battery_full;
			else if (percent >= 0.50f)
				res = R.drawable.icon_battery_high;
			else if (percent >= 0.25f)
				res = R.drawable.icon_battery_medium;
			else
				res = R.drawable.icon_battery_low;

			if (iconView != null)
			{
				iconView.setImageResource(res);

				// Only the low icon gets the red filter here; the other icons keep whatever filter
				// the view already had.
				if (res == R.drawable.icon_battery_low)
					iconView.setColorFilter(UiUtils.redFilter);
			}

			if (layout == null)
				return;

			// The icon is drawn at the end of the text in child 1, and its filter is set or
			// cleared explicitly so a reused drawable does not keep an earlier red tint.
			Drawable icon = UiUtils.getDrawable(casa.getResources(), res);
			TextView batteryText = ((TextView)layout.getChildAt(1));
			batteryText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, icon, null);
			icon.setColorFilter(res == R.drawable.icon_battery_low ? UiUtils.redFilter : null);
			batteryText = ((TextView)layout.getChildAt(1));
			// Locale.US keeps the digits ASCII; 0.57 becomes "57%".
			batteryText.setText(String.format(Locale.US, "%d%%", Math.round(percent * 100.0f)));
		}
		else
		{
			// No usable reading: the icon stays in the layout but invisible, and the text row is
			// emptied.
			if (iconView != null)
				iconView.setVisibility(View.INVISIBLE);

			if (layout == null)
				return;

			((TextView)layout.getChildAt(1)).setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
			((TextView)layout.getChildAt(1)).setText("");
		}
	}

	@Override
	public boolean updateNavigation(boolean force)
	{
		if (super.updateNavigation(force || needsRefresh))
		{
			// A gateway page shows no help icon: the current page that super.updateNavigation
			// set is cleared again whenever navigation is set up.
			if (pageMode == PageModeGateway)
				Casa.instance.ui.setCurrentPage(null);

			// Navigation was rebuilt, so the title, the action buttons and the back button are set
			// again; the back button's "back" tag is the one onClick checks.
			ActionBarHelper ab = getActionBarController();
			if (ab != null)
			{
				ab.setTitle(unit.name());
				ab.resetActions(false, this);
				ab.setLeftButton(UiUtils.getString(Casa.instance, R.string.btn_back), "back", UiUtils.getDrawable(Casa.instance, R.drawable.icon_back), this, Boolean.TRUE);
			}

			return true;
		}

		return false;
	}

	@Override
	public void onResume()
	{
		// Hiding the keyboard and calling onEditorAction commits a rename typed before the page
		// was left, since that method saves only when nameEdited is set.
		super.onResume();

		if (getView() != null)
		{
			UiUtils.hideKeyboard(getView(), Casa.instance, parentPopover);
			onEditorAction(nameEdit, 0, null);
		}

		// A gateway whose device still needs a sync gets a change notification on each resume, so
		// the pending state is pushed again.
		if (pageMode == PageModeGateway)
		{
			GatewayDevice gateway = unit != null ? unit.getDaliGateway() : null;
			if (gateway != null && gateway.needsSync)
				unit.notifyChanged(true, true);
		}
	}

	/**
	 * Enables or disables one row button from the unit's state. Replace is enabled only for an
	 * offline unit that has an address, state only for an online unit, and other rows whenever a
	 * unit is set.
	 */
	public final void updateButtonState(TextView tv, LinearLayout row)
	{
		if (tv == null || row == null)
			return;

		// Applies the theme filter first, so both branches start from the same icon tint before
		// enabling or graying.
		Casa.instance.ui.applyFilterTo(tv, true, false);
		Drawable[] drawables = tv.getCompoundDrawablesRelative();
		Drawable icon = drawables[0];
		boolean enabled = this.unit != null;
		switch (row.getId())
		{
		case R.id.lamp_replace_button_view:
			enabled = enabled && (unit.address != null && !unit.online);
			break;

		case R.id.lamp_state_button_view:
			enabled = enabled && unit.online;
			break;
		}

		// An enabled row routes taps to onClick; a disabled row drops its listener, so a tap on it
		// does nothing.
		if (enabled)
		{
			row.setOnClickListener(this);
			tv.setTextColor(UiUtils.getColor(Casa.instance, R.color.tableText));

			if (icon != null)
				Casa.instance.ui.applyFilterTo(tv, false, false);
		}
		else
		{
			row.setOnClickListener(null);
			tv.setTextColor(UiUtils.getColor(Casa.instance, R.color.buttondisabled));

			if (icon != null)
			{
				// mutate gives this view its own drawable state, so the gray filter does not tint
				// other users of the same icon resource.
				icon = icon.mutate();
				icon.setColorFilter(UiUtils.lightGrayFilter);
				tv.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, drawables[1], drawables[2], drawables[3]);
			}
		}
	}

	/**
	 * True only when the unit has a controller network with control enabled; onPopupLayout uses it
	 * to show the behaviour section and to enable presence setup.
	 */
	public final boolean hasManualControl()
	{
		Network2 nw = unit != null ? unit.controller : null;
		return nw != null && nw.isControlEnabled();
	}

	/**
	 * Tags the row with its entry so findViewWithTag can find it later in refreshSceneButton,
	 * onStart and onMenuDismissed, and so onClick can tell a scene button by its tag.
	 */
	public final View createSceneButton(UnitItem buttonEntry)
	{
		@SuppressLint("InflateParams")
		View sceneButton = Casa.instance.getLayoutInflater().inflate(R.layout.switch_button, null);
		LinearLayout row = ((LinearLayout)sceneButton.findViewById(R.id.scene_container));
		TextView sceneTitle = ((TextView)sceneButton.findViewById(R.id.scene_container_title));
		TextView sceneDetail = ((TextView)sceneButton.findViewById(R.id.scene_container_detail));
		((TextView)sceneButton.findViewById(R.id.scene_container_number)).setText(buttonEntry.getLabel());
		row.setTag(buttonEntry);
		row.setOnClickListener(this);
		bindSceneButton(buttonEntry, sceneTitle, sceneDetail);
		return sceneButton;
	}

	/**
	 * Dispatches on the event's ordinal. 0 opens the smart switch page, 1 to 4 a push button, 5
	 * the rotary switch and 6 to 9 act as a tap on a scene button; each case checks the fixture
	 * has that input first.
	 */
	public final void handleInputType(IdentifyType eventType)
	{
		switch (eventType.ordinal())
		{
		case 0:
			if (unit.fixtureType.hasSmartSwitch)
				openSmartSwitchPage();

			break;

		case 1:
		case 2:
		case 3:
		case 4:
			// Ordinals 1 to 4 map to button indexes 0 to 3; ordinal 3 opens button 2 only if
			// buttonCount is above 2.
			int buttonIndex = eventType.ordinal() - 1;

			if (buttonIndex < unit.fixtureType.buttonCount)
				openPushButtonPage(buttonIndex);

			break;

		case 5:
			if (unit.fixtureType.rotaryCapable)
				openRotarySwitchPage();

			break;

		case 6:
		case 7:
		case 8:
		case 9:
			// Ordinals 6 to 9 map to fixture list entries 0 to 3; the matching row is found by its
			// tag and passed to onClick as if it had been tapped.
			int index = eventType.ordinal() - 6;

			List<UnitItem> entries = unit.getFixtureList();
			if (index < entries.size())
			{
				UnitItem host = entries.get(index);
				LinearLayout button = (getView() != null) ? ((LinearLayout)getView().findViewWithTag(host)) : null;
				if (button != null)
					onClick(button);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Index 4 is routed to the rotary switch page; other indexes open the push button settings
	 * page for that button.
	 */
	public final void openPushButtonPage(int index)
	{
		if (index == 4)
		{
			openRotarySwitchPage();
			return;
		}

		String event = UI.previousNetworkName;
		UnitControlSettingsPage page = (UnitControlSettingsPage)Popover.newPopover(UnitControlSettingsPage.class.getName(), parentPopover, null, null);
		UI.openPage(page, "PushButtonPage", true, true);
		// The page is opened before configure runs, so configure fills a page that is already on
		// screen; the trailing number is the one value the sibling openers vary.
		page.configure(unit, unit.getPushButton(index), index, R.string.lamp_pushButtonTitle, null, 1);
	}

	/**
	 * Same settings page as the push buttons, configured with the unit's rotary switch action at
	 * index 0.
	 */
	public final void openRotarySwitchPage()
	{
		String event = UI.previousNetworkName;
		UnitControlSettingsPage page = (UnitControlSettingsPage)Popover.newPopover(UnitControlSettingsPage.class.getName(), parentPopover, null, null);
		UI.openPage(page, "RotarySwitchPage", true, true);
		page.configure(unit, unit.getRotarySwitch(), 0, R.string.lamp_rotarySwitch, null, 3);
	}

	public final void openSmartSwitchPage()
	{
		String event = UI.previousNetworkName;
		BasicFragment page = (BasicFragment)Popover.newPopover(BasicFragment.class.getName(), parentPopover, null, null);
		UI.openPage(page, "SmartSwitchPage", true, true);
		page.configure(unit, unit.smartSwitch, 0, R.string.lamp_smartSwitchTitle, null, 0);
	}

	/**
	 * Returns the unit's stored value for a parameter, clamped into the parameter's range for
	 * kinds 1 (integer) and 2 (decimal). Mode 2 parameters and other kinds are returned as stored.
	 */
	public final String getParameterValue(Gateway gateway)
	{
		String value = unit.getParameterValue(gateway);

		if (gateway.mode == 2)
			return value;

		switch (gateway.kind - 1)
		{
		// Kind 1: the limits may be given in either order, so min and max are taken from both, and
		// the bound that was hit is returned as its original string. With minValue "10" and
		// maxValue "5", the value "3" is below min 5, and since 5 came from maxValue, "5" is
		// returned.
		case 0:
			// Adjust to allowed range
			long minLimit = Gateway.parseLong(gateway.minValue, 0L);
			long maxLimit = Gateway.parseLong(gateway.maxValue, gateway.getDefault());

			long min = Math.min(minLimit, maxLimit);
			long v = Gateway.parseLong(value, min);

			if (v < min)
				return min == minLimit ? gateway.minValue : gateway.maxValue;

			long max = Math.max(minLimit, maxLimit);
			if (v <= max)
				return value;

			return max == maxLimit ? gateway.maxValue : gateway.minValue;

		// Kind 2 clamps without reordering: with minValue "0.5" and maxValue "2.0", the value "3"
		// returns "2.0" and "1.2" is returned unchanged.
		case 1:
			double defaultValue = gateway.getDefault();
			double fValue = Gateway.parseDouble(value, 0.0);
			double minValue = Gateway.parseDouble(gateway.minValue, 0.0);
			double maxValue = Gateway.parseDouble(gateway.maxValue, defaultValue);

			if (fValue < minValue)
				return gateway.minValue;

			if (fValue > maxValue)
				return gateway.maxValue;

			return value;

		default:
			return value;
		}
	}

	/**
	 * A selected mode is drawn fully opaque in the highlight color, an unselected one at one third
	 * opacity in black.
	 */
	public final void updateModeButton(TextView modeButton)
	{
		ControlItem command = (ControlItem)modeButton.getTag();
		modeButton.setAlpha(command.selected ? 1.0f : 0.33f);
		modeButton.setTextColor(UiUtils.getColor(Casa.instance, command.selected ? R.color.secondaryhighlight : R.color.black));
	}

	/**
	 * Events for other units are ignored. Outside luminaire mode the update and unpair rows are
	 * hidden; onUpdateStateChanged can show them again.
	 */
	@Override
	public void onUnitUpdated(Device device)
	{
		if (device.getUnit() != unit)
			return;

		if (pageMode != PageModeLuminaire)
		{
			setRowVisible(R.id.lamp_update, false, 0);
			setRowVisible(R.id.lamp_unpair, false, 4);
		}
	}

	/**
	 * Opens the unit grid in single-select mode and binds the picked unit to the scene button's
	 * slot as "control unit". A unit already bound is preselected.
	 */
	public final void openUnitPicker(List<BitmapSource> selection, UnitItem host)
	{
		FullScreenPage page = (FullScreenPage)Popover.newPopover(FullScreenPage.class.getName(), parentPopover, null, null);
		page.setViewMode(ViewMode.UnitViewModeSelectSingle);
		Network2 network = unit.controller;
		page.setContent(network, null, network.grid);
		page.gridStyle = null;
		// The grid reports its pick through onDeviceRemoved; a null pick changes nothing. The
		// binding is created if missing (second argument true) and the button is redrawn.
		page.selectionListener = new DeviceListener()
		{
			@Override
			public void onDeviceRemoved(Unit unit)
			{
				if (unit != null)
				{
					LampPage.this.unit.getSwitchConfig().getBinding(host.slot, true).assign(unit, ButtonAction.ButtonActionControlUnit);
					LampPage.this.refreshSceneButton(host);
				}
			}

			@Override
			public void onDeviceAdded(Unit unit)
			{
			}
		};

		// Only a Unit can be preselected in the unit grid.
		if (!selection.isEmpty())
		{
			BitmapSource s0 = selection.get(0);
			if (s0 instanceof Unit)
				page.setSelectedUnit((Unit)s0);
		}

		UI.openPage(page, "UnitGridPageForSWitch", true, true);
	}

	/**
	 * Adds a menu entry labelled from its string resource, with a check mark when the button's
	 * current binding already uses this action. For example, a slot bound to a scene shows the
	 * scene entry with " ✓".
	 */
	public final void addActionOption(MenuDialog dialog, int menuResource, ButtonBinding selection, ButtonAction action)
	{
		dialog.addNamedItem(menuResource, UiUtils.getString(Casa.instance, menuResource) + (selection != null && selection.command.action == action ? " \u2713" : ""), this);
	}

	/**
	 * Reacts only to edits in the name field. An emoji triggers an alert whose listener gets the
	 * field and the current text.
	 */
	@Override
	public void afterTextChanged(Editable editable)
	{
		if (nameEdit != null && nameEdit.getText() == editable)
		{
			nameEdited = true;

			EditText edit = nameEdit;
			String name = edit.getText().toString();
			if (UiUtils.containsEmoji(name))
				UiUtils.showAlert(Casa.instance, "EmojiAlert", R.string.emoji_alert_title, R.string.emoji_alert_message, R.string.btn_ok, new SetTextClickListener(edit, name), -1, null);
		}
	}

	/**
	 * Must run before the page is laid out: onPopupLayout and onDestroy walk sensorControls
	 * without a null check. Called again from onNetworkReloaded when the reloaded network holds a
	 * new instance of the unit.
	 */
	public void configure(Unit unit, int pageMode, IdentifyType pendingEvent)
	{
		this.unit = unit;

		// The page registers for unit events through the controller's dispatcher when one exists;
		// without a dispatcher it gets no callbacks.
		EventDispatcher dispatcher = unit.controller.eventDispatcher;
		if (dispatcher != null)
			dispatcher.register(this, null, -1L);

		modeList = unit.getModesCopy();

		// subList gives a view of the copy, so only the first four modes are shown; the unit's own
		// list is not touched.
		if (modeList.size() > 4)
			modeList = modeList.subList(0, 4);

		sensorControls = new ArrayList<>();

		this.pageMode = pageMode;
		this.pendingEvent = pendingEvent;
	}

	/**
	 * Fills a scene button's title and detail from the slot's configuration. Extended-grade
	 * controllers describe the slot with a ControlAction; others use a ButtonBinding and choose
	 * the title from the kind of target and its action.
	 */
	public final void bindSceneButton(UnitItem buttonEntry, TextView sceneTitle, TextView sceneDetail)
	{
		int slot = buttonEntry.slot;
		SwitchConfig config = unit.getSwitchConfig();

		// Extended grade: the action type's title and description are shown directly, and the
		// detail row hides when the description is empty.
		if (unit.controller.grade == FirmwareGrade.FirmwareGradeExtended)
		{
			ControlAction action = config.getAction(slot, true);
			sceneTitle.setAlpha(1.0f);
			sceneTitle.setText(action.getType().getTitle(4));
			String detailText = action.describe();
			sceneDetail.setText(detailText);
			sceneDetail.setVisibility(UiUtils.hasText(detailText) ? View.VISIBLE : View.GONE);
			return;
		}

		// getBinding with false does not create a binding, so an unconfigured slot yields null and
		// the button reads "tap to select".
		ButtonBinding binding = config.getBinding(slot, false);
		BitmapSource target = null;
		if (binding != null && binding.target instanceof BitmapSource)
			target = (BitmapSource)binding.target;

		if (target != null)
		{
			sceneDetail.setText(binding.toString());
			sceneDetail.setVisibility(View.VISIBLE);
		}
		else
		{
			sceneDetail.setText("");
			sceneDetail.setVisibility(View.GONE);
		}

		sceneTitle.setAlpha(1.0f);

		// Title choice: a scene target gives "control scene"; a unit gives "control lamp" or
		// "control lamp element" by action; a cell gives "control group" or
		// resume-automation-group; no target with the all-units or resume-automation action gives
		// those titles. Anything else leaves titleId at 0 and shows the half-transparent
		// placeholder.
		int titleId = 0;
		if (target instanceof Scene)
		{
			titleId = R.string.btn_controlScene;
		}
		else if (target instanceof Unit)
		{
			ButtonAction action = binding.command.action;
			if (action == ButtonAction.ButtonActionControlUnit)
				titleId = R.string.btn_controlLamp;
			else if (action == ButtonAction.ButtonActionControlUnitElementFirmware)
				titleId = R.string.btn_controlLampElement;
		}
		else if (target instanceof Cell)
		{
			if (binding.command.action == ButtonAction.ButtonActionControlResumeAutomationGroup)
				titleId = R.string.pushButton_config18_title;
			else
				titleId = R.string.btn_controlGroup;
		}
		else if (target == null && binding != null && binding.command.action == ButtonAction.ButtonActionControlAllUnits)
		{
			titleId = R.string.btn_controlAllLamps;
		}
		else if (target == null && binding != null && binding.command.action == ButtonAction.ButtonActionControlResumeAutomation)
		{
			titleId = R.string.pushButton_config17_title;
		}

		if (titleId == 0)
		{
			sceneTitle.setText(R.string.btn_tapToSelect);
			sceneTitle.setAlpha(0.5f);
		}
		else
		{
			sceneTitle.setText(titleId);
		}
	}

	/**
	 * Shows enabled or disabled in the beacon row's second child; rowViews[3] is set only when
	 * onPopupLayout showed the beacon section, so the method does nothing otherwise.
	 */
	public final void refreshBeaconState()
	{
		if (unit == null)
			return;

		LinearLayout row = (LinearLayout)rowViews[3];
		if (row == null)
			return;

		TextView state = (TextView)row.getChildAt(1);
		if (state != null)
		{
			Beacon beacon = unit.beacon;
			state.setText(beacon != null && beacon.enabled ? R.string.btn_enabled : R.string.btn_disabled);
		}
	}

	/**
	 * Shows the unit's manual-control behaviour and timeout. The default behaviour is drawn dimmed
	 * and replaced by the network-wide setting when one exists, so the text shows the value that
	 * actually applies.
	 */
	public final void refreshBehaviour()
	{
		View parent = getView();

		if (parent == null)
			return;

		ManualControlBehaviour behaviour = unit.behaviour;
		TextView behaviourText;
		TextView timeoutText;

		behaviourText = (TextView)parent.findViewById(R.id.lamp_behaviour_info);
		if (behaviour == ManualControlBehaviour.ManualControlBehaviourDefault)
		{
			behaviourText.setAlpha(0.3f);
			AccessRight setup = unit.controller.getSettings().control;
			if (setup != null)
				behaviour = setup.behaviour;
		}
		else
		{
			behaviourText.setAlpha(1.0f);
		}

		timeoutText = (TextView)parent.findViewById(R.id.lamp_timeout_info);
		// BehaviourMenu.buttonIds is indexed by behaviour ordinal; onClick maps a menu pick back
		// the same way.
		behaviourText.setText(BehaviourMenu.buttonIds[behaviour.ordinal()]);
		int timeout = unit.timeout;
		// A timeout of 0 is dimmed, and formatMinutes gets the "behaviour 0" string as the text to
		// show for it.
		timeoutText.setAlpha(timeout != 0 ? 1.0f : 0.3f);
		timeoutText.setText(UiUtils.formatMinutes(timeout, UiUtils.getString(Casa.instance, R.string.network_control_manualControlBehaviour0)));
	}

	/**
	 * Handles both camera and gallery results. Only a decoded bitmap changes anything: it is added
	 * to the controller's images, set as the unit's image, and the temporary camera file is
	 * removed.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Bitmap bitmap = UiUtils.decodeImageResult(Casa.instance, requestCode, R.string.lamp_useCamera, R.string.lamp_useGallery, resultCode, data, cameraFile, 200, true);
		if (bitmap != null)
		{
			BitmapSource2 is = unit.controller.newImage();
			is.setBitmap(bitmap);
			unit.controller.addImage(is, true);

			unit.setImage(is);
			refreshIcon();

			UiUtils.deleteFile(cameraFile);
			cameraFile = null;
		}
	}

	/**
	 * Resets needsRefresh, since the view is being built now, and caches the shared connector
	 * before inflating the page layout.
	 */
	@Override
	public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log2.debug(this + "onCreateView");

		this.needsRefresh = false;
		this.bluetoothConnector = Casa.instance.bluetoothConnector;
		return inflater.inflate(R.layout.unit_page, container, false);
	}

	/**
	 * Maps the gateway's control priority to a label. No gateway, undefined or manual all read
	 * "manual"; values below 3 read "high"; the highest and lowest automation levels have their
	 * own strings; others are looked up by name, so value 5 looks for "control_priority_5" and
	 * falls back to an empty string.
	 */
	public void refreshPriorityDetail()
	{
		GatewayDevice gateway = unit != null ? unit.getDaliGateway() : null;
		View parent = getView();
		if (parent == null)
			return;

		TextView controlPriorityDetail = (TextView)parent.findViewById(R.id.gateway_parameters_control_priority_detail);

		ControlPriority priority = gateway != null ? gateway.getControlPriority() : null;

		String label;

		if (priority == null || priority == ControlPriority.ControlPriorityUndefined || priority == ControlPriority.ControlPriorityManual)
		{
			label = UiUtils.getString(Casa.instance, R.string.gateway_priority_manual);
		}
		else
		{
			if (priority.value < 3)
			{
				label = UiUtils.getString(Casa.instance, R.string.gateway_priority_high);
			}
			else
			{
				if (priority == ControlPriority.ControlPriorityAutomationHighest)
					label = UiUtils.getString(Casa.instance, R.string.gateway_priority_automation_max);
				else if (priority == ControlPriority.ControlPriorityAutomationLowest)
					label = UiUtils.getString(Casa.instance, R.string.gateway_priority_automation_min);
				else
					label = UiUtils.getStringByName(Casa.instance, "control_priority_" + priority.value, "");
			}
		}

		controlPriorityDetail.setText(label);
	}

	/**
	 * Only changes to this page's unit refresh the row buttons and the daylight subtitle text.
	 */
	@Override
	public void onUnitChanged(Unit changed)
	{
		if (changed != this.unit)
			return;

		updateAllRowButtons();

		if (this.unit != null && daylightSubtitle != null)
			daylightSubtitle.setText(Unit.describeLevel(this.unit.getTemperatureLimit(), this.unit));
	}

	/**
	 * Shows the name of the gateway's control-set scene, or "all lamps" when there is no gateway
	 * or no scene is set.
	 */
	public final void refreshControlSetDetail()
	{
		GatewayDevice gateway = unit != null ? unit.getDaliGateway() : null;
		View parent = getView();
		if (parent == null)
			return;

		TextView controlSetDetail = (TextView)parent.findViewById(R.id.gateway_parameters_control_set_detail);
		String label;
		if (gateway != null)
		{
			Scene controlSet = gateway.getControlSetDevice();
			label = controlSet != null ? controlSet.name : UiUtils.getString(Casa.instance, R.string.lamps_allLamps);
		}
		else
		{
			label = UiUtils.getString(Casa.instance, R.string.lamps_allLamps);
		}

		controlSetDetail.setText(label);
	}

	public final void refreshDaylightSubtitle()
	{
		if (unit == null || daylightSubtitle == null)
			return;

		daylightSubtitle.setText(Unit.describeLevel(unit.getTemperatureLimit(), unit));
	}

	/**
	 * Only marks the page; the actual rebuild waits for onNetworkReloaded.
	 */
	@Override
	public void onNetworkWillReload(Network2 network)
	{
		if (unit != null && unit.controller == network)
			pendingRefresh = true;
	}

	/**
	 * A visible page is rebuilt at once; a hidden one is marked so the next updateNavigation
	 * forces the rebuild.
	 */
	@Override
	public void refresh()
	{
		if (isVisible())
			UiUtils.refreshFragment(this);
		else
			needsRefresh = true;
	}

	/**
	 * Relabels the model row and sets its text. The long-click listener is attached only in
	 * identity mode, so a long press on the row opens the update page only while the identity is
	 * shown.
	 */
	public final void refreshModelLabel()
	{
		((TextView)((View)modelText.getParent()).findViewById(R.id.lamp_details_model_label)).setText(showIdentity ? R.string.lamp_identity : R.string.lamp_model);
		// Identity reads as "@<unitId> #<hueId>", for example "@12 #3". Locale.US keeps the
		// digits ASCII.
		modelText.setText(showIdentity ? String.format(Locale.US, "@%d #%d", unit.deviceId, unit.hueId) : unit.fixtureType.model);
		((View)modelText.getParent()).setOnLongClickListener(showIdentity ? this : null);
	}

	/**
	 * Writes a parameter's display text. With a null view it finds the row tagged with the
	 * parameter (tags set in onPopupLayout), takes its value view and calls itself with it; a page
	 * without a view or row is skipped.
	 */
	public final void bindParameterValue(TextView textView, Gateway gateway)
	{
		if (textView == null)
		{
			if (getView() == null)
				return;

			View v = getView().findViewWithTag(gateway);
			if (v == null)
				return;

			textView = (TextView)v.findViewById(R.id.parameter_item_value);
			if (textView == null)
				return;

			bindParameterValue(textView, gateway);
			return;
		}

		String valueText = getParameterValue(gateway);
		String shownText = null;

		// An option whose value matches wins: its text is shown and the formatted value is not
		// used.
		if (!gateway.options.isEmpty())
		{
			ParameterOption selected = gateway.findOption(valueText);
			if (selected != null)
				shownText = selected.getText();
		}

		// Kinds 6 and 7 hold a scene or cell id; it is turned into that item's name, or into a
		// "select scene/group" prompt when no such item exists.
		boolean sceneKind = gateway.kind == 6;
		boolean cellKind = gateway.kind == 7;
		if (sceneKind || cellKind)
		{
			int id = UiUtils.parseInt(valueText, 10);

			BitmapSource selectedItem = sceneKind ? unit.controller.findSceneById(id) : unit.controller.findCellById(id);
			if (selectedItem != null)
				valueText = selectedItem.name();
			else
				valueText = UiUtils.getString(Casa.instance, sceneKind ? R.string.select_scene : R.string.select_group);
		}

		// A parameter flagged "hidden-value" with no matching option shows an empty string.
		if (shownText == null && !gateway.hasFlag("hidden-value"))
			shownText = gateway.format(valueText);

		textView.setText(shownText == null ? "" : shownText);
	}

	/**
	 * The footer text follows the unit's push-button toggle flag; onClick calls this after
	 * flipping it.
	 */
	public final void refreshPushButtonFooter(View pushButtonContainer)
	{
		TextView footer = (TextView)pushButtonContainer.findViewById(R.id.pushbutton_toggle_footer);
		footer.setText(unit.pushButtonToggleDisabled ? R.string.switch_toggle_off_footer : R.string.switch_toggle_on_footer);
	}

	public final void refreshSwitchFooter(View switchContainer)
	{
		TextView switchFooter = (TextView)switchContainer.findViewById(R.id.switch_toggle_footer);
		switchFooter.setText(unit.getSwitchConfig().toggleDisabled ? R.string.switch_toggle_off_footer : R.string.switch_toggle_on_footer);
	}

	/**
	 * Shows the update and unpair rows again once the device allows them; it mirrors
	 * onUnitUpdated, which hides them outside luminaire mode.
	 */
	@Override
	public void onUpdateStateChanged(Device device)
	{
		if (device.getUnit() != unit)
			return;

		if (pageMode != PageModeLuminaire)
		{
			if (canUpdateFirmware())
				setRowVisible(R.id.lamp_update, true, 0);
			if (canUnpair())
				setRowVisible(R.id.lamp_unpair, true, 4);
		}
	}

	/**
	 * One handler for every tap on the page, menu picks included. Branches are tested in order and
	 * most return, so an earlier match stops later checks. Menu entries come back with their
	 * string resource id as view id, which the R.string comparisons rely on.
	 */
	@Override
	@SuppressLint("ResourceType")
	public void onClick(View v)
	{
		// While the behaviour menu is open, any click ends it; a matching entry sets the unit's
		// behaviour, and any other click is dropped.
		if (pendingPopup != null)
		{
			pendingPopup = null;

			for (int index = 0; index < BehaviourMenu.buttonIds.length; index++)
			{
				if (BehaviourMenu.buttonIds[index] != v.getId())
					continue;

				// The index in BehaviourMenu.buttonIds is taken as the ManualControlBehaviour ordinal.
				// Both lists must keep the same order, and refreshBehaviour relies on the same
				// mapping.
				ManualControlBehaviour mode = ManualControlBehaviour.fromValue(index);
				if (mode != unit.behaviour)
				{
					unit.behaviour = mode;
					unit.notifyChanged(true, false);
				}
				refreshBehaviour();
				return;
			}

			return;
		}

		if (v.getTag() == "back")
		{
			UiUtils.closePage(Casa.instance, parentPopover, this);
			return;
		}

		// Mode buttons carry their ControlItem; a tap applies the mode's effective value to the
		// unit.
		if (v.getTag() instanceof ControlItem)
		{
			ControlItem command = (ControlItem)v.getTag();
			if (command.unit != null)
				command.unit.applyState(command.getEffectiveValue(), null);
			return;
		}

		// Flips longPressAllOff, saves the switch config and syncs the checkbox to the new value.
		if (v.getId() == R.id.switch_longpress)
		{
			SwitchConfig switchConfig = unit.getSwitchConfig();

			boolean isOn = !switchConfig.longPressAllOff;
			if (switchConfig.longPressAllOff != isOn)
			{
				switchConfig.longPressAllOff = isOn;
				switchConfig.save();
			}

			((Checkable)v.findViewById(R.id.switch_longpress_toggle)).setChecked(switchConfig.longPressAllOff);
			return;
		}

		// Flips toggleDisabled and saves; the checkbox shows the inverse, so checked means
		// toggling is on.
		if (v.getId() == R.id.switch_toggle)
		{
			SwitchConfig switchConfig = unit.getSwitchConfig();

			boolean isOn = !switchConfig.toggleDisabled;
			if (switchConfig.toggleDisabled != isOn)
			{
				switchConfig.toggleDisabled = isOn;
				switchConfig.save();
			}

			((Checkable)v.findViewById(R.id.switch_toggle_toggle)).setChecked(!switchConfig.toggleDisabled);
			refreshSwitchFooter((View)v.getParent());
			return;
		}

		// The push-button toggle lives on the unit itself, so the flip is saved through
		// notifyChanged instead of the switch config.
		if (v.getId() == R.id.pushbutton_toggle)
		{
			boolean isOn = !unit.pushButtonToggleDisabled;
			if (unit.pushButtonToggleDisabled != isOn)
			{
				unit.pushButtonToggleDisabled = isOn;
				unit.notifyChanged(true, true);
			}

			((Checkable)v.findViewById(R.id.pushbutton_toggle_toggle)).setChecked(!unit.pushButtonToggleDisabled);
			refreshPushButtonFooter((View)v.getParent());
			return;
		}

		// Alternates the vendor row between vendor name and upper-case serial; revealing the
		// serial also copies it to the clipboard under the unit's name.
		if (v.getId() == R.id.lamp_vendor_serial)
		{
			if (vendorSerialShown)
			{
				vendorLabel.setText(R.string.lamp_vendor);
				vendorValue.setText(unit.fixtureType.vendor);
				vendorSerialShown = Boolean.FALSE;
			}
			else
			{
				vendorLabel.setText(R.string.lamp_serialNumber);
				String serial = unit.address.asString().toUpperCase(Locale.ENGLISH);
				vendorValue.setText(serial);
				vendorSerialShown = Boolean.TRUE;

				ClipboardManager clipboard = (ClipboardManager)Casa.instance.getSystemService("clipboard");
				clipboard.setPrimaryClip(ClipData.newPlainText(unit.name(), serial));
			}

			return;
		}

		if (v.getId() == R.id.lamp_identity)
		{
			showIdentity = !showIdentity;
			refreshModelLabel();
			return;
		}

		if (v.getId() == R.id.lamp_details_button_view)
		{
			String event = UI.previousNetworkName;
			DaliDevicePage page = (DaliDevicePage)Popover.newPopover(DaliDevicePage.class.getName(), parentPopover, null, null);
			UI.openPage(page, "DiagnosticsPage", true, true);
			if (unit != null)
			{
				page.setDevice(unit.getDevice());
				page.unit = unit;
				page.title = unit.name();
			}

			return;
		}

		// A pending update opens the update page unless the upgrade prompt takes over. A firmware
		// update is chosen over an add-on update; the page and the process are linked both ways.
		if (v.getId() == R.id.lamp_update_button_view)
		{
			Device device = unit.getDevice();

			if (device != null && device.hasUpdate())
			{
				Network2 controller = device.getNetwork();

				if (UI.showUpgradeIfOutdated(controller, this, new View(Casa.instance), 11))
					return;

				FirmwareUpdateProcess process = null;
				if (device.hasFirmwareUpdate())
					process = new FirmwareUpdateProcess(device, null, device.getFirmwareGrade(), false, false);
				else if (device.hasAddonUpdate())
					process = new FirmwareUpdateProcess(device, null, device.getFirmwareGrade(), true, false);

				if (process != null)
				{
					UpdatePage page = (UpdatePage)Popover.newPopover(UpdatePage.class.getName(), parentPopover, null, null);
					UI.openPage(page, "UpdatePage", true, true);
					page.process = process;
					process.pendingStep = page;
				}
			}

			return;
		}

		// Unpair and replace first ask the controller for the admin role; the listener runs the
		// action after that.
		if (v.getId() == R.id.lamp_unpair_button_view)
		{
			unit.controller.requestRole(AccessRole.RoleAdmin, new UnpairConfirmListener(this));
			return;
		}

		if (v.getId() == R.id.lamp_replace_button_view)
		{
			unit.controller.requestRole(AccessRole.RoleAdmin, new ReplaceConfirmListener(this));
			return;
		}

		if (v.getId() == R.id.lamp_state_button_view)
		{
			Casa.instance.ui.showControls(unit, false, null);
			return;
		}

		if (v.getId() == R.id.lamp_beacon_view)
		{
			String event = UI.previousNetworkName;
			BeaconSetupPage page = (BeaconSetupPage)Popover.newPopover(BeaconSetupPage.class.getName(), parentPopover, null, null);
			UI.openPage(page, "BeaconSetupPage", true, true);
			page.configure(unit.controller, unit);
			return;
		}

		// Builds the icon menu: appearance only when the fixture offers a choice, camera only on
		// devices with one, gallery always, and delete only when the unit has an icon.
		if (v.getId() == R.id.lamp_details_icon || v.getId() == R.id.lamp_details_icon_view || v.getId() == R.id.lamp_details_icon_container)
		{
			MenuDialog dialog = MenuDialog.create(Casa.instance);

			if (unit.fixtureType.hasAppearanceChoice())
				dialog.addItem(R.string.lamp_selectAppearance, this);

			if (Casa.instance.hasCamera())
				dialog.addItem(R.string.lamp_useCamera, this);

			dialog.addItem(R.string.lamp_useGallery, this);

			if (unit.getIcon() != null)
				dialog.addItem(R.string.lamp_deleteIcon, this);
			dialog.show(this, "LampIcon", v);
			return;
		}

		// Preselects the appearance whose switch style matches the unit's current faceplate style;
		// with no match the page opens with nothing selected.
		if (v.getId() == R.id.lamp_faceplate || v.getId() == R.id.lamp_large_icon)
		{
			String event = UI.previousNetworkName;
			AppearancePage page = (AppearancePage)Popover.newPopover(AppearancePage.class.getName(), parentPopover, null, null);
			UI.openPage(page, "AppearanceSelectionPage", true, true);

			FixtureInfo selection = null;
			for (int id : unit.fixtureType.getAppearanceIds())
			{
				FixtureInfo model = Casa.instance.domain.getFixtureInfo(id);
				if (model.getSwitchStyle() == unit.getFaceplateStyle())
				{
					selection = model;
					break;
				}
			}

			page.setItems(selection, R.string.enocean_faceplate, unit.fixtureType.getAppearanceIds(), new ItemSelectionListener(this), false);
			return;
		}

		if (v.getId() == R.id.lamp_switch_config_view)
		{
			openSmartSwitchPage();
			return;
		}

		if (v.getId() == R.id.lamp_push_button_config_view)
		{
			if (v.getTag() instanceof Integer)
				openPushButtonPage((Integer)v.getTag());
			else if (v.getTag() instanceof ControlAction)
				openRotarySwitchPage();

			return;
		}

		if (v.getId() == R.id.lamp_presence_config_view)
		{
			String event = UI.previousNetworkName;
			UnitControlSettingsPage page = (UnitControlSettingsPage)Popover.newPopover(UnitControlSettingsPage.class.getName(), parentPopover, null, null);
			UI.openPage(page, "PresenceSensorPage", true, true);
			page.configure(unit, unit.getPresenceSensor(), 0, R.string.lamp_presenceSensorTitle, null, 2);
			return;
		}

		if (v.getId() == R.id.lamp_daylight_config_view)
		{
			String event = UI.previousNetworkName;
			DaylightSensorPage page = (DaylightSensorPage)Popover.newPopover(DaylightSensorPage.class.getName(), parentPopover, null, null);
			UI.openPage(page, "DaylightSensorPage", true, true);
			page.configure(unit, null);
			return;
		}

		if (v.getId() == R.id.lamp_linked_config_view)
		{
			String event = UI.previousNetworkName;
			SensorListPage page = (SensorListPage)Popover.newPopover(SensorListPage.class.getName(), parentPopover, null, null);
			UI.openPage(page, "SensorListPage", true, true);

			// The linked sensor, if any, becomes the single preselected item in the sensor list.
			List<BitmapSource> selection = new ArrayList<>();
			Unit linkedSensor = unit.getLinkedSensor();
			if (linkedSensor != null)
				selection.add(linkedSensor);

			page.configure(selection, 1, new SensorSelectListener(this));
			return;
		}

		if (v.getId() == R.id.lamp_startup_state_config_view)
		{
			String event = UI.previousNetworkName;
			StartupStatePage page = (StartupStatePage)Popover.newPopover(StartupStatePage.class.getName(), parentPopover, null, null);
			UI.openPage(page, "StartupStatePage", true, true);
			page.startupState = unit;
			return;
		}

		if (v.getId() == R.id.lamp_behaviour)
		{
			pendingPopup = BehaviourMenu.build(Casa.instance, this, false, v);
			return;
		}

		if (v.getId() == R.id.lamp_timeout)
		{
			String event = UI.previousNetworkName;
			IntervalPickerPage page = (IntervalPickerPage)Popover.newPopover(IntervalPickerPage.class.getName(), parentPopover, null, null);
			UI.openPage(page, "IntervalPickerPage", true, true);
			// unit.timeout counts minutes, as refreshBehaviour formats it, and the picker gets it
			// times 60; a timeout of 5 opens at 300.
			page.configure(2, UiUtils.getString(Casa.instance, R.string.lamp_manualControlTimeout), 0, 46740, unit.timeout * 60, false, null, new DurationCallback(this));
			return;
		}

		// The four branches below handle picks from the icon menu built above.
		if (v.getId() == R.string.lamp_selectAppearance)
		{
			String event = UI.previousNetworkName;
			AppearancePage page = (AppearancePage)Popover.newPopover(AppearancePage.class.getName(), parentPopover, null, null);
			UI.openPage(page, "AppearanceSelectionPage", true, true);
			page.setItems(unit.override, R.string.lamp_selectModel, unit.fixtureType.getAppearanceIds(), new ItemSelectionListener(this), true);
			return;
		}

		if (v.getId() == R.string.lamp_useGallery)
		{
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.setType("image/*");
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			requestCameraPermission(intent, R.string.lamp_useGallery);
			return;
		}

		if (v.getId() == R.string.lamp_useCamera)
		{
			// createCameraFile fills the intent and returns the file; it is kept so
			// onActivityResult can read and delete it.
			Intent takePictureIntent = new Intent();
			cameraFile = UiUtils.createCameraFile(Casa.instance, takePictureIntent);
			requestCameraPermission(takePictureIntent, R.string.lamp_useCamera);
			return;
		}

		// Clears both the unit's image and its fixture type setting, then redraws the icon.
		if (v.getId() == R.string.lamp_deleteIcon)
		{
			unit.setImage(null);
			unit.setFixtureType(null);
			this.refreshIcon();
			return;
		}

		// A scene button tap. Extended-grade controllers open the action page for the slot; others
		// get an action menu built from the current binding.
		if (v.getTag() instanceof UnitItem)
		{
			if (unit.controller.grade == FirmwareGrade.FirmwareGradeExtended)
			{
				String event = UI.previousNetworkName;
				PlaceholderPage page = (PlaceholderPage)Popover.newPopover(PlaceholderPage.class.getName(), parentPopover, null, null);
				UI.openPage(page, "SwitchPage", true, true);
				UnitItem buttonEntry = (UnitItem)v.getTag();
				page.configure(unit, unit.getSwitchConfig().getAction(buttonEntry.slot, true), buttonEntry.slot, -1, buttonEntry.getLabel(), 4);
				return;
			}

			MenuDialog dialog;
			UnitItem buttonEntry = (UnitItem)v.getTag();
			int slot = buttonEntry.slot;
			ButtonBinding selection = unit.getSwitchConfig().getBinding(slot, false);

			UiUtils.hideKeyboard(getView(), Casa.instance, parentPopover);
			dialog = MenuDialog.create(Casa.instance);

			addActionOption(dialog, R.string.btn_controlScene, selection, ButtonAction.ButtonActionControlScene);
			addActionOption(dialog, R.string.btn_controlGroup, selection, ButtonAction.ButtonActionControlGroup);
			addActionOption(dialog, R.string.btn_controlLamp, selection, ButtonAction.ButtonActionControlUnit);

			if (unit.controller.hasAttributes())
				addActionOption(dialog, R.string.btn_controlLampElement, selection, ButtonAction.ButtonActionControlUnitElementFirmware);

			addActionOption(dialog, R.string.btn_controlAllLamps, selection, ButtonAction.ButtonActionControlAllUnits);

			if (unit.controller.isControlEnabled())
			{
				addActionOption(dialog, R.string.pushButton_config17_title, selection, ButtonAction.ButtonActionControlResumeAutomation);
				addActionOption(dialog, R.string.pushButton_config18_title, selection, ButtonAction.ButtonActionControlResumeAutomationGroup);
			}

			// "Clear" is offered only when the slot has a target or uses the all-units action,
			// which needs none.
			if (selection != null && (selection.target != null || selection.command.action == ButtonAction.ButtonActionControlAllUnits))
				dialog.addItem(R.string.btn_clearMode, this);

			// Remembered so the menu pick, handled in the next branch, knows which slot to change;
			// the row stays highlighted until then.
			selectedButton = buttonEntry;
			v.setSelected(true);
			Log2.debug("view=" + v + " selected");

			dialog.show(this, "ConfigureSwitch", v);
			return;
		}

		// A pick from the scene button's action menu. The button is cleared first so a second pick
		// cannot reuse it.
		if (selectedButton != null)
		{
			final UnitItem buttonEntry = selectedButton;
			selectedButton = null;

			View view = (getView() != null ? getView().findViewWithTag(buttonEntry) : null);
			if (view != null)
				view.setSelected(false);

			if (v.getId() == R.string.btn_clearMode)
			{
				ButtonBinding selection = unit.getSwitchConfig().getBinding(buttonEntry.slot, false);
				if (selection != null)
					selection.assign(null, ButtonAction.ButtonActionNone);

				refreshSceneButton(buttonEntry);

				return;
			}

			// The current target is preselected in the picker, unless the branches below drop it
			// for a different action.
			List<BitmapSource> selection = new ArrayList<>();

			final SwitchConfig config = unit.getSwitchConfig();
			ButtonBinding binding = config.getBinding(buttonEntry.slot, false);
			if (binding != null && binding.target instanceof BitmapSource)
				selection.add((BitmapSource)binding.target);

			// "All lamps" and "resume automation" need no picker: the binding is created if
			// missing, assigned and redrawn at once.
			if (v.getId() == R.string.btn_controlAllLamps)
			{
				ButtonBinding selectedBinding = config.getBinding(buttonEntry.slot, true);
				selectedBinding.assign(unit.controller, ButtonAction.ButtonActionControlAllUnits);
				refreshSceneButton(buttonEntry);

				return;
			}

			if (v.getId() == R.string.pushButton_config17_title)
			{
				ButtonBinding selectedBinding = config.getBinding(buttonEntry.slot, true);
				selectedBinding.assign(null, ButtonAction.ButtonActionControlResumeAutomation);
				refreshSceneButton(buttonEntry);

				return;
			}

			if (v.getId() == R.string.btn_controlLamp)
			{
				openUnitPicker(selection, buttonEntry);
				return;
			}

			ButtonAction action = ButtonAction.ButtonActionNone;

			List<BitmapSource> list = new ArrayList<>();
			if (v.getId() == R.string.btn_controlScene)
			{
				action = ButtonAction.ButtonActionControlScene;

				// Keeps scenes with no entries, or with at least one entry whose unit has hueId 0
				// or less. A scene whose entries have hueIds 3 and 0 is kept; one with 3 and 5 is
				// left out.
				for (Scene scene : unit.controller.getUngroupedScenes(true))
				{
					List<SceneEntry> items = scene.getItems();
					boolean isRegularScene = true;

					if (items != null && !items.isEmpty())
					{
						isRegularScene = false;

						for (SceneEntry item : scene.getItems())
						{
							if (item.unit.hueId > 0)
								continue;

							isRegularScene = true;
							break;
						}
					}

					if (isRegularScene)
						list.add(scene);
				}

				// A binding of another action type is not preselected, since its target is of a
				// different kind.
				if (binding != null && binding.command.action != action)
					selection.clear();
			}
			else if (v.getId() == R.string.btn_controlLamp)
			{
				action = ButtonAction.ButtonActionControlUnit;

				for (Unit candidate : unit.controller.getUnits())
				{
					if (candidate.hueId > 0)
						continue;

					if (!candidate.isControllable())
						continue;

					list.add(candidate);
				}

				if (binding != null && binding.command.action != action)
					selection.clear();
			}
			else if (v.getId() == R.string.btn_controlGroup || v.getId() == R.string.pushButton_config18_title)
			{
				action = v.getId() == R.string.btn_controlGroup ? ButtonAction.ButtonActionControlGroup : ButtonAction.ButtonActionControlResumeAutomationGroup;
				UiUtils.addGroups(list, unit);

				if (binding != null && binding.command.action != action)
					selection.clear();
			}
			else if (v.getId() == R.string.btn_controlLampElement)
			{
				// Lamp elements are picked as presets; the current unit and control index, when
				// the binding has them, become the preselected preset.
				action = ButtonAction.ButtonActionControlUnitElementFirmware;
				selection.clear();

				ScenePreset selectedPreset = null;
				Unit currentUnit = null;
				ColorControl currentControl = null;
				if (binding != null)
				{
					if (binding.command.action != null && binding.command.hasTarget())
					{
						if (binding.target instanceof Unit)
						{
							currentUnit = (Unit)binding.target;
							currentControl = currentUnit.fixtureType.getControl(binding.command.getIndex());
						}
					}
				}

				if (currentUnit != null && currentControl != null)
					selectedPreset = new ScenePreset(currentUnit, currentControl);

				ScenePreset.collectPresets(unit.controller, selectedPreset, list);

				if (selectedPreset != null)
					selection.add(selectedPreset);
			}

			// An empty list opens no picker, so nothing changes.
			if (!list.isEmpty())
			{
				String event = UI.previousNetworkName;
				ScenePickerPage page = (ScenePickerPage)Popover.newPopover(ScenePickerPage.class.getName(), parentPopover, null, null);
				UI.openPage(page, "SceneSelectPage", true, true);

				final ButtonAction newAction = action;
				page.setScenes(list, selection, 1, false, false, new ListCallback()
				{
					@Override
					public void onSelected(List<? extends BitmapSource> selected)
					{
						BitmapSource selectedScene = selected.get(0);

						Log2.debug(this + " selected scene " + selectedScene);

						// The binding is created if missing. Presets are written field by field
						// and saved only when action, unit id or control index changed; other
						// picks go through assign.
						ButtonBinding newButton = config.getBinding(buttonEntry.slot, true);
						if (selectedScene instanceof ScenePreset)
						{
							ScenePreset preset = (ScenePreset)selectedScene;
							ButtonAction oldButtonAction = newButton.command.action;
							int oldUnitId = newButton.unitId;
							int oldUnitIndex = newButton.command.getIndex();

							Unit presetUnit = preset.unit;
							ColorControl control = preset.control;

							newButton.command.action = ButtonAction.ButtonActionControlUnitElementFirmware;
							newButton.command.index = 0;
							newButton.command.index = control.index;
							newButton.target = presetUnit;
							newButton.unitId = presetUnit.deviceId;

							if (oldButtonAction != newButton.command.action || oldUnitId != newButton.unitId || newButton.command.hasTarget() && oldUnitIndex != newButton.command.getIndex())
								newButton.switchConfig.save();
						}
						else
						{
							newButton.assign(selectedScene, newAction);
						}

						LampPage.this.refreshSceneButton(buttonEntry);
					}
				});
			}
		}

		// Picks from the mode long-press menu: edit opens the controls for that mode, and clear
		// resets a selected mode with order above 0 to the fixture's default state.
		if (editModeView != null)
		{
			if (v.getId() == R.string.btn_edit)
			{
				TextView tv = editModeView;
				ControlItem command = (ControlItem)tv.getTag();
				Casa.instance.ui.showControls(command, false, new EditTagListener(this, command, tv));
				return;
			}

			if (v.getId() == R.string.btn_clearMode)
			{
				TextView tv = editModeView;
				ControlItem command = (ControlItem)tv.getTag();

				if (command.selected && command.order > 0)
				{
					command.setValue(command.unit.fixtureType.getDefaultState());
					command.setSelected(false);
					updateModeButton(tv);
				}
			}
		}

		// Parameter rows carry their Gateway tag. Mode 2 opens the unit controls; parameters with
		// options open a picker; kinds 6 and 7 pick a scene or group; others get a text entry
		// dialog.
		if (v.getTag() instanceof Gateway)
		{
			final Gateway parameter = (Gateway)v.getTag();

			if (parameter.mode == 2)
			{
				Casa.instance.ui.showControls(unit, false, null);
				return;
			}

			boolean isScene = parameter.kind == 6;
			boolean isCell = parameter.kind == 7;
			List<ParameterOption> options = parameter.options;
			String value = getParameterValue(parameter);

			if (options != null && !options.isEmpty())
			{
				String event = UI.previousNetworkName;
				ScenePickerPage page = (ScenePickerPage)Popover.newPopover(ScenePickerPage.class.getName(), parentPopover, null, null);
				UI.openPage(page, "OptionSelectPage", true, true);

				List<BitmapSource> list = new ArrayList<>();
				ParameterOption selectedOption = parameter.findOption(value);
				if (selectedOption != null)
					list.add(selectedOption);

				page.setScenes(options, list, 1, false, false, new ListCallback()
				{
					@Override
					public void onSelected(List<? extends BitmapSource> selection)
					{
						if (!selection.isEmpty())
						{
							ParameterOption option = (ParameterOption)selection.get(0);

							Log2.debug(this + " selected option " + option);

							LampPage.this.applyParameterValue(parameter, option.value);
						}
					}
				});
			}
			else if (!isScene && !isCell)
			{
				@SuppressLint("InflateParams")
				View entryView = Casa.instance.getLayoutInflater().inflate(R.layout.dialog_reset_with_email, null);
				EditText editText = (EditText)entryView.findViewById(R.id.resetemail);

				// getInputType() returning 4 picks one of two input flag sets for the entry field.
				editText.setInputType(parameter.getInputType() == 4 ? 524289 : 536578);
				editText.setSingleLine();

				editText.getBackground().setColorFilter(UiUtils.lightGrayFilter);
				editText.setText(value);

				// Title and message come from unit-resolved templates: first ones keyed on the
				// parameter key, then generic "$parameter_editor_*" ones, and last the built-in
				// strings.
				String keyName = parameter.getKeyName();
				String templateTitle = null;
				String templateBody = null;

				if (keyName != null)
				{
					templateTitle = unit.resolveName(keyName + "_editor_title");
					templateBody = unit.resolveName(keyName + "_editor_message");
				}

				if (templateTitle == null)
					templateTitle = unit.resolveName("$parameter_editor_title");

				String formattedValue = null;
				String title;
				if (templateTitle == null)
				{
					title = UiUtils.formatString(Casa.instance, R.string.lamp_parameters_enterValue, parameter.getLabel());
				}
				else
				{
					formattedValue = parameter.format(value);
					// Placeholders are replaced as plain text: the template "Set {name}" with
					// label "Fade" gives "Set Fade".
					title = templateTitle.replace("{name}", parameter.getLabel()).replace("{value}", formattedValue);
				}

				if (templateBody == null)
					templateBody = unit.resolveName("$parameter_editor_message");

				String formattedBody;
				if (templateBody == null)
				{
					// Without a message template the body is the built-in range text passed
					// through the parameter's format.
					formattedBody = parameter.format(UiUtils.formatString(Casa.instance, R.string.lamp_parameters_fromToRange, parameter.minValue, parameter.maxValue));
				}
				else
				{
					String shownValue = formattedValue == null ? parameter.format(value) : formattedValue;
					formattedBody = templateBody.replace("{min}", parameter.minValue).replace("{max}", parameter.maxValue).replace("{value}", shownValue);
				}

				AlertDialog.Builder dialog = UiUtils.createDialogBuilder(Casa.instance, -1, title, -1, formattedBody, R.string.btn_ok, new NonEmptyInputClickListener(this, editText, parameter), R.string.btn_cancel, null);
				dialog.setView(entryView);

				UiUtils.showDialog(Casa.instance, "changeParameterValue", dialog, true);
			}
			else
			{
				String pageName = isScene ? "SceneSelectPage" : "GroupSelectPage";
				String event = UI.previousNetworkName;

				ScenePickerPage page = (ScenePickerPage)Popover.newPopover(ScenePickerPage.class.getName(), parentPopover, null, null);
				UI.openPage(page, pageName, true, true);

				List<BitmapSource> selection = new ArrayList<>();

				// The stored value is read as an id to preselect the current scene or cell.
				int id = UiUtils.parseInt(value, 10);

				Network2 network = unit.controller;
				BitmapSource item = isScene ? network.findSceneById(id) : network.findCellById(id);
				if (item != null)
					selection.add(item);

				Network2 controller = unit.controller;
				page.setScenes(isScene ? controller.getUngroupedScenes(true) : controller.getGridCells(), selection, 5, false, false, new ListLoadedHandler(this, isScene, parameter));
			}

			return;
		}

		// The remaining taps belong to the gateway section; a unit without a gateway ignores them.
		GatewayDevice gateway = unit.getDaliGateway();
		if (gateway != null)
		{
			// "Clear" after a long press resets the pressed setting: priority goes back to manual,
			// and the control set goes back to none.
			if (v.getId() == R.string.btn_clearMode)
			{
				if (pendingLongPressView != null)
				{
					int viewId = pendingLongPressView.getId();
					pendingLongPressView = null;

					if (viewId == R.id.gateway_parameters_control_priority)
					{
						gateway.setControlPriority(ControlPriority.ControlPriorityManual);
						refreshPriorityDetail();
					}
					else if (viewId == R.id.gateway_parameters_control_set)
					{
						gateway.setControlSet(null);
						refreshControlSetDetail();
					}
				}

				return;
			}

			if (v.getId() == R.id.gateway_parameters_export_sensors)
			{
				ToggleButton toggle = (ToggleButton)v.findViewById(R.id.gateway_parameters_export_sensors_toggle);

				// Each export toggle flips its flag, mirrors it into the matching option bit and
				// commits. For example, flag3 going from false to true sets bit 3.
				boolean newValue = !gateway.flag3;
				if (gateway.flag3 != newValue)
				{
					gateway.flag3 = newValue;
					gateway.setOptionBit(3, newValue);
					gateway.commit(true);
				}

				toggle.setChecked(gateway.flag3);
				return;
			}

			if (v.getId() == R.id.gateway_parameters_export_switches)
			{
				ToggleButton toggle = (ToggleButton)v.findViewById(R.id.gateway_parameters_export_switches_toggle);

				boolean newValue = !gateway.flag4;
				if (gateway.flag4 != newValue)
				{
					gateway.flag4 = newValue;
					gateway.setOptionBit(4, newValue);
					gateway.commit(true);
				}

				toggle.setChecked(gateway.flag4);
				return;
			}

			if (v.getId() == R.id.gateway_parameters_export_light_control)
			{
				ToggleButton toggle = (ToggleButton)v.findViewById(R.id.gateway_parameters_export_light_control_toggle);

				boolean newValue = !gateway.flag6;
				if (gateway.flag6 != newValue)
				{
					gateway.flag6 = newValue;
					gateway.setOptionBit(6, newValue);
					gateway.commit(true);
				}

				toggle.setChecked(gateway.flag6);
				return;
			}

			if (v.getId() == R.id.gateway_parameters_export_cct_control)
			{
				ToggleButton toggle = (ToggleButton)v.findViewById(R.id.gateway_parameters_export_cct_control_toggle);

				// These flags are changed through setters on the gateway, and the toggle then
				// reads the flag back.
				gateway.setFlag7(!gateway.flag7);
				toggle.setChecked(gateway.flag7);
				return;
			}

			if (v.getId() == R.id.gateway_parameters_export_color_control)
			{
				ToggleButton toggle = (ToggleButton)v.findViewById(R.id.gateway_parameters_export_color_control_toggle);

				gateway.setFlag8(!gateway.flag8);
				toggle.setChecked(gateway.flag8);
				return;
			}

			if (v.getId() == R.id.gateway_parameters_auto_addressing)
			{
				ToggleButton toggle = (ToggleButton)v.findViewById(R.id.gateway_parameters_auto_addressing_toggle);

				gateway.setAutoAddressing(!gateway.autoAddressing);
				toggle.setChecked(gateway.autoAddressing);
				return;
			}

			if (v.getId() == R.id.gateway_parameters_auto_grouping)
			{
				ToggleButton toggle = (ToggleButton)v.findViewById(R.id.gateway_parameters_auto_grouping_toggle);

				gateway.setAutoGrouping(!gateway.autoGrouping);
				toggle.setChecked(gateway.autoGrouping);
				return;
			}

			if (v.getId() == R.id.gateway_parameters_control_set)
			{
				String event = UI.previousNetworkName;
				ScenePickerPage page = (ScenePickerPage)Popover.newPopover(ScenePickerPage.class.getName(), parentPopover, null, null);
				UI.openPage(page, "ControlSetSceneSelectPage", true, true);

				List<BitmapSource> selection = new ArrayList<>();
				selection.add(gateway.getControlSetDevice());

				page.setScenes(unit.controller.getRegularScenes(), selection, 1, false, false, new ControlSetSelectListener(this, gateway));
				return;
			}

			// The picker lists the priority options and preselects the option matching the current
			// priority value.
			if (v.getId() == R.id.gateway_parameters_control_priority)
			{
				Gateway options = Gateway.forPriority(gateway.getControlPriorityParameter(Casa.instance), unit.fixtureType);
				ParameterOption selected = options.getOption(gateway.getControlPriority().value);

				String event = UI.previousNetworkName;
				ScenePickerPage page = (ScenePickerPage)Popover.newPopover(ScenePickerPage.class.getName(), parentPopover, null, null);
				UI.openPage(page, "ControlPrioriySelectPage", true, true);

				List<BitmapSource> selection = new ArrayList<>();
				selection.add(selected);

				page.setScenes(options.options, selection, 1, false, false, new PrioritySelectListener(this, gateway));
			}
		}
	}

	/**
	 * Long-presses on mode buttons, the gateway control rows and the identity row open their menus
	 * or page. A mode button consumes the press even when the user is not a manager and no menu
	 * opens.
	 */
	@Override
	public boolean onLongClick(View v)
	{
		if (v.getTag() instanceof ControlItem)
		{
			TextView tv = (TextView)v;
			// Edit is offered only while the unit is online, and clear only for modes with order
			// above 0, matching the check in onClick.
			if (unit.controller.isManager())
			{
				editModeView = tv;
				MenuDialog dialog = MenuDialog.create(Casa.instance);

				if (unit.online)
					dialog.addItem(R.string.btn_edit, this);

				ControlItem controlItem = (ControlItem)editModeView.getTag();
				if (controlItem.order > 0)
					dialog.addItem(R.string.btn_clearMode, this);

				dialog.show(this, "UnitMode", tv);
			}
			return true;
		}

		if (v.getId() == R.id.gateway_parameters_control_set || v.getId() == R.id.gateway_parameters_control_priority)
		{
			MenuDialog dialog = MenuDialog.create(Casa.instance);
			pendingLongPressView = v;
			dialog.addItem(R.string.btn_clearMode, this);
			dialog.show(this, "UnitMode", v);
			return true;
		}

		// Opens the update page for the unit's device with its fixture type; refreshModelLabel
		// attaches this long-press only in identity mode.
		if (v.getId() == R.id.lamp_identity)
		{
			FirmwareUpdateProcess process = new FirmwareUpdateProcess(unit.getDevice(), unit.fixtureType, unit.getDevice().getFirmwareGrade(), false, false);
			String event = UI.previousNetworkName;
			UpdatePage updatePage = (UpdatePage)Popover.newPopover(UpdatePage.class.getName(), parentPopover, null, null);
			UI.openPage(updatePage, "UpdatePage", true, true);
			updatePage.process = process;
			process.pendingStep = updatePage;

			return true;
		}

		return false;
	}

	/**
	 * Builds the help rows for the current page mode.
	 */
	@Override
	public void showHelp()
	{
		HelpDialog help = HelpDialog.create(Casa.instance, parentPopover);

		// Luminaire (case 0) adds the modes row and falls through to the shared rows; switch (case
		// 1) shows its own rows and returns; sensor and gateway (cases 2 and 3) get only the
		// shared rows; any other mode shows an empty help.
		switch (pageMode - 1)
		{
		case 0:
			if (unit.fixtureType.hasModeList())
				help.addIconRow(R.drawable.icon_lamp, R.string.help_lamp_modes, UiUtils.highlightFilter);

			break;

		case 1:
			LightingColorFilter filter = UiUtils.highlightFilter;
			help.addIconRow(R.drawable.icon_switch_button, R.string.help_switches_button, filter);

			if (unit.fixtureType.batteryControl != null)
				help.addIconRow(R.drawable.icon_battery_full, R.string.help_switches_battery, filter);

			help.addIconRow(R.drawable.icon_info, R.string.help_lamp_info, filter);

			if (unit.fixtureType.hasFaceplate())
				help.addIconRow(R.drawable.icon_wallswitch, R.string.help_switches_faceplate, filter);

			if (unit.supportsBeacon() && Casa.instance.domain.beaconEnabled)
				help.addIconRow(R.drawable.icon_signal, R.string.help_lamp_beacon, filter);

			help.show(Casa.instance.getSupportFragmentManager(), "LampPageHelp");
			return;

		case 2:
		case 3:
			break;

		default:
			help.show(Casa.instance.getSupportFragmentManager(), "LampPageHelp");
			return;
		}

		// Shared rows, each shown only when the fixture or device has that feature.
		if (unit.fixtureType.hasSmartSwitch)
			help.addIconRow(R.drawable.icon_wallswitch, R.string.help_lamp_smartSwitch, UiUtils.highlightFilter);

		if (unit.fixtureType.isSwitchFixture())
			help.addIconRow(R.drawable.icon_wallswitch, R.string.help_lamp_pushButton, UiUtils.highlightFilter);

		if (unit.fixtureType.presenceCapable)
			help.addIconRow(R.drawable.icon_presence, R.string.help_lamp_presenceSensor, UiUtils.highlightFilter);

		if (pageMode == PageModeLuminaire && unit.fixtureType.startupCapable)
			help.addIconRow(R.drawable.icon_default_mode, R.string.help_lamp_startupState, UiUtils.highlightFilter);

		if (unit.supportsBeacon() && Casa.instance.domain.beaconEnabled)
			help.addIconRow(R.drawable.icon_signal, R.string.help_lamp_beacon, UiUtils.highlightFilter);

		if (unit.getDevice() != null && unit.getDevice().isRemovable())
			help.addIconRow(R.drawable.icon_delete, R.string.help_lamp_unpair, UiUtils.highlightFilter);

		help.show(Casa.instance.getSupportFragmentManager(), "LampPageHelp");
	}

	/**
	 * Updates the name field, title and row buttons; fixtures with an appearance choice also
	 * redraw the icon and show the override's model name when one is set.
	 */
	@Override
	public void onUnitRenamed(Unit renamed)
	{
		if (unit != renamed)
			return;

		updateAllRowButtons();

		if (nameEdit != null)
			nameEdit.setText(renamed.name());

		if (Casa.instance != null)
		{
			ActionBarHelper ab = getActionBarController();
			if (ab != null)
				ab.setTitle(renamed.name());

			if (renamed.fixtureType.hasAppearanceChoice())
			{
				refreshIcon();

				FixtureInfo appearance = unit.override;
				if (appearance != null)
					modelText.setText(appearance.model);
				else
					modelText.setText(renamed.fixtureType.model);

				if (largeIconView != null)
					largeIconView.setImageBitmap(unit.getIconOrDefault());
			}
		}
	}

	/**
	 * Detaches every slider built by onPopupLayout after removing the page from the controller's
	 * listeners.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		unit.controller.removeListener(this);

		for (ColorListener control : sensorControls)
			control.detach();
	}

	/**
	 * Rebinds each listed parameter whose tag equals the changed id; rows for other parameters are
	 * left alone.
	 */
	@Override
	public void onParameterChanged(ParameterChange change)
	{
		Log2.debug(this + "parameterValueChanged " + change);

		for (Gateway parameter : parameterList)
		{
			if (parameter.tag == change.parameterId)
				bindParameterValue(null, parameter);
		}
	}

	@Override
	public void onUnitRemoved(Unit removed)
	{
		if (removed == unit)
			UiUtils.closePage(Casa.instance, parentPopover, this);
	}

	/**
	 * Reacts once per marked reload. The unit is looked up again by device id; a new instance
	 * re-runs configure without a pending event, and a missing unit closes the page.
	 */
	@Override
	public void onNetworkReloaded(Network2 network)
	{
		if (unit != null && unit.controller == network && pendingRefresh)
		{
			pendingRefresh = false;

			Unit reloaded = network.findUnitById(unit.deviceId);
			if (reloaded != null)
			{
				if (reloaded != this.unit)
					configure(reloaded, pageMode, null);

				refresh();
			}
			else
			{
				UiUtils.closePage(Casa.instance, parentPopover, this);
			}
		}
	}

	/**
	 * Null or empty text hides the view instead of showing a blank line.
	 */
	public static void setOptionalText(String text, TextView textView)
	{
		if (text != null && !text.isEmpty())
		{
			textView.setVisibility(View.VISIBLE);
			textView.setText(text);
		}
		else
		{
			textView.setVisibility(View.GONE);
		}
	}

	/**
	 * Restores the highlight of a scene button whose menu was open when the page stopped.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		View parent = getView();
		if (selectedButton != null)
		{
			View v = (parent != null) ? parent.findViewWithTag(selectedButton) : null;
			if (v != null)
				v.setSelected(true);
		}
	}

	/**
	 * True only when the unit has a device that can be removed and that device has a network.
	 */
	public final boolean canUnpair()
	{
		Device device = unit.getDevice();
		Network2 controller = device != null ? device.getNetwork() : null;
		return device != null && device.isRemovable() && controller != null;
	}

	/**
	 * The unit's device is seen nearby and can be connected to, as unpairing needs.
	 */
	public final boolean isNearby()
	{
		Device device = unit.getDevice();
		return device != null && device.isConnectable();
	}

	/**
	 * True when the device has either an add-on or a firmware update; onPopupLayout and
	 * onUpdateStateChanged use it to show the update row.
	 */
	public final boolean canUpdateFirmware()
	{
		Device device = unit.getDevice();
		return device != null && (device.hasAddonUpdate() || device.hasFirmwareUpdate());
	}

	/**
	 * Shows or hides a row and, when showing it, finds the slot's views via rowIds if not stored
	 * yet and refreshes the enabled state. slot is the even index of the pair.
	 */
	public final void setRowVisible(int rowId, boolean visible, int slot)
	{
		View parent = getView();

		if (parent == null)
			return;

		parent.findViewById(rowId).setVisibility(visible ? View.VISIBLE : View.GONE);
		if (visible)
		{
			if (rowViews[slot] == null)
			{
				rowViews[slot + 1] = parent.findViewById(rowIds[slot + 1]);
				rowViews[slot] = parent.findViewById(rowIds[slot]);
			}

			updateButtonState((TextView)rowViews[slot], (LinearLayout)rowViews[slot + 1]);
		}
	}

	/**
	 * Forwards a selection change to every other slider, passing each control as its own source,
	 * so the one that started it is not told again.
	 */
	@Override
	public void onSelectionChanged(ColorListener source, boolean finished)
	{
		if (sensorControls != null)
		{
			for (ColorListener control : sensorControls)
			{
				if (control != source)
					control.onSelectionChanged(control, finished);
			}
		}
	}

	/**
	 * Walks the pairs two slots at a time; pairs never filled are skipped inside
	 * updateButtonState.
	 */
	public final void updateAllRowButtons()
	{
		for (int i = 0; i < rowViews.length; i += 2)
			updateButtonState((TextView)rowViews[i], (LinearLayout)rowViews[i + 1]);
	}

	@Override
	public void onChildLevelChanged(ColorListener source, float[] values)
	{

	}

	/**
	 * Shows either the unit's icon or the placeholder, never both; alpha and visibility are both
	 * set so either state is complete.
	 */
	public final void refreshIcon()
	{
		if (iconView == null)
			return;

		Bitmap icon = unit.getIcon();
		if (icon != null)
		{
			Log2.debug(this + " refreshIcon " + icon.getWidth() + " x " + icon.getHeight());
			iconView.setImageBitmap(icon);
			iconPlaceholder.setAlpha(0.0f);
			iconPlaceholder.setVisibility(View.GONE);
			iconView.setVisibility(View.VISIBLE);
			iconView.setAlpha(1.0f);
		}
		else
		{
			iconView.setAlpha(0.0f);
			iconView.setVisibility(View.GONE);
			iconPlaceholder.setVisibility(View.VISIBLE);
			iconPlaceholder.setAlpha(1.0f);
		}
	}

	public final void refreshLargeIcon()
	{
		if (largeIconView != null)
			largeIconView.setImageBitmap(unit.getIconOrDefault());
	}

	/**
	 * The page counts as tracking while any of its sliders is.
	 */
	@Override
	public boolean isTracking()
	{
		if (sensorControls != null)
		{
			for (ColorListener control : sensorControls)
			{
				if (control.isTracking())
					return true;
			}
		}

		return false;
	}

	/**
	 * Stores the value on the unit and redraws that parameter's row; a null parameter is ignored.
	 */
	public void applyParameterValue(Gateway parameter, String value)
	{
		if (parameter != null)
		{
			unit.setParameterValue(value, parameter);
			bindParameterValue(null, parameter);
		}
	}

	@Override
	public void detach()
	{
	}

	/**
	 * Finds the button by its UnitItem tag and redraws title and detail; nothing happens when the
	 * view or row is gone.
	 */
	public void refreshSceneButton(UnitItem buttonEntry)
	{
		View parent = getView();
		if (parent != null)
		{
			LinearLayout row = (LinearLayout)parent.findViewWithTag(buttonEntry);
			if (row != null)
				bindSceneButton(buttonEntry, (TextView)row.findViewById(R.id.scene_container_title), (TextView)row.findViewById(R.id.scene_container_detail));
		}
	}

	/**
	 * Rebuilds every section of the page from the unit and page mode. Old sliders are detached
	 * first, sections are shown or hidden one after another, the row pairs are filled and
	 * refreshed, and any pending input event runs last.
	 */
	@Override
	public void onPopupLayout()
	{
		needsRefresh = false;

		View detailLayout = getView();
		if (detailLayout == null)
			return;

		detailLayout.setBackgroundColor(UiUtils.getColor(getCasa(), R.color.lightbackground));

		// The fixture's style string lists hidden-* keys separated by spaces, commas or
		// semicolons; any key present hides the matching section.
		String style = unit.getFixtureInfo().getStyleProperty("$unit_details_view", "style");
		style = style != null ? style : "";

		HashMap<?, ?> styleMap = UiUtils.parseStyleMap(style.split("[ ,;]"));

		// Each of the three flags is true only on its own page mode and only if the style does not
		// hide it.
		boolean luminaireVisible = pageMode == PageModeLuminaire && styleMap.get("hidden-luminaire-properties") == null;
		boolean smartSwitchVisible = pageMode == PageModeSwitch && styleMap.get("hidden-switch-properties") == null;
		boolean sensorVisible = pageMode == PageModeSensor && styleMap.get("hidden-sensor-properties") == null;

		View switchConfigLayout = detailLayout.findViewById(R.id.lamp_switch);
		View pushButtonConfigLayout = detailLayout.findViewById(R.id.lamp_push_button);
		View rotarySwitchConfigLayout = detailLayout.findViewById(R.id.lamp_rotary_switch);
		View presenceConfigLayout = detailLayout.findViewById(R.id.lamp_presence);
		View startupStateConfigLayout = detailLayout.findViewById(R.id.lamp_startup_state);
		View levelsConfigLayout = detailLayout.findViewById(R.id.lamp_min_max);
		View behaviourConfigLayout = detailLayout.findViewById(R.id.lamp_behaviour_container);
		View modesConfigLayout = detailLayout.findViewById(R.id.lamp_modes);
		View largeIconLayout = detailLayout.findViewById(R.id.lamp_large_icon);
		View switchButtonsLayout = detailLayout.findViewById(R.id.switch_buttons_container);

		Drawable arrow = UiUtils.getDrawable(getCasa(), R.drawable.icon_arrow);

		View daylightConfigLayout = detailLayout.findViewById(R.id.lamp_daylight);
		View linkedConfigLayout = detailLayout.findViewById(R.id.lamp_linked);
		View gainConfigLayout = detailLayout.findViewById(R.id.lamp_gain);
		View longPressLayout = detailLayout.findViewById(R.id.switch_longpress_container);
		View toggleButtonLayout = detailLayout.findViewById(R.id.switch_toggle_container);
		View gatewayParametersLayout = detailLayout.findViewById(R.id.gateway_parameters);

		// Sliders from an earlier layout are detached before the list is refilled, so none stays
		// attached to views that are being replaced.
		for (ColorListener control : sensorControls)
			control.detach();
		sensorControls.clear();

		// The large icon is used only for battery switches on the switch page; a tap opens the
		// faceplate choice only when the fixture has a faceplate.
		if (smartSwitchVisible && unit.getFixtureInfo().type == FixtureType.FixtureTypeBatterySwitch)
		{
			largeIconView = (ImageView)detailLayout.findViewById(R.id.lamp_large_icon_image);
			refreshLargeIcon();

			if (unit.getFixtureInfo().hasFaceplate())
				largeIconLayout.setOnClickListener(this);
		}
		else
		{
			largeIconLayout.setVisibility(View.GONE);
		}

		// Setup scene buttons
		if (smartSwitchVisible)
		{
			// One scene button per fixture list entry; the layout listener then gives their number
			// labels a common width.
			List<UnitItem> buttons = unit.getFixtureList();
			if (!buttons.isEmpty())
			{
				LinearLayout switchContainer;
				switchContainer = (LinearLayout)detailLayout.findViewById(R.id.switch_buttons);
				switchContainer.removeAllViews();

				for (UnitItem button : buttons)
				{
					switchContainer.addView(createSceneButton(button));
				}

				switchContainer.addOnLayoutChangeListener(new SceneRowLayoutListener(switchContainer, buttons));
			}
			else
			{
				switchButtonsLayout.setVisibility(View.GONE);
			}

			// The toggle row appears only for units with a toggle switch; its checked state is the
			// inverse of the toggle-off setting.
			if (unit.hasToggleSwitch())
			{
				View toggleSwitch = detailLayout.findViewById(R.id.switch_toggle);
				toggleSwitch.setOnClickListener(this);

				ToggleButton toggleButton = ((ToggleButton)detailLayout.findViewById(R.id.switch_toggle_toggle));
				toggleButton.setOnCheckedChangeListener(new SwitchToggleListener(this, toggleSwitch));
				toggleButton.setChecked(!unit.getSwitchConfig().isToggleOff());

				refreshSwitchFooter(toggleButtonLayout);
			}
			else
			{
				toggleButtonLayout.setVisibility(View.GONE);
			}

			if (unit.getFixtureInfo().hasLongPress())
			{
				View longPressSwitch = detailLayout.findViewById(R.id.switch_longpress);
				longPressSwitch.setOnClickListener(this);

				ToggleButton longPressButton = ((ToggleButton)detailLayout.findViewById(R.id.switch_longpress_toggle));
				longPressButton.setOnCheckedChangeListener(new CheckChangeListener(this, longPressSwitch));
				longPressButton.setChecked(unit.getSwitchConfig().isLongPressOn());
			}
			else
			{
				longPressLayout.setVisibility(View.GONE);
			}
		}
		else
		{
			switchButtonsLayout.setVisibility(View.GONE);
			longPressLayout.setVisibility(View.GONE);
			toggleButtonLayout.setVisibility(View.GONE);
		}

		// Fixtures without a dimmer control get one built from a minimal dimmer description, so
		// the level sliders below always have a control to inflate.
		ColorControl slider = unit.getFixtureInfo().getDimmerControl();
		if (slider == null)
		{
			JSONObject dimmerJson;
			try
			{
				dimmerJson = new JSONObject("{\"type\":\"dimmer\"}");
			}
			catch (Exception e)
			{
				// If the description cannot be built the method returns here, so later sections
				// and the pending event are not handled.
				Log2.error("fake " + e, e);
				return;
			}

			slider = ColorControl.create(getCasa(), dimmerJson);
		}

		if (luminaireVisible && styleMap.get("hidden-startup-state") == null && unit.getFixtureInfo().startupCapable)
		{
			startupStateConfigLayout.setVisibility(View.VISIBLE);

			TextView startupState = (TextView)detailLayout.findViewById(R.id.lamp_startup_state_config);
			// Both arrays are indexed by startup mode ordinal, so they must keep the enum's order.
			int startupModeTitles[] =
			{
				R.string.startupMode_config0_title, //
				R.string.startupMode_config1_title, //
			};

			startupState.setText(startupModeTitles[unit.getStartupMode().ordinal()]);
			int startupModeIcons[] =
			{
				R.drawable.icon_default_mode, //
				R.drawable.icon_state_last, //
			};

			startupState.setCompoundDrawablesRelativeWithIntrinsicBounds(UiUtils.getDrawable(getCasa(), startupModeIcons[unit.getStartupMode().ordinal()]), null, arrow, null);
			getCasa().ui.applyFilter(startupState, true);
			((LinearLayout)detailLayout.findViewById(R.id.lamp_startup_state_config_view)).setOnClickListener(this);

			LinearLayout startupLevelView = (LinearLayout)detailLayout.findViewById(R.id.lamp_min_level_container);
			// The minimum-on level slider is shown only for the "last" startup mode.
			startupLevelView.setVisibility(unit.getStartupMode() == UnitStartupMode.UnitStartupModeLast ? View.VISIBLE : View.GONE);
			startupLevelView.removeAllViews();
			startupLevelView.addView(UiUtils.createDivider(getCasa()));

			LinearLayout startupLevelLayout = (LinearLayout)getCasa().getLayoutInflater().inflate(slider.getLayoutIds()[0], null);
			// The one-element array lets the Action reach the control view that is built with it.
			final FixtureControlView[] controlHolder =
			{
				null
			};

			FixtureControlView startupLevelControl = controlHolder[0] = new FixtureControlView(null, slider, startupLevelLayout, //
				new Action()
				{
					@Override
					public float getLevel()
					{
						return unit.minOnLevel;
					}

					@Override
					public void setLevel(float level)
					{
						unit.setLevel(level);

						// The unit follows the slider live; minOnLevel is stored and saved only
						// while the control is not tracking.
						if (!controlHolder[0].tracking && unit.minOnLevel != level)
						{
							unit.minOnLevel = level;
							unit.notifyChanged(true, false);
						}
					}
				}, false, getCasa());

			sensorControls.add(startupLevelControl);

			TextView levelLabel = ((TextView)startupLevelLayout.findViewById(R.id.device_control_level_label));
			levelLabel.setText(R.string.lamp_startupMinOnLevel);

			startupLevelLayout.setBackgroundColor(UiUtils.getColor(getCasa(), R.color.buttonbackground));
			startupLevelView.addView(startupLevelLayout);
		}
		else
		{
			startupStateConfigLayout.setVisibility(View.GONE);
		}

		// Min and max level sliders appear only on luminaire pages for a unit with order index 0.
		if (luminaireVisible && unit.getOrderIndex() == 0 && (styleMap.get("hidden-minmax-levels") == null))
		{
			levelsConfigLayout.setVisibility(View.VISIBLE);
			LinearLayout levelsView = (LinearLayout)detailLayout.findViewById(R.id.lamp_min_max_container);

			levelsView.removeAllViews();

			LinearLayout minLevelControlLayout, maxLevelControlLayout;
			minLevelControlLayout = (LinearLayout)getCasa().getLayoutInflater().inflate(slider.getLayoutIds()[0], null);
			maxLevelControlLayout = (LinearLayout)getCasa().getLayoutInflater().inflate(slider.getLayoutIds()[0], null);

			final FixtureControlView[] controlHolder =
			{
				null, null
			};

			Action minLevelAction = new Action()
			{
				@Override
				public float getLevel()
				{
					return unit.minLevel;
				}

				@Override
				public void setLevel(float level)
				{
					// Min and max stay ordered: moving min to 0.8 while max is 0.6 pushes max to
					// 0.8.
					float maxLevel = level > controlHolder[1].level ? level : controlHolder[1].level;
					controlHolder[1].setLevel(maxLevel);

					// Values are saved only while the control is not tracking; the preview call
					// below runs on every change.
					if (!controlHolder[0].tracking)
					{
						if (level != unit.minLevel)
						{
							unit.minLevel = level;
							unit.notifyChanged(true, true);
						}

						if (maxLevel != unit.maxLevel)
						{
							unit.maxLevel = maxLevel;
							unit.notifyChanged(true, true);
						}
					}

					unit.controller.previewLevels(0.02f, level, maxLevel, unit);
				}
			};

			Action maxLevelAction = new Action()
			{
				@Override
				public float getLevel()
				{
					return unit.maxLevel;
				}

				@Override
				public void setLevel(float level)
				{
					// The mirror case: moving max below min pulls min down with it.
					float minLevel = controlHolder[0].level > level ? level : controlHolder[0].level;
					controlHolder[0].setLevel(minLevel);

					if (!controlHolder[1].tracking)
					{
						if (minLevel != unit.minLevel)
						{
							unit.minLevel = minLevel;
							unit.notifyChanged(true, true);
						}

						if (level != unit.maxLevel)
						{
							unit.maxLevel = level;
							unit.notifyChanged(true, true);
						}
					}

					unit.controller.previewLevels(1.0f, minLevel, level, unit);
				}
			};

			// Both sliders report to this page as parent, so their selection changes go through
			// onSelectionChanged.
			FixtureControlView minLevelControl = new FixtureControlView(null, slider, minLevelControlLayout, minLevelAction, false, getCasa());
			FixtureControlView maxLevelControl = new FixtureControlView(null, slider, maxLevelControlLayout, maxLevelAction, false, getCasa());
			minLevelControl.setParentListener(this);
			maxLevelControl.setParentListener(this);

			controlHolder[0] = minLevelControl;
			controlHolder[1] = maxLevelControl;

			sensorControls.add(minLevelControl);
			sensorControls.add(maxLevelControl);

			TextView minLevelLabel = (TextView)minLevelControlLayout.findViewById(R.id.device_control_level_label);
			TextView maxLevelLabel = (TextView)maxLevelControlLayout.findViewById(R.id.device_control_level_label);
			minLevelLabel.setText(R.string.lamp_levelsMin);
			maxLevelLabel.setText(R.string.lamp_levelsMax);
			minLevelControlLayout.setBackgroundColor(UiUtils.getColor(getCasa(), R.color.buttonbackground));
			maxLevelControlLayout.setBackgroundColor(UiUtils.getColor(getCasa(), R.color.buttonbackground));

			levelsView.addView(minLevelControlLayout);
			levelsView.addView(maxLevelControlLayout);
		}
		else
		{
			levelsConfigLayout.setVisibility(View.GONE);
		}

		// Behaviour and timeout rows need a luminaire page and manual control enabled on the
		// network.
		if (luminaireVisible && hasManualControl() && styleMap.get("hidden-manual-control") == null)
		{
			behaviourConfigLayout.setVisibility(View.VISIBLE);

			((LinearLayout)detailLayout.findViewById(R.id.lamp_behaviour)).setOnClickListener(this);

			getCasa().ui.applyFilter((detailLayout.findViewById(R.id.lamp_behaviour_icon)), true);

			LinearLayout timeoutContainer = (LinearLayout)detailLayout.findViewById(R.id.lamp_timeout);

			timeoutContainer.setOnClickListener(this);

			getCasa().ui.applyFilter(timeoutContainer.findViewById(R.id.lamp_timeout_title), true);

			refreshBehaviour();
		}
		else
		{
			behaviourConfigLayout.setVisibility(View.GONE);
		}

		if (unit.getFixtureInfo().isSwitchFixture() && styleMap.get("hidden-push-buttons") == null)
		{
			pushButtonConfigLayout.setVisibility(View.VISIBLE);

			LinearLayout pushButtonContainer = (LinearLayout)detailLayout.findViewById(R.id.lamp_push_buttons);
			pushButtonContainer.removeAllViews();

			// Each push-button row is tagged with its index as an Integer, which onClick uses to
			// tell it from the rotary row.
			for (int i = 0, n = unit.getFixtureInfo().buttonCount; i < n; i++)
			{
				View rowItem = getCasa().getLayoutInflater().inflate(R.layout.lamp_push_button, null);

				ImageView pushButtonIcon = ((ImageView)rowItem.findViewById(R.id.lamp_push_button_icon));
				TextView pushButtonConfig = ((TextView)rowItem.findViewById(R.id.lamp_push_button_config));
				TextView pushButtonDetail = ((TextView)rowItem.findViewById(R.id.lamp_push_button_config_subtitle));

				int iconId = R.drawable.icon_wallswitch;

				pushButtonIcon.setImageDrawable(UiUtils.getDrawable(getCasa(), iconId));
				getCasa().ui.applyFilter(pushButtonIcon, true);
				ControlAction action = unit.getPushButton(i);
				pushButtonConfig.setText(action.getType().getTitle(1));

				setOptionalText(action.describe(), pushButtonDetail);

				LinearLayout targetLayout = (LinearLayout)rowItem.findViewById(R.id.lamp_push_button_config_view);
				targetLayout.setOnClickListener(this);
				targetLayout.setTag(i);

				pushButtonContainer.addView(rowItem);
			}

			View toggleButtonLayout2 = detailLayout.findViewById(R.id.pushbutton_toggle_container);
			toggleButtonLayout2.setVisibility(View.VISIBLE);

			View toggleSwitch = detailLayout.findViewById(R.id.pushbutton_toggle);
			toggleSwitch.setOnClickListener(this);

			ToggleButton toggleButton = ((ToggleButton)detailLayout.findViewById(R.id.pushbutton_toggle_toggle));
			// Checked means toggling is on, the inverse of the unit's disabled flag.
			toggleButton.setOnCheckedChangeListener(new CheckedToggleListener(this, toggleSwitch));
			toggleButton.setChecked(!unit.isPushButtonToggleDisabled());

			refreshPushButtonFooter(toggleButtonLayout2);
		}
		else
		{
			pushButtonConfigLayout.setVisibility(View.GONE);
		}

		// The rotary row uses the same layout as the push buttons but is tagged with its
		// ControlAction, so onClick opens the rotary page for it.
		if (unit.getFixtureInfo().rotaryCapable && styleMap.get("hidden-rotary-switch") == null)
		{
			rotarySwitchConfigLayout.setVisibility(View.VISIBLE);

			LinearLayout rotarySwitchContainer = (LinearLayout)detailLayout.findViewById(R.id.lamp_rotary_switchs);
			rotarySwitchContainer.removeAllViews();

			View rowItem = getCasa().getLayoutInflater().inflate(R.layout.lamp_push_button, null);

			ImageView pushButtonIcon = ((ImageView)rowItem.findViewById(R.id.lamp_push_button_icon));
			TextView pushButtonConfig = ((TextView)rowItem.findViewById(R.id.lamp_push_button_config));
			TextView pushButtonDetail = ((TextView)rowItem.findViewById(R.id.lamp_push_button_config_subtitle));

			int iconId = R.drawable.icon_rotary_switch;

			pushButtonIcon.setImageDrawable(UiUtils.getDrawable(getCasa(), iconId));
			getCasa().ui.applyFilter(pushButtonIcon, true);

			ControlAction action = unit.getRotarySwitch();
			pushButtonConfig.setText(action.getType().getTitle(3));
			setOptionalText(action.describe(), pushButtonDetail);

			LinearLayout targetLayout = (LinearLayout)rowItem.findViewById(R.id.lamp_push_button_config_view);
			targetLayout.setOnClickListener(this);
			targetLayout.setTag(action);

			rotarySwitchContainer.addView(rowItem);
		}
		else
		{
			rotarySwitchConfigLayout.setVisibility(View.GONE);
		}

		// Presence setup opens only when manual control is enabled; otherwise the row is dimmed,
		// gets no click listener, and its footer explains why.
		if (((luminaireVisible || sensorVisible) && unit.getFixtureInfo().presenceCapable) && styleMap.get("hidden-presence-sensor") == null)
		{
			presenceConfigLayout.setVisibility(View.VISIBLE);
			ControlAction presenceEvent = unit.getPresenceSensor();
			ImageView presenceIcon = ((ImageView)detailLayout.findViewById(R.id.lamp_presence_icon));
			TextView presenceConfig = ((TextView)detailLayout.findViewById(R.id.lamp_presence_config));
			TextView presenceDetail = ((TextView)detailLayout.findViewById(R.id.lamp_presence_config_subtitle));

			if (hasManualControl())
			{
				detailLayout.findViewById(R.id.lamp_presence_config_view).setOnClickListener(this);
			}
			else
			{
				((TextView)detailLayout.findViewById(R.id.lamp_precence_footer)).setText(R.string.presenceSensor_config_footer_disabled);
				presenceIcon.setAlpha(0.5f);
				presenceConfig.setAlpha(0.5f);
				presenceDetail.setAlpha(0.5f);
			}

			presenceIcon.setImageDrawable(UiUtils.getDrawable(getCasa(), R.drawable.icon_presence));
			getCasa().ui.applyFilter(presenceIcon, true);
			presenceConfig.setText(presenceEvent.getType().getTitle(2));

			String detailText = presenceEvent.describe();
			if (detailText == null || detailText.trim().isEmpty())
			{
				presenceDetail.setVisibility(View.GONE);
			}
			else
			{
				presenceDetail.setText(detailText);
				presenceDetail.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			presenceConfigLayout.setVisibility(View.GONE);
		}

		if (((luminaireVisible || sensorVisible) && unit.getFixtureInfo().temperatureLimitControl != null) && styleMap.get("hidden-light-sensor") == null)
		{
			daylightConfigLayout.setVisibility(View.VISIBLE);

			TextView details = (TextView)detailLayout.findViewById(R.id.lamp_daylight_config_subtitle);
			// Stored so the subtitle can be updated later without searching the view again.
			daylightSubtitle = details;

			((TextView)detailLayout.findViewById(R.id.lamp_daylight_footer)).setText(unit.getFixtureInfo().usesMode4() ? R.string.daylight_mode4_footer : R.string.lamp_daylightSensorFooter);
			detailLayout.findViewById(R.id.lamp_daylight_config_view).setOnClickListener(this);

			details.setVisibility(View.VISIBLE);
			refreshDaylightSubtitle();
		}
		else
		{
			daylightConfigLayout.setVisibility(View.GONE);
		}

		// The linked-sensor row is the alternative to the daylight row: it shows only when the
		// fixture has no temperature limit control.
		if (luminaireVisible && unit.getFixtureInfo().temperatureLimitControl == null && styleMap.get("hidden-linked-sensor") == null)
		{
			linkedConfigLayout.setVisibility(View.VISIBLE);

			detailLayout.findViewById(R.id.lamp_linked_config_view).setOnClickListener(this);
			TextView details = ((TextView)detailLayout.findViewById(R.id.lamp_linked_config_subtitle));
			Unit sensor = unit.getLinkedSensor();
			String detailText = sensor != null ? sensor.name() : "";
			details.setText(detailText);
			details.setVisibility(UiUtils.hasText(detailText) ? View.VISIBLE : View.GONE);
		}
		else
		{
			linkedConfigLayout.setVisibility(View.GONE);
		}

		if (luminaireVisible && styleMap.get("hidden-daylight-gain") == null)
		{
			gainConfigLayout.setVisibility(View.VISIBLE);

			LinearLayout gainContainer = (LinearLayout)detailLayout.findViewById(R.id.lamp_gain_container);
			gainContainer.removeAllViews();

			JSONObject gainJson;
			try
			{
				gainJson = new JSONObject();
				gainJson.put("type", "slider");
				gainJson.put("name", UiUtils.getString(getCasa(), R.string.lamp_daylightGain));
				gainJson.put("unit", "%");
				gainJson.put("min", 0);
				gainJson.put("max", 100);
			}
			catch (Exception e)
			{
				Log2.error("fake " + e, e);
				return;
			}

			ColorControl gainControl = ColorControl.create(getCasa(), gainJson);

			View gainView = getCasa().getLayoutInflater().inflate(gainControl.getLayoutIds()[0], null);
			gainView.setBackgroundColor(UiUtils.getColor(getCasa(), R.color.white));

			// The gain slider maps 0..1 to a percentage: level 0.35 stores gain 35, and a stored
			// gain is clamped back into 0..1 for display.
			new FixtureControlView(null, gainControl, gainView, new Action()
			{
				@Override
				public float getLevel()
				{
					return UiUtils.clamp(unit.gain / 100.0f);
				}

				@Override
				public void setLevel(float level)
				{
					float percentage = level * 100.0f;
					if (unit.gain != percentage)
					{
						unit.gain = percentage;
						unit.notifyChanged(true, false);
					}
				}
			}, false, getCasa());

			gainView.setBackgroundColor(UiUtils.getColor(getCasa(), R.color.buttonbackground));
			gainContainer.addView(gainView);
		}
		else
		{
			gainConfigLayout.setVisibility(View.GONE);
		}

		if (((luminaireVisible || sensorVisible) && unit.getFixtureInfo().hasSmartSwitch) && styleMap.get("hidden-smart-switch") == null)
		{
			switchConfigLayout.setVisibility(View.VISIBLE);

			ControlAction switchEvent = unit.getSmartSwitch();

			ImageView switchIcon = ((ImageView)detailLayout.findViewById(R.id.lamp_switch_icon));
			TextView switchConfig = ((TextView)detailLayout.findViewById(R.id.lamp_switch_config));
			TextView switchDetail = ((TextView)detailLayout.findViewById(R.id.lamp_switch_config_subtitle));

			switchIcon.setImageDrawable(UiUtils.getDrawable(getCasa(), R.drawable.icon_wallswitch));
			getCasa().ui.applyFilter(switchIcon, true);
			switchConfig.setText(switchEvent.getType().getTitle(0));

			String detailText = switchEvent.describe();

			if (detailText == null || detailText.isEmpty())
			{
				switchDetail.setVisibility(View.GONE);
			}
			else
			{
				switchDetail.setVisibility(View.VISIBLE);
				switchDetail.setText(detailText);
			}

			((LinearLayout)detailLayout.findViewById(R.id.lamp_switch_config_view)).setOnClickListener(this);
		}
		else
		{
			switchConfigLayout.setVisibility(View.GONE);
		}

		FixtureInfo model = unit.getFixtureInfo();
		// A luminaire page also shows the gateway sections when the fixture is a gateway.
		boolean gatewayVisible = pageMode == PageModeGateway || (pageMode == PageModeLuminaire && model.isGateway());

		// && binds tighter than ||: the modes row hides when none of the four page conditions
		// holds, or the fixture has no mode list, or the style hides it. A switch page whose
		// fixture has no switch modes hides it.
		if (!luminaireVisible && !gatewayVisible && (!sensorVisible || !model.hasSensorModes()) && (!smartSwitchVisible || !model.hasSwitchModes()) || !unit.getFixtureInfo().hasModeList() || styleMap.get("hidden-modes") != null)
		{
			modesConfigLayout.setVisibility(View.GONE);
		}
		else
		{
			LinearLayout modeRow = ((LinearLayout)detailLayout.findViewById(R.id.lamp_modes_buttons));
			modeRow.removeAllViews();

			for (ControlItem command : modeList)
			{
				TextView modeButton = new TextView(getCasa(), null, 1);
				modeButton.setTag(command);
				modeButton.setText(command.name());
				int padding = Math.round(UiUtils.getResources(getCasa()).getDisplayMetrics().density * 16.0f);
				// Padding is 16 dp in pixels, 32 at density 2.0; only the mode with order 3 also
				// gets end padding.
				modeButton.setPaddingRelative(padding, 0, command.getOrder() == 3 ? padding : 0, 0);

				updateModeButton(modeButton);
				modeButton.setTextSize(16.0f);

				modeButton.setOnClickListener(this);
				modeButton.setOnLongClickListener(this);
				modeRow.addView(modeButton);
			}

			modeRow.addOnLayoutChangeListener(new ChildLayoutListener(this, modeRow));
		}

		// The row ids are written even when the row stays hidden, so setRowVisible can still find
		// the views later.
		rowIds[0] = R.id.lamp_update_button;
		rowIds[1] = R.id.lamp_update_button_view;
		if (canUpdateFirmware())
		{
			Device device = unit.getDevice();

			rowViews[1] = detailLayout.findViewById(rowIds[1]);
			rowViews[0] = detailLayout.findViewById(rowIds[0]);

			((TextView)rowViews[0]).setText(device.hasFirmwareUpdate() ? R.string.btn_updateFirmware : (device.hasAddonUpdate() ? R.string.btn_updateFirmwareAddon : R.string.btn_updateFirmware));

			String versionStr;
			// The version text shows the newer firmware if there is one; otherwise the newer
			// threshold if the device is below it; otherwise nothing. With latest firmware 7 and
			// device firmware 6, version 7 is shown.
			if (device.hasUpdate())
			{
				if (this.unit.getFixtureInfo().getLatestFirmware() > device.getFirmware())
					versionStr = UiUtils.formatVersion(this.unit.getFixtureInfo().getLatestFirmware());
				else if (this.unit.getFixtureInfo().latestThreshold <= device.getThreshold())
					versionStr = "";
				else
					versionStr = UiUtils.formatVersion(this.unit.getFixtureInfo().latestThreshold);
			}
			else
			{
				versionStr = "";
			}

			((TextView)detailLayout.findViewById(R.id.lamp_update_button_version)).setText(versionStr);

			detailLayout.findViewById(R.id.lamp_update).setVisibility(View.VISIBLE);
		}
		else
		{
			detailLayout.findViewById(R.id.lamp_update).setVisibility(View.GONE);
		}

		rowIds[2] = R.id.lamp_beacon_button;
		rowIds[3] = R.id.lamp_beacon_view;
		if (unit.supportsBeacon() && getCasa().domain.beaconEnabled)
		{
			rowViews[3] = detailLayout.findViewById(rowIds[3]);
			rowViews[2] = detailLayout.findViewById(rowIds[2]);

			refreshBeaconState();
			detailLayout.findViewById(R.id.lamp_beacon).setVisibility(View.VISIBLE);
		}
		else
		{
			detailLayout.findViewById(R.id.lamp_beacon).setVisibility(View.GONE);
		}

		rowIds[4] = R.id.lamp_unpair_button;
		rowIds[5] = R.id.lamp_unpair_button_view;
		if (canUnpair())
		{
			rowViews[5] = detailLayout.findViewById(rowIds[5]);
			rowViews[4] = detailLayout.findViewById(rowIds[4]);
			detailLayout.findViewById(R.id.lamp_unpair).setVisibility(View.VISIBLE);
		}
		else
		{
			detailLayout.findViewById(R.id.lamp_unpair).setVisibility(View.GONE);
		}

		// Each parameter row is tagged with its parameter so bindParameterValue and onClick can
		// find it.
		parameterList.clear();

		if (!unit.getFixtureInfo().parameters.isEmpty())
		{
			parameterList.addAll(unit.getFixtureInfo().parameters);
			LinearLayout parameterContainer = (LinearLayout)detailLayout.findViewById(R.id.lamp_parameters_container);

			parameterContainer.removeAllViews();
			for (Gateway parameter : parameterList)
			{
				View rowItem = getCasa().getLayoutInflater().inflate(R.layout.parameter_list_item, null);

				TextView title = (TextView)rowItem.findViewById(R.id.parameter_item_label);
				TextView value = (TextView)rowItem.findViewById(R.id.parameter_item_value);

				title.setText(parameter.getLabel());

				rowItem.setTag(parameter);
				rowItem.setOnClickListener(this);

				bindParameterValue(value, parameter);

				parameterContainer.addView(rowItem);
			}

			detailLayout.findViewById(R.id.lamp_parameters).setVisibility(View.VISIBLE);

			// With this feature the parameters section is moved right after the details section.
			if (getCasa().domain.hasFeature(Profile.Vendor.Tobias))
			{
				// Move parameters right after device details
				View parametersUi = detailLayout.findViewById(R.id.lamp_parameters);
				ViewGroup parent = (ViewGroup)parametersUi.getParent();
				parent.removeView(parametersUi);
				parent.addView(parametersUi, parent.indexOfChild(detailLayout.findViewById(R.id.lamp_details)) + 1);
			}
		}
		else
		{
			detailLayout.findViewById(R.id.lamp_parameters).setVisibility(View.GONE);
		}

		// Replace needs an offline-addressable unit; updateButtonState then enables it only while
		// the unit is offline.
		rowIds[10] = R.id.lamp_replace_button;
		rowIds[11] = R.id.lamp_replace_button_view;
		if (unit.isOfflineAddressable())
		{
			rowViews[11] = detailLayout.findViewById(rowIds[11]);
			rowViews[10] = detailLayout.findViewById(rowIds[10]);
			detailLayout.findViewById(R.id.lamp_replace).setVisibility(View.VISIBLE);
		}
		else
		{
			detailLayout.findViewById(R.id.lamp_replace).setVisibility(View.GONE);
		}

		rowIds[12] = R.id.lamp_state_button;
		rowIds[13] = R.id.lamp_state_button_view;
		if (luminaireVisible)
		{
			rowViews[13] = detailLayout.findViewById(rowIds[13]);
			rowViews[12] = detailLayout.findViewById(rowIds[12]);
			detailLayout.findViewById(R.id.lamp_state).setVisibility(View.VISIBLE);
		}
		else
		{
			detailLayout.findViewById(R.id.lamp_state).setVisibility(View.GONE);
		}

		rowIds[14] = R.id.lamp_details_button;
		rowIds[15] = R.id.lamp_details_button_view;
		// The details pair is stored for every visible page kind but is not shown or hidden here.
		if (luminaireVisible || smartSwitchVisible || sensorVisible || pageMode == PageModeGateway)
		{
			rowViews[15] = detailLayout.findViewById(rowIds[15]);
			rowViews[14] = detailLayout.findViewById(rowIds[14]);
		}

		// Runs after every pair has been stored, so each shown row starts with the right enabled
		// state.
		updateAllRowButtons();

		if (pageMode == PageModeLuminaire || pageMode == PageModeSwitch || pageMode == PageModeSensor || pageMode == PageModeGateway)
		{
			detailLayout.findViewById(R.id.lamp_details).setVisibility(View.VISIBLE);

			vendorLabel = (TextView)detailLayout.findViewById(R.id.lamp_details_vendor_label);
			vendorValue = (TextView)detailLayout.findViewById(R.id.lamp_details_vendor);

			vendorValue.setText(unit.getFixtureInfo().vendor);

			// The serial can be revealed only for units that have an address, since that branch of
			// onClick reads it.
			if (unit.getAddress() != null)
				((LinearLayout)detailLayout.findViewById(R.id.lamp_vendor_serial)).setOnClickListener(this);

			vendorSerialShown = Boolean.FALSE;

			nameEdit = ((EditText)detailLayout.findViewById(R.id.lamp_details_name));
			nameEdit.setText(unit.name());
			nameEdit.setOnEditorActionListener(this);
			// The page listens to the name field both for text changes and for editor actions,
			// which together commit a rename.
			nameEdit.addTextChangedListener(this);
			nameEdit.setEnabled(true);
			UiUtils.styleEditText(getCasa(), nameEdit);

			View iconLayout = detailLayout.findViewById(R.id.lamp_details_icon_container);
			iconView = ((ImageView)detailLayout.findViewById(R.id.lamp_details_icon_view));
			iconPlaceholder = ((TextView)detailLayout.findViewById(R.id.lamp_details_icon));

			iconPlaceholder.setOnClickListener(this);
			iconView.setOnClickListener(this);
			iconLayout.setOnClickListener(this);

			this.refreshIcon();

			modelText = (TextView)detailLayout.findViewById(R.id.lamp_details_model);

			refreshModelLabel();

			LinearLayout batteryLayout = (LinearLayout)detailLayout.findViewById(R.id.lamp_battery_container);
			// Without a battery control the battery row is hidden instead of being emptied.
			if (unit.getFixtureInfo().batteryControl != null)
			{
				updateBatteryIndicator(getCasa(), unit, null, batteryLayout);
			}
			else
			{
				MoreFragment.setRowVisible(batteryLayout, false, 0);
			}

			detailLayout.findViewById(R.id.lamp_identity).setOnClickListener(this);

			LinearLayout faceplateLayout = (LinearLayout)detailLayout.findViewById(R.id.lamp_faceplate);
			if (unit.getFixtureInfo().hasFaceplate())
			{
				MoreFragment.setRowVisible(iconLayout, false, 0);

				faceplateLayout.setOnClickListener(this);

				// The faceplate text comes from a string resource named after the faceplate style
				// minus one; style 3 uses suffix 2.
				String str = "enocean_switch_style" + (unit.getFaceplateStyle() - 1);
				int resId = UiUtils.getResources(getCasa()).getIdentifier(str, "string", "veldenia.sylvania");
				((TextView)detailLayout.findViewById(R.id.lamp_faceplate_detail)).setText(resId);
			}
			else
			{
				MoreFragment.setRowVisible(faceplateLayout, false, 0);
			}
		}
		else
		{
			detailLayout.findViewById(R.id.lamp_details).setVisibility(View.GONE);
		}

		List<FormattedControl> formattedControls = unit.getFixtureInfo().getFormattedControls();
		// Read-only sensor controls bound to the unit; they join sensorControls so a later rebuild
		// or onDestroy detaches them.
		if ((luminaireVisible || sensorVisible || smartSwitchVisible) && !formattedControls.isEmpty())
		{
			detailLayout.findViewById(R.id.lamp_sensor).setVisibility(View.VISIBLE);
			ViewGroup sensorContainer = (ViewGroup)detailLayout.findViewById(R.id.lamp_sensor_controls);

			sensorContainer.removeAllViews();
			for (FormattedControl sensorControl : formattedControls)
			{
				View sensorView = getCasa().getLayoutInflater().inflate(sensorControl.getLayoutIds()[0], null);
				FixtureControlView sensorControlSetup = new FixtureControlView(unit, sensorControl, sensorView, null, false, getCasa());

				sensorContainer.addView(sensorView);
				this.sensorControls.add(sensorControlSetup);
			}
		}
		else
		{
			detailLayout.findViewById(R.id.lamp_sensor).setVisibility(View.GONE);
		}

		String gatewayType = model != null ? model.getLabel() : null;

		GatewayDevice gateway = unit.getDaliGateway();

		// The gateway section needs a gateway page, or a luminaire page for a gateway fixture, and
		// must not be hidden by the style.
		if (!gatewayVisible || styleMap.get("hidden-gateway-parameters") != null)
		{
			gatewayParametersLayout.setVisibility(View.GONE);
		}
		else
		{
			gatewayParametersLayout.setVisibility(View.VISIBLE);

			gatewayParametersLayout.findViewById(R.id.gateway_parameters_control_set).setOnClickListener(this);
			gatewayParametersLayout.findViewById(R.id.gateway_parameters_control_set).setOnLongClickListener(this);
			gatewayParametersLayout.findViewById(R.id.gateway_parameters_control_priority).setOnClickListener(this);
			gatewayParametersLayout.findViewById(R.id.gateway_parameters_control_priority).setOnLongClickListener(this);

			int[] switchTags =
			{
				R.id.gateway_parameters_export_sensors_toggle, R.id.gateway_parameters_export_switches_toggle, R.id.gateway_parameters_export_light_control_toggle, R.id.gateway_parameters_export_cct_control_toggle, R.id.gateway_parameters_export_color_control_toggle
			};
			ProfileFlagListener listener = new ProfileFlagListener(this, switchTags, gateway);

			// The nested choice below sets each toggle from its flag by position: 0 to flag3, 1 to
			// flag4, 2 to flag6, 3 to flag7 and 4 to flag8; all stay unchecked without a gateway.
			for (int i = 0; i < 5; i++)
			{
				int toggleId = switchTags[i];
				ToggleButton exportButton = (ToggleButton)detailLayout.findViewById(toggleId);
				exportButton.setChecked(toggleId == switchTags[0] ? gateway != null && gateway.isFlag3()
					: toggleId == switchTags[1] ? gateway != null && gateway.isFlag4()
					: toggleId == switchTags[2] ? gateway != null && gateway.isFlag6()
					: toggleId == switchTags[3] ? gateway != null && gateway.isFlag7()
					: toggleId == switchTags[4] && gateway != null && gateway.isFlag8());
				((View)exportButton.getParent()).setOnClickListener(this);
				// Row taps go to onClick, and checked changes go to the shared listener that holds
				// the same id list and gateway.
				exportButton.setOnCheckedChangeListener(listener);
			}

			gatewayParametersLayout.findViewById(R.id.gateway_parameters_export_color_control).setVisibility(View.GONE);

			if (gatewayType != null)
				gatewayType.contains("DALI Gateway");

			// The auto-addressing row is hidden here; the color export row above is hidden as
			// well.
			MoreFragment.setRowVisible(detailLayout.findViewById(R.id.gateway_parameters_auto_addressing), false, 2);

			refreshControlSetDetail();

			refreshPriorityDetail();
		}

		// Handled last, so the views it may click or open already exist.
		if (pendingEvent != null)
		{
			handleInputType(pendingEvent);
			pendingEvent = null;
		}
	}

	@Override
	public void setParentListener(ColorListener listener)
	{
	}

	/**
	 * Saves the name only when the field was edited and both field and unit exist; returns false
	 * so the field still handles the key as usual.
	 */
	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
	{
		if (view == nameEdit && nameEdited && nameEdit != null && unit != null)
		{
			unit.setName(nameEdit.getText().toString());
			ActionBarHelper ab = getActionBarController();
			if (ab != null)
				ab.setTitle(unit.name());
		}

		return false;
	}

	/**
	 * Clears all menu state at once, so a pick that arrives after dismissal is not matched to an
	 * old menu.
	 */
	@Override
	public void onMenuDismissed()
	{
		editModeView = null;
		pendingPopup = null;
		pendingLongPressView = null;
		View v = getView() != null ? getView().findViewWithTag(selectedButton) : null;
		if (v != null)
			v.setSelected(false);

		selectedButton = null;
	}

	/**
	 * Gives all scene button number labels the width of the widest one, once the row has been laid
	 * out with all its buttons.
	 */
	public final static class SceneRowLayoutListener implements View.OnLayoutChangeListener
	{
		public final LinearLayout rowLayout;
		public final List<UnitItem> sceneButtons;

		public SceneRowLayoutListener(LinearLayout rowLayout, List<UnitItem> sceneButtons)
		{
			this.rowLayout = rowLayout;
			this.sceneButtons = sceneButtons;
		}

		@Override
		public void onLayoutChange(View layout, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
		{
			if (layout != rowLayout)
				return;

			int childCount = rowLayout.getChildCount();
			// A row still being filled, or with a different count, waits for a later layout pass.
			if (childCount != sceneButtons.size())
				return;

			int maxLabelWidth = 0;

			for (int i = 0; i < childCount; i++)
			{
				View labelView = rowLayout.getChildAt(i).findViewById(R.id.scene_container_number);
				// A label not measured yet stops this pass, so no width is set from a partial
				// result.
				if (labelView.getWidth() <= 0)
					return;
				maxLabelWidth = Math.max(maxLabelWidth, labelView.getWidth());
			}

			for (int i = 0; i < childCount; i++)
				rowLayout.getChildAt(i).findViewById(R.id.scene_container_number).setMinimumWidth(maxLabelWidth);

			// Removed after one full pass, so the widths are set only once.
			rowLayout.removeOnLayoutChangeListener(this);
		}
	}
}
