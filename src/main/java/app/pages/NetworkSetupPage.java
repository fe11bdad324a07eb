/*
 * Builds the network setup page, a list of settings rows that are enabled according to the
 * network's firmware grade, demo status, type, manager role and beacon support. onPopupLayout
 * wires the rows, registers the page with the network's event dispatcher and fills the detail
 * texts. refreshDetails rewrites those texts and runs again on every network, unit, status and
 * device event. Most row clicks first ask requestRole for the manager or admin role and continue
 * in a callback. The add-upgraded-devices row pairs qualifying beacons one at a time while a
 * dialog is shown.
 */
package app.pages;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import app.util.Log2;
import app.util.UiUtils;

import app.core.bluetooth.Device;
import app.bluetooth.device.BtDevice;
import app.bluetooth.device.ProgressIndicator;
import app.bluetooth.device.beacon.Beacon;
import app.control.AccessRole;
import app.control.FirmwareGrade;
import app.control.Unit;
import app.control.Network2;
import app.control.NetworkSettings;
import app.control.NetworkType;
import app.control.ParameterValue;

import java.util.ArrayList;
import java.util.List;

public class NetworkSetupPage extends Popover {

    public static final int INSTANCE_ID_UNUSED = 0;

    /**
     * When false, the refresh row is disabled and drawn as finished, with a checked icon and the
     * highlight color.
     */
    public boolean canRefresh;
    /**
     * Set in onPopupLayout; refreshDetails does nothing while it is null. Its parent holds the
     * sharing and beacon detail texts, and its first child is its title.
     */
    public View refreshView;
    public Network2 network;
    /**
     * Each detail text is set only when its row is enabled, so refreshDetails skips the count of a
     * disabled row.
     */
    public TextView pairingDetailView;
    public TextView addUpgradedDetailView;
    /**
     * Shown as a percentage when the network has no firmwareProgress; NaN leaves the lamps text
     * unchanged.
     */
    public float defaultLevel = Float.NaN;




    /**
     * The action bar is set up only when the base class accepts the update. The back button gets
     * the tag "back", which onClick matches.
     */
    @Override
    public boolean updateNavigation(boolean small) {
        if (!super.updateNavigation(small))
            return false;

        ActionBarHelper mActionBar = getActionBarController();
        if (mActionBar != null) {
            mActionBar.resetActions(false, this);
            mActionBar.setTitleText(UiUtils.getString(Casa.instance, R.string.network_setup_title));
            mActionBar.setLeftButton(UiUtils.getString(Casa.instance, R.string.btn_back), "back", UiUtils.getDrawable(Casa.instance, R.drawable.icon_back), this, true);
        }
        return true;
    }


    /**
     * Pairs the head beacon to the unit with the same address and hands AddDeviceResultCallback
     * the list, handle and total. A beacon with no unit is removed and the rest is handled
     * recursively. An empty list dismisses the dialog and closes the page. The list is modified in
     * place.
     */
    public final void applyToDevices(final List<Beacon> list, final int total, final UiUtils.DialogHandle handle) {
        if (list.isEmpty()) {
            UiUtils.dismiss(handle);
            UiUtils.closePage(Casa.instance, parentPopover, this);
        } else {
            final Beacon beacon = list.get(0);
            Unit unit = network.findUnitByAddress(beacon.address);
            if(unit != null)
                beacon.pairToNetwork(unit, true, new AddDeviceResultCallback(this, list, handle, total, beacon));
            else {
                list.remove(0);
                applyToDevices(list, total, handle);
            }
        }
    }

