package app.pages;

import android.content.DialogInterface;
import android.widget.EditText;

import app.cloud.request.RemoveUserAction;
import app.cloud.request.ResultCallback;
import app.cloud.request.ResultCode;
import app.util.Log2;
import app.util.UiUtils;

import veldenia.ambi.gateway.cloud.CloudConnector;
import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

/**
 * OK on UserPage's "delete account" dialog. With the typed password the account is deleted in the
 * cloud (RemoveUserAction, once the connection is up); on success the user is logged out as with
 * "log out", otherwise the failure is shown. An empty password is refused at once.
 */
public final class DeleteUserClickListener implements DialogInterface.OnClickListener, ResultCallback {
    public final UserPage page;
    public final EditText passwordField;

    public DeleteUserClickListener(UserPage page, EditText passwordField) {
        this.page = page;
        this.passwordField = passwordField;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String password = passwordField.getText().toString();
        if (!UiUtils.hasText(password) || page.user == null) {
            page.showError(R.string.placeholder_requiredPassword);
            return;
        }
        Log2.debug(page + " delete user " + page.user);
        CloudConnector connector = Casa.instance.cloudConnector;
        connector.checkConnection(new RemoveUserAction(connector, page.user, password, this));
    }

    @Override
    public final void onResult(ResultCode code, Object result) {
        Casa.instance.runOnUiThread(() -> {
            UserPage page = this.page;
            if (code != ResultCode.ResultOk) {
                page.showError(R.string.user_delete_failed);
                return;
            }
            page.setUser(null, false);
            Casa.instance.domain.setProfile(null);
            page.restoreNavigation();
        });
    }
}
