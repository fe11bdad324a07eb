package app.pages;

import android.widget.CompoundButton;

import app.control.Network2;
import app.util.Log2;

/**
 * The "extended data" logging switch of a gateway network. The row shows on while both the
 * logging bit (1) and the extended-data bit (4) of the gateway options are set; a change sets or
 * clears the extended-data bit, and turning it on also turns logging on.
 */
public final class ExtendedDataToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final GatewayListFragment page;

    public ExtendedDataToggleListener(GatewayListFragment page) {
        this.page = page;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        Network2 network = page.domain;
        Log2.debug("changeExtendedData " + isChecked);
        network.settingsFlags = Network2.setBits(network.settingsFlags, 4, isChecked);
        if (isChecked) {
            network.settingsFlags = Network2.setBits(network.settingsFlags, 1, true);
        }
        network.notifyChanged();
    }
}
