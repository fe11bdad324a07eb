/*
 * Single shared dialog button listener whose click changes no state. INSTANCE is the only instance
 * created in this code.
 */
package app.pages;

import android.content.DialogInterface;

import veldenia.ambi.pages.UI;

public final class NoOpDialogListener implements DialogInterface.OnClickListener {
    public static final NoOpDialogListener INSTANCE = new NoOpDialogListener();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String tag = UI.previousNetworkName;
    }
}
