package app.pages;

import app.cloud.request.ResultCallback;
import app.cloud.request.ResultCode;
import app.control.GatewayStatus;
import veldenia.ambi.ui.Casa;

import org.json.JSONObject;

public final class ProfileResultCallback implements ResultCallback {
    public final GatewayPage3 owner;

    @Override
    public final void onResult(ResultCode resultCode, Object result) {
        GatewayPage3 gatewayPage3 = owner;
        GatewayStatus gatewayStatus = null;
        if (resultCode == ResultCode.ResultOk) {
            gatewayStatus = GatewayStatus.fromJson((JSONObject) result);
        }
        // On failure the gateway field is cleared to null rather than keeping the old status.
        gatewayPage3.gateway = gatewayStatus;
        // State 1 means a status was parsed and 2 means the request failed. The list is rebuilt on
        // the UI thread only when the state actually changes.
        int state = gatewayStatus != null ? 1 : 2;
        if (state != gatewayPage3.pageState) {
            gatewayPage3.pageState = state;
            Casa.instance.runOnUiThread(new RebootListBuilder(gatewayPage3));
        }
    }

    public ProfileResultCallback(GatewayPage3 gatewayPage3) {
        this.owner = gatewayPage3;
    }
}
