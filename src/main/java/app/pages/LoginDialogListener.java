/*
 * Handles the login dialog's button by reading the email and password and storing a changed email
 * on the domain. Both values are then posted as JSON to the cloud account login endpoint. The
 * reply goes through SessionExtractCallback to an EventPoster holding the page and email.
 */
package app.pages;

import android.content.DialogInterface;
import android.widget.EditText;

import app.util.ErrorLog;
import app.util.UiUtils;
import veldenia.ambi.gateway.cloud.CloudConnector;
import veldenia.ambi.model.Domain;
import veldenia.ambi.ui.Casa;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import app.cloud.request.SessionExtractCallback;

public final class LoginDialogListener implements DialogInterface.OnClickListener
{
    public final EditText userField;
    public final EditText passwordField;
    public final SettingsPage page;

    public LoginDialogListener(SettingsPage page, EditText userField, EditText passwordField)
    {
        this.page = page;
        this.userField = userField;
        this.passwordField = passwordField;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        SettingsPage page = this.page;
        EditText editText = this.userField;
        EditText editText2 = this.passwordField;
        String email = editText.getText().toString();
        String password = editText2.getText().toString();

        // The button index is not checked, so any button runs this; nothing is sent unless both
        // fields have text as judged by UiUtils.hasText.
        if (UiUtils.hasText(email) && UiUtils.hasText(password))
        {
            Domain domain = Casa.instance.domain;
            String oldEmail = domain.email;
            byte[] key = UiUtils.EMPTY_BYTES;
            boolean matches = Objects.equals(email, oldEmail);

            // The domain is written and saved only when the typed email differs from the stored
            // one, so repeat logins with the same address skip the save.
            if (!matches)
            {
                domain.email = email;
                domain.save();
            }

            CloudConnector cc = Casa.instance.cloudConnector;
            EventPoster callback = new EventPoster(page, email);
            JSONObject body = new JSONObject();
            try
            {
                body.put("email", email);
                body.put("password", password);
            }
            catch (JSONException e)
            {
                // After a JSON failure the error is logged and the request is still sent with
                // whichever fields were put.
                ErrorLog.logError("login ", e, e);
            }
            cc.sendRequest("account", "login account: ", null, false, "POST", body, 2, new SessionExtractCallback(callback));
        }
    }
}
