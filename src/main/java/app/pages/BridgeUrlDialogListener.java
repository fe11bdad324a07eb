/*
 * Confirm handler for a bridge URL dialog. It compares the typed URL with the network's external
 * bridge URL, and only when they differ does it act. It stores the new URL on the network and
 * notifies its listeners. It then sends a "bridgeURL"/"enabled" options object for the "default"
 * gateway to the domain controller and refreshes the page.
 */
package app.pages;

import android.content.DialogInterface;
import android.widget.EditText;

import veldenia.ambi.ui.Casa;

import app.control.Network2;
import app.util.Log2;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public final class BridgeUrlDialogListener implements DialogInterface.OnClickListener
{
  public final GatewayPage screen;
  public final EditText urlField;
  
  public BridgeUrlDialogListener(GatewayPage screen,
      EditText urlField)
  {
    this.screen = screen;
    this.urlField = urlField;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    GatewayPage screen = this.screen;
    EditText urlField = this.urlField;
    String url = urlField.getText().toString();
    // When the text equals the current URL nothing happens at all, not even a page refresh.
    if (!Objects.equals(screen.domain.externalBridgeURL, url)) {
      Network2 net = screen.domain;
      if (!Objects.equals(url, net.externalBridgeURL)) {
        net.externalBridgeURL = url;
        net.notifyChanged();
      }
      // Transfer to domain controller
      JSONObject optionsA = new JSONObject();
      try {
        optionsA.put("bridgeURL", url);
        // The network's current enabled flag is sent unchanged alongside the new URL.
        optionsA.put("enabled", screen.domain.externalBridgeEnabled);
        Casa.instance.domain.setGatewayOptions(
          "default", optionsA);
      } catch (JSONException e) {
        // A JSON failure is only logged, and the page is still refreshed below.
        Log2.error(screen+" setExtUrl "+url+": "+e, e);
      }
      screen.refreshContent();
    }
  }
}
