/*
 * Runnable that applies one pair outcome. It releases the cell if there is one, logs the result,
 * removes a successfully paired unit's row, and always ends by updating the status text.
 */
package app.pages;

import android.view.View;
import android.view.ViewGroup;

import veldenia.sylvania.R;

import app.core.bluetooth.Device;
import app.util.Log2;

/**
 * Applies a pair result to the device page. On success, a still-pending unit is dropped from
 * busyDevices and its row removed from found_devices.
 */
public final class PairResultTask implements Runnable {

    public final DevicePage page;
    public final DeviceViewHolder cell;
    public final boolean paired;
    public final Device unit;

    public PairResultTask(DevicePage page, DeviceViewHolder cell, boolean success, Device unit) {
        this.page = page;
        this.cell = cell;
        this.paired = success;
        this.unit = unit;
    }

    @Override
    public final void run() {
        // The cell may be null; then only the busy list, rows and status change.
        if (cell != null) {
            cell.release();
        }
        StringBuilder builder = new StringBuilder();
        if (paired) {
            Log2.debug(builder.append("paired unit ").append(unit).toString());
            View view = page.getView();
            // Row removal happens only when the unit is still in busyDevices and the page has a
            // view; otherwise the status text is still updated.
            if (page.busyDevices.contains(unit) && view != null) {
                page.busyDevices.remove(unit);
                ViewGroup group = (ViewGroup) view.findViewById(R.id.found_devices);
                int childCount = group.getChildCount();
                // Scans rows from the first, skipping rows without a DeviceViewHolder, and removes
                // only the first row whose device equals the unit. If no row matches, the status
                // is updated and the method returns before the later update.
                int i = 0;
                View childAt;
                DeviceViewHolder rowCell;
                // Remove the row showing the paired unit.
                do {
                    if (i >= childCount) {
                        page.updateStatusText();
                        return;
                    }
                    childAt = group.getChildAt(i);
                    i++;
                    rowCell = DeviceViewHolder.fromView(childAt);
                } while (rowCell == null || !rowCell.device.equals(unit));
                group.removeView(childAt);
            }
        } else {
            Log2.debug(builder.append("failed to pair ").append(unit).toString());
        }
        page.updateStatusText();
    }

}
