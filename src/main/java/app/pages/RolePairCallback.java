package app.pages;

import android.graphics.Rect;

import app.bluetooth.device.BooleanCallback;

import veldenia.ambi.pages.UI;

/**
 * After the admin role check for pairing a Hue bridge with the network the device list belongs
 * to: opens the bridge page at the bridge's row, for that network.
 */
public final class RolePairCallback implements BooleanCallback {
    public final DevicePage page;
    public final GatewayViewHolder item;
    public final Rect size;

    public RolePairCallback(DevicePage page, GatewayViewHolder item, Rect size) {
        this.page = page;
        this.item = item;
        this.size = size;
    }

    @Override
    public final void onResult(boolean granted) {
        DevicePage page = this.page;
        if (!granted || item.lamp == null || !page.isAdded()) {
            return;
        }
        Popover popover = Popover.newPopover(HueGatewayPage.class.getName(), page, item.container, size);
        UI.openPage(popover, "HueGatewayPage", true, true);
        ((HueGatewayPage) popover).setGateway(item.lamp, page.pairingUnit);
    }
}
