/*
 * Handles the confirm button of a gateway delete dialog. It dispatches event 28 on the page's
 * domain handlers and then requests deletion with that domain's token. DeviceUpdateCallback
 * receives the result, and the button index is ignored.
 */
package app.pages;

import android.content.DialogInterface;

import app.control.AppHandlers;

import veldenia.ambi.ui.Casa;

public final class ConfirmClickListener2 implements DialogInterface.OnClickListener {
    public final GatewayListFragment owner;

    public ConfirmClickListener2(GatewayListFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int i) {
        GatewayListFragment page = this.owner;
        AppHandlers handlers = page.domain;
        handlers.dispatch(28, handlers);
        Casa.instance.domain.deleteGateway(page.domain.token, new DeviceUpdateCallback(page));
    }
}
