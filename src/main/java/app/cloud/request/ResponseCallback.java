/*
 * Receives a successful HTTP status and its decoded body, which may be a JSON value, a String or a
 * byte array.
 */
package app.cloud.request;

public interface ResponseCallback {
  void onResult(int status, Object result);
}
