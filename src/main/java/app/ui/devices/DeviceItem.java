package app.ui.devices;

import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A device shown in the device lists. A touch on its row may start dragging the row.
 */
public interface DeviceItem {
    void startDrag(RecyclerView.ViewHolder viewHolder, MotionEvent event);
}
