package app.pages;

import android.view.View;

import app.control.AccessRole;

/**
 * The enable button of the gateway page while no gateway runs on this device. With the manager
 * role, and once the user confirms that the current gateway goes (GatewayDialogClickListener),
 * this device becomes the network's gateway: removeGateway gives the network this device's token
 * and name and restarts the controller, then closes the page.
 */
public final class EnableGatewayAction implements View.OnClickListener {
    public final GatewayPage2 page;

    public EnableGatewayAction(GatewayPage2 page) {
        this.page = page;
    }

    @Override
    public final void onClick(View view) {
        GatewayPage2 page = this.page;
        page.sendRequest(AccessRole.RoleManager, granted -> {
            if (granted) {
                page.showRemoveDialog(new GatewayDialogClickListener(page));
            }
        });
    }
}
