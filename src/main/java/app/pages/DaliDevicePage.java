/*
 * Lists the DALI devices on one unit's bus as parameter rows and keeps them current while a
 * memory-read scan runs. addAddressParameter clears old rows, adds the address row, starts a
 * scanner on an online bus and loads the known devices. Scanner callbacks feed device data into
 * rows through onDeviceText. When a session ends, rows above the last address read are dropped,
 * the bus is stamped with the scan time, and after the first pass one limited second pass starts.
 * stopScanning, run on back and on destroy, drops the unit so that later callbacks return early.
 */
package app.pages;

import android.annotation.SuppressLint;
import android.view.View;

import app.control.Unit;
import app.control.Registry;
import app.control.TimeFormat;
import app.control.UnitAddress;
import app.core.pages.SiteRoleController;
import app.dali.device.DaliBus;
import app.dali.device.DaliDevice;
import app.dali.device.DeviceListener;
import app.dali.device.MemoryReadController;
import app.util.Log2;
import app.util.UiUtils;
import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

/**
 * Detail view for a single DALI bus, listing all DALI devices visible on that bus.
 * Handles the back / scan / identify / clear actions.
 */
public class DaliDevicePage extends DeviceInfoFragment implements DeviceListener {

    public Unit unit;
    public MemoryReadController scanner;
    public boolean scanRunning;

    @Override
    public void addAddressParameter() {
        if (unit == null) {
            return;
        }
        // Removes the serial rows, the DALI.A rows and the unaddressed-gear row before rebuilding.
        clearPending(true, true);
        DaliBus bus = unit.getDaliDevice();
        UnitAddress address = unit.address;
        String addrLabel = address != null ? address.toDisplayString() : null;
        addParameter("address", "Unit Address", addrLabel, 0,
                new DiagnosticMenuListener(this, bus));
        buildDeviceParameters();
        // Without a bus, neither a scan nor the device list is attempted.
        if (bus == null) {
            return;
        }
        if (bus.isOnline()) {
            MemoryReadController scanner = new MemoryReadController(bus);
            this.scanner = scanner;
            scanner.callback = this;
            // ioActive marks the first pass. onSessionDone starts a second pass only while it is
            // true, and clears it when doing so.
            scanner.ioActive = true;
            setSyncing(true);
            this.scanner.start(bus);
        }
        loadDevices();
    }

    @Override
    public void onMemoryBank(DaliDevice device, int dataLength, byte[] data) {
        if (device == null) {
            return;
        }
        // A length of 0 means identity data arrived; any other length is passed to the device as a
        // failed read.
        if (dataLength == 0) {
            DaliDevice updated = DaliBus.updateIdentity(device, data, this);
            // If the identity update yields a different device object, the old device's status row
            // is refreshed and its status copied over, so the model row below goes to the
            // replacement.
            if (updated != device) {
                onDeviceText(device, "status", device.getStatusValue(), null);
                // carry the status over to the replacing device
                updated.setStatus(device.status);
                device = updated;
            }
            onDeviceText(device, "model", device.model, null);
        } else {
            device.onReadFailed(dataLength, data);
        }
    }

    @SuppressWarnings("unchecked")
    public final void loadDevices() {
        if (unit == null) {
            return;
        }
        DaliBus bus = unit.getDaliDevice();
        updateUnaddressedGear(bus, false);
        if (bus == null || bus.deviceCount() == 0) {
            return;
        }
        // refreshPending is held true while rows are added and then restored, followed by one
        // scheduleRefresh for the whole batch.
        boolean savedPend = refreshPending;
        refreshPending = true;
        for (DaliDevice active : (ArrayList<DaliDevice>) (ArrayList) bus.listActiveDevices()) {
            onDeviceText(active, "status", active.status, null);
        }
        // Rows are keyed "busKey:address". Addresses above 63 show N/A. Otherwise the row shows
        // MISSING when the bus also has an active device at that address and OFFLINE when it does
        // not, with the address text in brackets.
        for (DaliDevice device : (ArrayList<DaliDevice>) (ArrayList) bus.findPresentDevices()) {
            int address = device.address;
            DaliDevice active = device.bus.findActiveDevice(address);
            String description = device.describe();
            Locale locale = Locale.US;
            addParameter(String.format(locale, "%s:%d", device.getBusKey(), Integer.valueOf(address)),
                    String.format(locale, "DALI device {%s}", description),
                    address > 63 ? "N/A" : String.format(locale, "%s(%s)", active != null ? "MISSING" : "OFFLINE", device.getAddressText()), 0,
                    new DeviceRowClickListener(this, device));
        }
        refreshPending = savedPend;
        scheduleRefresh();
    }

