package app.pages;

import android.widget.CompoundButton;

import app.control.Network2;
import app.util.Log2;

/**
 * The notifications switch of the gateway settings: the gateway mails the network's address about
 * its events while it is on.
 */
public final class GatewayNotifyToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final GatewayPage page;

    public GatewayNotifyToggleListener(GatewayPage page) {
        this.page = page;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        Network2 network = page.domain;
        Log2.log("changeNotify " + network.notify + " -> " + isChecked);
        if (network.notify != isChecked) {
            network.notify = isChecked;
            network.notifyChanged();
        }
    }
}
