/*
 * Finishes one queued unpair. It releases the entry's cell, resets the page's options menu, drops
 * the entry from unpairQueue, and then starts the next entry or clears the Bluetooth busy flag.
 */
package app.pages;

import app.util.Log2;

public final class UnpairFinishTask implements Runnable {
    public final DevicePage.UnpairTask entry;
    public final boolean paired;

    public UnpairFinishTask(DevicePage.UnpairTask entry, boolean success) {
        this.entry = entry;
        this.paired = success;
    }

    @Override
    public final void run() {
        Log2.debug(String.valueOf(entry.outer) + "stop unpair " + paired + " " + entry.device);
        entry.item.release();
        DevicePage page = entry.outer;
        // The finished cell is stored before onDestroyOptionsMenu clears it.
        page.selectedItem = entry.item;
        page.onDestroyOptionsMenu();
        DevicePage.UnpairTask next;
        // The queue is read under its own lock, but startUnpair runs outside it. The head after
        // removal runs next, so unpairs follow queue order.
        synchronized (entry.outer.unpairQueue) {
            entry.outer.unpairQueue.remove(entry);
            if (entry.outer.unpairQueue.isEmpty()) {
                next = null;
            } else {
                next = entry.outer.unpairQueue.get(0);
            }
        }
        // Start the next queued unpair, or release the session when none is left.
        if (next != null) {
            next.startUnpair();
        } else {
            entry.outer.bluetooth.busy = false;
        }
    }

}
