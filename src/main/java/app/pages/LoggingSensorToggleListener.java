/*
 * Checkbox listener that sets or clears bits in the network's settings flags depending on whether
 * the network is open. It then recomputes whether unpairing is allowed and notifies the network's
 * listeners. The checked value passed in is not read.
 */
package app.pages;

import android.widget.CompoundButton;

import app.control.Network2;
import app.util.Log2;

public final class LoggingSensorToggleListener implements CompoundButton.OnCheckedChangeListener {

    public final GatewayListFragment page;

    public LoggingSensorToggleListener(GatewayListFragment page) {
        this.page = page;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean value) {
        GatewayFragmentBase page = this.page;
        Log2.debug("changeLoggingSenssors ");
        boolean open = page.domain.isOpen();
        Network2 network = page.domain;
        network.settingsFlags = Network2.setBits(network.settingsFlags, 7938, !open);
        Network2 network1 = page.domain;
        // Unpairing is allowed when the network is either open or closed.
        network1.setAllowUnpair(network1.isOpen() || page.domain.isClosed());
        page.domain.notifyChanged();
    }

}
