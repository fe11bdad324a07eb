/*
 * Confirms a GatewayPage2 dialog. It replaces the network's token with its session value, sets the
 * device name from the app and restarts the controller. It then releases the old token through the
 * cloud connector with a NetworkResetCallback and closes the page.
 */
package app.pages;

import android.content.DialogInterface;

import app.control.Network2;
import app.util.UiUtils;

import veldenia.ambi.ui.Casa;

public final class ConfirmClickListener implements DialogInterface.OnClickListener {
   public final GatewayPage2 page;

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      GatewayPage2 page = this.page;
      Network2 network = page.domain;
      // Saved before setToken replaces it, so the old value can still be released below.
      String oldToken = network.token;
      network.setToken(network.session);
      page.domain.setDeviceName(Casa.instance.getDeviceName());
      // Reconnects after the token and device name change.
      page.domain.controller.disconnect();
      Network2 current = page.domain;
      current.controller.enable();
      Casa.instance.cloudConnector.releaseNetwork(oldToken, new NetworkResetCallback(page));
      UiUtils.closePage(Casa.instance, page.parentPopover, page);
   }

   public ConfirmClickListener(GatewayPage2 page) {
      this.page = page;
   }
}
