/*
 * On a successful cloud lookup, builds a gateway status from the returned JSON and clears its
 * uuid, name, email and key. It then resets the page network's token and found state and
 * resynchronizes that network with a GatewaySyncCallback carrying the status. Other result codes
 * are ignored.
 */
package app.pages;

import app.cloud.request.ResultCallback;
import app.cloud.request.ResultCode;
import app.control.GatewayStatus;

import org.json.JSONObject;

/**
 * Callback to check network with returned value
 * 
 *
 */
public final class NetworkResultListener implements ResultCallback
{
  public final GatewaySelectionPage screen;

  public NetworkResultListener(GatewaySelectionPage screen)
  {
    this.screen = screen;
  }
  
  @Override
  public final void onResult(ResultCode status, Object a)
  {
    GatewaySelectionPage screen = this.screen;
    if (status == ResultCode.ResultOk) {
      // The payload is cast to JSONObject, so an OK result must carry one.
      GatewayStatus nodeGw = GatewayStatus.fromJson((JSONObject) a);
      nodeGw.setUuid(null);
      nodeGw.setName(null);
      nodeGw.setEmail(null);
      nodeGw.setKey(null);

      screen.network.setToken(null);
      screen.network.markNotFound();
      screen.network.synchronize(new GatewaySyncCallback(screen, nodeGw));
    }
  }
}
