/*
 * Tells a RecyclerView ItemTouchHelper that no cell may be dragged or swiped on its own, because
 * the movement flags are always zero. Reordering and swiping through this callback are turned off.
 */
package app.devices.touch;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import veldenia.ambi.ui.main.devices.view.DeviceRootFragment;

public class DeviceRootFactory extends ItemTouchHelper.Callback {


    public final DeviceRootFragment fragment;

    public DeviceRootFactory(DeviceRootFragment fragment) {
        this.fragment = fragment;
    }

    /** No cell moves by itself: no drag and no swipe directions. */
    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(0, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Returning false reports that no move was carried out. With zero drag flags this should
        // not be reached.
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

}
