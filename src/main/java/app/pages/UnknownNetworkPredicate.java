/*
 * Guava predicate that keeps Wi-Fi scan results whose SSID the monitor's gateway status does not
 * already know; null results are rejected.
 */
package app.pages;

import android.net.wifi.ScanResult;

import com.google.common.base.Predicate;

public final class UnknownNetworkPredicate implements Predicate
{
    public final NetworkMonitor monitor;

    public UnknownNetworkPredicate(NetworkMonitor monitor)
    {
        this.monitor = monitor;
    }

    @Override
    public final boolean apply(Object item)
    {
        NetworkMonitor m = this.monitor;
        ScanResult sr = (ScanResult) item;
        return (sr != null) && !m.gatewayStatus.findWifi(sr.SSID).isPresent();
    }
}
