/*
 * Shows a gateway's setup state as a recycler list and sets the action-bar buttons from `state`.
 * onResume calls startGatewaySetup, which takes a lookup name from the domain token or
 * `fallbackNetworkName`, sets state 5 and asks the Rigado connector for gateways. refreshContent
 * posts to the UI thread, and updateViews rebuilds the rows from `busy`, `state` and
 * `networkConfig`. The "done" button goes through requirePassword, which asks for the network
 * password only on closed or protected networks. configureGateway copies the network's credentials
 * and the device time zone into `networkConfig`, builds a token from the serial, and exports the
 * domain.
 */
package app.pages;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import app.bluetooth.device.BooleanCallback;
import app.control.AccessRole;
import app.control.FirmwareGrade;
import app.control.GatewayStatus;
import app.control.KeyList;
import app.control.Network2;
import app.control.NetworkType;
import app.recycler.RawRendererAdapter;
import app.recycler.renderer.RendererRegistry;
import app.reboot.schedule.PageItem;
import app.ui.list.EmptyListItem;
import app.ui.list.EmptyListRenderer;
import app.ui.list.ListItem;
import app.ui.list.ProgressItem;
import app.ui.list.SectionFooter;

import com.google.common.base.Function;
import com.google.common.base.Optional;

import veldenia.ambi.barcodereader.barcode.GatewayBarcodeActivity;
import veldenia.ambi.gateway.cloud.RigadoConnector;
import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;
import veldenia.ambi.ui.base.recyclerView.ProgressRenderer;
import veldenia.ambi.ui.base.recyclerView.SectionFooterRenderer;
import veldenia.ambi.ui.base.recyclerView.SectionHeaderRenderer;
import veldenia.ambi.ui.main.more.gateway.GatewayRenderer;
import veldenia.sylvania.R;

