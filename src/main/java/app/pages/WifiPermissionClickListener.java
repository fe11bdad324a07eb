/*
 * On click, asks the activity for the Wi-Fi permissions this Android version needs and passes the
 * answer to a WifiPermissionCallback for the network monitor.
 */
package app.pages;

import android.os.Build;
import android.view.View;

import veldenia.ambi.ui.Casa;

public final class WifiPermissionClickListener
   implements View.OnClickListener {
   public final NetworkMonitor owner;

   public WifiPermissionClickListener(NetworkMonitor networkMonitor) {
      this.owner = networkMonitor;
   }

   @Override
   public final void onClick(View view) {
      NetworkMonitor networkMonitor = this.owner;
      int i = Build.VERSION.SDK_INT;
      // newer Android versions need more permissions for Wi-Fi access
      String[] strArr = i >= 29 ? new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.CHANGE_WIFI_STATE", "android.permission.ACCESS_WIFI_STATE"} : i >= 28 ? new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.CHANGE_WIFI_STATE"} : new String[]{"android.permission.CHANGE_WIFI_STATE"};
      Casa casa = Casa.instance;
      casa.askPermissions(new WifiPermissionCallback(networkMonitor), strArr);
   }
}
