/*
 * Switch listener for a toggle row that forwards a click to the row only when the new checked
 * state differs from whether the row's sync right is enabled. A missing right counts as disabled,
 * so matching states cause no action.
 */
package app.pages;

import android.view.View;
import android.widget.CompoundButton;

import app.control.AccessRight;

public final class ToggleSyncListener implements CompoundButton.OnCheckedChangeListener {

    public final ToggleRow owner;
    public final View view;

    public ToggleSyncListener(ToggleRow owner, View view) {
        this.owner = owner;
        this.view = view;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean value) {
        ToggleRow owner = this.owner;
        ToggleRow row = owner;
        View view2 = view;
        AccessRight syncRight = row.syncRight;
        if ((syncRight != null && syncRight.enabled) != value)
            row.onClick(view2);
    }
}
