/*
 * Shows the nearby Bluetooth devices and network gateways in two lists, offers a per-device and
 * per-gateway action menu, and runs those actions. DevicePage copies the connector's devices and
 * the gateway connector's gateways into deviceList and gatewayItemsSource, and each adapter
 * snapshots its list whenever it is invalidated. View holders are kept in deviceItems and
 * gatewayItems, so rows survive between reloads. A one-second timer started in onPopupLayout
 * drives refreshes. Domain events only set devicesDirty or rebind a row, and reloadDevices does
 * the actual rebuild under a throttle. Pair and unpair actions are queued as PairTask and
 * UnpairTask objects that hold their row while they run.
 */
package app.pages;

import android.annotation.SuppressLint;
import android.database.DataSetObserver;
import android.graphics.LightingColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.control.AccessRight;
import app.control.AccessRole;
import app.control.FirmwareGrade;
import app.control.FixtureInfo;
import app.control.Unit;
import app.control.Network2;
import app.control.NetworkSettings;
import app.control.PairingSettings;
import app.control.ProtocolVersion;
import app.core.bluetooth.Device;
import app.cloud.request.CloudRequest;
import app.bluetooth.device.BooleanCallback;
import app.bluetooth.device.CpuType;
import app.bluetooth.device.FirmwareUpdateProcess;
import app.gateway.hue.GatewayState;
import app.gateway.hue.HueGateway;
import app.util.Log2;
import app.util.UiUtils;

import veldenia.ambi.gateway.bluetooth.BluetoothConnector;
import veldenia.ambi.model.Domain;
import veldenia.ambi.model.EventDispatcher;
import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;

import app.util.ErrorLog;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as the page, the click and item-click listener for rows and menus, and the Runnable for
 * the periodic refresh.
 */
public class DevicePage extends Popover implements Runnable, AdapterView.OnItemClickListener, FormListener {

    public static final int NONE = 0;

    /**
     * Set by onStop. The next refreshViews then recreates the fragment through restoreNavigation,
     * and the next onPopupLayout drops both adapters so they are rebuilt.
     */
    public boolean viewsDestroyed;
    public BluetoothConnector bluetooth;
    /**
     * Set when a reload was skipped by the throttle or when an event touched a listed device.
     * run() reloads on its next tick while this is true.
     */
    public boolean devicesDirty;
    /**
     * The network that pairing, replacing and gateway pairing act on. It is null unless
     * setPairingTarget gave one.
     */
    public Network2 pairingUnit;
    public TextView checkUpdatesButton;
    public TextView statusText;
    public BaseAdapter lampAdapter;
    public ListView lampList;
    public PairingPage pairingSession;
    public boolean sortByName = false;
    public BaseAdapter gatewayAdapter;
    public ListView gatewayList;
    /**
     * Time in milliseconds of the last reload that passed the throttle. Zero marks the next reload
     * as a first load, which skips the throttle and rewrites both footers.
     */
    public long lastRefreshTime = 0L;
    public Timer refreshTimer;
    /**
     * Cleared at the end of every run() and in onStop.
     */
    public boolean refreshRunning;
    public TimerTask refreshTask;
    /**
     * Set when the user starts an update check. updateCheckButton then adds a checked icon to the
     * button.
     */
    public boolean updateCheckPending;
    /**
     * Row whose options menu is open. The menu-item branches of onClick act on its device.
     */
    public DeviceViewHolder selectedItem;
    public GatewayViewHolder selectedGateway;

    /**
     * When set, the page looks for a replacement device for this unit. Rows show the unit,
     * gateways are hidden, and matching devices get a replace entry.
     */
    public Unit targetFixture;
    public MenuDialog optionsMenu;
    /**
     * Unpairs waiting to run. Only the task that makes the size 1 is started from onClick.
     */
    public final ArrayList<UnpairTask> unpairQueue = new ArrayList<>();
    public final ArrayList<PairTask> pairQueue = new ArrayList<>();
    /**
     * Devices whose menu is open or whose action is in progress. A second click on such a device
     * is ignored until onDestroyOptionsMenu, onDeviceFound or onDeviceLost takes it out.
     */
    public final Collection<Device> busyDevices = new ArrayList<>();
    /**
     * Devices shown in the lamp list, in sorted order. Rebuilt by every reload that passes the
     * throttle. LampAdapter copies it when invalidated.
     */
    public final List<Device> deviceList = new ArrayList<>();
    /**
     * Gateways shown in the gateway list. Gateways that are still resolving are left out.
     */
    public final List<HueGateway> gatewayItemsSource = new ArrayList<>();

    /**
     * View holders created by LampAdapter. findItem reuses them, and reloadDevices drops those
     * whose device is no longer listed.
     */
    public final ArrayList<DeviceViewHolder> deviceItems = new ArrayList<>();
    public final ArrayList<GatewayViewHolder> gatewayItems = new ArrayList<>();

    /**
     * One pending pair operation. Its constructor holds the row, and startPair first requests the
     * admin role before connectAndPair runs the actual pairing.
     */
    public class PairTask
    {
        /** The page whose queue holds this task; TaskCompletion reaches it from outside. */
        public final DevicePage outer = DevicePage.this;
        public Runnable callback;
        public final Device device;
        public final DeviceViewHolder item;
        public final Network2 unit;
        public final boolean reconnect;

        public PairTask(Device _device, DeviceViewHolder _item, Network2 _unit, boolean _reconnect)
        {
            device = _device;
            item = _item;
            unit = _unit;
            reconnect = _reconnect;
            // Holds the row for as long as the task exists.
            _item.hold();
        }

        public void startPair()
        {
            Log2.info(DevicePage.this + "start pair device " + device);
            // Asks the unit for the admin role and gives this task to PairRoleCallback with the
            // answer.
            unit.requestRole(AccessRole.RoleAdmin, new PairRoleCallback(this));
        }

        public final void connectAndPair()
        {
            // Marks the shared connector as busy before pairing starts.
            bluetooth.busy = true;
            BluetoothConnector.pair(device, unit, null, reconnect, new PairResultCallback(this));
        }
    }

    /**
     * One pending unpair operation. Its constructor holds the row, and startUnpair runs it.
     */
    public class UnpairTask
    {
        /** The page whose queue holds this task; UnpairFinishTask reaches it from outside. */
        public final DevicePage outer = DevicePage.this;
        public final Device device;
        public final DeviceViewHolder item;

        public UnpairTask(Device _device, DeviceViewHolder _item)
        {
            device = _device;
            item = _item;
            _item.hold();
        }

        public void startUnpair()
        {
            Log2.info(DevicePage.this + "start unpair device " + device);
            bluetooth.busy = true;
            // The network and unit are read before unpairing starts and handed to
            // FirmwareResultCallback together with this task.
            Network2 unit = device.getNetwork();
            Unit target = device.getUnit();
            BluetoothConnector.unpair(device, new FirmwareResultCallback(this, unit, target));
        }
    }

