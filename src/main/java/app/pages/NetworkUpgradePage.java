/*
 * Runs a network-wide firmware upgrade as a step machine on upgradeState, moved forward by
 * repeated calls to run(). Fixtures are refreshed one by one. Then run() polls device status and
 * either starts a FirmwareUpdateProcess or shows alerts. Once the network is complete, battery
 * switches and sensors are updated, the network configuration is refreshed, and the page closes
 * after a short countdown. The update process reports back through onUpdateProgress, which clears
 * upgrader, resets firmwareStatus and sets stepDelay to pace the next poll. Cancel and pause stop
 * the timers and any running process; failure stops the timers and resets the page to Start.
 */
package app.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import veldenia.ambi.model.Domain;
import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import app.core.bluetooth.Device;
import app.bluetooth.device.BtDevice;
import app.bluetooth.device.FirmwareUpdateListener;
import app.bluetooth.device.FirmwareUpdateProcess;
import app.bluetooth.device.FirmwareUpdateEvent;
import app.control.FirmwareGrade;
import app.control.FirmwarePackage;
import app.control.FixtureInfo;
import app.control.FixtureType;
import app.control.Unit;
import app.control.Network2;
import app.util.Log2;
import app.util.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class NetworkUpgradePage extends Popover implements FirmwareUpdateListener, Runnable {
	/**
	 * Base value for upgradeState. The page uses offsets +1 (idle or failed), +2 (refreshing), +4
	 * (polling device status), +5 (updating battery switches) and +6 (finishing).
	 */
	public static final int DEFAULT_STATE;

	public Network2 network;
	/**
	 * Current step, stored as DEFAULT_STATE plus an offset. run() only acts on offsets 4, 5 and 6.
	 */
	public int upgradeState;
	/**
	 * Counts calls to refreshNextFixture; once it passes 3, the fixture refresh is abandoned.
	 */
	public int fixtureAttempts;
	/**
	 * Number of run() calls to skip before the next step is taken. It is set to 3 after a
	 * completed update or before the config refresh, and to 10 while verifying.
	 */
	public int stepDelay;
	/**
	 * Addressable battery switches and sensors still below the domain's current firmware version;
	 * findUpgradeDevice removes the ones that are up to date.
	 */
	public List<Unit> batterySwitches;
	public List<FixtureInfo> fixtures;

	/** The index of the current fixture in #fixtures. */
	public int fixtureIndex;

	public FirmwareUpdateProcess upgrader;
	public Timer timer;
	public TimerTask timerTask;
	/**
	 * Last status run() acted on. Dialogs and updates are triggered only when a newly computed
	 * status differs from this one.
	 */
	public UpgradeStatus firmwareStatus;

	/**
	 * Only one alert is kept; each code path dismisses the previous alert before showing a new
	 * one.
	 */
	public DialogFragment dialog;
	public TextView actionButton;
	public TextView statusText;
	public ProgressBar progressBar;



	public enum UpgradeStatus {
		/** firmware upgrade is inactive */
		FirmwareUpgradeStatusNone,
		/** all devices are offline */
		FirmwareUpgradeStatusWaiting,
		/** some devices are offline, ready to update others */
		FirmwareUpgradeStatusUpdating,
		/** some devices updated, all devices are on */
		FirmwareUpgradeStatusSeeding,
		/** some devices updated, some are off */
		FirmwareUpgradeStatusSeedingSomeOff,
		/** all devices updated */
		FirmwareUpgradeStatusComplete,
	}

	static {
		DEFAULT_STATE = 0;
	}

	@Override
	public void onClick(View view) {
		// Cancel stops the timers and any running update process before the page closes.
		if (view.getTag() == "cancel") {
			cancelTimers();
			if (upgrader != null) {
				upgrader.cancel();
				upgrader = null;
			}
			UiUtils.closePage(Casa.instance, parentPopover, this);
		} else if (view.getId() == R.id.upgrade_start) {
			// Offset 5 is the battery-switch step, where runUpgradeStep relabels this button as
			// Skip.
			if (upgradeState == DEFAULT_STATE + 5) {
				// skip the remaining switch updates
				if (upgrader != null) {
					upgrader.cancel();
					upgrader = null;
				}
				prepareConfigRefresh();
			} else {
				new StartUpgradeCallback(this).run();
			}
		} else if (view.getId() == R.id.upgrade_release_notes) {
			Popover popover = this.parentPopover;
			popover = Popover.newPopover(AboutPage.class.getName(), popover, null, null);
			// The firmware version is set on the AboutPage only after openPage has returned.
			UI.openPage(popover, "AboutPage", true, true);
			((AboutPage)popover).firmwareVersion = Casa.instance.domain.currentFirmwareVersion;
		}
	}

	@Override
	public void onPause() {
		Casa.instance.getWindow().getDecorView().setKeepScreenOn(false);
		super.onPause();
		Casa.instance.getWindow().clearFlags(128);
		// Pausing drops the update process and the timers, so the upgrade does not continue while
		// the page is paused.
		if (upgrader != null) {
			upgrader.cancel();
			upgrader = null;
		}
		cancelTimers();
	}

	@Override
	public void onPopupLayout() {
		View view = getView();
		if (view == null)
			return;

		UiUtils.setupView(Casa.instance, view);

		statusText = (TextView)view.findViewById(R.id.upgrade_status);
		statusText.setAlpha(0);
		(actionButton = (TextView)view.findViewById(R.id.upgrade_start)).setOnClickListener(this);
		((TextView)view.findViewById(R.id.upgrade_release_notes)).setOnClickListener(this);
		(progressBar = (ProgressBar)view.findViewById(R.id.upgrade_activity)).setAlpha(0);
	}

	/**
	 * Add `fixture` to `fixtures`
	 */
	public final void addFixture(FixtureInfo fixture) {
		// A fixture is added only if it is non-null, has an id below 0x10000 and is not already
		// listed. For example, an id of 0x10000 or a repeat of a listed fixture is ignored.
		boolean addressable = false;
		if (fixture != null)
			addressable = fixture.id < 0x10000;
		if (addressable && !fixtures.contains(fixture))
			fixtures.add(fixture);
	}

	public final void cancelTimers() {
		if (timerTask != null) {
			// Both fields are nulled after cancelling, so calling this again does nothing.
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
	public boolean updateNavigation(boolean animated) {
		if (!super.updateNavigation(animated))
			return false;

		ActionBarHelper bar = getActionBarController();
		if (bar != null) {
			// The "cancel" tag given here is the one onClick matches to abort the upgrade.
			bar.setTitleText(network != null ? network.name : "");
			bar.resetActions(false, this);
			bar.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_cancel),
					"cancel", UiUtils.getDrawable(Casa.instance, R.drawable.icon_back), this, true);
		}
		return true;
	}

	@Override
	public void run() {
		// Subtracting one means 3, 4 and 5 here stand for offsets 4 (status polling), 5 (switch
		// updates) and 6 (finishing). Any other offset returns without doing any work.
		int state = upgradeState - 1;
		if (state == 3) {
			UpgradeStatus newStatus = UpgradeStatus.FirmwareUpgradeStatusSeedingSomeOff;
			// While stepDelay is positive, each call only counts it down, which spaces out polls
			// after an update.
			if (stepDelay > 0) {
				stepDelay--;
			} else {
				int bVersion = Casa.instance.domain.currentFirmwareVersion;
				int versionCount = 0;
				int totalCount = 0;
				int offlineDeviceCount = 0;
				int upgradableCount = 0;
				// Virtual fixtures and non-addressable units are left out of all counts. A unit
				// counts as upgradable only when its device is connected and reports a nonzero
				// pending version.
				for (Unit unit : network.getUnitList()) {
					if (unit.isAddressable()) {
						if (unit.fixtureType.isVirtual())
							continue;
						totalCount++;
						if (unit.firmware >= bVersion)
							versionCount++;
						if (!unit.online)
							offlineDeviceCount++;

						Device device = unit.getOrCreateDevice();
						if (device.isConnected() && device.getPendingVersion() != 0)
							upgradableCount++;
					}
				}

				// Example: 5 counted units, with 2 at the current version and 1 offline, gives
				// SeedingSomeOff. 0 at version, 0 upgradable and all 5 offline gives Waiting. No
				// counted units at all gives Complete.
				if (totalCount == 0 || versionCount == totalCount) {
					newStatus = UpgradeStatus.FirmwareUpgradeStatusComplete;
				} else if (upgradableCount > 0 || versionCount > 0) {
					if (offlineDeviceCount > 0)
						newStatus = UpgradeStatus.FirmwareUpgradeStatusSeedingSomeOff;
					else
						newStatus = UpgradeStatus.FirmwareUpgradeStatusSeeding;
				} else {
					if (offlineDeviceCount == totalCount)
						newStatus = UpgradeStatus.FirmwareUpgradeStatusWaiting;
					else
						newStatus = UpgradeStatus.FirmwareUpgradeStatusUpdating;
				}

				// Work happens only when the status changes, so repeated polls with the same
				// counts do nothing. The previous dialog is dismissed before acting.
				if (newStatus != firmwareStatus) {
					firmwareStatus = newStatus;
					Log2.debug(this + "updateFirmware status " + firmwareStatus);
					DialogFragment d2 = null;
					UiUtils.dismiss(dialog);
					dialog = null;
					switch (newStatus) {
						default:
						case FirmwareUpgradeStatusNone:
							return;

						case FirmwareUpgradeStatusWaiting:
							statusText.setText(R.string.network_upgrade_waitingForDevices);
							d2 = UiUtils.showAlert(Casa.instance, "UpgradePower",
									R.string.network_upgrade_powerOnSomeDevice,
									R.string.btn_ok, null, -1, null);
							break;

						case FirmwareUpgradeStatusUpdating: {
							statusText.setText("");
							List<Device> devices = network.controller.getDevices();
							if (devices != null && !devices.isEmpty()) {
								Device device = devices.get(0);
								Log2.debug(this + "updateFirmware " + device);
								// Only the first device is updated, by this page's own update process
								// (stages in onUpdateProgress). Returning skips storing a dialog, so
								// dialog stays null.
								upgrader = new FirmwareUpdateProcess(device, null, device.getFirmwareGrade(), false, false);
								upgrader.pendingStep = this;
								upgrader.start();
								return;
							}
							// With no controller devices, the page falls back to the same power-on
							// alert that Waiting shows.
							statusText.setText(R.string.network_upgrade_waitingForDevices);
							d2 = UiUtils.showAlert(Casa.instance, "UpgradePower",
									R.string.network_upgrade_powerOnSomeDevice,
									R.string.btn_ok, null, -1, null);
							break;
						}

						case FirmwareUpgradeStatusSeeding:
						case FirmwareUpgradeStatusSeedingSomeOff:
							// Both seeding states share one alert, which asks to power on all
							// devices when some are off.
							d2 = UiUtils.showAlert(Casa.instance, "UpgradeSeeding",
										UpgradeStatus.FirmwareUpgradeStatusSeedingSomeOff == newStatus ?
												R.string.network_upgrade_powerOnAllDevices :
												R.string.network_upgrade_firmwareSeeding,
										R.string.btn_ok, new SeedingAlertListener(this), -1, null);
							break;

						case FirmwareUpgradeStatusComplete:
							// Completing the network moves on to the battery-switch phase, which
							// sets its own state and alert.
							collectBatterySwitches();
							break;
					}

					if (d2 != null)
						dialog = d2;
				}
			}

		} else if (state == 4) {
			runUpgradeStep();

		} else {
			if (state != 5)
				return;

			// The decrement happens after the check. With stepDelay 3, the calls see 3, 2 and 1
			// and return; the fourth call sees 0 and closes the page, leaving stepDelay at -1.
			if (stepDelay-- > 0)
				return;

			Log2.debug(this + "complete");
			cancelTimers();
			progressBar.setAlpha(0);
			UiUtils.closePage(Casa.instance, parentPopover, this);
		}
	}

	/**
	 * Refresh the next fixture in #fixtures.
	 */
	public final void refreshNextFixture() {
		if (fixtureIndex < fixtures.size()) {
			// fixtureAttempts is compared before it is incremented, so calls that see 0 to 3 go
			// ahead and the fifth call posts a DeferredPageRefresh instead. The counter is not
			// reset here.
			if (fixtureAttempts++ > 3) {
				Casa.instance.runOnUiThread(new DeferredPageRefresh(this));
				return;
			}
			FixtureInfo f = fixtures.get(fixtureIndex);
			Log2.debug(this + "refreshNextFixture " + fixtureIndex + " fixture=" + f);
			Domain domain = Casa.instance.domain;
			UpgradeFixtureCallback callback = new UpgradeFixtureCallback(this);
			// The callback receives this page; a null entry starts no load.
			if (f != null)
				domain.loadFixture(f, callback);
		} else {
			// Once every fixture is handled, offset 4 lets run() start polling device status.
			upgradeState = DEFAULT_STATE + 4;
		}
	}

	/**
	 * Show the update stage of the current device in the status text.
	 * @param stage the stage of the firmware update
	 * @param progress the upload progress, a number between 0 and 1
	 */
	@Override
	public void onUpdateProgress(FirmwareUpdateEvent stage, float progress) {
		FirmwareUpdateProcess process = upgrader;
		// Each lookup allows for null, so the subject falls back to an empty string when no
		// process, device or unit is known.
		BtDevice bleDevice = process != null ? process.device : null;
		Unit unit = bleDevice != null ? bleDevice.unit : null;
		String subject = unit != null ? unit.name() : "";
		String status = "";
		switch (stage) {
			case FirmwareUpdateStageDownloading:
				status = UiUtils.getString(Casa.instance, R.string.update_stateDownloading);
				break;
			case FirmwareUpdateStageConnecting:
			case FirmwareUpdateStageDiscovering:
				status = UiUtils.getString(Casa.instance, R.string.update_stateConnecting);
				break;
			case FirmwareUpdateStageUploading: {
				FirmwarePackage pkg = process != null ? process.firmware : null;
				if (process != null && pkg != null) {
					String substring = UiUtils.formatString(Casa.instance, R.string.update_stateUploading, pkg.getDisplayName(Casa.instance));
					// Example: a progress of 0.456 rounds to 46, giving the uploading text
					// followed by " (46 %)".
					status = String.format(Locale.US, "%s (%d %%)", substring, Math.round(progress * 100));
				}
				break;
			}
			case FirmwareUpdateProgressUploadingVendorFirmware:
				status = UiUtils.formatString(Casa.instance, R.string.update_stateUploadingVendorFw, Math.round(progress * 100));
				break;

			case FirmwareUpdateStageCompleted:
				// The process is dropped and firmwareStatus is reset to None, a value run() never
				// computes. After three skipped ticks, the next evaluation therefore always counts
				// as a change and acts again.
				upgrader = null;
				firmwareStatus = UpgradeStatus.FirmwareUpgradeStatusNone;
				stepDelay = 3;
				break;

			case FirmwareUpdateProcessVerifying:
				status = UiUtils.getString(Casa.instance, R.string.update_stateVerifying);
				upgrader = null;
				firmwareStatus = UpgradeStatus.FirmwareUpgradeStatusNone;
				// Verifying waits ten ticks and shows its text without the unit-name line that the
				// other stages get.
				stepDelay = 10;
				statusText.setText(status);
				return;

			default:
				break;
		}

		// The unit name goes on the line above any non-empty status; an empty status, such as
		// after Completed, clears the label.
		if (!status.isEmpty())
			status = String.format(Locale.US, "%s\n%s", subject, status);

		statusText.setText(status);
	}

	public final Device findUpgradeDevice() {
		Device found = null;
		// Iterates over a copy so units can be removed from batterySwitches during the loop. Units
		// already at the current firmware are dropped. The first remaining unit with a Bluetooth
		// device is returned, or null if none has one.
		for (Unit unit : new ArrayList<>(batterySwitches)) {
			Device device = unit.getOrCreateDevice();
			if (unit.firmware >= Casa.instance.domain.currentFirmwareVersion)
				batterySwitches.remove(unit);
			else if (found == null && device.getBluetoothDevice() != null)
				found = device;
		}
		return found;
	}

	public final void beginRefresh() {
		Log2.debug(this + "refreshInit");
		upgradeState = DEFAULT_STATE + 2;
		// Offset 2 keeps run() idle while the domain refresh is in progress.
		Casa.instance.domain.refresh(new RefreshInitCallback(this));
	}

	public final void runUpgradeStep() {
		if (stepDelay > 0) {
			stepDelay--;
			return;
		}
		// findUpgradeDevice runs before the empty check because it removes switches that are
		// already current.
		Device device = findUpgradeDevice();
		if (batterySwitches.isEmpty()) {
			prepareConfigRefresh();
		} else if (upgrader == null) {
			if (device != null) {
				FirmwareGrade pkg = device.getFirmwareGrade();
				upgrader = new FirmwareUpdateProcess(device, null, pkg, false, false);
				upgrader.pendingStep = this;
				// Unlike the network update started in run(), this process is flagged as analysis
				// only.
				upgrader.analysisOnly = true;
				upgrader.start();
			} else {
				// With no reachable switch, the remaining count is shown and the button becomes
				// Skip, which onClick handles at offset 5.
				statusText.setText(UiUtils.formatString(Casa.instance,
						R.string.network_upgrade_updatingSwitches, batterySwitches.size()));
				actionButton.setText(R.string.btn_skip);
				actionButton.setAlpha(1);
			}
		}
	}

	public final void showUpgradeError() {
		Log2.debug(this + "failed");
		// Offset 1 leaves run() idle, and the button reads Start again, so the next tap goes back
		// to StartUpgradeCallback.
		upgradeState = DEFAULT_STATE + 1;
		cancelTimers();
		progressBar.setAlpha(0);
		actionButton.setText(R.string.btn_start);
		statusText.setAlpha(0);
		actionButton.setAlpha(1);

		UiUtils.dismiss(dialog);
		dialog = UiUtils.showAlert(Casa.instance, "upgradeError",
				R.string.network_upgrade_failed, R.string.btn_ok, null, -1, null);
	}

	public final void prepareConfigRefresh() {
		actionButton.setAlpha(0);
		statusText.setText(R.string.network_upgrade_refreshingConfig);
		// Offset 6 together with stepDelay 3 makes run() close the page on its fourth tick.
		upgradeState = DEFAULT_STATE + 6;
		stepDelay = 3;
		// protocol version for the network's firmware grade
		int version = network.grade == FirmwareGrade.FirmwareGradeRegular ? 5 : 11;
		// The network is notified only when the version actually changes, but nextGeneration is
		// called every time.
		if (network.protocolVersion != version) {
			network.protocolVersion = version;
			network.notifyChanged();
		}
		network.nextGeneration();
	}

	public final void collectBatterySwitches() {
		Log2.debug(this + "updateSwitches");
		// Offset 1 keeps run() idle while the switch alert is showing.
		upgradeState = DEFAULT_STATE + 1;
		batterySwitches.clear();

		// Battery switches are added before battery sensors, and each only when it is addressable.
		for (Unit unit : network.getUnitsOfType(FixtureType.FixtureTypeBatterySwitch)) {
			if (unit.isAddressable())
				batterySwitches.add(unit);
		}

		for (Unit unit : network.getUnitsOfType(FixtureType.FixtureTypeBatterySensor)) {
			if (unit.isAddressable())
				batterySwitches.add(unit);
		}

		// The return value is ignored; the call is made so that already-current units are removed
		// before the empty check.
		findUpgradeDevice();
		if (batterySwitches.isEmpty()) {
			prepareConfigRefresh();
		} else {
			UiUtils.dismiss(dialog);
			dialog = UiUtils.showAlert(Casa.instance, "UpdateSwitchesAlert",
					R.string.network_upgrade_powerOnSwitches, R.string.btn_ok, new SwitchesAlertListener(this), -1, null);
		}
	}

	@Override
	public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log2.debug(this + "onCreateView");
		return inflater.inflate(R.layout.network_upgrade_page, container, false);
	}
}
