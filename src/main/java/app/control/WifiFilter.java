package app.control;

import com.google.common.base.Predicate;

import java.util.Objects;

/**
 * Matches the gateway's Wi-Fi setting with the given SSID (findWifi).
 */
public final class WifiFilter implements Predicate<GatewayStatus.WifiSetting> {
    public final String ssid;

    public WifiFilter(String ssid) {
        this.ssid = ssid;
    }

    @Override
    public final boolean apply(GatewayStatus.WifiSetting setting) {
        return setting != null && Objects.equals(setting.ssid, ssid);
    }
}
