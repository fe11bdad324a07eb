/*
 * Handles a gateway status reply. Only ResultOk replies are used; any other result code is
 * ignored. The JSON result becomes a GatewayStatus with name, uuid, email and key blanked, the
 * page's domain token is cleared and the domain marked not found, and the status is applied
 * through ApplyGatewayStatus once the domain has synchronized.
 */
package app.pages;

import org.json.JSONObject;

import app.cloud.request.ResultCallback;
import app.cloud.request.ResultCode;
import app.control.GatewayStatus;

/**
 * Handles the device data returned by a request
 */
public final class DeviceUpdateCallback implements ResultCallback {
    public final GatewayListFragment page;

    public DeviceUpdateCallback(GatewayListFragment page) {
        this.page = page;
    }

    @Override
    public final void onResult(ResultCode resultCode, Object obj) {
        if (resultCode == ResultCode.ResultOk) {
            GatewayStatus status = GatewayStatus.fromJson((JSONObject) obj);
            status.setName(null);
            status.setUuid(null);
            status.setEmail(null);
            status.setKey(null);
            page.domain.setToken(null);
            page.domain.markNotFound();
            page.domain.synchronize(new ApplyGatewayStatus(page, status));
        }
    }
}
