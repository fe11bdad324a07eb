package app.pages;

import android.text.TextUtils;

import app.cloud.request.ResultCallback;
import app.cloud.request.ResultCode;
import app.control.GatewayStatus;

import veldenia.ambi.ui.Casa;

import org.json.JSONObject;

/**
 * Result of looking the gateway up in the Rigado cloud (startGatewaySetup). The status's app
 * settings tell the page's state: 1 the gateway runs this network, 2 it is configured for another
 * network (replace), 3 it has no network yet (configure); without a gateway the page is back at 4.
 */
public final class GatewayLookupCallback implements ResultCallback {
    public final GatewaySetupFragment page;

    public GatewayLookupCallback(GatewaySetupFragment page) {
        this.page = page;
    }

    @Override
    public final void onResult(ResultCode code, Object result) {
        GatewaySetupFragment page = this.page;
        GatewayStatus status = code == ResultCode.ResultOk && result instanceof JSONObject
                ? GatewayStatus.fromJson((JSONObject) result) : null;
        page.networkConfig = status;
        if (status == null) {
            page.state = 4;
        } else {
            String uuid = status.appSet != null ? status.appSet.uuid : null;
            if (TextUtils.isEmpty(uuid)) {
                page.state = 3;
            } else if (page.domain != null && uuid.equals(page.domain.uuid)) {
                page.state = 1;
            } else {
                page.state = 2;
            }
        }
        page.refreshContent();
        // The action bar's button follows the state.
        Casa.instance.runOnUiThread(page::reloadContent);
    }
}
