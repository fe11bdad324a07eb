/*
 * Dialog button handler that parses the edit field's text as a float, e.g. "42.5", and passes it
 * to the fixture view's setLevelFromValue.
 */
package app.pages;

import android.content.DialogInterface;
import android.widget.EditText;

public final class ValueEditListener implements DialogInterface.OnClickListener {
    public final FixtureControlView editor;

    public final EditText input;

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        String text = input.getText().toString();

        // Input that is not a number is ignored
        try {
            // Float.parseFloat trims surrounding whitespace, so " 3 " parses as 3.0, while an
            // empty field throws and changes nothing.
            editor.setLevelFromValue(Float.parseFloat(text));
        }
        catch (NumberFormatException e) {
        }
    }

    public ValueEditListener(FixtureControlView editor, EditText input) {
        this.editor = editor;
        this.input = input;
    }
}