    public final void openDetails(DaliDevice device) {
        String msg;
        // The scanner is aborted only when the bus is online, no scan is marked running and the
        // device has a read state; in every other case the details open with just a log line.
        if (scanner != null && unit != null && unit.getDaliDevice() != null && unit.getDaliDevice().isOnline()) {
            if (!scanRunning && device.getReadState() != null) {
                scanner.abort();
            } else {
                msg = "Opening DALIDevicePage with scanning process running at the same time";
                Log2.debug(msg);
            }
        } else {
            msg = "Opening DALIDevicePage view in the offline mode";
            Log2.debug(msg);
        }
        // The popover is opened first and only then given the device, the unit's device, the title
        // and the row style.
        Popover fragment = Popover.newPopover(
                SiteRoleController.class.getName(), this.parentPopover, null, null);
        UI.openPage(fragment, "DALIDevicePage", true, true);
        // The cast relies on newPopover creating an instance of the named SiteRoleController
        // class.
        SiteRoleController page = (SiteRoleController) fragment;
        page.device = device;
        page.setDevice(device.getUnit().getOrCreateDevice());
        page.title = "DALI details";
        page.rowStyle = 0;
    }

    @Override
    public void onSessionDone(Object session) {
        // Callbacks from any other session are ignored, as are callbacks that arrive after
        // stopScanning has dropped the unit.
        if (session != scanner || unit == null) {
            return;
        }
        setSyncing(false);
        int maxAddress = scanner.lastAddress;
        boolean savedPend = refreshPending;
        refreshPending = true;
        // Example: with lastAddress 12, active devices at 13 and above are removed, found ones are
        // kept, and the second pass then runs with addressLimit 12.
        removeDevicesFrom(maxAddress + 1, true);
        clearPending(true, true);
        loadDevices();
        DaliBus bus = unit.getDaliDevice();
        if (bus != null) {
            long nowMillis = System.currentTimeMillis();
            bus.setProperty(nowMillis, "_scan_ts");
            String timeStr = TimeFormat.format(nowMillis);
            bus.setProperty(timeStr, "_scan_time");
        }
        refreshPending = savedPend;
        scheduleRefresh();
        // The second pass starts only if the bus is still online and this was the first pass;
        // clearing ioActive prevents a third pass.
        if (bus == null || !bus.isOnline() || !scanner.ioActive) {
            return;
        }
        scanner.addressLimit = maxAddress;
        scanner.ioActive = false;
        scanner.start(bus);
    }

    @SuppressWarnings("unchecked")
    public final void removeDevicesFrom(int minAddr, boolean keepFound) {
        if (unit == null) {
            return;
        }
        DaliBus bus = unit.getDaliDevice();
        if (bus == null) {
            return;
        }
        for (DaliDevice active : (ArrayList<DaliDevice>) (ArrayList) bus.listActiveDevices()) {
            if (active.address < minAddr) {
                continue;
            }
            bus.removeDevice(active);
            removeParameter(active.key);
        }
        if (keepFound) {
            return;
        }
        for (DaliDevice found : (ArrayList<DaliDevice>) (ArrayList) bus.findPresentDevices()) {
            bus.removeDevice(found);
            removeParameter(found.key);
        }
    }

    @Override
    public void onDeviceOffline(DaliDevice device) {
        setSyncing(false);
        String type = unit != null && unit.fixtureType != null ? unit.fixtureType.model : null;
        // The error row is added only for units whose fixture type model starts with "DALI".
        if (type != null && type.startsWith("DALI")) {
            onDeviceText(device, "err", device.getAddressText(), null);
        }
    }

    public final void updateUnaddressedGear(DaliBus bus, boolean force) {
        if (bus == null) {
            return;
        }
        // Shows yes when the bus has the property and no when force is set without it; otherwise
        // the row is removed.
        boolean found = bus.hasProperty("unaddressed_gear");
        if (found || force) {
            addLocalizedParameterWithAction(
                    "unaddressed_gear",
                    UiUtils.getString(Casa.instance, found ? veldenia.sylvania.R.string.btn_yes : veldenia.sylvania.R.string.btn_no),
                    8, null);
        } else {
            removeParameter("unaddressed_gear");
        }
    }

