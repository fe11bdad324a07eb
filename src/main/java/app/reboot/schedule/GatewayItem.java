/*
 * Holds the data for one gateway row: its Casa, its Device, and click and long-click listeners.
 * Two items are equal when their devices report the same getAddress2(). The Casa and the listeners
 * play no part in equality.
 */
package app.reboot.schedule;

import android.view.View;

import veldenia.ambi.ui.Casa;

import app.core.bluetooth.Device;

import java.util.Objects;

public class GatewayItem {

    public final Casa casa;
    public final Device device;
    public final View.OnClickListener clickListener;
    public final View.OnLongClickListener longClickListener;

    public GatewayItem(Casa casa, Device device, View.OnClickListener clickListener, View.OnLongClickListener longClickListener) {
        this.casa = casa;
        this.device = device;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
    }


    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof GatewayItem)) {
            return false;
        }
        GatewayItem other = (GatewayItem) obj;
        // Only the address is compared. Two items for the same device with different listeners or
        // Casa count as equal, and hashCode hashes the same value to stay consistent.
        return Objects.equals(device.getAddress2(), other.device.getAddress2());
    }

    @Override
    public int hashCode() {
        return Objects.hash(device.getAddress2());
    }
}
