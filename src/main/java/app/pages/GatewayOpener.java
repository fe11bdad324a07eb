package app.pages;

import app.core.control.GatewayList;
import app.core.control.NetworkConfig;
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

    @Override // java.lang.Runnable
    public final void run() {
        GatewaySetupFragment page = this.page;
        RefreshCallback callback = new RefreshCallback(page);
        Domain domain = Casa.instance.domain;
        GatewayList.Item selected = page.gatewayList.selected;
        // With no gateway row selected the lookup gets a null id, and the cleared settings go to
        // whatever network it returns.
        NetworkConfig network = domain.getNetwork(selected != null ? selected.id : null, true);
        network.setGateway(null);
        network.setGatewayId(null);
        network.settings.clear();
        network.settings.setEnabled(false);
        network.notifyChange(28, network);
        // The save starts before the page is closed; the callback keeps its own reference to the
        // page.
        network.save(callback);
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
