/*
 * Runs as the answer to a connection check. Offline, the callback hears ResultNoConnection at
 * once. Online, a DELETE request is built and started, and its success and error listeners report
 * back later to the same callback.
 */
package veldenia.ambi.gateway.cloud;

import app.bluetooth.device.BooleanCallback;
import app.cloud.request.CloudRequest;
import app.cloud.request.ErrorMappingCallback;
import app.cloud.request.ResultCallback;
import app.cloud.request.ResultCode;
import app.cloud.request.SuccessForwarder;
import app.control.Network2;
import app.util.ErrorLog;

import java.net.URL;

/**
 * CloudConnector.restoreNetwork once the connection check answers: removes the network from the
 * cloud, DELETE network/&lt;networkId&gt; with the network's session. The caller detaches the
 * network locally on ResultOk.
 */
public final class RestoreNetworkTask implements BooleanCallback {
    public final CloudConnector connector;
    public final Network2 network;
    public final ResultCallback callback;

    public RestoreNetworkTask(CloudConnector connector, Network2 network, ResultCallback callback) {
        this.connector = connector;
        this.network = network;
        this.callback = callback;
    }

    @Override
    public void onResult(boolean connected) {
        // Offline no request is built, so nothing changes in the cloud.
        if (!connected) {
            callback.onResult(ResultCode.ResultNoConnection, null);
            return;
        }
        try {
            // The network id is resolved relative to the connector's base URL; a malformed URL
            // throws into the catch below.
            CloudRequest request = new CloudRequest(new URL(connector.baseUrl, "network/" + network.networkId), connector);
            // The delete is authorized by the network's own session, not by the signed-in user's.
            request.setSession(network.session);
            request.method = "DELETE";
            request.successListener = new SuccessForwarder(callback);
            request.errorListener = new ErrorMappingCallback(callback);
            request.start();
        } catch (Exception exception) {
            // Any failure while building or starting the request is logged and reported as
            // ResultFailed, so the callback still gets an answer.
            ErrorLog.logError("removeNetwork got:", exception, exception);
            callback.onResult(ResultCode.ResultFailed, null);
        }
    }
}
