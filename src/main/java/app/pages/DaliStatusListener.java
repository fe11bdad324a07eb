/*
 * Handles the response to a DALI device status query. A missing response or a nonzero result
 * clears the device status. Otherwise the first data byte becomes the status, also stored as a hex
 * "status" property, and bytes 1 and 2 form the group mask. The page's status rows are redrawn in
 * every case.
 */
package app.pages;

import app.bluetooth.device.Loader;
import app.core.pages.SiteRoleController;
import app.dali.device.DaliDevice;
import app.util.Log2;
import app.util.UiUtils;

import java.util.Locale;

/** Status update response */
public final class DaliStatusListener implements Loader.LoadListener
{
  public final SiteRoleController screen;

  /** Device to query the status */
  public final DaliDevice device;
  
  /** Construct */
  public DaliStatusListener(SiteRoleController screen, DaliDevice device)
  {
    this.screen = screen;
    this.device = device;
  }

  @Override
  public final void onLoaded(Loader status)
  {
    SiteRoleController screen = this.screen;
    DaliDevice device = this.device;
    if (status == null || status.result != 0) {
      // Unknown state
      Log2.debug("DALI status query failed, "+status);
      Log2.debug("DALI DiagnosticsPage: device is offline: " +device);
      device.setStatus(null);
    }
    else {
      Log2.debug(String.format(Locale.US, "DALI status A%d: %d", 
              device.address,
          device.getStatusCode()));
      byte[] p = status.getData();
      // An empty payload clears the status even though the query itself reported success.
      if (p.length >= 1) {
        device.status = new byte[] {p[0]};
        device.setProperty(UiUtils.toHex(device.status), "status");
      }
      else
        device.setStatus(null);
      // The group mask is only updated when at least three bytes arrived; a shorter reply leaves
      // the previous groups in place.
      if (p.length >= 3) {
        // Little-endian 16-bit mask, for example p[1]=0x05 and p[2]=0x80 give 0x8005, which sets
        // bits 0, 2 and 15.
        device.setGroups((p[1] & 0xff) | ((p[2] & 0xff) << 8));
        Log2.debug(String.format("DALI groups: %04X: %s", 
          device.getGroups(), device.getGroupNames()));
      }
    }
    screen.showStatusRows(device);
  }
}
