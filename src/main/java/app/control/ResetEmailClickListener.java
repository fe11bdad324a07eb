package app.control;

import android.content.DialogInterface;
import android.widget.EditText;

import veldenia.ambi.gateway.cloud.CloudConnector;

import app.bluetooth.device.BooleanCallback;
import app.cloud.request.PasswordResetAction;
import app.util.UiUtils;

/**
 * OK button of the password-reset dialog (askForResetWithEmail). The entered admin e-mail goes to
 * the cloud's password reset once the connection check passes; PasswordResetCallback shows the
 * outcome.
 */
public final class ResetEmailClickListener implements DialogInterface.OnClickListener {
    public final Network2 network;
    public final EditText emailEdit;
    public final BooleanCallback callback;

    public ResetEmailClickListener(Network2 network, EditText emailEdit, BooleanCallback callback) {
        this.network = network;
        this.emailEdit = emailEdit;
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Network2 network = this.network;
        UiUtils.dialogShown = false;
        String email = emailEdit.getText().toString().trim();
        network.defaultEmail = email;
        CloudConnector connector = network.domain.cloudConnector;
        connector.checkConnection(new PasswordResetAction(connector, email,
                new PasswordResetCallback(network, callback)));
    }
}
