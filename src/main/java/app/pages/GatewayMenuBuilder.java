/*
 * Builds the rows of the gateway settings list and replaces the adapter's items with them in one
 * setItems call. Rows come in a fixed order: a cloud header, the gateway-type options, optional
 * notification and external-bridge sections, then logging options and the task interval, each
 * section closed by a footer. Each interactive row gets a fresh handler bound to the fragment, and
 * checked states are read from selectedGateway and the fragment's domain at run time, so running
 * it again refreshes the list.
 */
package app.pages;

import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import app.control.FirmwareGrade;
import app.recycler.adapter.BaseRendererAdapter;
import app.ui.list.ListItem;
import app.ui.list.SectionFooter;
import app.ui.list.SettingItem;
import app.reboot.schedule.PageItem;
import app.reboot.schedule.PageOption;

import app.util.UiUtils;

import java.util.LinkedList;

public final class GatewayMenuBuilder
implements Runnable {
    public final GatewayListFragment fragment;

    @Override
    public final void run() {
        GatewayListFragment gatewayListFragment = this.fragment;
        BaseRendererAdapter baseRendererAdapter = gatewayListFragment.gatewayAdapter;
        LinkedList linkedList = new LinkedList<>();
        // Header and footer ids are 100000 plus the list size when added, so each is distinct:
        // with selectedGateway 1 and regular firmware the cloud header gets 100000 and its footer
        // 100003.
        linkedList.add(new ListItem(100000 + linkedList.size(), UiUtils.getString(Casa.instance, R.string.more_gateway_cloud)));
        UI page = Casa.instance.ui;
        String string = UiUtils.getString(Casa.instance, R.string.gateway_type_disabled);
        // selectedGateway values 1, 3, 2 and 4 mark disabled, this device, another device and a
        // device gateway as checked.
        boolean bl = gatewayListFragment.selectedGateway == 1;
        RoleClickHandler roleClickHandler = new RoleClickHandler(gatewayListFragment);
        linkedList.add(new PageOption(page, string, null, bl, false, roleClickHandler));
        page = Casa.instance.ui;
        string = UiUtils.getString(Casa.instance, R.string.gateway_type_this_device);
        bl = gatewayListFragment.selectedGateway == 3;
        ThisDeviceClickHandler thisDeviceClickHandler = new ThisDeviceClickHandler(gatewayListFragment);
        linkedList.add(new PageOption(page, string, null, bl, true, thisDeviceClickHandler));
        // When another device holds the gateway, a checked row naming it is added with no click
        // handler.
        if (gatewayListFragment.selectedGateway == 2) {
            string = UiUtils.formatString(Casa.instance, R.string.gateway_enabledOnOtherDevice, gatewayListFragment.domain.gatewayName);
            linkedList.add(new PageOption(Casa.instance.ui, UiUtils.getString(Casa.instance, R.string.gateway_type_other_device), string, true, false, null));
        }
        // The device-gateway option appears only for non-regular firmware grades and outside the
        // demo network.
        if (gatewayListFragment.domain.grade != FirmwareGrade.FirmwareGradeRegular && !gatewayListFragment.domain.isDemoNetwork()) {
            page = Casa.instance.ui;
            string = UiUtils.getString(Casa.instance, R.string.gateway_type_veldenia_device);
            bl = gatewayListFragment.selectedGateway == 4;
            DeviceGatewayClickHandler deviceGatewayClickHandler = new DeviceGatewayClickHandler(gatewayListFragment);
            linkedList.add(new PageOption(page, string, null, bl, true, deviceGatewayClickHandler));
        }
        linkedList.add(new SectionFooter(linkedList.size() + 100000, UiUtils.getString(Casa.instance, R.string.more_gateway_cloud_info)));
        // The notify toggle and its footer, which names the address, appear only when the domain
        // email has text.
        if (UiUtils.hasText(gatewayListFragment.domain.email)) {
            linkedList.add(new ListItem(100000 + linkedList.size()));
            page = Casa.instance.ui;
            string = UiUtils.getString(Casa.instance, R.string.gateway_notify);
            bl = gatewayListFragment.domain.notify;
            ToggleCheckListener2 toggleCheckListener = new ToggleCheckListener2(gatewayListFragment);
            linkedList.add(new SettingItem(page, 0, string, false, bl, true, toggleCheckListener, null));
            linkedList.add(new SectionFooter(100000 + linkedList.size(), UiUtils.formatString(Casa.instance, R.string.gateway_notify_footer, gatewayListFragment.domain.email)));
        }
        // The external bridge section also needs the app-wide externalGatewayEnabled flag.
        if (gatewayListFragment.domain != null && Casa.instance.domain.externalGatewayEnabled) {
            linkedList.add(new ListItem(100000 + linkedList.size()));
            page = Casa.instance.ui;
            string = UiUtils.getString(Casa.instance, R.string.more_ext_gateway);
            bl = gatewayListFragment.domain.externalBridgeEnabled;
            ModeCheckedListener modeCheckedListener = new ModeCheckedListener(gatewayListFragment);
            linkedList.add(new SettingItem(page, 0, string, false, bl, true, modeCheckedListener, null));
            String bridgeUrl = gatewayListFragment.domain.externalBridgeURL;
            UI page2 = Casa.instance.ui;
            string = UiUtils.getString(Casa.instance, R.string.more_ext_gateway_connection);
            // A URL without text is shown as a not-defined label.
            String bridgeText = bridgeUrl;
            if (!UiUtils.hasText(bridgeUrl)) {
                bridgeText = UiUtils.getString(Casa.instance, R.string.more_ext_gateway_not_defined);
            }
            ExternalBridgeListener externalBridgeListener = new ExternalBridgeListener(gatewayListFragment);
            linkedList.add(new PageItem(page2, 0, string, bridgeText, false, true, externalBridgeListener));
            linkedList.add(new SectionFooter(100000 + linkedList.size()));
        }
        linkedList.add(new ListItem(100000 + linkedList.size(), UiUtils.getString(Casa.instance, R.string.more_gateway_logging_header)));
        page = Casa.instance.ui;
        string = UiUtils.getString(Casa.instance, R.string.more_gateway_opt_sensors);
        // Sensor logging shows checked when the domain is open and demo; extended data, below,
        // when it is closed and demo.
        bl = gatewayListFragment.domain.isOpen() && gatewayListFragment.domain.isDemo();
        LoggingSensorToggleListener loggingSensorToggleListener = new LoggingSensorToggleListener(gatewayListFragment);
        linkedList.add(new SettingItem(page, 0, string, false, bl, true, loggingSensorToggleListener, null));
        page = Casa.instance.ui;
        string = UiUtils.getString(Casa.instance, R.string.more_gateway_opt_extended_data);
        bl = gatewayListFragment.domain.isClosed() && gatewayListFragment.domain.isDemo();
        ExtendedDataToggleListener extendedDataToggleListener = new ExtendedDataToggleListener(gatewayListFragment);
        linkedList.add(new SettingItem(page, 0, string, false, bl, true, extendedDataToggleListener, null));
        // An interval of 0 falls back to 1440 minutes, one day.
        int n = gatewayListFragment.domain.gwT1 != 0 ? gatewayListFragment.domain.gwT1 : 1440;
        page = Casa.instance.ui;
        string = UiUtils.getString(Casa.instance, R.string.more_gateway_task_interval);
        String string2 = UiUtils.formatMinutes(n, null);
        IntervalPickerListener intervalPickerListener = new IntervalPickerListener(gatewayListFragment);
        linkedList.add(new PageItem(page, 0, string, string2, false, true, intervalPickerListener));
        linkedList.add(new SectionFooter(linkedList.size() + 100000, UiUtils.getString(Casa.instance, R.string.more_gateway_logging_footer)));
        baseRendererAdapter.setItems(linkedList);
    }

    public GatewayMenuBuilder(GatewayListFragment gatewayListFragment) {
        this.fragment = gatewayListFragment;
    }
}
