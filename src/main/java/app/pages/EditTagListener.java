package app.pages;

import android.widget.TextView;

import app.bluetooth.device.BooleanCallback;
import app.control.ControlItem;
import app.control.ValueRef;

/**
 * Ends editing a unit mode on the controls page: the state the lamp was set to becomes the
 * mode's value, and the mode's button is redrawn.
 */
public final class EditTagListener implements BooleanCallback {
    public final LampPage page;
    public final ControlItem command;
    public final TextView view;

    public EditTagListener(LampPage page, ControlItem command, TextView view) {
        this.page = page;
        this.command = command;
        this.view = view;
    }

    @Override
    public final void onResult(boolean result) {
        ControlItem command = this.command;
        if (command.unit != null) {
            ValueRef state = command.unit.getState();
            if (state != null) {
                command.setValue(state.copy());
            }
        }
        page.updateModeButton(view);
    }
}
