/*
 * A single shared dialog click listener that resets UiUtils.dialogShown to false whichever button
 * is pressed.
 */
package app.pages;

import android.content.DialogInterface;

import app.util.UiUtils;

public final class ClearFlagClickListener implements DialogInterface.OnClickListener {

    public static final ClearFlagClickListener INSTANCE = new ClearFlagClickListener();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        UiUtils.dialogShown = false;
    }
}
