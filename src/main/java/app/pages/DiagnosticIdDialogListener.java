/*
 * Handles the diagnostic-id dialog: on the neutral button it parses the entered text as a base-10
 * integer and requests the matching feedback record from the cloud connector, handing the response
 * to a callback bound to the settings page; other buttons are only logged.
 */
package app.pages;

import android.content.DialogInterface;
import android.widget.EditText;

import veldenia.ambi.gateway.cloud.CloudConnector;
import veldenia.ambi.ui.Casa;

import app.util.Log2;
import app.util.UiUtils;

public final class DiagnosticIdDialogListener
implements DialogInterface.OnClickListener {
    public final SettingsPage owner;
    public final EditText idField;

    @Override
    public final void onClick(DialogInterface dialogInterface, int n) {
        SettingsPage settingsPage = this.owner;
        EditText editText = this.idField;
        Log2.debug("enterDiagnosticId: " + n);
        // -3 is DialogInterface.BUTTON_NEUTRAL.
        if (n == -3) {
            String string = editText.getText().toString();
            int n2 = UiUtils.parseInt(string, 10);
            Log2.debug("id=" + string + " idi=" + n2);
            CloudConnector cloudConnector = Casa.instance.cloudConnector;
            DiagnosticResponseCallback diagnosticResponseCallback = new DiagnosticResponseCallback(settingsPage);
            // busy is raised before sending. Example: entering "42" sends GET "feedback/42" with
            // the domain session, logged under "loadDiagnostic feedback/42: ".
            cloudConnector.busy = true;
            String string2 = "feedback/" + n2;
            cloudConnector.sendRequest(string2, "loadDiagnostic " + string2 + ": ", cloudConnector.domain.session, false, "GET", null, 2, diagnosticResponseCallback);
        }
    }

    public DiagnosticIdDialogListener(SettingsPage settingsPage, EditText editText) {
        this.owner = settingsPage;
        this.idField = editText;
    }
}
