/*
 * Passes a compound button's check change on to the owning lamp page's onClick with the stored
 * view, but only for the check state that equals the unit's pushButtonToggleDisabled flag.
 */
package app.pages;

import android.view.View;
import android.widget.CompoundButton;

import app.control.Unit;

public final class CheckedToggleListener implements CompoundButton.OnCheckedChangeListener {

    public final LampPage page;
    public final View view;

    public CheckedToggleListener(LampPage page, View view) {
        this.page = page;
        this.view = view;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        LampPage page = this.page;
        View view = this.view;

        Unit u = page.unit;

        // Equal values pass through, e.g. flag true and checked true reach onClick.
        if (u.pushButtonToggleDisabled != isChecked) {
            return;
        }

        page.onClick(view);
    }
}
