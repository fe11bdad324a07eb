package app.pages;

import android.widget.CompoundButton;

/**
 * External gateway switch of the gateway list. Like the other toggles of the list it ignores
 * isChecked and flips the stored flag, and only acts while this device is the gateway.
 */
public final class ModeCheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final GatewayListFragment owner;

    public ModeCheckedListener(GatewayListFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        GatewayListFragment owner = this.owner;
        // Access level 3: this device is the gateway.
        if (owner.domain.getAccessLevel() == 3) {
            boolean newValue = !owner.domain.externalBridgeEnabled;
            owner.domain.externalBridgeEnabled = newValue;
            owner.domain.notifyChanged();
            owner.domain.controller.updateExternalBridge(owner.domain.externalBridgeEnabled);
        }
    }
}
