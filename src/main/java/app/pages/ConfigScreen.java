/*
 * setName stores the name only when the network's token has "Rigado" as its first '/'-separated
 * segment. In that case it also starts a gateway lookup through the network's domain connector,
 * with a SiteUpdateCallback bound to this screen. For any other or empty token the call is ignored
 * and the previous name stays.
 */
package app.pages;

import android.text.TextUtils;

import com.google.common.base.Optional;

import app.control.Network2;
import app.control.NetworkType;

/**
 * Holds a name that is reported only for closed or protected networks
 */
public class ConfigScreen {

    public final Network2 site;

    public String name;

    public ConfigScreen(Network2 site) {
        this.site = site;
    }

    final public String getName() {
        NetworkType networkType = site.networkType;
        return networkType == NetworkType.NetworkTypeClosed || networkType == NetworkType.NetworkTypeProtected
               ? name
               : "";
    }

    public void setName(String name) {
        String token = site.token;
        boolean isRigado = false;

        if (!TextUtils.isEmpty(token)) {
            String[] parts = token.split("/");

            if (parts.length != 0) {
                // For token "Rigado/abc" the first part is "Rigado", giving true; for "/abc" it is
                // "", giving false.
                isRigado = (Boolean) Optional.fromNullable(TextUtils.equals(parts[0], "Rigado")).or(Boolean.FALSE);
            }
        }

        if (isRigado) {

            this.name = name;

            site.domain.casa.rigadoConnector.getGateways(site.token, new SiteUpdateCallback(this));
        }
    }
}
