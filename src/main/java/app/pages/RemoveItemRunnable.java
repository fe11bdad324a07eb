package app.pages;

import android.view.View;
import android.view.ViewGroup;

/**
 * Takes the row of a removed parameter off the device info page, on the UI thread. Rows are
 * tagged with their item array.
 */
public final class RemoveItemRunnable implements Runnable {
    public final DeviceInfoFragment page;
    public final Object[] item;

    public RemoveItemRunnable(DeviceInfoFragment page, Object[] item) {
        this.page = page;
        this.item = item;
    }

    @Override
    public final void run() {
        View content = page.getView();
        View itemView = content != null ? content.findViewWithTag(item) : null;
        if (itemView != null && itemView.getParent() instanceof ViewGroup) {
            ((ViewGroup) itemView.getParent()).removeView(itemView);
        }
    }
}
