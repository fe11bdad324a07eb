/*
 * On confirm, reads the entered name and hands it to the setup step. With a non-empty name, the
 * dialog-shown flag is cleared, a StepAction carrying the name becomes the pending action, and the
 * step proceeds.
 */
package app.pages;

import android.content.DialogInterface;
import android.widget.EditText;

import app.util.UiUtils;

public final class NameDialogConfirmListener implements DialogInterface.OnClickListener {
    public final SetupPage.Step dialog;
    public final EditText nameField;

    public NameDialogConfirmListener(SetupPage.Step step, EditText editText) {
        this.dialog = step;
        this.nameField = editText;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        SetupPage.Step dialog = this.dialog;
        String name = this.nameField.getText().toString();
        // An empty name does nothing, so the flag and the step stay as they were.
        if (name != null && !name.isEmpty()) {
            UiUtils.dialogShown = false;
            dialog.pendingAction = new StepAction(dialog, name);
            dialog.proceed();
        }
    }
}
