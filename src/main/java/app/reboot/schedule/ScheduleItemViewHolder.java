/*
 * Renders one gateway row. createView inflates the item layout without attaching it to the parent
 * and binds the ButterKnife fields to this renderer. bind reads a GatewayItem and tags the root
 * with a new DeviceViewHolder for its Casa and device. It then installs the item's click and
 * long-click listeners on the root.
 */
package app.reboot.schedule;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import app.recycler.renderer.Renderer;
import app.core.bluetooth.Device;
import app.pages.DeviceViewHolder;

public class ScheduleItemViewHolder extends Renderer {


    @Override
    public View createView(LayoutInflater inflater, ViewGroup parent) {
        View itemLayout = inflater.inflate(R.layout.item, parent, false);

        ButterKnife.bind(this, itemLayout);

        return itemLayout;
    }

    @Override
    public void bind(Object item) {
        // Any item that is not a GatewayItem throws ClassCastException here.
        GatewayItem gatewayItem = (GatewayItem) item;
        Casa casa = gatewayItem.casa;
        Device device = gatewayItem.device;
        View.OnClickListener clickListener = gatewayItem.clickListener;
        final View.OnLongClickListener longClickListener = gatewayItem.longClickListener;
        ViewGroup root = (ViewGroup) this.view;

        root.setTag(new DeviceViewHolder(casa, device, root));
        root.setOnClickListener(clickListener);
        root.setOnLongClickListener(longClickListener);
    }
}
