package app.pages;

import android.content.DialogInterface;

import app.util.UiUtils;

import veldenia.ambi.ui.Casa;

/**
 * OK on NfcSettingsFragment's error alert: the NFC page is closed, since the tag could not be
 * used.
 */
public final class ErrorDialogListener implements DialogInterface.OnClickListener {
    public final NfcSettingsFragment page;

    public ErrorDialogListener(NfcSettingsFragment page) {
        this.page = page;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        UiUtils.dialogShown = false;
        UiUtils.closePage(Casa.instance, page.parentPopover, page);
    }
}
