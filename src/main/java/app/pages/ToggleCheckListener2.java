/*
 * Flips the notify flag of the fragment's domain network and calls notifyChanged. The isChecked
 * argument is not read, so every call inverts the current value rather than copying the button's
 * state.
 */
package app.pages;

import android.widget.CompoundButton;

import app.control.Network2;
import app.util.Log2;

public final class ToggleCheckListener2 implements CompoundButton.OnCheckedChangeListener {
    public final GatewayListFragment owner;

    public ToggleCheckListener2(GatewayListFragment p) {
        this.owner = p;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttons, boolean isChecked) {
        GatewayListFragment p = this.owner;
        // The value logged is the one before the flip.
        Log2.log("changeNotify " + p.domain.notify);
        Network2 network = p.domain;
        boolean newValue = !network.notify;
        if (network.notify != newValue) {
            network.notify = newValue;
            network.notifyChanged();
        }
    }
}
