package app.devices.touch;

import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;

import androidx.recyclerview.widget.RecyclerView;

import b.r.c.n;

import app.pages.ViewMode;
import app.ui.devices.DeviceItem;

import veldenia.ambi.ui.main.devices.view.DeviceRootFragment;

/**
 * Starts a drag for a device item, but only outside the normal view mode and only on a down event.
 */
public class ItemDragStarter implements DeviceItem {



    public final DeviceRootFragment fragment;

    public ItemDragStarter(DeviceRootFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void startDrag(RecyclerView.ViewHolder viewHolder, MotionEvent event) {
        // Action 0 is MotionEvent.ACTION_DOWN, so every other action and the normal view mode do
        // nothing here.
        if (fragment.viewMode != ViewMode.UnitViewModeNormal && event.getActionMasked() == 0) {
            n itemTouchHelper = fragment.itemTouchHelper;
            String message;
            // Drag flags sit in the third byte of the movement flags.
            if ((itemTouchHelper.m.d(itemTouchHelper.r, viewHolder) & 0xff0000) == 0) {
                message = "Start drag has been called but dragging is not enabled";
            } else {
                // A holder whose view belongs to a different list is refused and only logged.
                if (viewHolder.itemView.getParent() == itemTouchHelper.r) {
                    // The old tracker is recycled before the new one replaces it, so it is not
                    // left behind.
                    VelocityTracker velocityTracker = itemTouchHelper.t;
                    if (velocityTracker != null) {
                        velocityTracker.recycle();
                    }

                    itemTouchHelper.t = VelocityTracker.obtain();
                    itemTouchHelper.i = 0.0F;
                    itemTouchHelper.h = 0.0F;
                    // 2 selects the holder for dragging.
                    itemTouchHelper.q(viewHolder, 2);
                    return;
                }
                message = "Start drag has been called with a view holder which is not a child of the RecyclerView which is controlled by this ItemTouchHelper.";
            }
            // Both refusals log an error and return without starting a drag.
            Log.e("ItemTouchHelper", message);
        }
    }
}
