package app.pages;

import android.content.DialogInterface;
import android.util.Patterns;
import android.widget.EditText;

import app.cloud.request.ResultCallback;
import app.cloud.request.ResultCode;
import app.util.Log2;

import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

/**
 * OK on UnitPage's "add user" dialog: gives the user with the typed e-mail address access to the
 * page's site or network through the cloud. The result is shown on the UI thread by
 * AddUserRoleTask; an address that is no e-mail address is refused at once.
 */
public final class AddUserListener implements DialogInterface.OnClickListener, ResultCallback {
    public final UnitPage page;
    public final EditText field;
    public String email;

    public AddUserListener(UnitPage page, EditText field) {
        this.page = page;
        this.field = field;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        email = field.getText().toString().trim();
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            page.showAlert(R.string.add_user_role_error);
            return;
        }
        Log2.debug(page + " add user " + email);
        new CloudRequestHandler(page, email, this).onDevice(page.network);
    }

    @Override
    public final void onResult(ResultCode code, Object result) {
        Casa.instance.runOnUiThread(new AddUserRoleTask(page, code, email));
    }
}
