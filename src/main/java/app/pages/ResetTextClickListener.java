/*
 * Dialog button listener that resets the field to the stored text. The empty string is given to
 * UiUtils.orDefault as the fallback.
 */
package app.pages;

import android.content.DialogInterface;
import android.widget.EditText;

import app.util.UiUtils;

public final class ResetTextClickListener implements DialogInterface.OnClickListener {
    public final EditText field;
    public final String text;

    public ResetTextClickListener(EditText editText, String str) {
        this.field = editText;
        this.text = str;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.field.setText(UiUtils.orDefault(this.text, ""));
    }
}
