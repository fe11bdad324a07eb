package app.pages;

import android.view.View;

import app.core.bluetooth.Device;
import app.control.AccessRole;

/**
 * Listener for item click. Requires the manager role before acting on the clicked gateway.
 *
 */
public final class RoleManagerClickListener implements View.OnClickListener
{
  public final GatewayListFragment2 screen;
  
  /** Create listener for click operation */
  public RoleManagerClickListener(GatewayListFragment2 screen)
  {
    this.screen = screen;
  }
  
  @Override
  public final void onClick(View v)
  {
    GatewayListFragment2 screen = this.screen;
    // Clicks on views without an ItemTag are ignored.
    if (v.getTag() instanceof DeviceViewHolder) {
      Device gateway = ((DeviceViewHolder)v.getTag()).device;
      // The gateway action goes to requireRole as a callback with the manager role.
      screen.sendRequest(AccessRole.RoleManager, new GatewayRoleCallback(screen, gateway));
    }
  }
}
