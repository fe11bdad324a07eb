package app.pages;

import app.control.Network2;
import app.util.UiUtils;
import veldenia.ambi.model.Domain;
import veldenia.ambi.ui.Casa;

/**
 * Clears the gateway settings of the selected network, saves it and closes the gateway page.
 */
public final class GatewayOpener implements Runnable {

    public final GatewaySetupFragment page;

    public GatewayOpener(GatewaySetupFragment gatewaySetupFragment) {
        this.page = gatewaySetupFragment;
    }

    @Override
    public final void run() {
        GatewaySetupFragment page = this.page;
        RefreshCallback callback = new RefreshCallback(page);
        Domain domain = Casa.instance.domain;
        Network2 selected = page.domain;
        // With no network on the page the lookup gets a null id, and the cleared settings go to
        // whatever network it returns.
        Network2 network = domain.getNetwork(selected != null ? selected.networkId : null, true);
        network.setToken(null);
        network.setDeviceName(null);
        network.controller.reset();
        network.controller.setExternalBridgeEnabled(false);
        network.dispatch(28, network);
        // The save starts before the page is closed; the callback keeps its own reference to the
        // page.
        network.exportAndSynchronize(callback);
        Casa casa = Casa.instance;
        // In popover mode only this page is closed; otherwise the close goes by the page name
        // "GatewayPage".
        if (casa.domain.popoverMode) {
            UiUtils.closePage(casa, page.parentPopover, page);
        } else {
            UiUtils.closePopoverNamed("GatewayPage", casa, page.parentPopover, page);
        }
    }
}
