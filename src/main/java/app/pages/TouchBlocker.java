package app.pages;

import android.view.MotionEvent;
import android.view.View;

/**
 * Consumes every touch, so touches on a popup's holder do not reach the views behind it. One
 * stateless instance is shared.
 */
public final class TouchBlocker implements View.OnTouchListener
{
    public static final TouchBlocker INSTANCE = new TouchBlocker();

    @Override
    public final boolean onTouch(View v, MotionEvent event)
    {
        return true;
    }
}
