package app.control;

import android.content.DialogInterface;
import android.widget.EditText;

import veldenia.ambi.gateway.cloud.CloudConnector;

import app.bluetooth.device.BooleanCallback;
import app.cloud.request.EmailLoginAction;
import app.util.UiUtils;

/**
 * OK button of the e-mail and password dialog (askForEmailAndPassword). The entered admin
 * credentials are sent to the cloud's network login by e-mail once the connection check passes;
 * LoginCallback reports the outcome to the caller's callback or offers retry and password reset.
 */
public final class EmailLoginClickListener implements DialogInterface.OnClickListener {
    public final Network2 network;
    public final EditText emailEdit;
    public final EditText passwordEdit;
    public final BooleanCallback callback;

    public EmailLoginClickListener(Network2 network, EditText emailEdit, EditText passwordEdit,
            BooleanCallback callback) {
        this.network = network;
        this.emailEdit = emailEdit;
        this.passwordEdit = passwordEdit;
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Network2 network = this.network;
        UiUtils.dialogShown = false;
        String email = emailEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString();
        // The e-mail is offered again the next time the dialog opens.
        network.defaultEmail = email;
        CloudConnector connector = network.domain.cloudConnector;
        connector.checkConnection(new EmailLoginAction(connector, email, password,
                new LoginCallback(network, callback, email)));
    }
}
