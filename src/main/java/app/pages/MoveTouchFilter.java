/*
 * A shared touch listener that consumes only action 2 (MotionEvent.ACTION_MOVE) and lets taps and
 * other actions pass through.
 */
package app.pages;

import android.view.MotionEvent;
import android.view.View;

public final class MoveTouchFilter implements View.OnTouchListener
{
    public static final MoveTouchFilter INSTANCE = new MoveTouchFilter();

    @Override
    public final boolean onTouch(View v, MotionEvent event)
    {
        return event.getAction() == 2;
    }
}
