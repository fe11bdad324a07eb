/*
 * Item binder that, on bind, sends a RoleManager request from the gateway list fragment, with the
 * listener chosen by its selectedGateway; the bound item and view are not used.
 */
package app.pages;

import android.view.View;

import app.recycler.ItemBinder;
import app.control.AccessRole;

public final class RoleClickHandler
   implements ItemBinder {
   public final GatewayListFragment owner;

   public RoleClickHandler(GatewayListFragment gatewayListFragment) {
      this.owner = gatewayListFragment;
   }

   @Override
   public final void bind(final Object obj, View view) {
      GatewayListFragment page = this.owner;
      // A selectedGateway of 2 or 3 gives i of 1 or 2 and uses RoleListener; 4 gives 3 and uses
      // ConfirmClickListener2; any other value returns without a request.
      int i = page.selectedGateway - 1;
      AccessRole role;
      RoleCallback callback;
      // states 1 and 2 share one listener, state 3 uses the confirm listener
      if(i != 1 && i != 2) {
         if(i != 3) {
            return;
         }

         ConfirmClickListener2 listener = new ConfirmClickListener2(page);
         role = AccessRole.RoleManager;
         callback = new RoleCallback(page, listener);
      } else {
         RoleListener id = new RoleListener(page);
         role = AccessRole.RoleManager;
         callback = new RoleCallback(page, id);
      }

      page.sendRequest(role, callback);
   }
}
