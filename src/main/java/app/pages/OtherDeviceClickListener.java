package app.pages;

import android.view.View;

import app.recycler.ItemBinder;

/**
 * Click on the "other device" row of the gateway selection page. That row is only listed while
 * another device already is the gateway, so picking it keeps the current mode and only closes the
 * page.
 */
public final class OtherDeviceClickListener implements ItemBinder {
    public final GatewaySelectionPage owner;

    public OtherDeviceClickListener(GatewaySelectionPage page) {
        this.owner = page;
    }

    @Override
    public final void bind(Object item, View view) {
        this.owner.refreshPage();
    }
}
