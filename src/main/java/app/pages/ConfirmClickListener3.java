/*
 * Confirm button of a profile prompt. It deletes the captured circadian profile through
 * SiteEditScreen.deleteProfile with true as the second argument, whichever button fires it.
 */
package app.pages;

import android.content.DialogInterface;

import app.control.CircadianProfile;

public final class ConfirmClickListener3 implements DialogInterface.OnClickListener {

    public final SiteEditScreen owner;
    public final CircadianProfile target;

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        owner.deleteProfile(target, true);
    }

    public ConfirmClickListener3(final SiteEditScreen owner, final CircadianProfile target) {
        this.owner = owner;
        this.target = target;
    }
}
