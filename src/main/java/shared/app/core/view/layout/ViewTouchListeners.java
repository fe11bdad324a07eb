package shared.app.core.view.layout;

import android.annotation.SuppressLint;
import android.view.View;

/**
 * Shared touch listeners for views.
 */
public final class ViewTouchListeners {
    /**
     * Consumes every touch, so it never reaches the views behind (e.g. a popup frame that dismisses
     * on click).
     */
    @SuppressLint("ClickableViewAccessibility")
    public static final View.OnTouchListener CONSUME_TOUCH = (view, event) -> true;
}