    /**
     * Keeps the Bluetooth devices that are unassigned Beacons whose getAddress2 matches a unit of
     * this network, and gives an empty list when none qualify. The double cast only reinterprets
     * the connector's list.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public final List<Beacon> collectUpgradeableDevices(){
        List<Beacon> list = new ArrayList<>();

        for (BtDevice device : (ArrayList<BtDevice>) (ArrayList) Casa.instance.bluetoothConnector.getDevices()){
            if(device instanceof Beacon){
                Beacon beacon = (Beacon) device;
                if(!beacon.isAssigned())
                    if(network.findUnitByAddress(beacon.getAddress2()) != null)
                        list.add(beacon);
            }

        }

        return list;
    }


    /**
     * Returns early unless the page is resumed and the network, UI and refresh row all exist.
     * Firmware progress is preferred over defaultLevel; for example, 0.456 shows as "46 %".
     */
    @SuppressLint("SetTextI18n")
    public final void refreshDetails() {
        if(!isResumed())
            return;
        if(network != null && Casa.instance != null && Casa.instance.ui != null && refreshView != null) {
            refreshView.setEnabled(canRefresh);

            TextView lamps = refreshView.findViewById(R.id.more_network_setup_lamps);
            float tmpLevel = defaultLevel;
            ProgressIndicator indicator = network.firmwareProgress;
            if (indicator != null) {
                tmpLevel = indicator.progress;
            }
            if(!Float.isNaN(tmpLevel))
                lamps.setText(Math.round(tmpLevel * 100f) + " %");

            // Marks refresh as done on the lamps text and title. The title's start icon is tinted
            // only for the standard vendor; mutate keeps the tint off other users of the same
            // drawable.
            if (!canRefresh) {
                Drawable drawable = UiUtils.getDrawable(Casa.instance, R.drawable.icon_checked).mutate();
                drawable.setColorFilter(UiUtils.highlightFilter);
                lamps.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null);
                lamps.setTextColor(UiUtils.highlightColor);
                TextView textView = (TextView) ((ViewGroup) refreshView).getChildAt(0);
                textView.setTextColor(UiUtils.highlightColor);
                if(Casa.instance.ui.isStandardVendor()) {
                    Drawable icon = textView.getCompoundDrawablesRelative()[0].mutate();
                    icon.setColorFilter(UiUtils.highlightFilter);
                    textView.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);
                }
            }

            // The sharing and beacon detail views are looked up in the refresh row's parent, so
            // the layout must keep them in that container.
            ViewGroup items = (ViewGroup) refreshView.getParent();
            if(items != null) {
                TextView sharingDetail = items.findViewById(R.id.more_network_setup_sharing_detail);
                if (sharingDetail != null)
                    sharingDetail.setText(NetworkPage.networkTypeName(Casa.instance, network.networkType));

                TextView beaconDetail = items.findViewById(R.id.setup_beacon_detail);
                if (beaconDetail != null) {
                    // Shows "disabled" when the settings or their beacon are missing.
                    NetworkSettings settings = network != null ? network.getSettings() : null;
                    app.control.Beacon beacon = settings != null ? settings.beacon : null;
                    beaconDetail.setText(beacon != null && beacon.enabled ? R.string.btn_enabled : R.string.btn_disabled);
                }
            }

