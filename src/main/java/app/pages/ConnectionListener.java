/*
 * Handles the result of opening a connection for a network update page, dismissing any open update
 * dialog first. On success with pending changes, it shows a cancellable progress dialog, syncs the
 * device controller and posts an UpdateCompleteTask. On success with nothing pending it calls
 * onSucceeded directly. On failure it shows an OK-only error dialog with a FailureDismissListener.
 */
package app.pages;

import veldenia.sylvania.R;

import app.bluetooth.device.BooleanCallback;
import app.util.Log2;
import app.util.UiUtils;

/**
 * Callback for ready indication
 * 
 *
 */
public final class ConnectionListener implements BooleanCallback
{
  public final NetworkUpdater screen;

  public ConnectionListener(NetworkUpdater screen)
  {
	  this.screen = screen;
  }

  @Override
  public final void onResult(boolean status)
  {
	  NetworkUpdater screen = this.screen;
     if (screen.updateDialog != null) {
		  UiUtils.dismiss(screen.updateDialog);
		  // The field is cleared so a later callback does not dismiss the same dialog twice.
		  screen.updateDialog = null;
	  }

	  if (status) {
		  // Push pending changes to the network
		  Log2.debug(screen+" openConnection");
		  if (screen.pending) {
			  screen.showDialog(R.string.msg_updatingChangesToNetwork, -1,
				  R.string.btn_cancel, true, new CancelUpdateListener(screen));
			  screen.device.controller.sync();
			  // The completion task is posted with a 1 ms delay, so it runs on a later pass of the
			  // UI loop rather than inline.
			  UiUtils.postDelayed(screen.activity(), new UpdateCompleteTask(screen), 1);
		  }
		  else
			  screen.onSucceeded();
	  }
	  else {
		  screen.showDialog(R.string.msg_failedToUpdateWithCloud, R.string.btn_ok, -1, false, new FailureDismissListener(screen));
	  }
  }
}
