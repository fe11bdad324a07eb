package app.cloud.request;

/**
 * Outcome of a cloud or gateway request, the first argument of
 * {@link ResultCallback#onResult(ResultCode, Object)}. CloudConnector.resultFromStatusCode maps
 * the HTTP status: no response gives ResultNoConnection, 401 ResultUnauthorized, 403
 * ResultForbidden, 404 and 410 ResultNotFound, anything else ResultFailed.
 */
public enum ResultCode {
    ResultOk,
    ResultFailed,
    ResultNotFound,
    ResultUnauthorized,
    ResultForbidden,
    ResultNoConnection
}
