package app.cloud.request;

/**
 * Receives a failed HTTP call: the status code, or -1 when no response arrived, and the error
 * body or exception text (may be null).
 */
public interface ErrorCallback {
  void onError(int statusCode, String error);
}
