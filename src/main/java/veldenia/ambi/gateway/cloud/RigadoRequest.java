package veldenia.ambi.gateway.cloud;

import app.bluetooth.device.BooleanCallback;
import app.cloud.request.ErrorCallback;
import app.cloud.request.ResponseCallback;
import app.cloud.request.ResultCallback;
import app.cloud.request.ResultCode;
import app.cloud.request.RigadoHttpRequest;
import app.util.Log2;

import java.net.URL;

import org.json.JSONObject;

/**
 * One RigadoConnector.sendRequest call, run once the connection check answers. The path is
 * resolved against the connector's base URL; the API token and secret come from the cloud
 * configuration (the init reply's "rigadoApiToken" and "rigadoApiSecret"). The reply reaches the
 * callback as ResultOk with the parsed reply; the type is the kind expected, as for
 * UnitGridStyleDefault (2 a JSONObject, 3 a JSONArray, 1 and 4 byte[], 0 any). Errors are mapped
 * by CloudConnector.resultFromStatusCode; no connection gives ResultNoConnection.
 */
public final class RigadoRequest implements BooleanCallback, ResponseCallback, ErrorCallback {
    public final RigadoConnector connector;
    public final String path;
    public final String method;
    public final JSONObject json;
    public final int type;
    public final String description;
    public final ResultCallback callback;

    public RigadoRequest(RigadoConnector connector, String path, String method, JSONObject json, int type,
                         String description, ResultCallback callback) {
        this.connector = connector;
        this.path = path;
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
            RigadoHttpRequest request = new RigadoHttpRequest(new URL(connector.baseUrl, path));
            JSONObject config = connector.domain.cloudConfig;
            request.apiToken = config != null ? config.optString("rigadoApiToken", "") : "";
            request.apiSecret = config != null ? config.optString("rigadoApiSecret", "") : "";
            request.method = method;
            if (json != null) {
                request.setJsonBody(json);
            } else {
                request.resetBody();
            }
            request.successListener = this;
            request.errorListener = this;
            request.start2(request, false);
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
        boolean expected = UnitGridStyleDefault.isExpected(type, result);
        Log2.debug(description + status);
        report(expected ? ResultCode.ResultOk : ResultCode.ResultFailed, expected ? result : null);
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
