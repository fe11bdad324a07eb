package app.pages;

import android.view.View;
import android.widget.CompoundButton;

/**
 * Toggle switch of a wall switch on the lamp page. The switch shows the inverse of the switch's
 * toggle-off setting; a change by the user is handed to the page's onClick for the row, which
 * flips and saves the setting. The page's own setChecked (same value) is ignored.
 */
public final class SwitchToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final LampPage page;
    public final View view;

    public SwitchToggleListener(LampPage page, View view) {
        this.page = page;
        this.view = view;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        if (page.unit.getSwitchConfig().isToggleOff() == isChecked) {
            page.onClick(view);
        }
    }
}