    /**
     * Asks the user to confirm pairing an untrusted or prototype device, and reports the answer
     * through callback. If PairingPage.findPairingProblem finds a problem, it returns without
     * calling callback at all. A trusted, released device calls back true at once with no dialog.
     * A released but untrusted device gets the untrusted warning. A device that is not released
     * gets one of two prototype warnings. For an extended-grade unit that forbids prototypes the
     * warning has only OK (cancel is passed as -1); otherwise it has OK and Cancel. OK always
     * calls back true, and Cancel goes through CancelClickListener.
     */
    public static void showTrustWarning(Casa casa, Device device, BooleanCallback callback, Network2 pairingUnit)
    {
        if (PairingPage.findPairingProblem(casa, device, pairingUnit) != null) {
            return;
        }

        int buttonId = veldenia.sylvania.R.string.btn_ok;
        boolean showCancel = true;
        int messageId;

        if (device.isTrusted() && device.isReleased()) {
            callback.onResult(true);
            return;
        } else if (device.isReleased()) {
            messageId = veldenia.sylvania.R.string.msg_untrustedDeviceWarning;
        } else if (pairingUnit != null
                && pairingUnit.grade == FirmwareGrade.FirmwareGradeExtended
                && !pairingUnit.allowPrototypes) {
            messageId = veldenia.sylvania.R.string.msg_prototypeDeviceWarning2;
            showCancel = false;
        } else {
            messageId = veldenia.sylvania.R.string.msg_prototypeDeviceWarning;
        }

        UiUtils.showAlert(casa, "TrustAlert", veldenia.sylvania.R.string.msg_warning, messageId,
                buttonId, (dialog, which) -> callback.onResult(true), showCancel ? veldenia.sylvania.R.string.btn_cancel : -1, new CancelClickListener(callback));
    }

    /**
     * Marks the selected rows as selected again, because the page may have been paused while a
     * menu was open.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        if (selectedGateway != null && selectedGateway.container != null) {
            selectedGateway.container.setSelected(true);
        }
        if (selectedItem != null && selectedItem.container != null) {
            selectedItem.container.setSelected(true);
        }
    }

    /**
     * Returns true only when getCompatibility gives 3. Every other value returns false, and only 2
     * also shows an alert whose OK button runs FirmwareUpdateClickListener for this device, unit
     * and row.
     */
    public final boolean checkFirmwareSupported(Device device, Network2 unit, DeviceViewHolder item)
    {
        int support = device.getCompatibility(unit);
        if (support == 3) {
            return true;
        }
        // 2: the unit has to get a firmware update first
        if (support == 2) {
            UiUtils.showAlert(Casa.instance, "firmwareUpdate", veldenia.sylvania.R.string.msg_unitRequiresFirmwareUpdate,
                    veldenia.sylvania.R.string.btn_ok, new FirmwareUpdateClickListener(this, device, unit, item),
                    veldenia.sylvania.R.string.btn_cancel, null);
        }
        return false;
    }

