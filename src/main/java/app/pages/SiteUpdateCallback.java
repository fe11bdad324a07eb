/*
 * Compares the gateway's stored app settings with the local site and pushes the local values when
 * they differ. On an OK result it parses a GatewayStatus and checks uuid, name, email and key in
 * turn, and a mismatch at any step leaves changed true. It then writes all four local values into
 * the status and exports it through the connector with NoOpResultListener.INSTANCE. A non-OK
 * result does nothing.
 */
package app.pages;

import android.text.TextUtils;

import app.cloud.request.ResultCallback;
import app.cloud.request.ResultCode;
import app.control.GatewayStatus;
import app.control.NetworkType;

import org.json.JSONObject;

public final class SiteUpdateCallback implements ResultCallback {
    public final ConfigScreen presenter;

    @Override
    public final void onResult(ResultCode resultCode, Object result) {
        ConfigScreen networkName = presenter;
        boolean changed = true;
        if (resultCode == ResultCode.ResultOk) {
            // On an OK result, the result object is cast to a JSONObject before parsing.
            GatewayStatus status = GatewayStatus.fromJson((JSONObject) result);
            String uuid = networkName.site.uuid;
            GatewayStatus.AppSetConfig appSetConfig = status.appSet;
            String key = null;
            // A missing appSet is compared as null, which matches only a null local value.
            if (TextUtils.equals(uuid, appSetConfig != null ? appSetConfig.uuid : null)) {
                String name = networkName.site.name;
                appSetConfig = status.appSet;
                if (TextUtils.equals(name, appSetConfig != null ? appSetConfig.name : null)) {
                    // The expected email is the site's email only for a closed network; for any
                    // other type it is the empty string, so any stored email other than an empty
                    // string counts as a change.
                    String email = networkName.site.networkType == NetworkType.NetworkTypeClosed ? networkName.site.email : "";
                    appSetConfig = status.appSet;
                    if (TextUtils.equals(email, appSetConfig != null ? appSetConfig.email : null)) {
                        // The key is compared with the screen's getName result, not with the site
                        // name.
                        String siteName = networkName.getName();
                        appSetConfig = status.appSet;
                        if (appSetConfig != null) {
                            key = appSetConfig.key;
                        }
                        if (TextUtils.equals(siteName, key)) {
                            changed = false;
                        }
                    }
                }
            }
            // push the local site settings when the stored ones differ
            if (changed) {
                // All four fields are rewritten, even when only one of them differed.
                status.setUuid(networkName.site.uuid);
                status.setName(networkName.site.name);
                status.setEmail(networkName.site.networkType == NetworkType.NetworkTypeClosed ? networkName.site.email : "");
                status.setKey(networkName.getName());
                networkName.site.domain.casa.rigadoConnector.exportAppSettings(status, NoOpResultListener.INSTANCE);
            }
        }
    }

    public SiteUpdateCallback(ConfigScreen networkName) {
        this.presenter = networkName;
    }
}
