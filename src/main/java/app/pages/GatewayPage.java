/*
 * Builds the gateway settings list and keeps it current. A registry maps each list item class to a
 * renderer. loadItems fills the adapter with an illustrated header, the gateway type, the
 * disclaimer, an optional notification switch, optional external bridge settings, and the logging
 * options with the task interval. Each row carries a listener object that holds this page. The
 * list is rebuilt on start, and through refreshContent on the UI thread whenever a device is
 * connected, found or lost.
 */
package app.pages;

import android.view.View;

import app.core.bluetooth.Device;
import app.recycler.adapter.BaseRendererAdapter;
import app.recycler.renderer.RendererRegistry;
import app.reboot.schedule.PageItem;
import app.ui.list.IconListItem;
import app.ui.list.ListItem;
import app.ui.list.SectionFooter;
import app.ui.list.SettingItem;
import app.util.UiUtils;
import veldenia.ambi.ui.Casa;
import veldenia.ambi.ui.base.recyclerView.SectionFooterRenderer;
import veldenia.ambi.ui.base.recyclerView.SectionHeaderRenderer;
import veldenia.ambi.ui.base.recyclerView.SectionHeaderWithIconRenderer;
import veldenia.ambi.ui.base.recyclerView.SwitchRenderer;
import veldenia.ambi.ui.main.more.gateway.GatewayRenderer;
import veldenia.sylvania.R;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

public class GatewayPage extends GatewayFragmentBase implements FormListener {
    @Override
    public RendererRegistry<?> createAdapterSource() {
        Map hashMap = new LinkedHashMap();
        hashMap.put(ListItem.class, SectionHeaderRenderer.class);
        hashMap.put(IconListItem.class, SectionHeaderWithIconRenderer.class);
        hashMap.put(PageItem.class, GatewayRenderer.class);
        hashMap.put(SettingItem.class, SwitchRenderer.class);
        hashMap.put(SectionFooter.class, SectionFooterRenderer.class);
        return new RendererRegistry<>(hashMap, null);
    }

    public void loadItems() {
        BaseRendererAdapter adapter = gatewayAdapter;
        LinkedList list = new LinkedList();
        // Header and footer ids are the current list size plus 100000, so each one is distinct.
        // For example, this first header gets 100000, and a footer added when four rows exist gets
        // 100004. The offset keeps them apart from the 0 that the other rows pass.
        list.add(new IconListItem((list.size() + 100000), UiUtils.getString(Casa.instance, R.string.gateway_info), UiUtils.getDrawable(Casa.instance, R.drawable.gateway_illustration)));
        String text;
        // The access level minus one picks the text. Level 2 names the gateway enabled on another
        // device, level 3 shows this device, and level 4 shows the remaining device type. Any
        // other level, such as 1 or 5, shows disabled.
        switch (domain.getAccessLevel() - 1) {
            case 1:
                text = UiUtils.formatString(Casa.instance, R.string.gateway_enabledOnOtherDevice, domain.gatewayName);
                break;
            case 2:
                text = UiUtils.getString(Casa.instance, R.string.gateway_type_this_device);
                break;
            case 3:
                text = UiUtils.getString(Casa.instance, R.string.gateway_type_veldenia_device);
                break;
            default:
                text = UiUtils.getString(Casa.instance, R.string.gateway_type_disabled);
                break;
        }
        list.add(new PageItem(Casa.instance.ui, 0, UiUtils.getString(Casa.instance, R.string.more_gateway), text, false, true, new GatewaySelectionHandler(this)));
        list.add(new PageItem(Casa.instance.ui, 0, UiUtils.getString(Casa.instance, R.string.gateway_disclaimer), null, false, true, new OpenDisclaimerListener(this)));
        // The notification switch and its footer appear only when the domain has an email, and the
        // footer text includes that email.
        if (UiUtils.hasText(domain.email)) {
            list.add(new SettingItem(Casa.instance.ui, 0, UiUtils.getString(Casa.instance, R.string.gateway_notify), false, domain.notify, true, new GatewayNotifyToggleListener(this), null));
            list.add(new SectionFooter((list.size() + 100000), UiUtils.formatString(Casa.instance, R.string.gateway_notify_footer, domain.email)));
        }
        // The enabling flag is read from Casa.instance.domain, while the switch state and URL come
        // from this page's domain. The variable text is reused for the URL, and a blank URL shows
        // the not-defined text instead.
        if (domain != null && Casa.instance.domain.externalGatewayEnabled) {
            list.add(new ListItem((list.size() + 100000)));
            list.add(new SettingItem(Casa.instance.ui, 0, UiUtils.getString(Casa.instance, R.string.more_ext_gateway), false, domain.externalBridgeEnabled, true, new ToggleCheckListener3(this), null));
            text = domain.externalBridgeURL;
            String title = UiUtils.getString(Casa.instance, R.string.more_ext_gateway_connection);
            if (!UiUtils.hasText(text)) {
                text = UiUtils.getString(Casa.instance, R.string.more_ext_gateway_not_defined);
            }
            list.add(new PageItem(Casa.instance.ui, 0, title, text, false, true, new GatewayUrlDialogAction(this)));
            list.add(new SectionFooter((list.size() + 100000)));
        }
        list.add(new ListItem((list.size() + 100000), UiUtils.getString(Casa.instance, R.string.more_gateway_logging_header)));
        // Both logging switches depend on two domain states. Sensors is on when the domain is open
        // and in demo mode, and extended data is on when it is closed and in demo mode. With demo
        // off, both show off.
        list.add(new SettingItem(Casa.instance.ui, 0, UiUtils.getString(Casa.instance, R.string.more_gateway_opt_sensors), false, (domain.isOpen() && domain.isDemo()), true, new LoggingSensorsToggleListener(this), null));
        list.add(new SettingItem(Casa.instance.ui, 0, UiUtils.getString(Casa.instance, R.string.more_gateway_opt_extended_data), false, (domain.isClosed() && domain.isDemo()), true, new LoggingToggleListener(this), null));
        int i = domain.gwT1;
        // A zero interval is treated as unset for display only; domain.gwT1 itself stays
        // 0.
        if (i == 0) {
            // Default interval: one day in minutes
            i = 1440;
        }
        list.add(new PageItem(Casa.instance.ui, 0, UiUtils.getString(Casa.instance, R.string.more_gateway_task_interval), UiUtils.formatMinutes(i, null), false, true, new TaskIntervalAction(this)));
        list.add(new SectionFooter((list.size() + 100000), UiUtils.getString(Casa.instance, R.string.more_gateway_logging_footer)));
        // Every call builds the whole list from scratch and replaces the adapter's items with it.
        adapter.setItems(list);
    }

