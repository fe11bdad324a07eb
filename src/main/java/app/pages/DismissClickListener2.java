/*
 * Dialog button handler that disposes the unit shown by the owning unit view. A view without a
 * unit makes the click a no-op.
 */
package app.pages;

import android.content.DialogInterface;

import app.control.Unit;

public final class DismissClickListener2 implements DialogInterface.OnClickListener {

    public final UnitView owner;

    public DismissClickListener2(UnitView view) {
        owner = view;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Unit u = owner.unit;
        if (u != null) {
            u.dispose();
        }
    }
}
