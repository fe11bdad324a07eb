package app.cloud.request;

/**
 * Receives the outcome of a cloud request: the result code and, on success, the parsed reply
 * (or whatever value the request hands on; null on failure).
 */
public interface ResultCallback {
    void onResult(ResultCode code, Object result);
}
