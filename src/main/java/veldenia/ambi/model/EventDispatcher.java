/*
 * Keeps the navigation listeners, each stored with its subjects and type mask, along with lists of
 * pending tasks, and empties all of them when the given lifecycle is destroyed.
 */
package veldenia.ambi.model;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import veldenia.ambi.ui.Casa;
import app.control.NavigationListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class EventDispatcher implements LifecycleObserver {
    public final Casa casa;
    public final List<ListenerEntry> listeners = new ArrayList<>();

    public final List<Runnable> pendingTasks = new ArrayList<>();
    public final Collection<Runnable> pendingRunnables = new ArrayList<>();

    public void register(NavigationListener listener, Object[] subjects, long typeMask) {
        if (listener == null) {
            return;
        }

        // A listener that is already present, compared by identity, is not added again, so its
        // first subjects and mask stay in place.
        synchronized (listeners) {
            for (ListenerEntry entry : listeners) {
                if (entry.listener == listener) {
                    return;
                }
            }
            listeners.add(new ListenerEntry(listener, subjects, typeMask));
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        synchronized (listeners) {
            listeners.clear();
        }
        synchronized (pendingTasks) {
            // Both task lists are guarded by the pendingTasks monitor.
            pendingTasks.clear();
            pendingRunnables.clear();
        }
    }

    public EventDispatcher(Lifecycle lifecycle, Casa casa) {
        this.casa = casa;
        lifecycle.addObserver(this);
    }
}
