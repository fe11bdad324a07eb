/*
 * Confirm handler for a text dialog. It passes the typed text to LampPage.applyParameterValue for
 * the captured gateway, and an empty string applies nothing.
 */
package app.pages;

import android.content.DialogInterface;
import android.widget.EditText;

import app.control.Gateway;

import java.util.Objects;

public final class NonEmptyInputClickListener implements DialogInterface.OnClickListener {

    public final LampPage owner;
    public final EditText input;
    public final Gateway target;

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        final LampPage owner = this.owner;
        final EditText input = this.input;
        final Gateway target = this.target;
        Objects.requireNonNull(owner);
        final String name = input.getText().toString();
        // Only the exact empty string is skipped. Text such as a single space is still applied,
        // because nothing trims it.
        if (!name.isEmpty())
            owner.applyParameterValue(target, name);
    }

    public NonEmptyInputClickListener(final LampPage owner, final EditText input,
                                      final Gateway target) {
        this.owner = owner;
        this.input = input;
        this.target = target;
    }
}
