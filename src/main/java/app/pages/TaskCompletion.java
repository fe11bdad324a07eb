/*
 * Runs when a pairing task ends: releases the task's item, records it as the page's selected item
 * and clears the options menu, then removes the task from the page's shared pair queue and starts
 * the next queued task.
 */
package app.pages;

public final class TaskCompletion implements Runnable {
    public final DevicePage.PairTask task;

    public TaskCompletion(DevicePage.PairTask pairTask) {
        this.task = pairTask;
    }

    @Override
    public final void run() {
        DevicePage.PairTask task2;
        this.task.item.release();
        DevicePage devicePage = this.task.outer;
        devicePage.selectedItem = this.task.item;
        devicePage.onDestroyOptionsMenu();
        // Removal and the look at the next entry happen under one lock on the queue so nothing
        // changes between them; the next task is started outside the lock.
        synchronized (this.task.outer.pairQueue) {
            this.task.outer.pairQueue.remove(this.task);
            task2 = this.task.outer.pairQueue.isEmpty() ? null : this.task.outer.pairQueue.get(0);
        }
        if (task2 != null) {
            task2.startPair();
        } else {
            // With the queue empty, no pairing is left, so the connector is no longer busy.
            this.task.outer.bluetooth.busy = false;
        }
    }
}
