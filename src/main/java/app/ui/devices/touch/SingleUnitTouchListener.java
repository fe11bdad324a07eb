package app.ui.devices.touch;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

import app.ui.devices.DeviceItem;

import veldenia.ambi.ui.main.devices.renderer.SingleUnitRenderer;

/**
 * Touch listener on a unit's image: hands every touch to the row's device item, which may start
 * dragging the renderer's row. The touch is not consumed, so clicks still reach the view.
 */
public class SingleUnitTouchListener implements View.OnTouchListener {
    public final SingleUnitRenderer renderer;
    public final DeviceItem item;

    public SingleUnitTouchListener(SingleUnitRenderer renderer, DeviceItem item) {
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
