package app.pages;

import android.content.DialogInterface;
import android.widget.EditText;

import app.control.Network2;
import app.util.UiUtils;

/**
 * OK button of GatewaySetupFragment's password dialog. The password becomes the network's login
 * password and a sync runs, whose login stage sends it to the cloud; the sync's outcome goes to
 * RunAfterPassword.
 */
public final class PasswordDialogListener implements DialogInterface.OnClickListener {
    public final GatewaySetupFragment page;
    public final EditText input;
    public final RunAfterPassword callback;

    public PasswordDialogListener(GatewaySetupFragment page, EditText input, RunAfterPassword callback) {
        this.page = page;
        this.input = input;
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        UiUtils.dialogShown = false;
        Network2 network = page.domain;
        network.setLoginPassword(input.getText().toString());
        // The same password typed again must still log in anew, so the relogin is forced.
        network.needsRelogin = true;
        network.synchronize(callback);
    }
}
