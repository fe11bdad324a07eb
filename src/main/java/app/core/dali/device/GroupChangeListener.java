package app.core.dali.device;

import app.bluetooth.device.Loader;
import app.dali.device.DaliDevice;
import app.util.Log2;

/**
 * After ADD TO GROUP / REMOVE FROM GROUP was sent: a successful request sets or clears the
 * group's bit in the device's group mask. An unknown mask stays unknown until the next status
 * query.
 */
public final class GroupChangeListener implements Loader.LoadListener {
    public final DaliDevice device;
    public final boolean add;
    public final int group;

    public GroupChangeListener(DaliDevice device, boolean add, int group) {
        this.device = device;
        this.add = add;
        this.group = group;
    }

    @Override
    public final void onLoaded(Loader request) {
        if (request == null || !request.success) {
            Log2.debug("DALI group change failed: " + (add ? "add to " : "remove from ") + group + " on " + device);
            return;
        }
        int mask = device.getGroupMask();
        if (mask >= 0) {
            int bit = 1 << group;
            device.setGroups(add ? mask | bit : mask & ~bit);
        }
    }
}
