package app.pages;

import android.content.DialogInterface;

/**
 * OK of "replace the network on the gateway": the page goes to the configure state (3), whose
 * "done" button configures the gateway with this network.
 */
public final class ReplaceNetworkListener implements DialogInterface.OnClickListener {
    public final GatewaySetupFragment page;

    public ReplaceNetworkListener(GatewaySetupFragment page) {
        this.page = page;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        GatewaySetupFragment page = this.page;
        page.state = 3;
        page.reloadContent();
        page.refreshContent();
    }
}
