/*
 * Click handler for the network type choices that reads the chosen type from the clicked view's
 * tag. A private type first shows a warning dialog whose OK button is handled by
 * PrivateNetworkDialogListener and is not applied here. Any other type closes this page and is
 * passed straight to the network page.
 */
package app.pages;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import app.control.NetworkType;
import app.util.UiUtils;

public final class NetworkTypeClickListener implements View.OnClickListener {
    
    public final NetworkTypePage owner;
    
    public NetworkTypeClickListener(NetworkTypePage _owner) {
        owner = _owner;
    }

    @Override
    public final void onClick(View v) {
        NetworkTypePage page = owner;
        NetworkType val = (NetworkType)v.getTag();
        if (val == NetworkType.NetworkTypePrivate) {
            AlertDialog.Builder dlg = UiUtils.createDialogBuilder(Casa.instance, R.string.networkHistory_mismatchWarning, null, R.string.network_privateWarningMessage, null, R.string.btn_ok, new PrivateNetworkDialogListener(page), R.string.btn_cancel, null);
            UiUtils.showDialog(Casa.instance, "networkTypeDialog", dlg, true);
        } else {
            // The page is closed before the type is set on the network page.
            UiUtils.closePage(Casa.instance, page.parentPopover, page);
            page.networkPage.setNetworkType(val);
        }
    }
    
}
