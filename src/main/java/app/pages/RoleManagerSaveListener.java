/*
 * Save button handler for a name dialog: with non-empty text it requests the manager role on the
 * unit's controller network, handing the name to a GatewayNameCallback, and then stops the
 * blinker.
 */
package app.pages;

import android.content.DialogInterface;
import android.widget.EditText;

import app.control.AccessRole;
import app.control.Unit;
import app.control.Network2;
import app.util.UiUtils;

import java.util.Objects;

public final class RoleManagerSaveListener implements DialogInterface.OnClickListener {
    public final LampBlinker dialog;
    public final EditText input;
    public final Unit gatewayInfo;

    public RoleManagerSaveListener(LampBlinker lampBlinker, EditText editText, Unit lightUnit) {
        this.dialog = lampBlinker;
        this.input = editText;
        this.gatewayInfo = lightUnit;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        LampBlinker lampBlinker = this.dialog;
        EditText editText = this.input;
        Unit lightUnit = this.gatewayInfo;
        Objects.requireNonNull(lampBlinker);
        String obj = editText.getText().toString();
        // Empty text skips the request and leaves dialogShown as it is, but the blinker is still
        // stopped.
        if (obj != null && !obj.isEmpty()) {
            UiUtils.dialogShown = false;
            Network2 network2 = lightUnit.controller;
            if (network2 != null) {
                // A unit without a controller network sends nothing.
                network2.requestRole(AccessRole.RoleManager, new GatewayNameCallback(lampBlinker, network2, obj));
            }
        }
        lampBlinker.stop();
    }
}