import app.util.Log2;
import app.util.UiUtils;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class GatewaySetupFragment extends GatewayFragmentBase implements StatusPage
{

	public static final int NO_STATE = 0;

	/**
	 * Gateway status read by most of the page; updateViews shows gateway rows only when it is
	 * non-null, while configureGateway and getNetworkName dereference it without a check.
	 */
	public GatewayStatus networkConfig;
	/**
	 * Starts at 4 (no gateway, empty list); startGatewaySetup sets 5 during lookup; reloadContent
	 * adds "replace" for 2 and "done" for 3; getStateText words 1, 2 and any other value.
	 */
	public int state = 4;
	/**
	 * Used as the lookup name when the token doesn't match RigadoFilter, and shown in place of an
	 * empty serial.
	 */
	public String fallbackNetworkName;
	/** Set while a request runs; updateViews then shows a progress row. */
	public boolean busy;
	/** Told true by DelayedCallbackTask once the setup went through; null when no one waits. */
	public BooleanCallback successCallback;

	@Override
	public EmptyListItem createDomainFilter()
	{
		// The empty-list item pairs an illustration and message with an action button whose taps
		// go to EmptyActionListener.
		Drawable drawable = UiUtils.getDrawable(Casa.instance, R.drawable.gateway_illustration);
		String message = UiUtils.getString(Casa.instance, R.string.rigado_no_gateway_content);
		String btnText = UiUtils.getString(Casa.instance, R.string.rigado_no_gateway_action);
		return new EmptyListItem(drawable, message, btnText, new EmptyActionListener(this));
	}

	@Override
	public RendererRegistry<?> createAdapterSource()
	{
		// Maps each item class to the renderer the adapter uses for rows of that class; the
		// LinkedHashMap keeps insertion order.
		Map rendererMap = new LinkedHashMap<>();
		rendererMap.put(ListItem.class, SectionHeaderRenderer.class);
		rendererMap.put(PageItem.class, GatewayRenderer.class);
		rendererMap.put(ProgressItem.class, ProgressRenderer.class);
		rendererMap.put(SectionFooter.class, SectionFooterRenderer.class);
		rendererMap.put(EmptyListItem.class, EmptyListRenderer.class);

		return new RendererRegistry<>(rendererMap, null);
	}

	@Override
	public void refreshContent()
	{
		// Posted to the UI thread so that lookup and sync callbacks on other threads can request a
		// refresh.
		Casa.instance.runOnUiThread(new RefreshRunnable(this));
	}

	@Override
	public void setBusy(boolean busy)
	{
		// Only stores the flag; the progress row appears at the next updateViews.
		this.busy = busy;
	}

	/**
	 * Rebuilds the list from the state: a progress row while busy or looking the gateway up
	 * (state 5), nothing without a gateway (state 4, the adapter shows the "no gateway" item),
	 * otherwise the gateway's serial (tap to scan another), its network state, its Wi-Fi and its
	 * automatic reboot.
	 */
	@Override
	public void updateViews()
	{
		RawRendererAdapter adapter = gatewayAdapter;
		// The adapter may not exist yet; the list is then left as it is.
		if (adapter == null)
		{
			return;
		}
		LinkedList items = new LinkedList<>();
		if (busy || state == 5)
		{
			items.add(new ProgressItem());
		}
		else if (state != 4 && networkConfig != null)
		{
			UI ui = Casa.instance.ui;
			// Header and footer ids are 100000 plus the row position: the header gets 100000, and
			// the footer, added after five rows, gets 100005.
			items.add(new ListItem(100000 + items.size(), UiUtils.getString(Casa.instance, R.string.more_veldenia_gateway)));
			// The serial row shows getNetworkName and is tappable through ViewCallbackListener.
			items.add(new PageItem(ui, 0, UiUtils.getString(Casa.instance, R.string.lamp_serialNumber), getNetworkName(), false, true, new ViewCallbackListener(this)));
			items.add(new PageItem(ui, 0, UiUtils.getString(Casa.instance, R.string.rigado_current_network_header), getStateText(state), false, false, null));
			items.add(new PageItem(ui, 0, UiUtils.getString(Casa.instance, R.string.rigado_interface_type_wifi), null, false, true, new WiFiPageAction(this)));
			// Opens the reboot schedule page, handing it the serial (or fallback name) as the
			// gateway address.
			items.add(new PageItem(ui, 0, UiUtils.getString(Casa.instance, R.string.rigado_automatic_reboot_title), null, false, true, (item, view) -> {
				ProfileScreen reboot = (ProfileScreen) Popover.newPopover(ProfileScreen.class.getName(), parentPopover, null, null);
				reboot.gatewayAddress = getNetworkName();
				UI.openPage(reboot, "RigadoRebootPage", true, true);
			}));
			items.add(new SectionFooter(100000 + items.size()));
		}
		adapter.setItems(items);
	}

	@Override
	public void reloadContent()
	{
		ActionBarHelper bar = getActionBarController();
		if (bar != null)
		{
			bar.resetActions(false, this);
			bar.setTitleText(UiUtils.getString(Casa.instance, R.string.more_veldenia_gateway));

			String btnBack = UiUtils.getString(Casa.instance, R.string.btn_back);
			Drawable backIcon = UiUtils.getDrawable(Casa.instance, R.drawable.icon_back);
			bar.setLeftText(btnBack, "back", backIcon, this, true);

			// the right-hand button depends on the current state; other states show none
			switch (state - 1)
			{
				case 1:
				{
					String btnEdit = UiUtils.getString(Casa.instance, R.string.btn_replace);
					bar.setRightText(btnEdit, "edit", null, this, true);
					break;
				}
				case 2:
				{
					String btnDone = UiUtils.getString(Casa.instance, R.string.btn_done_android);
					bar.setRightText(btnDone, "done", null, this, true);
					break;
				}
			}
		}
	}

	@Override
	public void onClick(View view)
	{
		// Tags are compared by identity, so these branches match only when the tag is the same
		// interned literal that reloadContent passed to the action bar.
		if (view.getTag() == "done")
		{
			requirePassword(new GatewayPageRunnable(this));
		}
		else if (view.getTag() == "edit")
		{
			// Replacing the network first asks for confirmation; ReplaceNetworkListener handles
			// the answer.
			showConfirmDialog(UiUtils.getString(Casa.instance, R.string.gw_replaceNetwork_title),
					UiUtils.getString(Casa.instance, R.string.gw_replaceNetwork_message),
					null, new ReplaceNetworkListener(this));

		}
		else if (view.getTag() == "back")
		{
			UiUtils.closePage(Casa.instance, parentPopover, this);
		}
	}

	/**
	 * Needs both `domain` and `networkConfig` to be set.
	 */
	public final void configureGateway()
	{
		Network2 domain = this.domain;

		// The email is sent only for closed networks, and the password for closed or protected
		// ones; every other network type gets empty strings.
		String email = domain.networkType == NetworkType.NetworkTypeClosed ? domain.email : "";
		String password = (domain.networkType == NetworkType.NetworkTypeClosed || domain.networkType == NetworkType.NetworkTypeProtected) ? domain.loginPassword : "";

		networkConfig.setUuid(domain.uuid);
		networkConfig.setName(domain.name);
		networkConfig.setEmail(email);
		networkConfig.setKey(password);

		String timeZone = TimeZone.getDefault().getID();
		GatewayStatus.TimeConfig timeSettings = networkConfig.time;
		if (timeSettings != null)
		{
			timeSettings.timeZone = timeZone;
		}

		String token = "Rigado/";

		// The model is the text before the first '-' only when the serial has a dash:
		// "C0300A1930-X" selects the "-W" variant, "AB-12" or a dashless serial the plain one.
		String model = networkConfig.serial.split("-").length > 1 ? networkConfig.serial.split("-")[0] : "";
		if (TextUtils.equals(model, "C0300A1930"))
		{
			token += "Cascade-500-W";
		}
		else
		{
			token += "Cascade-500";
		}
		// The result has the shape "Rigado/Cascade-500/0/<serial or fallback name>".
		token += "/" + "0" + "/" + getNetworkName();

		domain.setToken(token);
		domain.setDeviceName("Placeholder");

		// The token and device name are dispatched before exportAndSynchronize, whose result goes
		// to SyncCallback.
		domain.dispatch(28, domain);

		domain.exportAndSynchronize(new SyncCallback(this));
	}

	public final void requirePassword(Runnable run)
	{
		Network2 network = domain;
		// Open network types run the task at once without any dialog.
		if (network.networkType != NetworkType.NetworkTypeClosed && network.networkType != NetworkType.NetworkTypeProtected)
		{
			run.run();
		}
		else
		{
			RunAfterPassword runAfterPassword = new RunAfterPassword(this, run);
			String keyName;
			// Extended-grade networks name the stored key by keyId, which gives an empty name with
			// no key store, a keyId of 0 or less, or no matching key; other grades name the role
			// label, admin or user.
			if (network.grade == FirmwareGrade.FirmwareGradeExtended)
			{
				if (network.keyStore != null)
				{
					KeyList.KeyEntry key = network.keyId > 0 ? network.keyStore.findKey(network.keyId) : null;
					keyName = key != null ? key.name : "";
				}
				else
				{
					keyName = "";
				}
			}
			else
			{
				AccessRole role = network.isAdmin() ? AccessRole.RoleAdmin : AccessRole.RoleUser;
				keyName = AccessRole.getLabel(Casa.instance, role);
			}

			View view = Casa.instance.getLayoutInflater().inflate(R.layout.dialog_password, null);
			EditText input = (EditText) view.findViewById(R.id.password);
			input.setHint(R.string.placeholder_requiredPassword);

			UiUtils.showKeyboard(Casa.instance, input);
			String title = UiUtils.formatString(Casa.instance, R.string.msg_loginToNetwork, network.name);
			String message = UiUtils.formatString(Casa.instance, R.string.msg_enterReloginPassword, keyName);

			// The confirm listener gets the password field and the wrapper that runs the task
			// afterwards.
			showConfirmDialog(title, message, view, new RenameClickListener(this, input, runAfterPassword));
		}
	}

	public final boolean tokenMatches(Network2 domain, Function<String[], Boolean> predicate)
	{
		String token = domain.token;
		// A null or empty token never matches.
		if (TextUtils.isEmpty(token)) { return false; }

		// "Rigado/Cascade-500/0/X" splits into four pieces; a null predicate result counts as
		// false.
		String[] pieces = token.trim().split("/");
		return pieces.length != 0 && Optional.fromNullable(predicate.apply(pieces)).or(Boolean.FALSE);
	}

	public final String getNetworkName()
	{
		// `serial` must be non-null; an empty serial falls back to `fallbackNetworkName`, which
		// may itself be null.
		return networkConfig.serial.isEmpty() ? fallbackNetworkName : networkConfig.serial;
	}

	public final void startGatewaySetup()
	{
		// The whole token is the lookup name when it matches RigadoFilter; otherwise the fallback
		// name is used. With neither, the method returns before refreshing.
		String networkName = null;
		if (tokenMatches(domain, RigadoFilter.INSTANCE))
		{
			networkName = domain.token;
		}
		else if (!TextUtils.isEmpty(fallbackNetworkName))
		{
			networkName = fallbackNetworkName;
		}

		if (TextUtils.isEmpty(networkName))
		{
			return;
		}

		if (!TextUtils.isEmpty(networkName))
		{
			state = 5;
			Casa.instance.rigadoConnector.getGateways(networkName, new GatewayLookupCallback(this));
		}
		// Refreshing here shows the progress row for state 5 while the lookup runs.
		refreshContent();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		startGatewaySetup();
	}

	public final void postTimeConfig(GatewayStatus status)
	{
		RigadoConnector connector = Casa.instance.rigadoConnector;
		String serial = status.serial;
		JSONObject settings = new JSONObject();
		try
		{
			// Without time settings, or when JSON export fails, the settings object is still
			// posted, possibly empty; the result is ignored.
			if (status.time != null)
			{
				settings.put("type", "TIME");
				settings.put("settings", status.time.toJson());
			}
		}
		catch (JSONException e)
		{
			Log2.error("failed export time ", e);
		}
		connector.postConfiguration(serial, settings, IgnoreResultListener.INSTANCE);
	}

	public final void openBarcodeScanner()
	{
		UI ui = Casa.instance.ui;
		// The callback is stored on the shared UI object before the scanner starts with request
		// code 10.
		ui.barcodeCallback = new BarcodeResultCallback(this);
		Intent intent = new Intent(ui.activity, GatewayBarcodeActivity.class);
		ui.activity.startActivityForResult(intent, 10);
	}

	public final String getStateText(int state)
	{
		int stringId;
		// State 1 reads "configuring" while the token matches RigadoFilter and "running"
		// otherwise, state 2 "already configured", and any other state "missing".
		switch (state - 1)
		{
			case 0:
				stringId = tokenMatches(domain, RigadoFilter.INSTANCE) ? R.string.rigado_network_state_configuring : R.string.rigado_network_state_running;
				break;
			case 1:
				stringId = R.string.rigado_network_state_already_configured;
				break;
			default:
				stringId = R.string.rigado_network_state_missing;
				break;
		}

		return UiUtils.getString(Casa.instance, stringId);
	}
}
