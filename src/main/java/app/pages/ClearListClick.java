/*
 * Dialog button handler that logs a debug message and empties the list given to its constructor.
 * Whichever button or dialog fires it, the clear always runs.
 */
package app.pages;

import android.content.DialogInterface;

import app.util.Log2;

import java.util.List;

public final class ClearListClick implements DialogInterface.OnClickListener {
    /**
     * List cleared on cancel
     */
    public final List allNetworks;

    /**
     * Logs the cancel and clears the list
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int counter = NetworkSetupPage.INSTANCE_ID_UNUSED;
        Log2.debug("addupgraded cancel");

        allNetworks.clear();
    }

    public ClearListClick(List allNetworks) {
        // Keeps the caller's list by reference, so clearing it in onClick empties the caller's own
        // list.
        this.allNetworks = allNetworks;

    }
}
