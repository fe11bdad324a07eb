package app.pages;

import android.content.DialogInterface;

/**
 * OK of the "power on the battery switches" alert of the network upgrade: starts the switch
 * step, in which each tick updates the next switch that is awake (runUpgradeStep) until none is
 * left or the user skips them.
 */
public final class SwitchesAlertListener implements DialogInterface.OnClickListener {
    public final NetworkUpgradePage page;

    public SwitchesAlertListener(NetworkUpgradePage page) {
        this.page = page;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        NetworkUpgradePage page = this.page;
        page.dialog = null;
        page.stepDelay = 0;
        page.upgradeState = NetworkUpgradePage.DEFAULT_STATE + 5;
        page.runUpgradeStep();
    }
}
