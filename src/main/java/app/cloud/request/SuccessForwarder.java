package app.cloud.request;

/**
 * Reports every successful reply as ResultOk with the parsed reply.
 */
public final class SuccessForwarder implements ResponseCallback {
  public final ResultCallback callback;

  public SuccessForwarder(ResultCallback callback) {
    this.callback = callback;
  }

  @Override
  public final void onResult(int status, Object result) {
    if (callback != null) {
      callback.onResult(ResultCode.ResultOk, result);
    }
  }
}
