/*
 * Runs the upgrade of one network to an extended-grade network as a state machine held in the int
 * field state. A Timer created in onPopupLayout schedules an ExtendedUpgradeTimerTask every 1000
 * ms. run() advances the state: it checks unit CPU types, starts one firmware update at a time and
 * waits for pending updates. It then pairs units into upgradeNetwork and handles switches. onClick
 * reacts to action bar buttons tagged "back" and "add" and to the cancel view. updateView turns
 * the state into texts, progress bar and cancel visibility. onUpdateProgress reports firmware
 * update events and clears firmwareUpdate when one ends.
 */
package app.pages;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import veldenia.ambi.model.EventDispatcher;
import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import app.core.bluetooth.Device;
import app.bluetooth.device.BluetoothGateway;
import app.bluetooth.device.BtDevice;
import app.bluetooth.device.CpuType;
import app.bluetooth.device.FirmwareUpdateEvent;
import app.bluetooth.device.FirmwareUpdateListener;
import app.bluetooth.device.FirmwareUpdateProcess;
import app.bluetooth.device.g2.DimmerType;
import app.bluetooth.device.g2.ExtendedCommand;
import app.bluetooth.device.g2.ExtendedGateway;
import app.bluetooth.device.g2.UpgradableDevice;
import app.bluetooth.device.h2.PairingDevice;
import app.control.BitmapSource2;
import app.control.FirmwareGrade;
import app.control.FirmwarePackage;
import app.control.Unit;
import app.control.Network2;
import app.control.ValueRef;
import app.util.Log2;
import app.util.UiUtils;
import app.util.mapper.ParameterKindMapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ExtendedUpgradePage extends Popover implements Runnable, FirmwareUpdateListener {

	/**
	 * Units checked in the check step; readyCount, doneCount and the failure message are measured
	 * against its size.
	 */
	public final List<Unit> units = new ArrayList<>();

	// State
	public String incompatibleNames;
	/**
	 * Reused per phase: units with a known CPU while checking, the unit count in states 5 and 6,
	 * paired units in state 9 and handled switches in state 10.
	 */
	public int readyCount;
	/**
	 * Units judged compatible while checking, later the units whose hasPendingUpdate is set.
	 */
	public int doneCount;
	/**
	 * Threshold that doneCount must reach in states 5/6 and readyCount must reach in state 9.
	 */
	public int targetCount;
	/**
	 * Switches to handle in state 10; when it is zero, state 9 goes straight to 12.
	 */
	public int switchCount;
	/**
	 * run() compares this raw value, while updateView, updateNavigation and onClick switch on
	 * ParameterKindMapper.ordinal(state).
	 */
	public int state;
	public BtDevice pairingUnit; // Current device pairing process
	public FirmwareUpdateProcess firmwareUpdate; // Current device firmware update process

	/**
	 * Created only when null in onPopupLayout and set back to null by stopTimers, so repeated
	 * layouts never stack timers.
	 */
	public Timer timer;
	public TimerTask timerTask;

	// Views
	public TextView titleView;
	public TextView infoView;
	public ProgressBar progressBar;
	public TextView cancelButton;
	/**
	 * Network whose units are upgraded; its visitorKey is used to find a matching extended
	 * network.
	 */
	public Network2 network;
	/**
	 * Extended-grade target network, found by visitorKey in run() or taken from a clicked view's
	 * tag in onClick.
	 */
	public Network2 upgradeNetwork;

	@Override
	public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		Log2.debug(this + "onCreateView");
		return inflater.inflate(R.layout.network_extended_upgrade_page, container, false);
	}

	@Override
	public boolean updateNavigation(boolean forward) {
		if (!super.updateNavigation(forward))
			return false;

		ActionBarHelper actionBar = getActionBarController();
		if (actionBar != null) {
			actionBar.setTitle(network != null ? network.name : "");
			actionBar.resetActions(false, this);
			boolean noBack = false;
			switch (ParameterKindMapper.ordinal(state)) {
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
					break;
				case 8:
				case 9:
				case 10:
					noBack = true;
					break;
				default:
					// The default branch covers family 0, whose Start press moves state to 2 in
					// onClick.
					actionBar.setRightButton(UiUtils.getString(Casa.instance, R.string.btn_start), "add", null, this, true);
					break;
				case 6:
					actionBar.setRightButton(UiUtils.getString(Casa.instance, R.string.btn_continue), "add", null, this, true);
					break;
				case 7:
					actionBar.setRightButton(UiUtils.getString(Casa.instance, R.string.btn_continue), "add", null, this, true);
					break;
				case 11:
					actionBar.setRightButton(UiUtils.getString(Casa.instance, R.string.btn_done), "add", null, this, true);
					break;
			}
			if (!noBack)
				actionBar.setLeftButton(UiUtils.getString(Casa.instance, R.string.btn_back), "back", UiUtils.getDrawable(Casa.instance, R.drawable.icon_back), this, true);
		}
		return true;
	}

	@Override
	public void onPopupLayout() {
		View view = this.getView();
		if (view == null)
			return;

		UiUtils.setupView(Casa.instance, view);

		EventDispatcher dispatcher = Casa.instance.domain.eventDispatcher;
		if (dispatcher != null) {
			// Registers this page with the domain's event dispatcher before views are set up.
			dispatcher.register(this, null, -1L);
		}

		progressBar = view.findViewById(R.id.extended_upgrade_activity);
		// Hidden at first; updateView sets the alpha per state right after.
		progressBar.setAlpha(0);

		titleView = view.findViewById(R.id.extended_upgrade_title);
		infoView = view.findViewById(R.id.extended_upgrade_info);
		cancelButton = view.findViewById(R.id.extended_upgrade_cancel);
		cancelButton.setOnClickListener(this);
		// False keeps the action bar untouched during layout.
		updateView(false);

		if (timer == null) {
			timer = new Timer();
			timerTask = new ExtendedUpgradeTimerTask(this);
			// First tick immediately, then one every second.
			timer.schedule(timerTask, 0, 1000);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cancels a running firmware update so it stops reporting into views that no longer exist.
		if (firmwareUpdate != null) {
			firmwareUpdate.cancel();
			firmwareUpdate = null;
		}
	}

	@SuppressLint("SetTextI18n")
	public final void updateView(boolean navigation) {
		boolean disableCancel = false;

		if (navigation)
			updateNavigation(false);

		int stateFamily = ParameterKindMapper.ordinal(state);
		switch (stateFamily) {
			case 0:
				titleView.setText(R.string.networkUpgrade_start);
				infoView.setText(R.string.networkUpgrade_start_info);
				progressBar.setAlpha(0);
				disableCancel = true;
				break;

			case 1:
				titleView.setText(UiUtils.formatString(Casa.instance, R.string.networkUpgrade_check, readyCount, units.size()));
				infoView.setText(R.string.networkUpgrade_check_info);
				progressBar.setAlpha(1);
				disableCancel = true;
				break;

			case 2:
				titleView.setText(R.string.networkUpgrade_checkFailed);
				// Shows how many units failed the check, e.g. 5 units with 3 done gives 2,
				// followed by the list of incompatible names.
				infoView.setText(UiUtils.formatString(Casa.instance, R.string.networkUpgrade_checkFailed_info, units.size() - doneCount) + "\n\n" + incompatibleNames);
				progressBar.setAlpha(0);
				disableCancel = true;
				break;

			case 3:
				titleView.setText(R.string.networkUpgrade_checkFailed);
				infoView.setText(R.string.networkUpgrade_checkFailed_version);
				progressBar.setAlpha(0);
				disableCancel = true;
				break;

			case 4:
				titleView.setText(R.string.networkUpgrade_updateFirmware);
				// While an update runs, onUpdateProgress owns the info text, so it is not
				// overwritten here.
				if (firmwareUpdate == null)
					infoView.setText(R.string.networkUpgrade_updateFirmware_info);
				progressBar.setAlpha(1);
				disableCancel = true;
				break;

			case 5:
				titleView.setText(UiUtils.formatString(Casa.instance, R.string.networkUpgrade_updateFirmwareWaiting, doneCount, targetCount));
				infoView.setText(R.string.networkUpgrade_updateFirmwareWaiting_info);
				progressBar.setAlpha(1);
				break;

			case 6:
				titleView.setText(R.string.networkUpgrade_updateFirmwareReady);
				infoView.setText(R.string.networkUpgrade_updateFirmwareReady_info);
				progressBar.setAlpha(0);
				break;

			case 7:
				titleView.setText(R.string.networkUpgrade_networkReady);
				infoView.setText(R.string.networkUpgrade_networkReady_info);
				progressBar.setAlpha(0);
				break;

			case 8:
				titleView.setText(UiUtils.formatString(Casa.instance, R.string.networkUpgrade_pairingDevices, readyCount, targetCount));
				infoView.setText(R.string.networkUpgrade_pairingDevices_info);
				progressBar.setAlpha(1);
				disableCancel = true;
				break;

			case 9:
			case 10:
				titleView.setText(UiUtils.formatString(Casa.instance, R.string.networkUpgrade_updatingSwitches, readyCount, switchCount));
				// Same rule as state 4: progress text from onUpdateProgress is kept.
				if (firmwareUpdate == null)
					infoView.setText(R.string.networkUpgrade_updatingSwitches_info);
				progressBar.setAlpha(1);
				disableCancel = true;
				break;

			case 11:
				titleView.setText(R.string.networkUpgrade_complete);
				infoView.setText(R.string.networkUpgrade_complete_info);
				progressBar.setAlpha(0);
				disableCancel = true;
				break;

			default:
				return;
		}

		cancelButton.setAlpha(disableCancel ? 0 : 1);
	}

	@Override
	public void run() {
		// State 2 can end as 5 and fall through into the block for states 5/6 in the same call.
		if (state == 2) {
			// Find out which units are ready for upgrade
			doneCount = 0;
			readyCount = 0;
			StringBuilder sb = new StringBuilder();
			int v6412Count = 0;
			for (Unit unit : units) {
				// Non-switch units with firmware below this threshold count towards needing the
				// firmware update of state 4.
				if (!unit.fixtureType.isSwitch() && unit.firmware < 0x191C)
					v6412Count++;

				// A unit with unknown CPU is not ready yet; while any remain, readyCount stays
				// below units.size() and the check is repeated on later calls.
				if (unit.cpuType != CpuType.CPU_unknown) {
					readyCount++;

					boolean unitDone = false;
					// nRF51 units are always listed as incompatible, nRF52 units only pass when
					// their fixture has capabilities 0, and any other known CPU passes. Example:
					// three known units (nRF52 with capabilities 0, nRF51, other) give readyCount
					// 3, doneCount 2, one listed name, then state 3.
					if (unit.cpuType == CpuType.CPU_nRF51) {
						if (sb.length() > 0)
							sb.append(", ");
						sb.append(unit.name());
					}
					else if (unit.cpuType == CpuType.CPU_nRF52) {
						if (unit.fixtureType.capabilities == 0) {
							unitDone = true;
						}
						else {
							if (sb.length() > 0)
								sb.append(", ");
							sb.append(unit.name());
						}
					}
					else
						unitDone = true;

					if (unitDone)
						doneCount++;
				}
			}
			incompatibleNames = sb.toString();

			if (readyCount < units.size()) {
				updateView(true);
				return;
			}

			// Reached only after every unit has a known CPU.
			network.markChanged();

			if (doneCount < readyCount) {
				state = 3;
				updateView(true);
				return;
			}

			if (v6412Count > 0) {
				// Needs firmware update
				state = 4;
				updateView(true);
				return;
			}
			// Skip state 4
			state = 5;
		}

		// States 3 and 4 wait for the user; only the view is refreshed.
		if (state == 3 || state == 4) {
			updateView(true);
			return;
		}

		if (state == 5 || state == 6) {

			readyCount = units.size();
			doneCount = 0;
			for (Unit unit : units) {
				if (unit.hasPendingUpdate)
					doneCount++;
			}
			// Once targetCount units report a pending update, an existing extended network with
			// the same visitorKey decides the next state: 8 if found, else 7 so the user can
			// create one.
			if (doneCount >= targetCount) {
				upgradeNetwork = null;
				for (Network2 network1 : Casa.instance.domain.getNetworks()) {
					if (network1.grade == FirmwareGrade.FirmwareGradeExtended && Arrays.equals(network1.visitorKey, network.visitorKey)) {
						upgradeNetwork = network1;
						break;
					}
				}
				state = (upgradeNetwork != null) ? 8 : 7;
			}
			else if (doneCount == 0) {
				// With no unit pending yet, a single update is started. The loop keeps the
				// non-switch upgradable device with the largest getSignalQuality() value.
				if (firmwareUpdate == null && network != null) {
					// Find the best unit to start upgrade process
					BtDevice bestDevice = null;
					for (Unit unit : network.getUnitList()) {
						Device device = unit.getOrCreateDevice();
						if (!(device instanceof UpgradableDevice) || unit.fixtureType.isSwitch())
							continue;

						BtDevice device1 = (UpgradableDevice) device;
						if (bestDevice == null || device1.getSignalQuality() > bestDevice.getSignalQuality())
							bestDevice = device1;
					}
					if (bestDevice != null) {
						// Start firmware update for this device
						firmwareUpdate = new FirmwareUpdateProcess(bestDevice, null, FirmwareGrade.FirmwareGradeExtendedUpgrade, false, false);
						GearScreen.showFirmwareUpdate(Casa.instance, bestDevice, new GearResultCallback(this));
					}
				}
			}
			else {
				// Waiting other devices to complete update
				state = 6;
				updateView(true);
				return;
			}
		}


		// Pairs one unit at a time: while pairingUnit is set, this block is skipped.
		if (state == 9 && pairingUnit == null && upgradeNetwork != null) {
			// When targetCount units are paired, switches follow in state 10 with readyCount
			// reset, or the flow ends at 12 when there are none.
			if (readyCount >= targetCount) {
				if (switchCount > 0) {
					state = 10;
					readyCount = 0;
				} else {
					state = 12;
				}
				updateView(true);
			}
			else {
				BtDevice bestDevice = null;
				// Start pairing next unpaired unit
				for (BtDevice device1 : Casa.instance.bluetoothConnector.getDevices()) {
					Objects.requireNonNull(device1);
					if (device1 instanceof PairingDevice && !((PairingDevice) device1).isBusy()) {
						if (upgradeNetwork.findUnitByAddress(device1.getAddress2()) != null) {
							if (bestDevice == null || device1.getSignalQuality() > bestDevice.getSignalQuality()) {
								bestDevice = device1;
							}
						}
					}
				}
				pairingUnit = bestDevice;
				if (pairingUnit != null) {
					Unit unit = upgradeNetwork.findUnitByAddress(pairingUnit.getAddress2());
					Log2.debug(this + " pairNextUnit: device=" + pairingUnit + ", unit=" + unit);
					if (unit != null) {
						pairingUnit.pairToNetwork(unit, true, new ResultCallback(this, 0));
					}
				}
			}
		}
		if (state == 10 && pairingUnit == null && upgradeNetwork != null) {
			if (readyCount >= switchCount) {
				state = 12;
				updateView(true);
			}
			else {
				// Candidates are non-pairing devices of this network whose fixture is a switch and
				// whose address exists in upgradeNetwork; the strongest one is unpaired.
				BtDevice bestDevice = null;
				// Find switches of this network that also exist in the upgraded network
				for (BtDevice device1 : Casa.instance.bluetoothConnector.getDevices()) {
					Objects.requireNonNull(device1);
					if (device1 instanceof PairingDevice)
						continue;

					if (device1.network != network)
						continue;

					if (device1.getFixture() == null || !device1.getFixture().isSwitch())
						continue;

					if (upgradeNetwork.findUnitByAddress(device1.getAddress2()) == null)
						continue;

					if (bestDevice == null || device1.getSignalQuality() > bestDevice.getSignalQuality())
						bestDevice = device1;
				}
				pairingUnit = bestDevice;
				if (pairingUnit != null) {
					pairingUnit.unpair(new FirmwareUpdateCallback(this));
				}
			}
		}

		// pairUnit sets state 11 itself, so each call retries it until it gets further.
		if (state == 11) {
			pairUnit();
		}
		updateView(true);
	}

	/**
	 * Cancels the task before the timer and nulls both, so onPopupLayout can start a fresh timer.
	 */
	public final void stopTimers() {
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
		if (timer != null) {
			timer.purge();
			timer.cancel();
			timer = null;
		}
	}

	@Override
	public void onPause() {
		Casa.instance.ui.networkPageOpened = false;
		super.onPause();

		Casa.instance.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		stopTimers();

		Casa.instance.domain.removeListener(this);
	}

	@Override
	public void onClick(View view) {
		if (view.getTag() == "back") {
			UiUtils.closePage(Casa.instance, parentPopover, this);
		} else if (view.getTag() == "add") {
			switch (ParameterKindMapper.ordinal(state)) {
				case 0:
					// Start only sets state 2; the check itself runs on the next run() call.
					state = 2;
					updateView(true);
					break;
				case 6:
					// Without a target, a new extended network is built as a copy of the current
					// one.
					if (upgradeNetwork == null) {
						// Create the extended network as a copy of the current one
						Network2 newNetwork = Casa.instance.domain.createNetwork();
						newNetwork.initializeNew(FirmwareGrade.FirmwareGradeExtended);
						Network2 current = this.network;
						// The new network's uuid, managerKey and revision are saved before
						// loadFromJson and put back afterwards, so the copied JSON does not
						// replace them.
						String identifier = newNetwork.uuid;
						byte[] networkKey = newNetwork.managerKey;
						int revision = newNetwork.revision;
						JSONObject json = current.exportPublic(true);
						try {
							json.put("grade", 1);
						} catch (JSONException e) {}
						newNetwork.ownerId = newNetwork.domain.profile != null ? newNetwork.domain.profile.userId : null;
						File file = newNetwork.getNetworkDir();
						Log2.debug(newNetwork + " copyFrom: path=" + file);
						// Images are copied into the new network under its images lock before the
						// JSON is loaded, then each is saved under its index as the name.
						for (BitmapSource2 source : current.getImages()) {
							byte[] data = source.getData();
							BitmapSource2 copy = new BitmapSource2(newNetwork, source.index, source.imageId);
							copy.setData(data);
							synchronized (newNetwork.images) {
								newNetwork.images.add(copy);
							}
						}
						newNetwork.loadFromJson(json);
						for (BitmapSource2 source : newNetwork.getImages()) {
							source.saveAs(String.valueOf(source.index));
						}
						// Keep the new network's own identity, drop the copied cloud state
						newNetwork.networkId = null;
						newNetwork.gatewayValues = null;
						newNetwork.token = null;
						newNetwork.syncState = null;
						newNetwork.session = null;
						newNetwork.uuid = identifier;
						newNetwork.managerKey = networkKey;
						newNetwork.revision = revision;
						newNetwork.changed = true;
						newNetwork.lastSyncTime = 0L;
						newNetwork.saveToDisk();
						// Timers stop before NetworkPage opens, so run() no longer drives this
						// page meanwhile.
						if (Casa.instance.isRunning()) {
							stopTimers();
						}
						Popover parent = this.parentPopover;
						String currentPage = UI.previousNetworkName;
						Popover page = Popover.newPopover(NetworkPage.class.getName(), parent, null, null);
						UI.openPage(page, "NetworkPage", true, true);
						((NetworkPage) page).initialize(newNetwork, FirmwareGrade.FirmwareGradeExtended, 2, this);
					}
					else {
						// An existing target network skips creation and moves to pairing.
						state = 8;
						updateView(true);
					}
					break;
				case 11:
					// All done, proceed to network page
					Casa.instance.ui.openNetwork(upgradeNetwork, true);
					break;
				case 7:
					// The warning's OK action is handled by UpgradeWarningCallback; Cancel does
					// nothing.
					UiUtils.showAlert(Casa.instance, "UpgradeWarning",
							R.string.networkUpgrade_networkReady_warning,
							R.string.btn_ok, new UpgradeWarningCallback(this),
							R.string.btn_cancel, null);
					break;
				default:
					break;
			}
		}
		else if (view.getTag() == "cancel") {
			// The network to remove is stored on the view under the network_closed key.
			Object networkInfo = view.getTag(R.string.network_closed);
			if (networkInfo instanceof Network2)
				((Network2) networkInfo).removeNetwork();
		}
		else if (view.getId() == R.id.extended_upgrade_cancel) {
			UiUtils.dialogShown = false;
			UiUtils.showAlert(Casa.instance, "ExtendedUpgradeCancel", R.string.networkUpgrade_cancel_confirm,
					R.string.btn_yes, new CancelConfirmCallback(this), R.string.btn_no, null);
		}
		else if (view.getTag() instanceof Network2) {
			// A view carrying a Network2 tag selects it as the target and jumps to state 8.
			upgradeNetwork = (Network2) view.getTag();
			if (upgradeNetwork != null) {
				state = 8;
				updateView(true);
			}
		}
	}

	public final void pairUnit() {
		// Sets state 11 before looking up the unit, so a missing unit or device leaves the state
		// for run() to retry. Pairing starts only when the device at the unit's address is a
		// PairingDevice.
		if (upgradeNetwork == null || pairingUnit == null)
			return;

		state = 11;
		Unit unit = upgradeNetwork.findUnitByAddress(pairingUnit.getAddress2());
		if (unit == null)
			return;

		BtDevice device = Casa.instance.bluetoothConnector.getDevice(unit.address);
		// Returns if no device is registered at the unit's address, leaving run() to retry.
		if (device == null)
			return;
		if (device instanceof PairingDevice)
			pairingUnit.pairToNetwork(unit, true, new ResultCallback(this, 10));

	}

	public final void sendUpgradeCommand(int operationId) {
		BluetoothGateway backend = null;
		if (network != null) {
			backend = network.controller.gateway;
		}

		// A command is sent only through an ExtendedGateway whose connectPhase is at least 6
		// (notifications set up); otherwise an alert is shown and nothing changes.
		if (!(backend instanceof ExtendedGateway) || backend.connectPhase < 6) {
			// No connection
			UiUtils.dialogShown = false;
			UiUtils.showAlert(Casa.instance, "UpgradeConnectionWarning",
					R.string.networkUpgrade_networkReady_connectionRequired,
					R.string.btn_ok, null, -1, null);
			return;
		}

		ExtendedGateway extendedBackend = (ExtendedGateway) backend;

		// Send upgrade command!
		ValueRef payload = new ValueRef(8);
		// operationId goes into bytes 0 and 1 of the 8-byte payload, low byte first: 0x1234
		// becomes 0x34, 0x12, and higher bits are dropped.
		payload.put(0, (byte) (operationId & 0xff));
		payload.put(1, (byte) ((operationId >> 8) & 0xff));
		Log2.debug("BT: executeExtendedUpgrade " + UiUtils.formatValue(operationId));
		ExtendedCommand command = new ExtendedCommand();
		command.type = DimmerType.CommandTypeExecuteExtendedUpgrade;
		command.sessionId = extendedBackend.getSessionId();
		command.payload = payload;
		extendedBackend.sendCommand(command);

		// Zero clears hasPendingUpdate on every unit and closes the page. Any other value starts
		// pairing in state 9 with readyCount reset.
		if (operationId == 0) {
			for (Unit unit : network.getUnitList()) {
				unit.hasPendingUpdate = false;
				unit.notifyStateChange();
			}

			UiUtils.closePage(Casa.instance, parentPopover, this);
		}
		else {
			state = 9;
			readyCount = 0;
			updateView(true);
		}
	}

	@Override
	public void onUpdateProgress(FirmwareUpdateEvent status, float progress) {
		String text = "";
		BtDevice pairingDevice = firmwareUpdate != null ? firmwareUpdate.device : null;
		Unit unit = pairingDevice != null ? pairingDevice.unit : null;

		switch (status.ordinal()) {
			case 5:
			case 7:
				if (unit != null) {
					unit.hasPendingUpdate = true;
				}
				firmwareUpdate = null;
				// In switch handling, a finished update goes straight on to pairing the device.
				if (state == 10)
					pairUnit();
				return;
			case 6:
				firmwareUpdate = null;
				pairingUnit = null;
				break;

			case 2:
				// Connecting
				text = UiUtils.getString(Casa.instance, R.string.update_stateConnecting);
				break;

			case 0:
				// Downloading
				text = UiUtils.getString(Casa.instance, R.string.update_stateDownloading);
				break;

			case 3:
				// Uploading
				FirmwarePackage firmware = firmwareUpdate != null ? firmwareUpdate.firmware : null;
				if (firmware != null)
					text = firmware.getDisplayName(Casa.instance);
				// Progress 0.5 shows as "... (50 %)" after the firmware display name.
				text = String.format(Locale.US, "%s (%d %%)",
						UiUtils.formatString(Casa.instance, R.string.update_stateUploading, text),
						(int) (progress * 100));
				break;
			default:
				break;
		}

		// Empty text from status 6 or the default gets no device name prefix, yet infoView is
		// still updated below.
		if (!text.isEmpty() && pairingDevice != null)
			text = String.format(Locale.US, "%s\n%s", pairingDevice.name, text);

		if (state == 10 || state == 11)
			text = String.format(Locale.US, "%s\n\n%s", text, UiUtils.getString(Casa.instance, R.string.networkUpgrade_updatingSwitches_info));

		infoView.setText(text);
	}

}
