/*
 * Dialog button handler that asks the network list page to remove the view given at construction.
 * It does so whichever dialog button was pressed.
 */
package app.pages;

import android.content.DialogInterface;
import android.view.View;

public final class ViewDialogClick implements DialogInterface.OnClickListener {

    public final NetworkListPage page;

    /**
     * Instance to remove
     */
    public final View view;

    /**
     * Remove the {@link #view} instance
     */
    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        page.removeNetworkView(view);
    }

    public ViewDialogClick(NetworkListPage page, View view) {
        this.page = page;
        this.view = view;
    }
}
