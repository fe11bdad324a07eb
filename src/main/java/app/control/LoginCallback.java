/*
 * Handles the result of a login attempt for a network. On ResultOk it builds a ConfigScreen, sets
 * its name from the network's login password, and notifies the callback with true. On any other
 * result it clears the dialog-shown flag and shows a login-failed dialog offering retry, cancel
 * and password reset. The retry and reset listeners carry the network, the callback and the
 * attempted password; cancel carries only the network and callback.
 */
package app.control;

import veldenia.sylvania.R;

import app.pages.ConfigScreen;
import app.bluetooth.device.BooleanCallback;
import app.cloud.request.ResultCallback;
import app.cloud.request.ResultCode;
import app.util.UiUtils;

import androidx.appcompat.app.AlertDialog;

import java.util.Objects;

public final class LoginCallback implements ResultCallback {
 public final Network2 target;
 public final BooleanCallback callbackTarget;
 public final String password;

 @Override
public final void onResult(ResultCode rc, Object object) {
   Network2 network = this.target;
   BooleanCallback callback = this.callbackTarget;
   String password = this.password;
   Objects.requireNonNull(network);
   if (rc == ResultCode.ResultOk) {
     new ConfigScreen(network).setName(network.loginPassword);
     network.notifyCallback(callback, true);
     return;
   }
   UiUtils.dialogShown = false;
   AlertDialog.Builder builder = UiUtils.createDialogBuilder(network.domain.casa, R.string.msg_loginFailed,
       null, -1, "", R.string.btn_retry,
       new RetryLoginClickListener(network, password, callback),
       R.string.btn_cancel, new CancelLoginClickListener(network, callback));
   builder.setNeutralButton(R.string.btn_resetPassword,
       new ConfirmClickListener(network, password, callback));
   UiUtils.showDialog(network.domain.casa, "notifyLoginFailure", builder, false);
 }

 public LoginCallback(Network2 network2, BooleanCallback booleanCallback, String str) {
   this.target = network2;
   this.callbackTarget = booleanCallback;
   this.password = str;
 }
}
