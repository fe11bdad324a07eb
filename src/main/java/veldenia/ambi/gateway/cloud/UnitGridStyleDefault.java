package veldenia.ambi.gateway.cloud;

import app.bluetooth.device.BooleanCallback;
import app.cloud.request.CloudRequest;
import app.cloud.request.ErrorCallback;
import app.cloud.request.ResponseCallback;
import app.cloud.request.ResultCallback;
import app.cloud.request.ResultCode;
import app.util.Log2;

import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One CloudConnector.sendRequest call, run once the connection check answers: the path is
 * resolved against the API root, the request goes out with the given session, or with the user's
 * session when none is given and authenticated is set, and the reply reaches the callback as
 * ResultOk with the parsed reply. The type is the kind of reply expected: 0 any, 1 and 4 binary
 * data (byte[]), 2 a JSONObject, 3 a list (JSONArray); another kind fails with ResultFailed.
 * Errors are mapped by CloudConnector.resultFromStatusCode; no connection gives
 * ResultNoConnection.
 */
public final class UnitGridStyleDefault implements BooleanCallback, ResponseCallback, ErrorCallback {
    public final CloudConnector connector;
    public final String path;
    public final String session;
    public final boolean authenticated;
    public final String method;
    public final JSONObject json;
    public final int type;
    public final String description;
    public final ResultCallback callback;

    public UnitGridStyleDefault(CloudConnector connector, String path, String session, boolean authenticated, String method,
                                JSONObject json, int type, String description, ResultCallback callback) {
        this.connector = connector;
        this.path = path;
        this.session = session;
        this.authenticated = authenticated;
        this.method = method;
        this.json = json;
        this.type = type;
        this.description = description;
        this.callback = callback;
    }

    @Override
    public void onResult(boolean connected) {
        if (!connected) {
            report(ResultCode.ResultNoConnection, null);
            return;
        }
        try {
            CloudRequest request = new CloudRequest(new URL(connector.baseUrl, path), connector);
            request.setSession(session != null || !authenticated ? session : connector.domain.session);
            request.method = method;
            request.accept = type == 1 || type == 4 ? "application/octet-stream" : type == 0 ? null : "application/json";
            if (json != null) {
                request.setJsonBody(json);
            }
            request.successListener = this;
            request.errorListener = this;
            request.start();
        } catch (Exception exception) {
            Log2.error(description + exception, exception);
            report(ResultCode.ResultFailed, null);
        }
    }

    /**
     * A successful reply, checked against the expected type.
     */
    @Override
    public void onResult(int status, Object result) {
        boolean expected = isExpected(type, result);
        if (expected) {
            Log2.debug(description + status);
            report(ResultCode.ResultOk, result);
        } else {
            Log2.info(description + status + " unexpected reply " + (result != null ? result.getClass().getSimpleName() : null));
            report(ResultCode.ResultFailed, null);
        }
    }

    /** Whether a reply is of the kind that type asks for: 1/4 bytes, 2 an object, 3 an array, 0 anything. */
    public static boolean isExpected(int type, Object result) {
        switch (type) {
            case 1:
            case 4:
                return result instanceof byte[];
            case 2:
                return result instanceof JSONObject;
            case 3:
                return result instanceof JSONArray;
            default:
                return true;
        }
    }

    @Override
    public void onError(int statusCode, String error) {
        Log2.info(description + statusCode + " " + error);
        report(CloudConnector.resultFromStatusCode(statusCode), null);
    }

    public void report(ResultCode code, Object value) {
        if (callback != null) {
            callback.onResult(code, value);
        }
    }
}
