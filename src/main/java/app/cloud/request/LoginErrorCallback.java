/*
 * Error listener that discards the status and error text and reports ResultFailed, with a null
 * value, to the callback when one is set.
 */
package app.cloud.request;

public final class LoginErrorCallback implements ErrorCallback {
  public final ResultCallback callback;

  public LoginErrorCallback(ResultCallback callback) {
    this.callback = callback;
  }

  @Override
  public final void onError(int statusCode, String error) {
    ResultCallback callback = this.callback;
    if (callback != null) {
      callback.onResult(ResultCode.ResultFailed, null);
    }
  }
}
