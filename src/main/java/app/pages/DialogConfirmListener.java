/*
 * Dialog click handler that ignores which button index it receives and tells the gateway selection
 * page to apply its gateway change.
 */
package app.pages;

import android.content.DialogInterface;

public final class DialogConfirmListener
   implements DialogInterface.OnClickListener {
   public final GatewaySelectionPage dialog;

   public DialogConfirmListener(GatewaySelectionPage gatewaySelectionPage) {
      this.dialog = gatewaySelectionPage;
   }

   @Override
   public final void onClick(DialogInterface dialogInterface, int i) {
      this.dialog.applyGatewayChange();
   }
}
