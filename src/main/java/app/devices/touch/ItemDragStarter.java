package app.devices.touch;

import android.view.MotionEvent;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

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
            ItemTouchHelper itemTouchHelper = fragment.itemTouchHelper;
            // startDrag refuses, and only logs, when dragging is not enabled for the holder or
            // its view belongs to a different list; otherwise it selects the holder for dragging.
            itemTouchHelper.startDrag(viewHolder);
        }
    }
}
