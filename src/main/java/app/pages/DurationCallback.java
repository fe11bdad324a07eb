/*
 * Integer callback for a lamp page that stores the picked duration as the unit's timeout in
 * minutes and then refreshes the page's behaviour view.
 */
package app.pages;

import app.control.Unit;

public final class DurationCallback implements IntegerCallback {
    public final LampPage page;

    public DurationCallback(LampPage lampPage) {
        this.page = lampPage;
    }

    @Override
    public final void onValue(int i) {
        LampPage lampPage = this.page;
        Unit lightUnit = lampPage.unit;
        // The value is read as seconds and cut to whole minutes, so 150 gives 2; the unit is only
        // changed and notified when the minute count differs.
        int minutes = i / 60;
        if (minutes != lightUnit.timeout) {
            lightUnit.timeout = minutes;
            lightUnit.notifyChanged(true, false);
        }
        lampPage.refreshBehaviour();
    }
}
