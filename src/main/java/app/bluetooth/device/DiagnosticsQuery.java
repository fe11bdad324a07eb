package app.bluetooth.device;

import app.cloud.request.ResultCallback;
import app.cloud.request.ResultCode;
import app.control.Network2;
import app.control.Unit;
import app.core.bluetooth.Device;
import app.util.Log2;
import app.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects a network's diagnostics for a feedback report: the gateway link's runtime and, for
 * each unit, its state and its device's diagnostics with the status read from the devices seen
 * nearby (one read after the other). The callback gets ResultOk and the JSON object:
 * {"network", "runtime", "units": [{"id", "name", "online", "state", "device", "status"}]}.
 */
public class DiagnosticsQuery {
    public final Network2 network;
    public final ResultCallback callback;
    /** The units to describe; set before start. */
    public List<Unit> units = new ArrayList<>();
    public final JSONArray entries = new JSONArray();
    public int index;

    public DiagnosticsQuery(Network2 network, ResultCallback callback) {
        this.network = network;
        this.callback = callback;
    }

    public void start() {
        index = 0;
        next();
    }

    /** Describes the next unit; its status is read first when its device is nearby. */
    public void next() {
        if (index >= units.size()) {
            finish();
            return;
        }
        final Unit unit = units.get(index++);
        final JSONObject entry = new JSONObject();
        try {
            entry.put("id", unit.deviceId);
            entry.put("name", unit.name());
            entry.put("online", unit.online);
            entry.put("state", unit.state != null ? unit.state.serialize() : "");
        } catch (JSONException e) {
            Log2.error(this + " unit " + e, e);
        }
        entries.put(entry);
        Device device = unit.device;
        if (!(device instanceof BtDevice) || !device.hasDevice()) {
            next();
            return;
        }
        final BtDevice btDevice = (BtDevice) device;
        try {
            entry.put("device", btDevice.buildDiagnostics());
        } catch (JSONException e) {
            Log2.error(this + " device " + e, e);
        }
        ReadCharacteristicRequest request = new ReadCharacteristicRequest(btDevice, btDevice);
        request.callback = new RequestCompletion(btDevice, request, value -> {
            try {
                entry.put("status", value != null ? UiUtils.toHex(value) : JSONObject.NULL);
            } catch (JSONException e) {
                Log2.error(this + " status " + e, e);
            }
            next();
        });
        request.timeoutMillis = 15000L;
        btDevice.enqueueAction(request);
    }

    public void finish() {
        JSONObject result = new JSONObject();
        try {
            result.put("network", network.name);
            result.put("runtime", network.controller.getRuntime());
            result.put("units", entries);
        } catch (JSONException e) {
            Log2.error(this + " finish " + e, e);
        }
        if (callback != null) {
            callback.onResult(ResultCode.ResultOk, result);
        }
    }
}
