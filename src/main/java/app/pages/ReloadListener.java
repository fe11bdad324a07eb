/*
 * Reloads a GatewayListFragment's data whenever a cloud request reports back, whatever the result
 * code or payload.
 */
package app.pages;

import app.cloud.request.ResultCallback;
import app.cloud.request.ResultCode;

public final class ReloadListener implements ResultCallback {
   public final GatewayListFragment page;

   @Override
   public final void onResult(ResultCode code, Object result) {
      this.page.reloadData();
   }

   public ReloadListener(GatewayListFragment page) {
      this.page = page;
   }
}
