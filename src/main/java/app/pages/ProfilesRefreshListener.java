package app.pages;

import veldenia.sylvania.R;

import app.bluetooth.device.BooleanCallback;
import app.util.Log2;

import java.util.Timer;

/**
 * Callback for refresh of profiles to update page user interface
 * 
 *
 */
public final class ProfilesRefreshListener implements BooleanCallback
{
  /** The profile screen to update */
  public final NetworkUpgradePage profileScreen;
  
  /**
   * Create callback.
   * @param compressPage
   *          The profile upgrade screen to update
   */
  public ProfilesRefreshListener(NetworkUpgradePage compressPage)
  {
    this.profileScreen = compressPage;
  }
  
  /**
   * Only the start of a refresh updates the page; the end of a refresh is ignored here.
   */
  @Override
  public final void onResult(boolean refreshing)
  {
    NetworkUpgradePage profileScreen = this.profileScreen;
    if (refreshing) {
      Log2.debug(profileScreen+"start");

      // Refreshing profiles
      profileScreen.progressBar.setAlpha(1);
      profileScreen.actionButton.setAlpha(0);
      profileScreen.statusText.setText(R.string.network_upgrade_refreshingProfiles);
      profileScreen.statusText.setAlpha(1);

      // 1000 ms tick timer
      if (profileScreen.timer == null) {
        profileScreen.timer = new Timer();
        profileScreen.timerTask = new UiTimerTask(profileScreen);
        profileScreen.timer.schedule(profileScreen.timerTask, 0, 1000);
      }
      
      profileScreen.beginRefresh();
    }
  }
}
