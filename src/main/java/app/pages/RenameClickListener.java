/*
 * Confirm handler for a password dialog. If the typed text differs from the domain's stored login
 * password, it stores the new password, resets the network revision to 0 and resynchronizes, and
 * NetworkLoadedCallback finishes the flow. Otherwise the callback gets true at once.
 */
package app.pages;

import android.content.DialogInterface;
import android.widget.EditText;

import app.bluetooth.device.BooleanCallback;
import app.control.Network2;

import java.util.Objects;

public final class RenameClickListener implements DialogInterface.OnClickListener {

    public final GatewaySetupFragment owner;
    public final EditText input;
    public final BooleanCallback callback;

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        final GatewaySetupFragment owner = this.owner;
        final EditText input = this.input;
        final BooleanCallback callback = this.callback;
        Objects.requireNonNull(owner);
        final String text = input.getText().toString();
        // The typed text is never null, so a null stored password always counts as a change.
        if (!Objects.equals(text, owner.domain.loginPassword)) {
            owner.domain.setLoginPassword(text);
            Network2 network = owner.domain;
            network.revision = 0;
            network.synchronize(new NetworkLoadedCallback(owner, callback));
        } else
            callback.onResult(true);
    }

    public RenameClickListener(final GatewaySetupFragment owner, final EditText input,
                               final BooleanCallback callback) {
        this.owner = owner;
        this.input = input;
        this.callback = callback;
    }
}
