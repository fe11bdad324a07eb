package app.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import veldenia.ambi.model.Domain;
import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import app.bluetooth.device.BtDevice;
import app.core.bluetooth.Device;
import app.util.Log2;
import app.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Opened by UI over the scanner page when Bluetooth devices turn up that were not offered before.
 * It lists them and offers to show the nearby devices (to pair them) or to ignore them. Closing
 * the page lets UI offer new devices and navigate by itself again.
 */
public class DeviceFoundPage extends Popover {
    /**
     * Set when the user closed the page; UI then stops collecting devices for it until the page
     * is gone.
     */
    public boolean dismissed;
    public LinearLayout listView;
    public final List<BtDevice> shownDevices = new ArrayList<>();

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log2.log(this + "onCreateView");
        View root = inflater.inflate(R.layout.device_found_page, container, false);
        listView = root.findViewById(R.id.device_found_list);
        root.findViewById(R.id.device_found_show).setOnClickListener(this);
        root.findViewById(R.id.device_found_ignore).setOnClickListener(this);
        return root;
    }

    @Override
    public void onPopupLayout() {
        View root = getView();
        if (root != null) {
            root.setBackgroundColor(UiUtils.getColor(Casa.instance, R.color.lightbackground));
        }
        reloadList();
    }

    /** Lists the Bluetooth devices UI has offered since the scanner started. */
    public void reloadList() {
        if (listView == null) {
            return;
        }
        UI ui = Casa.instance.ui;
        shownDevices.clear();
        synchronized (ui.foundDevices) {
            for (Device device : ui.notifiedDevices) {
                if (device instanceof BtDevice && !Casa.instance.domain.isIgnored(device)) {
                    shownDevices.add((BtDevice) device);
                }
            }
        }
        listView.removeAllViews();
        LayoutInflater inflater = Casa.instance.getLayoutInflater();
        for (BtDevice device : shownDevices) {
            TextView row = (TextView) inflater.inflate(R.layout.device_found_item, listView, false);
            row.setText(device.name());
            listView.addView(row);
        }
    }

    @Override
    public boolean updateNavigation(boolean completed) {
        if (!super.updateNavigation(completed)) {
            return false;
        }
        ActionBarHelper bar = getActionBarController();
        if (bar != null) {
            bar.resetActions(false, this);
            bar.setTitle(R.string.devices_foundTitle);
            bar.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_close), "close", null, this, true);
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        UI ui = Casa.instance.ui;
        if (view.getId() == R.id.device_found_show) {
            ui.openNearbyDevices(view, this);
        } else if (view.getId() == R.id.device_found_ignore) {
            Domain domain = Casa.instance.domain;
            for (BtDevice device : shownDevices) {
                if (device.getAddress2() != null && !domain.isIgnored(device)) {
                    synchronized (domain.ignoredDevices) {
                        domain.ignoredDevices.add(device.getAddress2().toHex());
                    }
                }
            }
            domain.saveIgnoredDevices();
            close();
        } else if (view.getTag() == "close") {
            close();
        }
    }

    public final void close() {
        dismissed = true;
        UiUtils.closePage(Casa.instance, parentPopover, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        UI ui = Casa.instance.ui;
        if (ui.deviceFoundPage == this) {
            ui.resetScanner();
        }
    }
}
