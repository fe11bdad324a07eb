package app.pages;

import android.content.DialogInterface;

import veldenia.sylvania.R;

/**
 * OK of the seeding alert of the network upgrade: the lamps pass the new firmware on to each
 * other by themselves, so the page only keeps showing that in its status and goes on checking
 * every second.
 */
public final class SeedingAlertListener implements DialogInterface.OnClickListener {
    public final NetworkUpgradePage page;

    public SeedingAlertListener(NetworkUpgradePage page) {
        this.page = page;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        NetworkUpgradePage page = this.page;
        page.dialog = null;
        if (page.statusText != null) {
            page.statusText.setText(R.string.network_upgrade_firmwareSeeding);
            page.statusText.setAlpha(1);
        }
    }
}
