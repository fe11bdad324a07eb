/*
 * Rebuilds the other-devices page's gateway list. Each gateway unit is turned into its device, and
 * each device becomes a GatewayItem with its own click and long-click listeners bound to the page;
 * the adapter receives the whole list at once.
 */
package app.pages;

import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import app.core.bluetooth.Device;

import app.control.FixtureType;
import app.control.Unit;

import app.reboot.schedule.GatewayItem;

import app.recycler.adapter.BaseRendererAdapter;

import app.ui.list.ListItem;
import app.ui.list.SectionFooter;

import app.util.UiUtils;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;

import java.util.LinkedList;
import java.util.List;

/**
 * Replaces all adapter items with a header, one item per gateway unit that passes
 * NotNullPredicate (it has a device), and a footer. With no gateways, only the header and footer remain.
 */
public final class LoadGatewayListTask implements Runnable {
    public final OtherDevicesPage page;

    @Override
    public final void run() {
        BaseRendererAdapter<Object> adapter = this.page.adapter;
        LinkedList<Object> items = new LinkedList<>();
        // Item ids are 100000 plus the position: the header, added to an empty list, gets 100000.
        ListItem listItem = new ListItem(items.size() + 100000, UiUtils.getString(Casa.instance, R.string.more_gateway_controller));
        items.add(listItem);
        List<Unit> gateways = this.page.gateway.getUnitsOfType(FixtureType.FixtureTypeGateway);
        if (!gateways.isEmpty()) {
            // FluentIterable keeps the units' order; toList copies the results before the loop
            // runs.
            for (Device device : FluentIterable.from(gateways).filter((Predicate<Unit>) NotNullPredicate.INSTANCE).transform(Unit::getOrCreateDevice).toList()) {
                Casa casa = Casa.instance;
                DeviceClickListener listener = new DeviceClickListener(page);
                DeviceLongClickListener longListener = new DeviceLongClickListener(page);
                GatewayItem item = new GatewayItem(casa, device, listener, longListener);
                items.add(item);
            }
        }
        Casa casa = Casa.instance;
        // With two gateways three items precede the footer, so its id is 100003.
        SectionFooter footer = new SectionFooter(items.size() + 100000, UiUtils.getString(casa, R.string.more_gateway_control_info));
        items.add(footer);
        adapter.setItems(items);
    }

    public LoadGatewayListTask(OtherDevicesPage page) {
        this.page = page;
    }
}
