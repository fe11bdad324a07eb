/*
 * Removes the page's gateway on any dialog button click; the button index is ignored.
 */
package app.pages;

import android.content.DialogInterface;

public final class GatewayDialogClickListener implements DialogInterface.OnClickListener {
    public final GatewayPage2 page;

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.page.removeGateway();
    }

    public GatewayDialogClickListener(GatewayPage2 page) {
        this.page = page;
    }
}
