/*
 * Holds the icon, label and status views of one gateway row and fills them from a HueGateway. The
 * constructor finds the three views, stores itself as the container's tag so fromView can get it
 * back from a reused view, and binds the first gateway. bind can be called again to show another
 * gateway in the same row.
 */
package app.pages;

import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.gateway.hue.HueGateway;
import app.util.UiUtils;

import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import app.util.ErrorLog;

public final class GatewayViewHolder {
    public final Casa activity;
    public final ViewGroup container;
    public final ImageView icon;
    public HueGateway lamp;
    public final TextView labelView;
    public final TextView statusView;

    public GatewayViewHolder(Casa casa, HueGateway lamp2, ViewGroup viewGroup) {
        this.activity = casa;
        this.lamp = lamp2;
        this.container = viewGroup;
        this.icon = (ImageView) viewGroup.findViewById(R.id.lamp_icon);
        this.labelView = (TextView) viewGroup.findViewById(R.id.lamp_label);
        this.statusView = (TextView) viewGroup.findViewById(R.id.lamp_status);
        viewGroup.setTag(this);
        bind(this.lamp);
    }

    /**
     * Returns null for a null view or for a tag that is not a GatewayViewHolder.
     */
    public static GatewayViewHolder fromView(View view) {
        if (view != null && (view.getTag() instanceof GatewayViewHolder)) {
            return (GatewayViewHolder) view.getTag();
        }
        return null;
    }

    public void bind(HueGateway lamp2) {
        this.lamp = lamp2;
        // Any positive alert count shows the alert icon; zero or less shows the wlan icon.
        if (lamp2.alerts > 0) {
            this.icon.setImageBitmap(BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.icon_alert));
        } else {
            this.icon.setImageBitmap(BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.icon_wlan));
        }
        // The activity's UI filter is applied after each new bitmap is set.
        this.activity.ui.applyFilterTo(this.icon, false, false);
        UiUtils.setLabel(this.activity, this.labelView, -1, this.lamp.name);
        // A gateway with a network shows that network's name in black; without one the status
        // shows the unpaired text in light gray.
        if (this.lamp.network != null) {
            UiUtils.setLabel(this.activity, this.statusView, -1, this.lamp.network.name);
            this.statusView.setTextColor(UiUtils.getColor(this.activity, R.color.black));
            return;
        }
        UiUtils.setLabel(this.activity, this.statusView, R.string.devices_unpairedGateway, null);
        this.statusView.setTextColor(UiUtils.getColor(this.activity, R.color.lightgray));
    }

    @Override
    public String toString() {
        return ErrorLog.newBuilder("Gateway: ").append(this.lamp).toString();
    }
}
