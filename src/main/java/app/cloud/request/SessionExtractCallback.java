/*
 * Result adapter that, on ResultOk, reads the "session" string out of the JSONObject value and
 * passes it on; any other code is passed on with a null value.
 */
package app.cloud.request;

import org.json.JSONObject;

public final class SessionExtractCallback implements ResultCallback {
  public final ResultCallback callback;

  public SessionExtractCallback(ResultCallback callback) {
    this.callback = callback;
  }

  @Override
  public final void onResult(ResultCode code, Object object) {
    ResultCallback callback = this.callback;
    if (code == ResultCode.ResultOk) {
      if (callback != null) {
        // optString returns an empty string when "session" is missing.
        callback.onResult(ResultCode.ResultOk, ((JSONObject) object).optString("session"));
      }
    } else if (callback != null) {
      callback.onResult(code, null);
    }
  }
}
