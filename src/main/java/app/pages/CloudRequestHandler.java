package app.pages;

import app.cloud.request.AddUserAction;
import app.cloud.request.ResultCallback;
import app.cloud.request.ResultCode;
import app.control.DeviceCallback;
import app.control.Network2;
import app.control.Site;

import veldenia.ambi.gateway.cloud.CloudConnector;

public final class CloudRequestHandler implements DeviceCallback {

    public final UnitPage page;
    public final String token;
    public final ResultCallback callback;

    public CloudRequestHandler(UnitPage page, String token, ResultCallback callback) {
        this.page = page;
        this.token = token;
        this.callback = callback;
    }

    @Override
    public final void onDevice(Network2 network) {
        UnitPage page = this.page;

        String token = this.token;
        ResultCallback callback = this.callback;

        CloudConnector connector = page.domain.cloudConnector;
        Site site = page.site;
        Network2 network2 = page.network;

        // A request is sent in two cases only: a site is set and the user is signed in (a current
        // site has no current network), or no site is set and the page network has a networkId.
        if (site == null || connector.domain.session != null) {
            if (site != null || network2 != null && network2.networkId != null) {
                // A missing token fails the same way as any other unmet precondition.
                if (token == null) {
                    if (callback != null) {
                        callback.onResult(ResultCode.ResultFailed, null);
                    }

                    return;
                }

                AddUserAction cloudRequest = new AddUserAction(connector, site, network2, token, callback);
                connector.checkConnection(cloudRequest);

                return;
            }
        }

        // Every path that submits nothing reports ResultFailed, and the callback may be null.
        if (callback != null) {
            callback.onResult(ResultCode.ResultFailed, null);
        }
    }

}
