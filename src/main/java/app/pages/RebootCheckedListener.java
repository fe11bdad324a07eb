package app.pages;

import android.widget.CompoundButton;

import app.control.GatewayStatus;

import veldenia.ambi.ui.Casa;

/**
 * Automatic reboot switch of the gateway settings: stores the choice in the gateway's app
 * settings (saved with "done") and rebuilds the list, which shows the schedule row only while
 * the reboot is on.
 */
public final class RebootCheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final ProfileScreen page;

    public RebootCheckedListener(ProfileScreen page) {
        this.page = page;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        GatewayStatus status = page.gateway;
        if (status == null || status.appSet == null || status.appSet.rebootEnabled == isChecked) {
            return;
        }
        status.appSet.rebootEnabled = isChecked;
        Casa.instance.runOnUiThread(new RebootListBuilder(page));
    }
}
