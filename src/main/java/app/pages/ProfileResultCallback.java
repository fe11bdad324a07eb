/*
 * Stores the gateway status from a cloud result on the ProfileScreen and rebuilds its list on the
 * UI thread only when the page state changes.
 */
package app.pages;

import app.cloud.request.ResultCallback;
import app.cloud.request.ResultCode;
import app.control.GatewayStatus;
import veldenia.ambi.ui.Casa;

import org.json.JSONObject;

public final class ProfileResultCallback implements ResultCallback {
    public final ProfileScreen owner;

    @Override
    public final void onResult(ResultCode resultCode, Object result) {
        ProfileScreen profileScreen = owner;
        GatewayStatus gatewayStatus = null;
        if (resultCode == ResultCode.ResultOk) {
            gatewayStatus = GatewayStatus.fromJson((JSONObject) result);
        }
        profileScreen.gateway = gatewayStatus;
        // State 1 means a status was parsed and 2 means none; for example, any non-OK result
        // leaves the status null and gives state 2.
        int state = gatewayStatus != null ? 1 : 2;
        // When two results in a row end in the same state, the list is not rebuilt a second time.
        if (state != profileScreen.pageState) {
            profileScreen.pageState = state;
            Casa.instance.runOnUiThread(new RebootListBuilder(profileScreen));
        }
    }

    public ProfileResultCallback(ProfileScreen profileScreen) {
        this.owner = profileScreen;
    }
}
