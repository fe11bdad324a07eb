/*
 * Holds a serial and password for a NetworkMonitor. On a wrong-password report it shows a toast on
 * the UI thread and asks the monitor to retry.
 */
package app.pages;

import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import app.util.UiUtils;

public class RigadoPasswordCallback implements NetworkMonitor.RetryState.Callback
{
	public final String name, secret;
	public final NetworkMonitor owner;

	public RigadoPasswordCallback(NetworkMonitor caller, String serial, String password)
	{
		this.owner = caller;
		this.name = serial;
		this.secret = password;
	}
	
	@Override
	public void onWrongPassword()
	{
		String message = UiUtils.getString(Casa.instance, R.string.rigado_wrong_password_toast);
		Casa.instance.runOnUiThread(new ToastRunnable(owner, message));
		owner.retry();
	}
}
