/*
 * Item binder that asks for a Wi-Fi password. It inflates a password field, shows the keyboard,
 * and opens a dialog titled with the item's key; the OK button passes the page, the item and the
 * field to WifiPasswordListener.
 */
package app.pages;

import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import app.reboot.schedule.TitledPageItem;
import app.recycler.ItemBinder;
import app.util.UiUtils;

public final class WifiPasswordPrompt implements ItemBinder {
    public final NetworkMonitor page;

    public WifiPasswordPrompt(NetworkMonitor page) {
        this.page = page;
    }


    @Override
    public final void bind(Object obj, View view) {
        // The object is cast to TitledPageItem, so this binder must only be bound to such items.
        TitledPageItem item = (TitledPageItem) obj;
        View content = Casa.instance.getLayoutInflater().inflate(R.layout.dialog_password, null);
        EditText text = (EditText) content.findViewById(R.id.password);
        text.setHint(R.string.placeholder_requiredPassword);
        UiUtils.showKeyboard(Casa.instance, text);
        // Cancel gets no listener. The typed password is read only through WifiPasswordListener.
        AlertDialog.Builder dialog = UiUtils.createDialogBuilder(Casa.instance, -1, item.key, -1, null, R.string.btn_ok,
                new WifiPasswordListener(page, item, text), R.string.btn_cancel, null);
        dialog.setView(content);
        UiUtils.showDialog(Casa.instance, "askWifiPassword", dialog, true);
    }
}
