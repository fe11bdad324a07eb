/*
 * Forwards a compound button's checked change to the owning LampPage's click handler, using the
 * stored view, but only when the new state differs from the unit's on flag.
 */
package app.pages;

import android.view.View;
import android.widget.CompoundButton;

public final class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final LampPage owner;
    public final View view;

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        LampPage lampPage = owner;
        View view = this.view;
        // When the checked state already matches the unit, onClick is not called a second time.
        if (lampPage.unit.on != isChecked) {
            lampPage.onClick(view);
        }
    }

    public CheckChangeListener(LampPage lampPage, View view) {
        this.owner = lampPage;
        this.view = view;
    }
}
