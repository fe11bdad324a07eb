/*
 * Receives the outcome of a device replace and logs it. It then posts a DisconnectTask with the
 * page, list item and result to the UI thread through the app instance.
 */
package app.pages;

import veldenia.ambi.ui.Casa;

import app.bluetooth.device.BooleanCallback;
import app.util.Log2;

/**
 * Callback for the device replace result
 *
 */
public final class ReplaceResultListener implements BooleanCallback
{
  public final DevicePage screen;

  /** List item */
  public final DeviceViewHolder item;

  public ReplaceResultListener(DevicePage screen,
      DeviceViewHolder item)
  {
    this.screen  = screen;
    this.item = item;
  }

  @Override
  public final void onResult(boolean success)
  {
    DevicePage screen = this.screen;
    DeviceViewHolder item = this.item;
    Log2.debug(screen + (success ? "replace success" :
      "replace failed"));
    // Continue on the UI thread
    Casa.instance.runOnUiThread(new DisconnectTask(screen, item, success));
  }
}
