package app.gateway;

import app.bluetooth.device.BooleanCallback;
import app.bluetooth.device.PendingChange;
import app.control.Network2;
import app.control.Scene;
import app.control.Unit;
import app.control.ValueRef;

import java.util.ArrayList;
import java.util.List;

/**
 * The connection a network's units are controlled through (BluetoothGateway). Unit states wait in
 * pendingChanges, at most one per unit, until the gateway flushes them.
 */
public abstract class GatewayBase {
    public final Network2 network;
    /** Guarded by its own monitor. */
    public final List<PendingChange> pendingChanges = new ArrayList<>();

    public GatewayBase(Network2 network) {
        this.network = network;
    }

    /** The queued changes, oldest first; the queue is empty afterwards. */
    public List<PendingChange> takePendingChanges() {
        synchronized (pendingChanges) {
            List<PendingChange> changes = new ArrayList<>(pendingChanges);
            pendingChanges.clear();
            return changes;
        }
    }

    /** Callbacks of runWhenReady waiting for onDeviceReady; guarded by itself. */
    public final List<BooleanCallback> readyCallbacks = new ArrayList<>();

    /** Runs the callback with true once the link's device is ready (onDeviceReady). */
    public void runWhenReady(BooleanCallback callback) {
        synchronized (readyCallbacks) {
            readyCallbacks.add(callback);
        }
    }

    /** The link's device is connected and may take commands: waiting callbacks run. */
    public void onDeviceReady() {
        List<BooleanCallback> ready;
        synchronized (readyCallbacks) {
            ready = new ArrayList<>(readyCallbacks);
            readyCallbacks.clear();
        }
        for (BooleanCallback callback : ready) {
            callback.onResult(true);
        }
    }

    /** The units this gateway reaches. */
    public abstract List<Unit> getAttachedUnits();

    /** The attached units that can be controlled now. */
    public abstract List<Unit> getReadyUnits();

    /** Queues the unit's new value (and the scene it comes from) for the next flush. */
    public abstract void updateUnitState(Unit unit, ValueRef valueRef, Scene scene);

    /** Queues the changes again, e.g. after a reconnect. */
    public abstract void restoreStates(List<PendingChange> changes);

    public abstract boolean isRecentlyConnected();

    public abstract void checkConnectionState();

    /** The state is sent again at the next chance. */
    public abstract void markStateDirty();

    public abstract void disconnect();

    public abstract void shutdown();

    public abstract void reset();
}