            // The paired count falls back to 0 without a Bluetooth connector. The upgradeable
            // count rescans all devices on every refresh.
            if(pairingDetailView != null)
                pairingDetailView.setText(UiUtils.formatCount(Casa.instance, Casa.instance.bluetoothConnector != null ? Casa.instance.bluetoothConnector.getDeviceCount() : 0));
            if(addUpgradedDetailView != null)
                addUpgradedDetailView.setText(UiUtils.formatCount(Casa.instance, collectUpgradeableDevices().size()));

        }

    }





    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log2.debug(this + "onCreateView ");
        return inflater.inflate(R.layout.network_setup_page, container, false);
    }


    /**
     * Rows are wired only when the view exists and a network is set; otherwise no row gets a click
     * listener.
     */
    @Override
    public void onPopupLayout() {

        View view = getView();

        if(view == null)
            return;


        if(network != null) {
            // Registration here is paired with removeListener in onDetach.
            if (network.eventDispatcher != null)
                network.eventDispatcher.register(this, null, -1L);
            view.setBackgroundColor(UiUtils.getColor(Casa.instance, R.color.lightbackground));

            View upgradeItem = view.findViewById(R.id.more_network_setup_upgrade);
            View settingsItem = view.findViewById(R.id.more_network_setup_settings);
            View sharingItem = view.findViewById(R.id.more_network_setup_sharing);
            View performanceItem = view.findViewById(R.id.more_network_setup_performance);
            View controlItem = view.findViewById(R.id.more_network_setup_control);
            View drivesItem = view.findViewById(R.id.more_network_setup_configure);
            View pairingItem = view.findViewById(R.id.more_network_setup_pairing);
            View addUpgradedItem = view.findViewById(R.id.more_network_setup_add_upgraded_devices);
            View beaconItem = view.findViewById(R.id.setup_beacon_view);
            View historyItem = view.findViewById(R.id.more_network_setup_history);
            refreshView = view.findViewById(R.id.more_network_setup_refresh);


            // Demo networks get a disabled pairing row, and pairingDetailView is not assigned for
            // them.
            if (network.isDemoNetwork()) {
                SettingsPage.setRowEnabled(pairingItem, false, 2);
            } else {
                pairingItem.setEnabled(true);
                pairingItem.setOnClickListener(this);
                pairingDetailView = pairingItem.findViewById(R.id.more_network_setup_pairing_detail);
            }

            // On extended firmware, performance is enabled and upgrade is disabled, and adding
            // upgraded devices is enabled only when at least one beacon qualifies. On other
            // firmware, both of those rows are disabled and upgrade needs the manager role.
            if(network.grade == FirmwareGrade.FirmwareGradeExtended) {
                performanceItem.setEnabled(true);
                performanceItem.setOnClickListener(this);
                SettingsPage.setRowEnabled(upgradeItem, false, 2);
                if(collectUpgradeableDevices().size() > 0) {
                    addUpgradedItem.setEnabled(true);
                    addUpgradedItem.setOnClickListener(this);
                    addUpgradedDetailView = addUpgradedItem.findViewById(R.id.more_network_setup_add_upgraded_devices_detail);
                } else
                    SettingsPage.setRowEnabled(addUpgradedItem, false, 2);
            }

            else {
                SettingsPage.setRowEnabled(performanceItem, false, 2);
                SettingsPage.setRowEnabled(addUpgradedItem, false, 2);
                if(!network.isManager()) {
                    SettingsPage.setRowEnabled(upgradeItem, false, 2);
                } else {
                    upgradeItem.setEnabled(true);
                    upgradeItem.setOnClickListener(this);
                }
            }


            // The beacon section is shown only when the domain supports beacons. When it is
            // hidden, beaconItem gets no listener.
            boolean canReceiveBeacon = Casa.instance.domain.beaconEnabled;
            View beaconTitleView = view.findViewById(R.id.setup_beacon);
            if(canReceiveBeacon) {
                beaconTitleView.setVisibility(View.VISIBLE);
                beaconItem.setEnabled(true);
                beaconItem.setOnClickListener(this);
            } else
                beaconTitleView.setVisibility(View.GONE);


            // History is enabled only for a non-private, non-demo network whose user is a manager.
            if(network.networkType == NetworkType.NetworkTypePrivate || !network.isManager() || network.isDemoNetwork())
                SettingsPage.setRowEnabled(historyItem, false, 2);
            else {
                historyItem.setEnabled(true);
                historyItem.setOnClickListener(this);
            }

            if(canRefresh) {
                refreshView.setEnabled(true);
                refreshView.setOnClickListener(this);
            } else
                refreshView.setEnabled(false);
            // Settings, sharing and control are enabled for every network that reaches here.
            settingsItem.setEnabled(true);
            settingsItem.setOnClickListener(this);

            sharingItem.setEnabled(true);
            sharingItem.setOnClickListener(this);

            controlItem.setEnabled(true);
            controlItem.setOnClickListener(this);

            // Configuring drives needs the manager role.
            if(!network.isManager())
                SettingsPage.setRowEnabled(drivesItem, false, 2);
            else {
                drivesItem.setEnabled(true);
                drivesItem.setOnClickListener(this);
            }


            // beaconItem and refreshView must be ViewGroups because their first child is taken.
            Casa.instance.ui.applyFilterToViews(new View[]{
                    settingsItem,
                    controlItem.findViewById(R.id.more_network_setup_control_title),
                    sharingItem.findViewById(R.id.more_network_setup_sharing_title),
                    performanceItem,
                    drivesItem,
                    pairingItem,
                    historyItem,
                    ((ViewGroup) beaconItem).getChildAt(0),
                    ((ViewGroup) refreshView).getChildAt(0),
            }, true,false);

            // Fills the detail texts now rather than waiting for the next network event.
            refreshDetails();
        }
    }



    /**
     * The back tag is handled before the network check, so back works even without a network.
     * Other clicks are routed by view id.
     */
    @Override
    public void onClick(View v) {
        if(v.getTag() == "back") {
            UiUtils.closePage(Casa.instance, parentPopover, this);
            return;
        }

        if(network == null)
            return;

        int id = v.getId();


        switch (id) {
            // Settings and sharing share one callback, which receives the id; sharing asks for
            // admin and settings asks for manager.
            case R.id.more_network_setup_settings:
            case R.id.more_network_setup_sharing:
                network.requestRole(id == R.id.more_network_setup_sharing ? AccessRole.RoleAdmin : AccessRole.RoleManager, new NetworkSetupCallback(this, id));
                return;

            case R.id.more_network_setup_pairing:
                network.requestRole(AccessRole.RoleManager, new PairingPageCallback(this));
                return;


            case R.id.more_network_setup_upgrade:
                network.requestRole(AccessRole.RoleAdmin, new OpenUpgradeCallback(this));
                return;

            case R.id.more_network_setup_performance:
                network.requestRole(AccessRole.RoleAdmin, new ExtendedUpgradeCallback(this));
                return;


            // For three qualifying beacons, the dialog reads 0 of 3, and its cancel button gets
            // ClearListClick over that same list before pairing starts. Nothing happens when no
            // beacon qualifies.
            case R.id.more_network_setup_add_upgraded_devices:
                final List<Beacon> list = collectUpgradeableDevices();
                if(!list.isEmpty()) {
                    View content = Casa.instance.getLayoutInflater().inflate(R.layout.dialog_activity, null);
                    ClearListClick onCancel = new ClearListClick(list);
                    AlertDialog.Builder dialog = UiUtils.createDialogBuilder(Casa.instance, -1, null, -1, UiUtils.formatString(Casa.instance, R.string.more_network_setup_adding_devices, 0, list.size()), -1, null, R.string.btn_cancel, onCancel);


                    dialog.setView(content);
                    UiUtils.DialogHandle handle = UiUtils.showDialog(Casa.instance, "AddUpgradedDevices", dialog, false);
                    applyToDevices(list, list.size(), handle);
                }
                return;


            // Refresh, control, configure and beacon setup ask for the manager role; upgrade,
            // performance and history ask for admin.
            case R.id.more_network_setup_refresh:
                network.requestRole(AccessRole.RoleManager, new SaveCompleteListener(this));
                return;


            case R.id.more_network_setup_control:
                network.requestRole(AccessRole.RoleManager, new ControlOptionsCallback(this));
                return;


            case R.id.more_network_setup_configure:
                network.requestRole(AccessRole.RoleManager, new OpenConfigureCallback(this));
                return;

            case R.id.setup_beacon_view:
                network.requestRole(AccessRole.RoleManager, new BeaconSetupCallback(this));
                return;

            case R.id.more_network_setup_history:
                network.requestRole(AccessRole.RoleAdmin, new OpenHistoryCallback(this));
        }
    }



    /**
     * Every listener event only reruns refreshDetails, which itself returns early while the page
     * is not resumed.
     */
    @Override
    public void onNetworkChanged(Network2 network) {
        refreshDetails();
    }


    @Override
    public void onUnitStateChanged(Unit unit) {
        refreshDetails();
    }

    @Override
    public void onStatusChanged(ParameterValue value) {
        refreshDetails();
    }

    @Override
    public void onDeviceFound(Device unit) {
        refreshDetails();
    }

    @Override
    public void onDeviceChanged(Device unit) {
        refreshDetails();
    }

    @Override
    public void onDeviceLost(Device unit) {
        refreshDetails();
    }

    @Override
    public void onNetworkUpdated(Network2 network) {
        refreshDetails();
    }

    /**
     * Removes the listener that onPopupLayout registered, after the base detach runs.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if(this.network != null)
            this.network.removeListener(this);
    }
}
