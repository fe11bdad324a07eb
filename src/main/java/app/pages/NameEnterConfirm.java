package app.pages;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.control.Unit;
import app.util.UiUtils;

import java.util.List;

/**
 * OK of the control name dialog. The name is stored as the control's label on the lamp, or on
 * every lamp of the group, and shown in the label that was tapped. For buttons the second field
 * holds the button's own name, stored under the button offset (256). A blank name removes the
 * label, so the control's default name shows again.
 */
public final class NameEnterConfirm implements DialogInterface.OnClickListener {
    public final FixtureControlView view;
    public final EditText nameField;
    public final EditText buttonNameField;
    public final List<? extends Unit> units;
    public final TextView textView;

    public NameEnterConfirm(FixtureControlView view, EditText nameField, EditText buttonNameField, List<? extends Unit> units, TextView textView) {
        this.view = view;
        this.nameField = nameField;
        this.buttonNameField = buttonNameField;
        this.units = units;
        this.textView = textView;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        FixtureControlView view = this.view;
        String name = this.nameField.getText().toString().trim();
        boolean withButton = this.buttonNameField.getVisibility() == View.VISIBLE;
        String buttonName = withButton ? this.buttonNameField.getText().toString().trim() : null;
        if (view.unit != null) {
            store(view.unit, name, buttonName);
        } else if (this.units != null) {
            for (Unit unit : this.units) {
                store(unit, name, buttonName);
            }
        }
        this.textView.setText(UiUtils.hasText(name) ? name : view.control.getName());
    }

    public final void store(Unit unit, String name, String buttonName) {
        unit.storeLabel(name, this.view.control, 0);
        if (buttonName != null) {
            unit.storeLabel(buttonName, this.view.control, 256);
        }
    }
}