    @SuppressLint("ResourceType")
    @Override
    public void onClick(View view) {
        if (view.getTag() == "back") {
            // stopScanning runs before the base handler, so the scanner is stopped and the unit
            // committed as the page closes.
            stopScanning();
            super.onClick(view);
            return;
        }
        // There is no return after the identify command is queued, so the click also reaches the
        // later checks and the base handler.
        if (view.getId() == veldenia.sylvania.R.string.btn_identifyDevice) {
            DaliBus bus = unit.getDaliDevice();
            if (bus != null) {
                bus.queueAddressCommand((byte) 255);
            }
        }
        // Removes every row and device, empties the unit's registry cache, marks the registry
        // dirty and due for sync, and commits it.
        if (view.getId() == veldenia.sylvania.R.string.btn_clearMode) {
            clearPending(true, true);
            removeDevicesFrom(0, false);
            Registry registry = unit.getUnitDetails();
            registry.cache.clear();
            registry.dirty = true;
            registry.needsSync = true;
            registry.commit();
            return;
        }
        if (view.getId() == veldenia.sylvania.R.string.scan_devices) {
            // The confirmation appears only when a scanner exists; ScanConfirmListener handles the
            // OK choice.
            if (scanner != null) {
                UiUtils.showAlert(Casa.instance, "DALIscan", "DALI scan", "Full scan of DALI devices will be performed.\n\nAll addressed devices on the DALI interface will be detected and all supported standard and vendor-specific details read.\n\nIt takes some time to complete.\nThe Details view can be closed.", veldenia.sylvania.R.string.btn_ok, new ScanConfirmListener(this), veldenia.sylvania.R.string.btn_no, null);
            }
            return;
        }
        Object tag = view.getTag();
        boolean nullCheck = tag instanceof Object[];
        super.onClick(view);
    }

    @Override
    public void onDeviceText(DaliDevice device, String type, Object value, String extra) {
        Log2.debug("dataUpdate: " + type + " = " + value);
        if (type == null || device == null) {
            return;
        }
        if (Objects.equals(type, "unaddressed_gear")) {
            updateUnaddressedGear(device.bus, false);
            return;
        }
        // Devices with neither a serial number nor a status get no row.
        if (device.getSerialNumber() == 0L && device.status == null) {
            return;
        }
        // All identity-related types redraw the same row, keyed by device.key.
        if (Objects.equals(type, "status") || Objects.equals(type, "address") || Objects.equals(type, "model") || Objects.equals(type, "serial") || Objects.equals(type, "ODM")) {
            String fmt = String.format(Locale.US, "DALI %s: %s", device.getAddressText(), device.getModelText());
            Object status = device.status;
            // Reaching here with no status means the serial is non-zero. An addressed device then
            // shows OFFLINE when missing and "-" otherwise, and an unaddressed one shows N/A.
            if (status == null) {
                if (device.isAddressed()) {
                    status = device.isMissing() && device.getSerialNumber() != 0L ? "OFFLINE" : "-";
                } else {
                    status = "N/A";
                }
            }
            addParameter(device.key, fmt, status, 2, new DeviceRowClickListener(this, device));
        } else if (Objects.equals(type, "err")) {
            if (!device.bus.isOnline()) {
                return;
            }
            addParameterWithLabel("err", "DALI Read Error, address", value);
        }
    }

    @Override
    public void onDeviceValue(DaliDevice device, String str, Object value) {
        onDeviceText(device, str, value, null);
    }

    @Override
    public void onStop() {
        super.onStop();
        setSyncing(false);
    }

    @Override
    public void onDeviceDone(DaliDevice device) {
        scheduleRefresh();
    }

    /**
     * Each flag removes the rows whose keys start with its prefix; the unaddressed-gear row is
     * removed in every case.
     */
    public final void clearPending(boolean removeSerial, boolean removeDali) {
        if (removeSerial) {
            removeParametersWithPrefix("SERIAL.");
        }
        if (removeDali) {
            removeParametersWithPrefix("DALI.A");
        }
        removeParameter("unaddressed_gear");
    }

    public final void stopScanning() {
        if (scanner != null && !scanRunning) {
            scanner.abort();
        }
        if (unit != null) {
            // Committing and then dropping the unit makes later scan callbacks and loads return
            // early.
            unit.getUnitDetails().commit();
            unit = null;
        }
        setSyncing(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopScanning();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(super.toString());
        builder.append('{');
        String unitName = unit != null ? unit.name() : "null";
        builder.append(unitName);
        builder.append("} ");
        return builder.toString();
    }
}
