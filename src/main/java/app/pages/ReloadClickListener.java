/*
 * Dialog button listener that calls reload on the owning RoleScreen; the button index is ignored,
 * so every button it is attached to reloads.
 */
package app.pages;

import android.content.DialogInterface;

public final class ReloadClickListener implements DialogInterface.OnClickListener {
    public final RoleScreen owner;

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        owner.reload();
    }

    public ReloadClickListener(RoleScreen roleScreen) {
        this.owner = roleScreen;
    }
}
