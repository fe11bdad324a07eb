package app.pages;

import android.content.DialogInterface;
import android.widget.EditText;

import app.reboot.schedule.TitledPageItem;
import app.util.UiUtils;

/**
 * OK button of WifiPasswordPrompt's dialog: the Wi-Fi network of the row and the password entered
 * go to NetworkMonitor.addWifi, which writes them to the gateway's configuration.
 */
public final class WifiPasswordListener implements DialogInterface.OnClickListener {
    public final NetworkMonitor page;
    public final TitledPageItem item;
    public final EditText passwordField;

    public WifiPasswordListener(NetworkMonitor page, TitledPageItem item, EditText passwordField) {
        this.page = page;
        this.item = item;
        this.passwordField = passwordField;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        UiUtils.dialogShown = false;
        page.addWifi(item.key, passwordField.getText().toString());
    }
}
