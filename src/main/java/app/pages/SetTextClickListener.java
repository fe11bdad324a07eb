/*
 * Dialog button listener that, whichever button was pressed, puts the stored text into the edit
 * field.
 */
package app.pages;

import android.content.DialogInterface;
import android.widget.EditText;

import app.util.UiUtils;

public final class SetTextClickListener implements DialogInterface.OnClickListener {
    public final EditText editText;
    public final String text;

    @Override
    public final void onClick(DialogInterface dialogInterface, int i2) {
        EditText editText = this.editText;
        String str = this.text;
        // The stored text goes through UiUtils.orDefault with an empty string as fallback before
        // being shown.
        editText.setText(UiUtils.orDefault(str, ""));
    }

    public SetTextClickListener(EditText editText, String text) {
        this.editText = editText;
        this.text = text;
    }
}
