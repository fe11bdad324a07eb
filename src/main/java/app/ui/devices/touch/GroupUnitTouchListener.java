package app.ui.devices.touch;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

import app.ui.devices.DeviceItem;

import veldenia.ambi.ui.main.devices.renderer.GroupUnitRenderer;

/**
 * Touch listener on a group's grid: hands every touch to the row's device item, which may start
 * dragging the renderer's row. The touch is not consumed, so clicks still reach the view.
 */
public class GroupUnitTouchListener implements View.OnTouchListener {
    public final GroupUnitRenderer renderer;
    public final DeviceItem item;

    public GroupUnitTouchListener(GroupUnitRenderer renderer, DeviceItem item) {
        this.renderer = renderer;
        this.item = item;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View view, MotionEvent event) {
        item.startDrag(renderer.holder, event);
        return false;
    }
}
