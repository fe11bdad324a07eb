/*
 * Applies a chosen end time to the owner page's event. An "after" schedule becomes a duration with
 * no end time, and any other schedule becomes the end time with a duration of 0.
 */
package app.pages;

import app.control.DateType;
import app.control.TimeSchedule;

import app.util.Log2;

public final class DurationListener implements ItemCallback {

    public DurationListener(EventPage owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void onResult(TimeSchedule endtime) {
        Log2.debug("done end time " + endtime);
        // A null result leaves the event and page untouched.
        if (endtime == null) {
            return;
        }
        String desc;
        if (endtime.dateType == DateType.DateTypeAfter) {
            owner.event.endTime = null;
            TimeSchedule durationSchedule = endtime;
            owner.event.setDuration(durationSchedule.offset);
            desc = "set duration " + durationSchedule.offset;
        } else {
            owner.event.endTime = endtime;
            owner.event.setDuration(0);
            desc = "duration 0";
        }
        Log2.debug(desc);
        // After either branch the page is marked dirty, and the subtitle is only rewritten when an
        // end time exists.
        owner.dirty = true;

        // In the "after" case endTime was just set to null, so the subtitle keeps its previous
        // text.
        TimeSchedule duration = owner.event.endTime;
        if (duration != null) {
            owner.turnsOffSubtitle.setText(owner.formatTimeLabel(duration, true));
        }

        owner.updateDoneButton();
    }

    public final EventPage owner;
}
