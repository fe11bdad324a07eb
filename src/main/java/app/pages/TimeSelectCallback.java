package app.pages;

import android.view.View;

import app.control.SceneCondition;
import app.control.TimeSchedule;

/**
 * Takes the time picked for a condition of a conditional scene and shows it in the condition's
 * time view. A null pick (cancelled) changes nothing.
 */
public final class TimeSelectCallback implements ItemCallback {
    public final SceneCondition condition;
    public final View view;

    public TimeSelectCallback(SceneCondition condition, View view) {
        this.condition = condition;
        this.view = view;
    }

    @Override
    public final void onResult(TimeSchedule schedule) {
        if (schedule == null) {
            return;
        }
        condition.schedule = schedule;
        ScrollablePage.bindTimeValues(view);
    }
}
