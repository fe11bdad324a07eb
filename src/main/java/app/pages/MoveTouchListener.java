/*
 * A shared touch listener that consumes move events by returning true. Every other action returns
 * false and is left to the view.
 */
package app.pages;

import android.view.MotionEvent;
import android.view.View;

public final class MoveTouchListener implements View.OnTouchListener {
    public static final MoveTouchListener INSTANCE = new MoveTouchListener();

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        return event.getAction() == MotionEvent.ACTION_MOVE;
    }
}
