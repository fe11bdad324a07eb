package app.pages;

import android.content.DialogInterface;

/**
 * OK of the warning before the extended upgrade is sent: the network's gateway gets the upgrade
 * command and the page goes on to pairing the units with the upgraded network. Operation 0 is
 * the cancel (it clears the pending flags), so the start sends operation 1.
 */
public final class UpgradeWarningCallback implements DialogInterface.OnClickListener {
    public final ExtendedUpgradePage page;

    public UpgradeWarningCallback(ExtendedUpgradePage page) {
        this.page = page;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        page.sendUpgradeCommand(1);
    }
}
