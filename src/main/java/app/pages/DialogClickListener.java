/*
 * A dialog click dispatches event 28 on the page's network, then asks the domain to delete the
 * gateway by its token with a NetworkRemovalCallback, and then refreshes the page.
 */
package app.pages;

import android.content.DialogInterface;

import veldenia.ambi.ui.Casa;

public final class DialogClickListener implements DialogInterface.OnClickListener {

    public DialogClickListener(GatewaySelectionPage page) {
        super();
        this.page = page;
    }

    @Override
    public final void onClick(DialogInterface arg2, int arg3) {
        page.network.dispatch(28, page.network);
        Casa.instance.domain.deleteGateway(page.network.token, new NetworkRemovalCallback(page));
        page.refreshPage();
    }

    public final GatewaySelectionPage page;
}
