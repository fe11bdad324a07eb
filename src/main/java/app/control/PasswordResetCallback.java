/*
 * Handles the outcome of a password reset request by showing one dialog whose OK button runs
 * ResetPasswordOkListener with the same controller and callback. The message depends on the result
 * code, and a retry button is added only for failures other than not found.
 */
package app.control;

import androidx.appcompat.app.AlertDialog;

import veldenia.sylvania.R;

import app.bluetooth.device.BooleanCallback;
import app.cloud.request.ResultCallback;
import app.cloud.request.ResultCode;

import app.util.UiUtils;

public final class PasswordResetCallback implements ResultCallback {
    public final Network2 controller;
    public final BooleanCallback dialog;
    public PasswordResetCallback(final Network2 controller, final BooleanCallback dialog) {
        this.controller = controller;
        this.dialog = dialog;
    }

    @Override
    public final void onResult(final ResultCode code, final Object o) {
        final Network2 controller = this.controller;
        final BooleanCallback dialog = this.dialog;
        // The shared flag is cleared before the new dialog is built and shown.
        UiUtils.dialogShown = false;
        final AlertDialog.Builder builder = UiUtils.createDialogBuilder(controller.domain.casa, -1, null, -1, null, R.string.btn_ok, new ResetPasswordOkListener(controller, dialog), -1, null);
        if (code == ResultCode.ResultOk) {
            builder.setMessage(R.string.msg_passwordResetSent);
        } else if (code == ResultCode.ResultNotFound) {
            builder.setMessage(R.string.msg_passwordResetNotFound);
        } else {
            builder.setMessage(R.string.msg_passwordResetFailed);
            // Retry is handled by UnitGridStyleAlt with the same controller and callback.
            builder.setNeutralButton(R.string.btn_retry, new UnitGridStyleAlt(controller, dialog));
        }
        UiUtils.showDialog(controller.domain.casa, "resetPasswordWithNetwork", builder, false);
    }
}
