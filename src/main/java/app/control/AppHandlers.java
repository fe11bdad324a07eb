package app.control;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import app.core.bluetooth.Device;
import app.util.Log2;

import veldenia.ambi.model.Domain;
import veldenia.ambi.model.EventDispatcher;
import veldenia.ambi.model.ListenerEntry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the model objects that send events to the listeners of an EventDispatcher (the domain
 * and each network), and of the controls every such object offers as a whole. Also holds the
 * app's two handlers: handler runs on a background looper thread for model work (exports, syncs,
 * cloud requests), mainHandler on the main thread.
 *
 * Event types (the type numbers the callers send): 1 cell added, 2 fixture info changed,
 * 3-5 album added/changed/removed,
 * 6-8 unit added/changed/removed, 9 unit changed (beacon), 10 unit online, 11 unit state,
 * 12 status, 13-15 region added/changed/removed, 16 scene added, 17-18 scene changed,
 * 19 scene active state, 20 scene removed, 21 cell changed, 22 cell removed, 23 unit offline,
 * 24 refresh (scene limit reached), 25-29 network added/changed/removed/updated/synced,
 * 30 network opened, 31 device changed, 32 device found, 33 device changed (ignored),
 * 34 fixture info changed, 35 device lost, 36 domain changed, 37 domain removed,
 * 38 network closed, 39 network connected, 40 network disconnected, 41 device connected,
 * 42 brightness changed.
 */
public abstract class AppHandlers {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final Handler handler;

