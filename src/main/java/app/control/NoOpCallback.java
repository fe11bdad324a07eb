/*
 * Shared result callback that ignores every result; INSTANCE serves callers that need no reply.
 */
package app.control;

import app.cloud.request.ResultCallback;
import app.cloud.request.ResultCode;

public final class NoOpCallback implements ResultCallback {
  public static final NoOpCallback INSTANCE = new NoOpCallback();
  @Override
  public final void onResult(ResultCode resultCode, Object o) {
  }
}
