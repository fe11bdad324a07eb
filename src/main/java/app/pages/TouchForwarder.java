/*
 * Forwards each touch on the view it listens to into the UnitView, passing the UnitView's rootView
 * instead of the touched view, and always consumes the event.
 */
package app.pages;

import android.view.MotionEvent;
import android.view.View;

public final class TouchForwarder implements View.OnTouchListener {

    public final UnitView target;

    public TouchForwarder(UnitView target) {
        this.target = target;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        target.onTouch(
                target.rootView,
                motionEvent
        );

        return true;
    }
}
