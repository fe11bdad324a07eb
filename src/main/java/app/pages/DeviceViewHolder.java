package app.pages;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.control.FixtureInfo;
import app.control.Network2;
import app.control.Unit;
import app.core.bluetooth.Device;
import app.util.UiUtils;

import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

/**
 * Holds the views of one nearby-device row (layout item) and is stored as the row's tag. While an
 * action runs on the device (pair, unpair, replace) the row is held: it is dimmed to half alpha,
 * which DevicePage treats as disabled, until the action releases it.
 */
public final class DeviceViewHolder {
    public final Casa activity;
    public final ViewGroup container;
    public final ImageView icon;
    public final TextView labelView;
    public final TextView statusView;
    public Device device;
    /** Number of actions in progress on this row. */
    public int holds;
    /** The icon shown, so bind only decodes a new one when it changed. */
    public Bitmap shownIcon;

    public DeviceViewHolder(Casa casa, Device device, ViewGroup viewGroup) {
        this.activity = casa;
        this.device = device;
        this.container = viewGroup;
        this.icon = (ImageView) viewGroup.findViewById(R.id.lamp_icon);
        this.labelView = (TextView) viewGroup.findViewById(R.id.lamp_label);
        this.statusView = (TextView) viewGroup.findViewById(R.id.lamp_status);
        // The tag lets fromView find this holder again from the row view.
        viewGroup.setTag(this);
        bind(device, true);
    }

    /**
     * Returns null for a null view or for a view whose tag is not a device holder.
     */
    public static DeviceViewHolder fromView(View view) {
        if (view != null && (view.getTag() instanceof DeviceViewHolder)) {
            return (DeviceViewHolder) view.getTag();
        }
        return null;
    }

    /**
     * Shows the fixture icon, the device name and the network it is paired to. force sets the icon
     * again even when it did not change. A held row, or a device that no longer advertises, is
     * dimmed.
     */
    public void bind(Device device, boolean force) {
        this.device = device;
        FixtureInfo fixture = device.getFixture();
        Bitmap image = null;
        if (fixture != null) {
            fixture.loadIcon();
            image = fixture.icon != null ? fixture.icon : fixture.getDefaultIcon();
        }
        if (icon != null && (force || image != shownIcon)) {
            shownIcon = image;
            if (image != null) {
                icon.setImageBitmap(image);
            } else {
                icon.setImageDrawable(UiUtils.getDrawable(activity, R.drawable.icon_lamp));
            }
            activity.ui.applyFilterTo(icon, false, false);
        }
        String name = device.name();
        if (name == null && fixture != null) {
            name = fixture.name;
        }
        UiUtils.setLabel(activity, labelView, -1, name);
        Network2 network = device.getNetwork();
        if (network != null) {
            UiUtils.setLabel(activity, statusView, -1, network.name);
            statusView.setTextColor(UiUtils.getColor(activity, R.color.black));
        } else {
            UiUtils.setLabel(activity, statusView, R.string.devices_unpairedDevice, null);
            statusView.setTextColor(UiUtils.getColor(activity, R.color.lightgray));
        }
        boolean enabled = holds == 0 && device.getAdvertisement() != null;
        container.setAlpha(enabled ? 1.0f : 0.5f);
    }

    /**
     * In picker mode only devices of the target unit's fixture can replace it; the others are
     * dimmed.
     */
    public void updateUnit(Unit target) {
        if (holds == 0 && target.fixtureType != device.getFixture()) {
            container.setAlpha(0.5f);
        }
    }

    /** Marks the start of an action on the device. */
    public void hold() {
        holds++;
        container.setAlpha(0.5f);
    }

    /** Marks the end of an action on the device and shows the row's current state. */
    public void release() {
        if (holds > 0) {
            holds--;
        }
        bind(device, false);
    }

    @Override
    public String toString() {
        return "Device: " + device;
    }
}
