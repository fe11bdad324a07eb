/*
 * Handles the delete button of a gateway dialog. It dispatches event 28 on the page's network
 * handlers and asks the domain to delete the gateway by token. It then refreshes the page right
 * away, without waiting for NetworkResultListener.
 */
package app.pages;

import android.content.DialogInterface;

import app.control.AppHandlers;

import veldenia.ambi.ui.Casa;

public final class DeleteClickListener implements DialogInterface.OnClickListener {
    public final GatewaySelectionPage owner;

    public DeleteClickListener(GatewaySelectionPage owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int i) {
        GatewaySelectionPage page = this.owner;
        AppHandlers network = page.network;
        network.dispatch(28, network);
        Casa.instance.domain.deleteGateway(page.network.token, new NetworkResultListener(page));
        page.refreshPage();
    }
}
