/*
 * Each bind call builds and shows the dialog for creating a network backup. A layout holding a
 * description field is inflated from the page's context, the field is styled, and a builder with
 * title, info text, OK and Cancel carries that layout. The OK listener gets both the page and the
 * field, so the description is read there; Cancel goes to a listener that does nothing.
 */
package app.pages;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.recycler.ItemBinder;
import app.util.UiUtils;
import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

public final class BackupDialogAction implements ItemBinder {
    public final NetworkHistoryPage page;

    public BackupDialogAction(NetworkHistoryPage networkHistoryPage) {
        this.page = networkHistoryPage;
    }

    @Override
    public final void bind(Object obj, View view) {
        NetworkHistoryPage page = this.page;
        // The null parent is fine here because setView on the builder attaches the layout to the
        // dialog.
        View dialogView = LayoutInflater.from(page.requireContext()).inflate(R.layout.dialog_create_network_backup, null);
        EditText text = (EditText) dialogView.findViewById(R.id.edit_backup_description);
        UiUtils.styleEditText(Casa.instance, text);
        AlertDialog.Builder builder = UiUtils.createDialogBuilder(Casa.instance, R.string.networkHistory_createBackup, null,
                R.string.networkHistory_createBackupInfo, null, R.string.btn_ok, new BackupHistoryClickListener(page, text),
                R.string.btn_cancel, NoOpDialogListener.INSTANCE);
        builder.setView(dialogView);
        UiUtils.showDialog(Casa.instance, "createBackup", builder, true);
    }
}
