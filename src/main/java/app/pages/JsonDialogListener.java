/*
 * Dialog click handler that, whichever button index it gets, has the UI's cloud connector check
 * its connection and gives the stored JSON config, with the UI, to a JsonConfigCallback for the
 * answer.
 */
package app.pages;

import android.content.DialogInterface;

import veldenia.ambi.pages.UI;

import org.json.JSONObject;

public final class JsonDialogListener
   implements DialogInterface.OnClickListener {
   public final UI ui;
   public final JSONObject config;

   public JsonDialogListener(UI ui, JSONObject jSONObject) {
      this.ui = ui;
      this.config = jSONObject;
   }

   @Override
   public final void onClick(DialogInterface dialogInterface, int i) {
      UI ui = this.ui;
      JSONObject jSONObject = this.config;
      ui.cloudConnector.checkConnection(new JsonConfigCallback(ui, jSONObject));
   }
}
