/*
 * Result callback for a zone update. Whatever the result, it refreshes the zone row from the
 * target's current state, then passes the same result on to the next callback when one is set.
 * Because the refresh comes first, the next callback runs after the row has been updated.
 */
package app.pages;

import android.view.ViewGroup;

import app.bluetooth.device.BooleanCallback;
import app.control.Scene;

public final class ZoneUpdateCallback implements BooleanCallback {
    public final DelayedTarget owner;
    public final Scene group;
    public final ViewGroup container;
    public final ZoneRow holder;
    public final BooleanCallback next;
    public ZoneUpdateCallback(DelayedTarget owner, Scene group, ViewGroup container, ZoneRow holder, BooleanCallback next) {
        this.owner = owner;
        this.group = group;
        this.container = container;
        this.holder = holder;
        this.next = next;
    }
    @Override
    public final void onResult(boolean ok) {
        DelayedTarget page = owner;
        Scene group = this.group;
        ViewGroup zoneGroup = container;
        ZoneRow zone = holder;
        BooleanCallback done = next;
        // Runs even when ok is false, so the row reflects the target's current state either way.
        page.refreshZone(group, zoneGroup, zone, page.currentState);
        if (done != null)
            done.onResult(ok);
    }
}
