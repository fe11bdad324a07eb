/*
 * GATT connection owner callback that only holds a reference to the network monitor and defines no
 * methods of its own.
 */
package app.pages;

import app.bluetooth.device.GattConnection;

public final class SiteListCallback implements GattConnection.OwnerCallback {
    public final NetworkMonitor owner;
    public SiteListCallback(NetworkMonitor owner) { this.owner = owner; }
}
