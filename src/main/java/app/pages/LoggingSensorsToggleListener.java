/*
 * Checkbox listener on a gateway page that rewrites some of the domain's settings flags, updates
 * whether unpairing is allowed, and notifies the domain's listeners.
 */
package app.pages;

import android.widget.CompoundButton;

import app.control.Network2;
import app.util.Log2;

import java.util.Objects;

public final class LoggingSensorsToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final GatewayPage page;

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        GatewayFragmentBase gatewayFragmentBase = this.page;
        Objects.requireNonNull(gatewayFragmentBase);
        Log2.debug("changeLoggingSenssors ");
        boolean isOpen = gatewayFragmentBase.domain.isOpen();
        Network2 network = gatewayFragmentBase.domain;
        // The value given to setBits comes from isOpen read before this change, not from
        // isChecked.
        network.settingsFlags = Network2.setBits(network.settingsFlags, 7938, !isOpen);
        // Unpairing is allowed when the network is open or closed.
        network.setAllowUnpair(network.isOpen() || network.isClosed());
        gatewayFragmentBase.domain.notifyChanged();
    }

    public LoggingSensorsToggleListener(GatewayPage page) {
        this.page = page;
    }
}