    /**
     * Detaches the page. It removes the domain listener, cancels the task and timer and clears
     * both references, and sets viewsDestroyed so the views are rebuilt when the page comes back.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        Casa.instance.domain.removeListener(this);
        Casa.instance.ui.networkPageOpened = false;
        TimerTask task = refreshTask;
        if (task != null) {
            task.cancel();
            refreshTask = null;
        }
        Timer timer = refreshTimer;
        if (timer != null) {
            // Purges cancelled tasks from the timer's queue before the timer itself is cancelled
            // and released.
            timer.purge();
            refreshTimer.cancel();
            refreshTimer = null;
        }
        refreshRunning = false;
        viewsDestroyed = true;
    }

    /**
     * Finds the holder for a device by identity first and then by equal getAddress2. A device
     * object recreated for the same address still maps to its old row. Returns null when no holder
     * matches.
     */
    public DeviceViewHolder findItem(Device device)
    {
        for (DeviceViewHolder candidate : deviceItems) {
            if (candidate.device == device) {
                return candidate;
            }
            if (Objects.equals(candidate.device.getAddress2(), device.getAddress2())) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Loads a fixture and, only when that fixture itself was newly added, also loads its base and
     * variant fixtures. Those are passed as related, so they are subject to the staleness rule in
     * tryAddDevice. Null IDs in either list are skipped.
     */
    public void addRelatedDevices(FixtureInfo fixture, Collection<FixtureInfo> result, long now)
    {
        if (tryAddDevice(fixture, result, false, now)) {
            List<Integer> children = fixture.getBaseIds();
            List<Integer> parents = fixture.getVariantIds();
            for (Integer id : children) {
                if (id != null)
                    tryAddDevice(Casa.instance.domain.getFixtureInfo(id), result, true, now);
            }
            for (Integer id : parents) {
                if (id != null)
                    tryAddDevice(Casa.instance.domain.getFixtureInfo(id), result, true, now);
            }
        }
    }

    /**
     * Adds the fixture to result and asks the domain to load it. Returns false for a null fixture,
     * an id of 65536 or more, a fixture already in result, or a related fixture updated too
     * recently. Example: a related fixture with lastUpdated 5000 is skipped at now 12000 (15000 is
     * not below 12000) and loaded at now 16000.
     */
    public final boolean tryAddDevice(FixtureInfo fixture, Collection<FixtureInfo> result, boolean related, long now)
    {
        // related fixtures are only reloaded when their data is older than ten seconds
        if (fixture != null && fixture.id < 65536 && !result.contains(fixture)
                && (!related || fixture.lastUpdated + 10000L < now)) {
            result.add(fixture);
            Domain domain = Casa.instance.domain;
            domain.loadFixture(fixture, null);
            return true;
        }
        return false;
    }

    /**
     * Rebinds every row to its current device or gateway, and creates the adapters the first time.
     * It returns early when the fragment has no view. After onStop it recreates the fragment
     * instead.
     */
    public final void refreshViews()
    {
        if (getView() == null) {
            Log2.info(this + "null view");
            return;
        }
        if (viewsDestroyed) {
            restoreNavigation();
            return;
        }
        // The lamp adapter is created lazily. notifyDataSetInvalidated copies deviceList into it
        // before it is attached.
        if (lampAdapter == null) {
            lampList.invalidateViews();
            lampAdapter = new LampAdapter();
            lampAdapter.notifyDataSetInvalidated();
            lampList.setAdapter(lampAdapter);
        }
        // The gateway adapter exists only in the plain listing mode: no replacement target, no
        // pairing session, and gateways not hidden.
        if (gatewayAdapter == null && targetFixture == null && pairingSession == null && !Casa.instance.domain.hideGateways()) {
            gatewayList.invalidateViews();
            gatewayAdapter = new GatewayAdapter();
            gatewayAdapter.notifyDataSetInvalidated();
            gatewayList.setAdapter(gatewayAdapter);
        }
        for (DeviceViewHolder item : deviceItems) {
            item.bind(item.device, false);
            if (targetFixture != null) {
                item.updateUnit(targetFixture);
            }
            // In pairing mode the arrow becomes a check mark on the session's nearest device and
            // is hidden on every other row.
            if (pairingSession != null) {
                ImageView arrow = item.container.findViewById(veldenia.sylvania.R.id.item_arrow);
                if (item.device == pairingSession.nearestDevice) {
                    arrow.setImageDrawable(UiUtils.getDrawable(Casa.instance, veldenia.sylvania.R.drawable.icon_checked));
                    arrow.setVisibility(View.VISIBLE);
                    continue;
                }
                arrow.setVisibility(View.GONE);
            }
        }
        for (GatewayViewHolder item : gatewayItems) {
            item.bind(item.lamp);
        }
    }

    /**
     * Closes the options menu. The menu's dialog is told first, and both references are cleared so
     * a second call does nothing.
     */
    public final void dismissMenu()
    {
        if (optionsMenu != null) {
            if (optionsMenu.dialog != null) {
                optionsMenu.dialog.onDestroyOptionsMenu();
                optionsMenu.dialog = null;
            }
            optionsMenu = null;
        }
    }

    /**
     * Switches the page to pairing-selection mode for a session and its network. It also registers
     * the page with the event dispatcher when one exists. onPopupLayout decides from
     * pairingSession whether to hide the gateway and firmware rows, so call this before layout.
     */
    public void setPairingTarget(Network2 sourceNetwork, PairingPage pairingSession)
    {
        Casa casa = Casa.instance;
        bluetooth = casa.bluetoothConnector;
        pairingUnit = sourceNetwork;
        updateCheckPending = false;
        this.pairingSession = pairingSession;
        EventDispatcher dispatcher = casa.domain.eventDispatcher;
        if (dispatcher != null) {
            dispatcher.register(this, null, -1L);
        }
    }

    /**
     * Sorts deviceList by ValueComparator when sortByName is set, otherwise by the devices'
     * natural order. A failed sort is logged and retried while counter is above zero.
     * reloadDevices passes 5, which allows up to six attempts. Lists of zero or one device are
     * left alone.
     */
    public final void sortDevices(int counter)
    {
        if (deviceList.size() > 1) {
            try {
                if (sortByName) {
                    Collections.sort(deviceList, ValueComparator.INSTANCE);
                } else {
                    Collections.sort(deviceList);
                }
            } catch (Exception failure) {
                Log2.error(this + " sortDevices " + counter + " failed " + failure, failure);
                if (counter > 0) {
                    sortDevices(counter - 1);
                }
            }
        }
    }

    /**
     * Rebuilds the action bar on every call. The title depends on pairing mode, and the sort
     * button appears only outside pairing mode. The button's tag names the mode a click switches
     * to: "list" while sorting by name goes back to signal order, and "config" while sorting by
     * signal switches to name order. The icon shows the current order.
     */
    public final void updateActionBar()
    {
        ActionBarHelper bar = getActionBarController();
        if (bar != null) {
            bar.resetActions(false, this);
            bar.setTitle(UiUtils.getString(Casa.instance,
                    pairingSession == null ? veldenia.sylvania.R.string.devices_title
                            : veldenia.sylvania.R.string.pairing_select_title));
            bar.setLeftButton(UiUtils.getString(Casa.instance, veldenia.sylvania.R.string.btn_back),
                    "back", UiUtils.getDrawable(Casa.instance, veldenia.sylvania.R.drawable.icon_back), this, true);
            if (pairingSession == null) {
                bar.setRightButton("", sortByName ? "list" : "config",
                        UiUtils.getDrawable(Casa.instance, sortByName ?
                                veldenia.sylvania.R.drawable.icon_name
                                : veldenia.sylvania.R.drawable.icon_signal), this, true);
            }
        }
    }

    /**
     * Enables the update-check button only when at least one device is listed. A disabled button
     * is dimmed to half alpha and its icon is grey-filtered.
     */
    public void updateCheckButton()
    {
        TextView textView = checkUpdatesButton;
        boolean disable = deviceList.isEmpty();
        Drawable[] images = textView.getCompoundDrawablesRelative();
        Drawable leftImage = null;
        if (images[0] != null) {
            // mutate gives this view its own drawable state, so the colour filter does not change
            // other users of the same drawable.
            leftImage = images[0].mutate();
        }
        if (disable) {
            textView.setTextColor(UiUtils.getColor(Casa.instance, veldenia.sylvania.R.color.buttondisabled));
            if (leftImage != null) {
                leftImage.setColorFilter(UiUtils.lightGrayFilter);
            }
            textView.setAlpha(0.5f);
            textView.setEnabled(false);
        } else {
            textView.setTextColor(UiUtils.getColor(Casa.instance, veldenia.sylvania.R.color.tableText));
            if (leftImage != null) {
                Casa.instance.ui.applyFilterTo(textView, true, false);
            }
            textView.setAlpha(1.0f);
            textView.setEnabled(true);
        }
        // After a check has been started, a checked icon is put at the end of the text. The start
        // icon is kept.
        if (updateCheckPending)
            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    leftImage, null, UiUtils.getDrawable(Casa.instance, veldenia.sylvania.R.drawable.icon_checked), null);
    }

    /**
     * Rebuilds deviceList and gatewayItemsSource from the current sources, updates the footers,
     * prunes stale holders and resets both adapters. Reloads that come too soon only set
     * devicesDirty.
     */
    public final void reloadDevices()
    {
        View view = getView();
        if (view == null) {
            return;
        }
        long now = System.currentTimeMillis();
        int oldSize = deviceList.size();
        int oldBridgeSize = gatewayItemsSource.size();
        boolean firstLoad = lastRefreshTime == 0L;
        // reloads are throttled, the more items are listed the longer the pause
        if (!firstLoad && now - lastRefreshTime < (oldSize + oldBridgeSize) * 50L) {
            devicesDirty = true;
            return;
        }
        devicesDirty = false;
        lastRefreshTime = now;
        deviceList.clear();
        // In pairing mode the list comes from the session, nearby devices first and then the
        // others. This order is kept, since sortDevices is not called in this branch. The
        // session's nextDevice is reset to its nearest device first.
        if (pairingSession != null) {
            PairingPage session = pairingSession;
            Log2.info(session + " devices nearest=" + session.nearestDevice);
            session.nextDevice = session.nearestDevice;
            session.updateDevices();
            List<Device> candidates = new ArrayList<>(session.nearbyDevices);
            candidates.addAll(session.otherDevices);
            deviceList.addAll(candidates);
        } else {
            BluetoothConnector connector = Casa.instance.bluetoothConnector;
            if (connector != null) {
                for (Device device : connector.getDevices()) {
                    // Devices without an advertisement are listed only in debug mode.
                    if (device.getAdvertisement() == null && !Casa.instance.domain.debugMode) {
                        continue;
                    }
                    deviceList.add(device);
                }
                sortDevices(5);
            }
        }
        // Footer text and list visibility change only on a first load or when the list switches
        // between empty and non-empty. Example: 3 to 0 and 0 to 2 both update it, while 3 to 5
        // leaves it as it is.
        if (firstLoad || (oldSize > 0) == deviceList.isEmpty()) {
            TextView label = view.findViewById(veldenia.sylvania.R.id.fixture_page_devices_footer);
            int text;
            if (deviceList.isEmpty()) {
                view.findViewById(veldenia.sylvania.R.id.device_lamps_list).setVisibility(View.GONE);
                text = veldenia.sylvania.R.string.devices_emptyDevicesHelp;
            } else {
                view.findViewById(veldenia.sylvania.R.id.device_lamps_list).setVisibility(View.VISIBLE);
                text = veldenia.sylvania.R.string.devices_nearbyDevicesHelp;
            }
            label.setText(text);
            updateCheckButton();
        }
        gatewayItemsSource.clear();
        if (!Casa.instance.domain.hideGateways()) {
            for (HueGateway gw : Casa.instance.hueConnector.getGateways()) {
                if (gw.state != GatewayState.GatewayResolving) {
                    gatewayItemsSource.add(gw);
                }
            }
        }
        // The gateway footer follows the same empty and non-empty switching rule, but only in the
        // plain listing mode.
        if (targetFixture == null && pairingSession == null
                && (firstLoad || (oldBridgeSize > 0) == gatewayItemsSource.isEmpty())) {
            TextView label = view.findViewById(veldenia.sylvania.R.id.fixture_page_gateways_footer);
            boolean empty = gatewayItemsSource.isEmpty();
            View items = view.findViewById(veldenia.sylvania.R.id.device_gateways_list);
            int text;
            if (empty) {
                items.setVisibility(View.GONE);
                text = veldenia.sylvania.R.string.devices_emptyGatewaysHelp;
            } else {
                items.setVisibility(View.VISIBLE);
                text = veldenia.sylvania.R.string.devices_nearbyGatewaysHelp;
            }
            label.setText(text);
        }
        // Both loops iterate over copies because they remove entries from the lists they read.
        for (DeviceViewHolder matching : new ArrayList<>(deviceItems)) {
            if (!deviceList.contains(matching.device)) {
                deviceItems.remove(matching);
            }
        }
        for (GatewayViewHolder matching : new ArrayList<>(gatewayItems)) {
            if (!gatewayItemsSource.contains(matching.lamp)) {
                gatewayItems.remove(matching);
            }
        }
        // The adapters keep no data-set observers, so the lists pick up new content only through
        // invalidateViews and setAdapter.
        if (lampList != null && lampAdapter != null) {
            lampAdapter.notifyDataSetInvalidated();
            lampList.invalidateViews();
            lampList.setAdapter(lampAdapter);
        }
        if (gatewayList != null && gatewayAdapter != null) {
            gatewayAdapter.notifyDataSetInvalidated();
            gatewayList.invalidateViews();
            gatewayList.setAdapter(gatewayAdapter);
        }
    }

    /**
     * Sizes a list to show all its rows without scrolling. The height is the items' height plus
     * the dividers between them, and the list is made visible. Example: 4 rows of 60 px with 2 px
     * dividers give 3 × 2 + 4 × 60 = 246 px. It does nothing when there is no adapter or
     * itemHeight is 0.
     */
    public static void setListHeight(ListView list, int itemHeight)
    {
        ListAdapter adapter = list.getAdapter();
        if (adapter == null || itemHeight == 0) {
            return;
        }
        int size = adapter.getCount();
        ViewGroup.LayoutParams lp = list.getLayoutParams();
        lp.height = (size - 1) * list.getDividerHeight() + itemHeight * size;
        list.setLayoutParams(lp);
        if (list.getVisibility() != View.VISIBLE) {
            list.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens UpdatePage for a device and wires a new FirmwareUpdateProcess to it. target, grade,
     * addon and vendor choose what is flashed. It returns without opening anything when device or
     * item is null, or when UI.showUpgradeIfOutdated takes over for the device's network.
     */
    public void openUpdatePage(Device device, FixtureInfo target, FirmwareGrade grade,
                               DeviceViewHolder item, boolean anchored, boolean addon, boolean vendor)
    {
        if (device == null || item == null) {
            return;
        }
        dismissMenu();
        Network2 unit = device.getNetwork();
        ViewGroup container = item.container;
        ProtocolVersion protocol = ProtocolVersion.ProtocolVersion0;
        if (UI.showUpgradeIfOutdated(unit, this, container, 11)) {
            return;
        }
        FirmwareUpdateProcess process = new FirmwareUpdateProcess(device, target, grade, addon, vendor);
        // An anchored page is a child of this page placed at the row. Otherwise it opens as a
        // sibling under parentPopover with no anchor.
        Popover parent = anchored ? this : parentPopover;
        ViewGroup anchor = anchored ? item.container : null;
        Rect size = createRect(320, 440);
        Popover page = newPopover(UpdatePage.class.getName(), parent, anchor, size);
        UI.openPage(page, "UpdatePage", true, true);
        UpdatePage updatePage = (UpdatePage) page;
        // The process and page point at each other, so the process can report its steps to the
        // page.
        updatePage.process = process;
        process.pendingStep = updatePage;
    }

    /**
     * Shows the domain's current and latest firmware versions on two lines, with "?" for a version
     * that is zero or less. The text is set only when it differs, because this runs on every timer
     * tick.
     */
    public final void updateStatusText()
    {
        Domain domain = Casa.instance.domain;
        int currentVersion = domain.currentFirmwareVersion;
        int latestVersion = domain.latestFirmwareVersion;

        StringBuilder label = new StringBuilder();
        label.append(currentVersion > 0 ? UiUtils.formatVersion(currentVersion) : "?");
        label.append('\n');
        label.append(latestVersion > 0 ? UiUtils.formatVersion(latestVersion) : "?");
        String text = label.toString();
        if (statusText != null && !Objects.equals(text, statusText.getText())) {
            statusText.setText(text);
        }
    }

    /**
     * Sets up the page each time its view is laid out. It wires the click targets and both lists,
     * registers for events, forces a first-load reload and starts the refresh timer. busyDevices
     * is cleared first, so no device stays blocked from an earlier layout.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onPopupLayout()
    {
        busyDevices.clear();

        View view = getView();
        if (view == null) {
            return;
        }
        view.setBackgroundColor(
                UiUtils.getColor(Casa.instance, veldenia.sylvania.R.color.lightbackground));
        checkUpdatesButton = view.findViewById(veldenia.sylvania.R.id.devices_checkForUpdates);
        ((LinearLayout) view.findViewById(veldenia.sylvania.R.id.devices_checkForUpdatesView)).setOnClickListener(this);

        statusText = view.findViewById(veldenia.sylvania.R.id.devices_firmwareVersion);

        Domain domain = Casa.instance.domain;
        String updateVersion = domain.updateFirmwareVersion;
        // When the domain has an update version that differs from the installed version name, that
        // version is appended in brackets under the label.
        if (updateVersion != null && !updateVersion.equals(domain.getFirmwareVersionName())) {
            TextView field = view.findViewById(veldenia.sylvania.R.id.devices_firmwareVersionLabel);
            field.setText(field.getText() + "\n[ " + updateVersion + " ]");
        }
        LinearLayout line = view.findViewById(veldenia.sylvania.R.id.devices_firmwareVersionView);
        line.setOnClickListener(this);

        Casa.instance.ui.applyFilterToViews(new View[]{
                checkUpdatesButton,
                view.findViewById(veldenia.sylvania.R.id.devices_firmwareVersionLabel)
        }, true, false);
        // After onStop the old adapters belong to destroyed views. Clearing them makes
        // refreshViews build new ones.
        if (viewsDestroyed) {
            lampAdapter = null;
            gatewayAdapter = null;
            viewsDestroyed = false;
        }
        EventDispatcher dispatcher = Casa.instance.domain.eventDispatcher;
        if (dispatcher != null) {
            dispatcher.register(this, null, -1L);
        }
        Casa.instance.ui.networkPageOpened = true;
        lampList = (ListView) getView().findViewById(veldenia.sylvania.R.id.device_lamps);
        lampList.setVisibility(View.GONE);
        lampList.setOnTouchListener(MoveTouchFilter.INSTANCE);
        lampList.setOnItemClickListener(this);

        gatewayList = (ListView) getView().findViewById(veldenia.sylvania.R.id.device_gateways);
        gatewayList.setVisibility(View.GONE);
        // Gateway rows react to touches and clicks only in the plain listing mode. Otherwise their
        // row is hidden.
        if (targetFixture == null && !Casa.instance.domain.hideGateways() && pairingSession == null) {
            gatewayList.setOnTouchListener(MoveTouchListener.INSTANCE);
            gatewayList.setOnItemClickListener(this);
        } else {
            MoreFragment.setRowVisible(getView().findViewById(veldenia.sylvania.R.id.device_gateways_list), false, 1);
        }
        if (pairingSession != null) {
            MoreFragment.setRowVisible(line, false, 5);
        }
        // Zero and dirty make the following reload bypass the throttle and treat itself as the
        // first load.
        lastRefreshTime = 0L;
        devicesDirty = true;
        refreshViews();
        reloadDevices();
        // Only one timer runs at a time. Ticks start after one second and repeat every second, and
        // onStop cancels it and clears the reference.
        if (refreshTimer == null) {
            refreshTimer = new Timer();
            refreshTask = new UpgradeTimerTask(this);
            refreshTimer.schedule(refreshTask, 1000L, 1000L);
        }
    }

    /**
     * Recreates the fragment's views when the page is still added to its activity. It resets
     * lastRefreshTime so the next reload counts as a first load.
     */
    @Override
    public void restoreNavigation()
    {
        Log2.info(this + "createViews");
        if (isAdded()) {
            UiUtils.refreshFragment(this);
            lastRefreshTime = 0L;
        }
    }

    /**
     * Handles every click on the page, tried in this order: action-bar tags, the two fixed rows, a
     * device row, a gateway row, and then menu entries. Menu entries are matched by comparing the
     * clicked view's ID with the string resource they were added with, and they act on
     * selectedItem or selectedGateway.
     */
    @Override
    @SuppressLint("ResourceType")
    public void onClick(View view)
    {
        if (view.getTag() == "back") {
            UiUtils.closePage(Casa.instance, parentPopover, this);
            return;
        } else if (view.getTag() == "list") {
            sortByName = false;
            lastRefreshTime = 0L;
            reloadDevices();
            updateNavigation(false);
            return;
        } else if (view.getTag() == "config") {
            sortByName = true;
            lastRefreshTime = 0L;
            reloadDevices();
            updateNavigation(false);
            return;
        }
        if (view.getId() == veldenia.sylvania.R.id.devices_checkForUpdatesView) {
            Log2.info(this + "checkForUpdates");
            // The pending flag is set before the refresh starts, so the check mark shows as soon
            // as the button is redrawn.
            updateCheckPending = true;
            Casa.instance.domain.refresh(new CheckUpdatesCallback(this));
            return;
        }
        if (view.getId() == veldenia.sylvania.R.id.devices_firmwareVersionView) {
            String via = UI.previousNetworkName;
            Popover page = newPopover(
                    AboutPage.class.getName(), parentPopover, null, null);
            UI.openPage(page, "AboutPage", true, true);
            ((AboutPage) page).firmwareVersion = Casa.instance.domain.currentFirmwareVersion;
            return;
        }
        DeviceViewHolder entry = DeviceViewHolder.fromView(view);
        Device device = entry != null ? entry.device : null;
        // Device rows respond only when the device advertises or the domain is in debug mode.
        if (device != null && (device.getAdvertisement() != null
                || Casa.instance.domain.debugMode)) {
            // In pairing-selection mode, a tap hands the device to the session as its next device,
            // takes it out of otherDevices, starts pairing and closes this page. No menu is shown.
            if (pairingSession != null) {
                Log2.info(pairingSession + " select nearest=" + pairingSession.nearestDevice
                        + " next=" + device);
                pairingSession.otherDevices.remove(device);
                pairingSession.nextDevice = device;
                pairingSession.pairNext(true);
                pairingSession = null;
                UiUtils.closePage(Casa.instance, parentPopover, this);
                return;
            }
            // A device whose menu or action is still open is ignored, so a double tap does not
            // open two menus.
            if (busyDevices.contains(device)) {
                return;
            }
            busyDevices.add(device);
            selectedItem = entry;
            optionsMenu = MenuDialog.create(Casa.instance);
            // Assigned devices get unpair, plus an administrative unpair when the domain has an
            // admin key. Unassigned devices get pair or replace only if the pairing network is
            // admin and writable. A replacement target also needs the same fixture type. Without
            // such a network, plain pair-select is offered outside replace mode.
            if (device.isAssigned()) {
                optionsMenu.addItem(veldenia.sylvania.R.string.btn_unpair, this);
                if (Casa.instance.domain.adminKey != null) {
                    optionsMenu.addNamedItem(0, "Administrative unpair", new AdminUnpairClickListener(this));
                }
            } else if (pairingUnit != null && pairingUnit.isAdmin() && !pairingUnit.domain.readOnly) {
                if (targetFixture != null) {
                    if (targetFixture.fixtureType == device.getFixture())
                        optionsMenu.addItem(veldenia.sylvania.R.string.btn_replaceWithThisDevice, this);
                } else {
                    optionsMenu.addNamedItem(veldenia.sylvania.R.string.btn_pairToSelect,
                            UiUtils.formatString(Casa.instance, veldenia.sylvania.R.string.btn_pairTo, pairingUnit.name), this);
                }
            } else if (targetFixture == null) {
                optionsMenu.addItem(veldenia.sylvania.R.string.btn_pairToSelect, this);
            }
            FixtureInfo info = device.getFixture();
            boolean canIdentify = false;
            // Identify is offered only for connectable devices. An unassigned device must already
            // be connected, and an assigned one needs a network with the user role.
            if (device.isConnectable()) {
                Network2 unit = device.getNetwork();
                canIdentify = !device.isAssigned()
                        ? BluetoothConnector.isConnected(device)
                        : unit != null && unit.hasRole(AccessRole.RoleUser);
            }
            if (canIdentify && info != null && (info.isLight() || info.isSwitch())) {
                optionsMenu.addItem(veldenia.sylvania.R.string.btn_identifyDevice, this);
            }
            // Firmware entries need either no network or an admin network.
            boolean hasOwner = device.getNetwork() == null || device.getNetwork().isAdmin();
            if (device.hasFirmwareUpdate() && hasOwner) {
                optionsMenu.addItem(veldenia.sylvania.R.string.btn_updateFirmware, this);
            }
            if (device.hasAddonUpdate() && hasOwner) {
                optionsMenu.addItem(veldenia.sylvania.R.string.btn_updateFirmwareAddon, this);
            }
            if (device.isUpdatable() && hasOwner) {
                optionsMenu.addItem(veldenia.sylvania.R.string.btn_updateFirmwareVendor, this);
            }
            if (!device.isAssigned() && device.getFixture() != null && !device.getFixture().getVariantIds().isEmpty()) {
                optionsMenu.addItem(veldenia.sylvania.R.string.btn_changeProfile, this);
            }
            if (!device.isAssigned() && !Casa.instance.domain.isIgnored(device)) {
                optionsMenu.addItem(veldenia.sylvania.R.string.btn_ignore, this);
            }
            // Devices with this CPU type that are not assigned can switch between the regular and
            // extended firmware grades. The label names the grade they would switch to.
            if (device.getCpuType() == CpuType.CPU_nRF52 && !device.isAssigned()) {
                optionsMenu.addItem(device.getFirmwareGrade() == FirmwareGrade.FirmwareGradeExtended
                        ? veldenia.sylvania.R.string.btn_changeToRegularFirmware
                        : veldenia.sylvania.R.string.btn_changeToExtendedFirmware, this);
            }
            Domain domain = Casa.instance.domain;
            if (domain.developerMode || domain.debugMode) {
                optionsMenu.addNamedItem(veldenia.sylvania.R.string.feedback_diagnostics,
                        "Show diagnostics", this);
            }
            optionsMenu.show(this, "DeviceMenu", view);
            view.setSelected(true);
            return;
        }
        GatewayViewHolder gatewayEntry = GatewayViewHolder.fromView(view);
        if (gatewayEntry != null) {
            HueGateway gateway = gatewayEntry.lamp;
            // Gateways that are still resolving get no menu. Paired gateways get unpair, pair and
            // find-new-lights; unpaired ones get pair only.
            if (gateway != null && gateway.state != GatewayState.GatewayResolving) {
                selectedGateway = gatewayEntry;
                MenuDialog menu = MenuDialog.create(Casa.instance);
                GatewayState state = gateway.state;
                if (state == GatewayState.GatewayPaired) {
                    menu.addItem(veldenia.sylvania.R.string.btn_unpairGateway, this);
                    menu.addItem(veldenia.sylvania.R.string.btn_pairGateway, this);
                    menu.addItem(veldenia.sylvania.R.string.btn_findNewLights, this);
                } else if (state == GatewayState.GatewayUnpaired) {
                    menu.addItem(veldenia.sylvania.R.string.btn_pairGateway, this);
                }
                menu.show(this, "GatewayMenu", view);
                view.setSelected(true);
                return;
            }
        }
        DeviceViewHolder item = selectedItem;
        Device selected = item != null ? item.device : null;
        if (selected != null) {
            // Pairing runs only after the trust warning is confirmed. selectedItem is cleared at
            // once, so later menu clicks no longer act on this row.
            if (view.getId() == veldenia.sylvania.R.string.btn_pairToSelect) {
                Network2 unit = pairingUnit;
                if (item != null) {
                    showTrustWarning(Casa.instance, selected, new PairConfirmCallback(this, selected, item, unit), unit);
                }
                selectedItem = null;
                return;
            }
            if (view.getId() == veldenia.sylvania.R.string.btn_unpair) {
                Network2 n = selected.getNetwork();
                boolean hasAdmin;
                boolean allowDirect;
                boolean allowRemote;
                // Without a network, hasAdmin is false and remote unpair is allowed, so the
                // UnpairPage branch is taken.
                if (n != null) {
                    PairingSettings settings = n.getSecurityOptions();
                    hasAdmin = n.isAdmin();
                    allowRemote = settings.allowUnpair;
                    allowDirect = settings.allowAdminUnpair;
                } else {
                    hasAdmin = false;
                    allowDirect = false;
                    allowRemote = true;
                }
                // An admin with allowAdminUnpair unpairs directly through the queue. An admin
                // without allowUnpair is sent to RoleScreen. Everyone else gets UnpairPage
                // anchored at the row.
                if (hasAdmin && allowDirect) {
                    UnpairTask task = new UnpairTask(selected, item);
                    boolean startNow;
                    // The queue is changed under its own lock. Only the task that brings the size
                    // to 1 starts here; tasks added while others are queued are not started by
                    // this branch.
                    synchronized (unpairQueue) {
                        unpairQueue.add(task);
                        startNow = unpairQueue.size() == 1;
                        Log2.info(this + "startUnpairDirect m_unpairs.size=" + unpairQueue.size() + " doit=" + startNow + " device=" + selected);
                    }
                    if (startNow) {
                        task.startUnpair();
                    }
                } else if (hasAdmin && !allowRemote) {
                    RoleScreen.show(Casa.instance);
                } else {
                    ViewGroup target = item.container;
                    selectedItem = item;
                    dismissMenu();
                    Rect size = createRect(320, 440);
                    String via = UI.previousNetworkName;
                    Popover page = newPopover(UnpairPage.class.getName(), this, target, size);
                    UI.openPage(page, "unpairPage", true, true);
                    UnpairPage unpairPage = (UnpairPage) page;
                    unpairPage.device = selected;
                    unpairPage.bluetoothConnector = Casa.instance.bluetoothConnector;
                }
                selectedItem = null;
                return;
            }
            // Replacement again requires an admin pairing network that is not read-only. The
            // choice goes through the trust warning to ActionConfirmListener.
            if (view.getId() == veldenia.sylvania.R.string.btn_replaceWithThisDevice) {
                if (item != null && bluetooth != null) {
                    Network2 unit = pairingUnit;
                    if (unit != null && unit.isAdmin() && !pairingUnit.domain.readOnly) {
                        showTrustWarning(Casa.instance, selected,
                                new ActionConfirmListener(this, selected, item), pairingUnit);
                    }
                }
                return;
            }
            if (view.getId() == veldenia.sylvania.R.string.btn_ignore) {
                Domain domain = Casa.instance.domain;
                // The hex form of the address is added under the set's lock, saved, and announced
                // with event 33. A device already ignored or without an address is only rebound.
                if (selected.getAddress2() != null && !domain.isIgnored(selected)) {
                    synchronized (domain.ignoredDevices) {
                        domain.ignoredDevices.add(selected.getAddress2().toHex());
                    }
                    domain.saveIgnoredDevices();
                    domain.dispatch(33, selected);
                }
                item.bind(selected, true);
                if (targetFixture != null) {
                    item.updateUnit(targetFixture);
                }
                return;
            }
            if (view.getId() == veldenia.sylvania.R.string.btn_updateFirmware) {
                openUpdatePage(selected, null, selected.getFirmwareGrade(), item, false, false, false);
                return;
            }
            if (view.getId() == veldenia.sylvania.R.string.btn_updateFirmwareAddon) {
                openUpdatePage(selected, null, selected.getFirmwareGrade(), item, false, true, false);
                return;
            }
            if (view.getId() == veldenia.sylvania.R.string.btn_updateFirmwareVendor) {
                openUpdatePage(selected, null, selected.getFirmwareGrade(), item, false, false, true);
                return;
            }
            if (view.getId() == veldenia.sylvania.R.string.btn_changeProfile) {
                String via = UI.previousNetworkName;
                Popover page = newPopover(AppearancePage.class.getName(), parentPopover, null, null);
                UI.openPage(page, "AppearanceSelectionPage", true, true);
                ((AppearancePage) page).setItems(null,
                        veldenia.sylvania.R.string.fixture_selectProfile, selected.getFixture().getVariantIds(),
                        new AppearancePage.ItemSelectionListener()
                        {
                            @Override
                            public void onItemSelected(FixtureInfo info)
                            {
                                Log2.info(this + "update configuration from fixture " + info);
                                openUpdatePage(selected, info, selected.getFirmwareGrade(), item, false, false, false);
                            }
                        }, true);
                return;
            }
            if (view.getId() == veldenia.sylvania.R.string.btn_identifyDevice) {
                // A paired device with an admin network is first set to full level (0xFF) through
                // its network's controller.
                Unit target = selected.getUnit();
                if (target != null && target.controller.controller != null
                        && selected.getNetwork() != null && selected.getNetwork().isAdmin()) {
                    target.controller.controller.setLevel(1f, target);
                }
                LampBlinker blinker = new LampBlinker(Casa.instance, selected);
                // A connected device is asked to identify itself, and the blinker is driven by
                // that call's result. Otherwise the blinker is prepared, starts at level 0 and
                // toggles on its own timer, created only once per blinker.
                if (BluetoothConnector.isConnected(selected)) {
                    BluetoothConnector.identify(selected, 60, new CallbackAdapter(blinker));
                } else {
                    blinker.prepare();
                    blinker.setLevel(0.0f);
                    if (blinker.timer == null) {
                        blinker.timer = new Timer();
                        blinker.blinkTask = new FadeToggleTask(blinker);
                        // blink period follows the network's fade time
                        int period = 1300;
                        Network2 unit = selected.getNetwork();
                        if (unit != null) {
                            NetworkSettings settings = unit.getSettings();
                            if (settings != null) {
                                AccessRight fade = settings.control;
                                if (fade != null) {
                                    double fadeTime = fade.fadeout;
                                    // Example: a fadeout of 50 gives (0.5 + 0.5) × 1000 = 1000 ms.
                                    // Without network settings or an access right the period stays
                                    // 1300 ms.
                                    period = (int) Math.round((fadeTime / 100.0 + 0.5) * 1000.0);
                                }
                            }
                        }
                        // The connection is checked again, so a device that connected meanwhile is
                        // not blinked by the timer.
                        if (!BluetoothConnector.isConnected(selected)) {
                            blinker.timer.schedule(blinker.blinkTask, 0L, period);
                        }
                    }
                }
                return;
            }
            if (view.getId() == veldenia.sylvania.R.string.btn_changeToRegularFirmware
                    || view.getId() == veldenia.sylvania.R.string.btn_changeToExtendedFirmware) {
                FirmwareGrade current = selected.getFirmwareGrade();
                // The update target is the other grade: extended devices go to regular, and every
                // other grade goes to extended.
                FirmwareGrade other = current == FirmwareGrade.FirmwareGradeExtended
                        ? FirmwareGrade.FirmwareGradeRegular : FirmwareGrade.FirmwareGradeExtended;
                openUpdatePage(selected, null, other, item, false, false, false);
                return;
            }
            if (view.getId() == veldenia.sylvania.R.string.feedback_diagnostics) {
                Unit target = selected.getUnit();
                // Devices without a unit open the generic info page. Devices with a unit open the
                // unit diagnostics page, titled with the unit's name.
                if (target == null) {
                    String via = UI.previousNetworkName;
                    Popover detailPopup = newPopover(DeviceInfoFragment.class.getName(),
                            parentPopover, null, null);
                    UI.openPage(detailPopup, "InfoPage", true, true);
                    ((DeviceInfoFragment) detailPopup).setDevice(selected);
                } else {
                    String via = UI.previousNetworkName;
                    Popover detailPopup = newPopover(DaliDevicePage.class.getName(),
                            parentPopover, null, null);
                    UI.openPage(detailPopup, "DiagnosticsPage", true, true);
                    DaliDevicePage page = (DaliDevicePage) detailPopup;
                    page.setDevice(target.getDevice());
                    page.unit = target;
                    page.title = target.name();
                }
                return;
            }
        }

        if (view.getId() == veldenia.sylvania.R.string.btn_findNewLights) {
            GatewayViewHolder gatewayItem = selectedGateway;
            if (gatewayItem != null) {
                HueGateway gateway = gatewayItem.lamp;
                if (gateway != null) {
                    try {
                        // baseUrl must end with a slash, because "api/" is appended directly. The
                        // POST's response is ignored, and the connection is closed right after the
                        // request starts.
                        String baseUrl = gateway.baseUrl + "api/"
                                + gateway.network.hueUsername + "/lights";
                        CloudRequest request = new CloudRequest(new URL(baseUrl), null);
                        request.ignoreResponse = true;
                        request.method = "POST";
                        request.start();
                        request.disconnect();
                    } catch (Exception error) {
                        Log2.error(gateway + "findNewLights " + error, error);
                    }
                    // The toast is shown even when the request failed, since the error is only
                    // logged.
                    Toast.makeText(Casa.instance,
                            veldenia.sylvania.R.string.devices_findingNewLights, Toast.LENGTH_LONG).show();
                }
            }
            return;
        }
        if (view.getId() == veldenia.sylvania.R.string.btn_pairGateway) {
            GatewayViewHolder gatewayItem = selectedGateway;
            if (gatewayItem != null && gatewayItem.lamp != null) {
                Rect size = createRect(320, 400);
                Network2 unit = pairingUnit;
                // With a pairing network, the admin role is requested first and RolePairCallback
                // opens the page with the prepared size. Without one, HueGatewayPage opens at once
                // at the gateway row, with no network.
                if (unit != null) {
                    unit.requestRole(AccessRole.RoleAdmin,
                            new RolePairCallback(this, gatewayItem, size));
                } else {
                    ViewGroup target = gatewayItem.container;
                    String via = UI.previousNetworkName;
                    Popover page = newPopover(HueGatewayPage.class.getName(), this, target, size);
                    UI.openPage(page, "HueGatewayPage", true, true);
                    ((HueGatewayPage) page).setGateway(gatewayItem.lamp, null);
                }
            }
            return;
        }
        if (view.getId() == veldenia.sylvania.R.string.btn_unpairGateway) {
            GatewayViewHolder gatewayItem = selectedGateway;
            if (gatewayItem != null) {
                HueGateway gateway = gatewayItem.lamp;
                if (gateway != null) {
                    // Gateways without a network are not unpaired. Otherwise the admin role is
                    // requested and GatewayUnpairCallback gets the network, row and gateway.
                    Network2 unit = gateway.network;
                    if (unit != null) {
                        unit.requestRole(AccessRole.RoleAdmin,
                                new GatewayUnpairCallback(unit, gatewayItem, gateway));
                    }
                }
            }
        }
    }

    /**
     * Builds the help dialog from icon rows. The two gateway rows appear only when gateways are
     * shown and no pairing session is active.
     */
    @Override
    public void showHelp()
    {
        HelpDialog dialog = HelpDialog.create(Casa.instance, parentPopover);
        LightingColorFilter filter = UiUtils.highlightFilter;
        dialog.addIconRow(veldenia.sylvania.R.drawable.icon_bluetooth, veldenia.sylvania.R.string.help_devices_lamps1, filter);
        dialog.addIconRow(veldenia.sylvania.R.drawable.icon_bluetooth, veldenia.sylvania.R.string.help_devices_lamps2, filter);
        dialog.addIconRow(veldenia.sylvania.R.drawable.icon_update, veldenia.sylvania.R.string.help_devices_update, filter);
        dialog.addIconRow(veldenia.sylvania.R.drawable.icon_transfer, veldenia.sylvania.R.string.help_devices_transfer, filter);
        if (!Casa.instance.domain.hideGateways() && pairingSession == null) {
            dialog.addIconRow(veldenia.sylvania.R.drawable.icon_wlan, veldenia.sylvania.R.string.help_devices_hue1, filter);
            dialog.addIconRow(veldenia.sylvania.R.drawable.icon_wlan, veldenia.sylvania.R.string.help_devices_hue2, filter);
        }
        dialog.addIconRow(veldenia.sylvania.R.drawable.icon_cloud, veldenia.sylvania.R.string.help_devices_cloud, filter);
        dialog.show(Casa.instance.getSupportFragmentManager(), "FixturePageHelp");
    }

    /**
     * Called when a menu closes. It releases the selected device from busyDevices, deselects the
     * device and gateway rows, and clears both selections.
     */
    @Override
    public void onDestroyOptionsMenu()
    {
        Log2.info(this + " onDestroyOptionsMenu");
        if (selectedItem != null) {
            if (selectedItem.device != null) {
                busyDevices.remove(selectedItem.device);
            }
            if (selectedItem.container != null) {
                selectedItem.container.setSelected(false);
            }
            selectedItem = null;
        }
        if (selectedGateway != null) {
            if (selectedGateway.container != null) {
                selectedGateway.container.setSelected(false);
            }
            selectedGateway = null;
        }
    }

    /**
     * One refresh tick. It rebinds the rows, reloads when dirty, updates the version text, and
     * refreshes the action bar only while the activity is visible. A tick arriving after onStop
     * cleared the timer does nothing. Any Throwable is logged and not rethrown, and refreshRunning
     * is cleared in every case.
     */
    @Override
    public void run()
    {
        try {
            if (refreshTimer == null) {
                Log2.info(this + "timer thread still running");
                return;
            }
            refreshViews();
            if (devicesDirty) {
                reloadDevices();
            }
            updateStatusText();
            if (!Casa.instance.isHidden()) {
                updateActionBar();
            }
        } catch (Throwable failure) {
            Log2.error(this + " run: " + failure, failure);
        } finally {
            refreshRunning = false;
        }
    }

    /**
     * Unregisters from the domain again in case the page is destroyed without a prior onStop.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Casa.instance.domain.removeListener(this);
    }

    /**
     * Measures row 0 built by the list's adapter, with no size constraint. Returns 0 when there is
     * no adapter or no rows, and the caller keeps 0 and measures again next time. With
     * LampAdapter, building row 0 may create and register a holder.
     */
    public static int measureFirstItemHeight(ListView list)
    {
        int itemH = 0;
        ListAdapter adapter = list.getAdapter();
        if (adapter == null) {
            return itemH;
        }
        int count = adapter.getCount();
        if (count == 0) {
            return itemH;
        }
        View item = adapter.getView(0, null, list);
        item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        itemH = item.getMeasuredHeight();
        return itemH;
    }

    /**
     * Refreshes the action bar only when the base class reports that navigation changed.
     */
    @Override
    public boolean updateNavigation(boolean state)
    {
        if (super.updateNavigation(state)) {
            updateActionBar();
            return true;
        }
        return false;
    }

    /**
     * Rebinds a shown row to the lost device and releases it from busyDevices.
     */
    @Override
    public void onDeviceLost(Device device)
    {
        DeviceViewHolder item = findItem(device);
        if (item != null) {
            item.bind(device, false);
        }
        busyDevices.remove(device);
    }

    /**
     * Marks the page dirty only for listed devices. A null device only refreshes the version text.
     */
    @Override
    public void onDeviceChanged(Device device)
    {
        if (deviceList.contains(device)) {
            devicesDirty = true;
        }
        if (device == null) {
            updateStatusText();
        }
    }

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle state)
    {
        Log2.info(this + "onCreateView");
        return inflater.inflate(veldenia.sylvania.R.layout.device_page, container, false);
    }

    /**
     * An unknown device marks the list dirty so the next tick reloads it. A known one is rebound
     * in place and shows the replacement unit when there is one. Either way it is released from
     * busyDevices.
     */
    @Override
    public void onDeviceFound(Device device)
    {
        DeviceViewHolder item = findItem(device);
        if (item == null) {
            devicesDirty = true;
        } else {
            item.bind(device, false);
            if (targetFixture != null) {
                item.updateUnit(targetFixture);
            }
        }
        busyDevices.remove(device);
    }

    /**
     * Rows at half alpha or below are treated as disabled and ignore taps.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long index)
    {
        if (view != null && view.getAlpha() > 0.5f) {
            onClick(view);
        }
    }

    /**
     * Forwards units whose device is connectable to onDeviceFound, which also releases that device
     * from busyDevices.
     */
    @Override
    public void onUnitChanged(Unit unit)
    {
        if (unit != null && unit.getDevice() != null && unit.getDevice().isConnectable()) {
            onDeviceFound(unit.getDevice());
        }
    }

    @Override
    public void onFixtureInfoChanged(FixtureInfo unit)
    {
        devicesDirty = true;
    }

    @Override
    public void onDomainChanged(Domain _domain)
    {
        updateStatusText();
    }

    /**
     * Adapter over a snapshot of deviceList that reuses holders from deviceItems. Its observers
     * are never stored, so refreshes go through setAdapter and invalidateViews.
     */
    public class LampAdapter extends BaseAdapter
    {
        public int itemHeight;
        public final List<Device> items = new ArrayList<>();

        @Override
        @SuppressLint("InflateParams")
        public View getView(int position, View view, ViewGroup parent)
        {
            Device device = items.get(position);
            // The holder comes from the recycled view first and then from findItem. Only when
            // neither has one is a new row inflated and registered in deviceItems.
            DeviceViewHolder match = DeviceViewHolder.fromView(view);
            if (match == null) {
                match = findItem(device);
            }
            ViewGroup container;
            if (match == null) {
                container = (ViewGroup) Casa.instance.getLayoutInflater().inflate(veldenia.sylvania.R.layout.item, null);
                DeviceViewHolder created = new DeviceViewHolder(Casa.instance, device, container);
                deviceItems.add(created);
            } else {
                container = match.container;
                match.bind(device, false);
                Unit target = targetFixture;
                if (target != null)
                    match.updateUnit(target);
            }
            return container;
        }

        @Override
        public boolean areAllItemsEnabled()
        {
            return false;
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0L;
        }

        @Override
        public int getItemViewType(int position)
        {
            return 0;
        }

        @Override
        public int getViewTypeCount()
        {
            return 1;
        }

        @Override
        public boolean hasStableIds()
        {
            return false;
        }

        /**
         * Always false, so the list never switches to an empty view. reloadDevices hides the list
         * itself when there are no devices.
         */
        @Override
        public boolean isEmpty()
        {
            return false;
        }

        @Override
        public boolean isEnabled(int position)
        {
            return true;
        }

        /**
         * Copies deviceList into items before notifying, so getView reads only this snapshot until
         * the next invalidation. A size change starts a LampSizer to resize the list.
         */
        @Override
        public void notifyDataSetInvalidated()
        {
            int oldSize = items.size();
            items.clear();
            items.addAll(deviceList);
            super.notifyDataSetInvalidated();
            notifyDataSetChanged();
            if (items.size() != oldSize) {
                new Thread(new LampSizer()).start();
            }
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer)
        {
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer)
        {
        }

        // resizes the lamp list on the UI thread after its content changed
        public class LampSizer implements Runnable
        {
            /**
             * False on the first run, which happens on a new thread and only reposts to the UI
             * thread. True on the second run, which measures and sizes the list there. itemHeight
             * is measured once and reused until it is nonzero.
             */
            public boolean sizeRequested;

            @Override
            public void run()
            {
                if (sizeRequested) {
                    if (itemHeight == 0) {
                        itemHeight = measureFirstItemHeight(lampList);
                        ErrorLog.appendAndLog(new StringBuilder().append(this).append(" itemH "), itemHeight);
                    }
                    setListHeight(lampList, itemHeight);
                } else {
                    sizeRequested = true;
                    Casa.instance.runOnUiThread(this);
                }
            }
        }
    }

    /**
     * Same scheme as LampAdapter for gateways. Holders are matched by gateway identity only.
     */
    public class GatewayAdapter extends BaseAdapter
    {
        public int itemHeight;
        public final List<HueGateway> gateways = new ArrayList<>();

        @Override
        @SuppressLint("InflateParams")
        public View getView(int position, View view, ViewGroup parent)
        {
            HueGateway gateway = gateways.get(position);
            // A recycled view's holder is preferred. Otherwise the first holder in gatewayItems
            // for the same gateway object is reused.
            GatewayViewHolder match = GatewayViewHolder.fromView(view);
            if (match == null) {
                for (GatewayViewHolder matching : gatewayItems) {
                    if (matching.lamp == gateway) {
                        match = matching;
                        break;
                    }
                }
            }
            ViewGroup container;
            if (match == null) {
                container = (ViewGroup) Casa.instance.getLayoutInflater().inflate(veldenia.sylvania.R.layout.hue_item, null);
                GatewayViewHolder created = new GatewayViewHolder(Casa.instance, gateway, container);
                gatewayItems.add(created);
            } else {
                container = match.container;
                match.bind(gateway);
            }
            return container;
        }

        @Override
        public boolean areAllItemsEnabled()
        {
            return false;
        }

        @Override
        public int getCount()
        {
            return gateways.size();
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0L;
        }

        @Override
        public int getItemViewType(int position)
        {
            return 0;
        }

        @Override
        public int getViewTypeCount()
        {
            return 1;
        }

        @Override
        public boolean hasStableIds()
        {
            return false;
        }

        @Override
        public boolean isEmpty()
        {
            return false;
        }

        @Override
        public boolean isEnabled(int position)
        {
            return true;
        }

        /**
         * Copies gatewayItemsSource into the snapshot before notifying. A size change starts a
         * GatewaySizer.
         */
        @Override
        public void notifyDataSetInvalidated()
        {
            int oldSize = gateways.size();
            gateways.clear();
            gateways.addAll(gatewayItemsSource);
            super.notifyDataSetInvalidated();
            notifyDataSetChanged();
            if (oldSize != gateways.size()) {
                new Thread(new GatewaySizer()).start();
            }
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer)
        {
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer)
        {
        }

        // resizes the gateway list on the UI thread after its content changed
        public class GatewaySizer implements Runnable
        {
            /**
             * Same two-step run as LampSizer: the first call reposts to the UI thread, the second
             * measures the gateway list and sizes it.
             */
            public boolean sizeRequested;

            @Override
            public void run()
            {
                if (sizeRequested) {
                    if (itemHeight == 0) {
                        itemHeight = measureFirstItemHeight(gatewayList);
                    }
                    setListHeight(gatewayList, itemHeight);
                } else {
                    sizeRequested = true;
                    Casa.instance.runOnUiThread(this);
                }
            }
        }
    }
}
