/*
 * Switch listener that, only when the domain's access level is 3, flips the external bridge flag,
 * notifies listeners and sends the flag to the controller; at other levels the change is ignored.
 */
package app.pages;

import android.widget.CompoundButton;

public final class ToggleCheckListener3 implements CompoundButton.OnCheckedChangeListener {

    public final GatewayPage owner;

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        final GatewayFragmentBase owner = this.owner;
        if (owner.domain.getAccessLevel() - 1 == 2) {
            boolean currentValue = owner.domain.externalBridgeEnabled;
            // The stored flag is inverted rather than taken from isChecked, so every change event
            // toggles it once.
            final boolean newValue = !currentValue;
            if (newValue != currentValue) {
                owner.domain.externalBridgeEnabled = newValue;
                owner.domain.notifyChanged();
            }
            owner.domain.controller.updateExternalBridge(owner.domain.externalBridgeEnabled);
        }
    }

    public ToggleCheckListener3(final GatewayPage owner) {
        this.owner = owner;
    }
}