    @Override
    public void onClick(View view) {
        // The tag is compared by reference. It matches because the same "back" literal is passed
        // as the tag in reloadContent and is interned, but an equal string built at runtime would
        // not match.
        if (view.getTag() == "back") {
            UiUtils.closePage(Casa.instance, this.parentPopover, this);
        }
    }

    @Override
    public void showHelp() {
        HelpDialog create = HelpDialog.create(Casa.instance, this.parentPopover);
        create.addIconRow(R.drawable.icon_info, R.string.help_gateway_general_2, UiUtils.highlightFilter);
        create.addIconRow(R.drawable.icon_info, R.string.help_gateway_general_3, UiUtils.highlightFilter);
        create.addIconRow(R.drawable.icon_info, R.string.help_gateway_general_4, UiUtils.highlightFilter);
        create.show(Casa.instance.getSupportFragmentManager(), "GatewayPageHelp");
    }

    @Override
    public void reloadContent() {
        ActionBarHelper actionBarController = getActionBarController();
        // With no action bar controller, nothing is changed. Otherwise the actions are reset
        // before the title and back button are set.
        if (actionBarController != null) {
            actionBarController.resetActions(false, this);
            actionBarController.setTitleText(UiUtils.getString(Casa.instance, R.string.gateway_type_this_device));
            actionBarController.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_back), "back", UiUtils.getDrawable(Casa.instance, R.drawable.icon_back), this, Boolean.valueOf(true));
        }
    }

    @Override
    public void refreshContent() {
        // Posting the rebuild to the UI thread lets the device callbacks call this from any
        // thread. onStart calls loadItems directly instead.
        Casa.instance.runOnUiThread(this::loadItems);
    }

    @Override
    public void onStart() {
        super.onStart();
        loadItems();
    }

    @Override
    public void onDeviceConnected(Device device) {
        refreshContent();
    }

    @Override
    public void onDeviceLost(Device device) {
        refreshContent();
    }

    @Override
    public void onDeviceFound(Device device) {
        refreshContent();
    }
}
