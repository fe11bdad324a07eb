package app.control;

import android.content.DialogInterface;
import android.widget.EditText;

import app.bluetooth.device.BooleanCallback;
import app.util.UiUtils;

/**
 * OK button of the password dialog (askForPassword). The password becomes the network's login
 * password and a sync runs, whose login stage sends it to the cloud (network/&lt;id&gt;/session) and
 * takes the role the cloud grants. When the sync succeeds and, for a role request, the network now
 * has the requested role, the caller's callback hears true. Otherwise the dialog is shown again
 * with the login-failed message and one more failed attempt counted, which brings up the
 * reset-password button.
 */
public final class PasswordClickListener implements DialogInterface.OnClickListener {
    public final Network2 network;
    public final EditText passwordEdit;
    public final boolean relogin;
    public final AccessRole requestedRole;
    public final int count;
    public final BooleanCallback callback;

    public PasswordClickListener(Network2 network, EditText passwordEdit, boolean relogin,
            AccessRole requestedRole, int count, BooleanCallback callback) {
        this.network = network;
        this.passwordEdit = passwordEdit;
        this.relogin = relogin;
        this.requestedRole = requestedRole;
        this.count = count;
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Network2 network = this.network;
        UiUtils.dialogShown = false;
        String password = passwordEdit.getText().toString();
        network.setLoginPassword(password);
        // The same password typed again must still log in anew, so the relogin is forced.
        network.needsRelogin = true;
        network.synchronize(success -> network.domain.casa.runOnUiThread(() -> onLoginResult(success)));
    }

    /**
     * Runs on the UI thread with the result of the sync that carried the login.
     */
    public final void onLoginResult(boolean success) {
        Network2 network = this.network;
        if (success && (relogin || network.hasRole(requestedRole))) {
            network.notifyCallback(callback, true);
        } else {
            network.askForPassword(true, requestedRole, count + 1, callback, relogin);
        }
    }
}