    static {
        HandlerThread thread = new HandlerThread("AppHandlers");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public EventDispatcher eventDispatcher;

    public AppHandlers(EventDispatcher eventDispatcher) {
        this.eventDispatcher = eventDispatcher;
    }

    /**
     * Sends event type with its subject to every matching listener, on the main thread: at once
     * when called there, otherwise posted to mainHandler. Without a dispatcher nothing is sent.
     */
    public void dispatch(final int type, final Object subject) {
        final EventDispatcher dispatcher = this.eventDispatcher;
        if (dispatcher == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver(dispatcher, type, subject);
        } else {
            mainHandler.post(() -> deliver(dispatcher, type, subject));
        }
    }

    /**
     * Removes every registration of the listener from the dispatcher.
     */
    public void removeListener(Object listener) {
        EventDispatcher dispatcher = this.eventDispatcher;
        if (dispatcher == null || listener == null) {
            return;
        }
        synchronized (dispatcher.listeners) {
            Iterator<ListenerEntry> it = dispatcher.listeners.iterator();
            while (it.hasNext()) {
                if (it.next().listener == listener) {
                    it.remove();
                }
            }
        }
    }

    /**
     * The listeners are copied first, so a listener may register or unregister while it is told.
     * A listener that throws is logged and the others are still told.
     */
    private static void deliver(EventDispatcher dispatcher, int type, Object subject) {
        List<ListenerEntry> entries;
        synchronized (dispatcher.listeners) {
            entries = new ArrayList<>(dispatcher.listeners);
        }
        for (ListenerEntry entry : entries) {
            if (entry.listener != null && entry.accepts(type, subject)) {
                try {
                    notify(entry.listener, type, subject);
                } catch (RuntimeException e) {
                    Log2.error("dispatch " + type + " to " + entry.listener + " failed: " + e, e);
                }
            }
        }
    }

    private static void notify(NavigationListener l, int type, Object s) {
        switch (type) {
            case 1:
                if (s == null || s instanceof Cell) l.onCellAdded((Cell) s);
                break;
            case 2:
            case 34:
                if (s == null || s instanceof FixtureInfo) l.onFixtureInfoChanged((FixtureInfo) s);
                break;
            case 3:
                if (s == null || s instanceof Album) l.onAlbumAdded((Album) s);
                break;
            case 4:
                if (s == null || s instanceof Album) l.onAlbumChanged((Album) s);
                break;
            case 5:
                if (s == null || s instanceof Album) l.onAlbumRemoved((Album) s);
                break;
            case 6:
                if (s == null || s instanceof Unit) l.onUnitAdded((Unit) s);
                break;
            case 7:
            case 9:
                if (s == null || s instanceof Unit) l.onUnitChanged((Unit) s);
                break;
            case 8:
                if (s == null || s instanceof Unit) l.onUnitRemoved((Unit) s);
                break;
            case 10:
                if (s == null || s instanceof Unit) l.onUnitOnline((Unit) s);
                break;
            case 11:
                if (s == null || s instanceof Unit) l.onUnitStateChanged((Unit) s);
                break;
            case 12:
                if (s == null || s instanceof ParameterValue) l.onStatusChanged((ParameterValue) s);
                break;
            case 13:
                if (s == null || s instanceof Region) l.onRegionAdded((Region) s);
                break;
            case 14:
                if (s == null || s instanceof Region) l.onRegionChanged((Region) s);
                break;
            case 15:
                if (s == null || s instanceof Region) l.onRegionRemoved((Region) s);
                break;
            case 16:
                if (s == null || s instanceof Scene) l.onSceneAdded((Scene) s);
                break;
            case 17:
            case 18:
                if (s == null || s instanceof Scene) l.onSceneChanged((Scene) s);
                break;
            case 19:
                if (s == null || s instanceof Scene) l.onSceneActivated((Scene) s);
                break;
            case 20:
                if (s == null || s instanceof Scene) l.onSceneRemoved((Scene) s);
                break;
            case 21:
                if (s == null || s instanceof Cell) l.onCellChanged((Cell) s);
                break;
            case 22:
                if (s == null || s instanceof Cell) l.onCellRemoved((Cell) s);
                break;
            case 23:
                if (s == null || s instanceof Unit) l.onUnitOffline((Unit) s);
                break;
            case 24:
                l.onRefresh();
                break;
            case 25:
                if (s == null || s instanceof Network2) l.onNetworkAdded((Network2) s);
                break;
            case 26:
                if (s == null || s instanceof Network2) l.onNetworkChanged((Network2) s);
                break;
            case 27:
                if (s == null || s instanceof Network2) l.onNetworkRemoved((Network2) s);
                break;
            case 28:
                if (s == null || s instanceof Network2) l.onNetworkUpdated((Network2) s);
                break;
            case 29:
                if (s == null || s instanceof Network2) l.onNetworkSynced((Network2) s);
                break;
            case 30:
                if (s == null || s instanceof Network2) l.onNetworkOpened((Network2) s);
                break;
            case 31:
            case 33:
                if (s == null || s instanceof Device) l.onDeviceChanged((Device) s);
                break;
            case 32:
                if (s == null || s instanceof Device) l.onDeviceFound((Device) s);
                break;
            case 35:
                if (s == null || s instanceof Device) l.onDeviceLost((Device) s);
                break;
            case 36:
                if (s == null || s instanceof Domain) l.onDomainChanged((Domain) s);
                break;
            case 37:
                if (s == null || s instanceof Domain) l.onDomainRemoved((Domain) s);
                break;
            case 38:
                if (s == null || s instanceof Network2) l.onNetworkClosed((Network2) s);
                break;
            case 39:
                if (s == null || s instanceof Network2) l.onNetworkConnected((Network2) s);
                break;
            case 40:
                if (s == null || s instanceof Network2) l.onNetworkDisconnected((Network2) s);
                break;
            case 41:
                if (s == null || s instanceof Device) l.onDeviceConnected((Device) s);
                break;
            case 42:
                if (s == null || s instanceof ControlScene) l.onBrightnessChanged((ControlScene) s);
                break;
            default:
                break;
        }
    }

    /**
     * Schedules a save of the changed state.
     */
    public abstract void markChanged();

    /**
     * Saves now and synchronizes with the cloud where that applies.
     */
    public abstract void exportAndSync();

    public abstract void setLevel(float level);

    public abstract void setColorTemperature(int colorTemperature);

    public abstract void setTint(float tint);

    public abstract void setMode(int mode);

    public abstract void setColorXY(float x, float y);

    public abstract void setDelay(float delay);

    public abstract void setSaturation(float saturation);

    public abstract void stop();

    /**
     * Returns the object to its initial state.
     */
    public abstract void reset();

    /**
     * The units shown for this object in the unit grid.
     */
    public abstract List<Unit> getDisplayUnits();

    /**
     * Adds the identifying fields of this object to root.
     */
    public abstract void writeSummary(JSONObject root) throws JSONException;
}
