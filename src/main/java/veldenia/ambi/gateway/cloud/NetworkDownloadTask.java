package veldenia.ambi.gateway.cloud;

import app.bluetooth.device.BooleanCallback;
import app.cloud.request.CloudRequest;
import app.cloud.request.ErrorMappingCallback;
import app.cloud.request.ResultCallback;
import app.cloud.request.ResultCode;
import app.control.Invitation;
import app.control.Network2;
import app.control.Profile;
import app.util.ErrorLog;

import java.net.URL;
import java.util.ArrayList;

/**
 * CloudConnector.requestNetworkDownload once the connection check answers: takes the user with
 * the id keyName off a network or site. With a network: DELETE
 * network/&lt;networkId&gt;/acl/&lt;userId&gt; with the network's session; otherwise DELETE
 * site/&lt;siteId&gt;/acl/&lt;userId&gt; with the user's session, the site id being the
 * invitation's site id or uuid. When the signed-in user took themselves off, the invitation
 * leaves their profile.
 */
public final class NetworkDownloadTask implements BooleanCallback {
    public final CloudConnector connector;
    public final Network2 network;
    public final Invitation invitation;
    public final String keyName;
    public final ResultCallback callback;

    public NetworkDownloadTask(CloudConnector connector, Network2 network, Invitation invitation, String keyName,
                               ResultCallback callback) {
        this.connector = connector;
        this.network = network;
        this.invitation = invitation;
        this.keyName = keyName;
        this.callback = callback;
    }

    @Override
    public void onResult(boolean connected) {
        if (!connected) {
            callback.onResult(ResultCode.ResultNoConnection, null);
            return;
        }
        try {
            String base = network != null ? "network/" + network.networkId
                    : "site/" + (invitation.site != null ? invitation.site.siteId : invitation.uuid);
            CloudRequest request = new CloudRequest(new URL(connector.baseUrl, base + "/acl/" + keyName), connector);
            request.setSession(network != null ? network.session : connector.domain.session);
            request.method = "DELETE";
            request.successListener = (status, result) -> {
                Profile profile = connector.domain.profile;
                if (profile != null && keyName.equals(profile.userId)) {
                    for (Invitation own : new ArrayList<>(profile.invitations)) {
                        if (own == invitation || own.uuid != null && own.uuid.equals(invitation.uuid)) {
                            profile.removeInvitation(own);
                            break;
                        }
                    }
                }
                callback.onResult(ResultCode.ResultOk, result);
            };
            request.errorListener = new ErrorMappingCallback(callback);
            request.start();
        } catch (Exception exception) {
            ErrorLog.logError("removeAccess got:", exception, exception);
            callback.onResult(ResultCode.ResultFailed, null);
        }
    }
}
