package app.pages;

import app.ui.list.EmptyListItem;
import app.ui.list.ProgressItem;
import app.ui.list.SectionFooter;
import app.ui.list.SettingItem;
import app.reboot.schedule.RebootScheduleModel;
import app.core.model.Gateway;
import app.core.util.UiUtils;

import b.f.b.g_2;

import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import java.util.Collections;
import java.util.LinkedList;

/**
 * Rebuilds the gateway reboot settings list from the page state, then refreshes the navigation
 * bar.
 */
public final class RebootListBuilder implements Runnable {
    public final GatewayPage3 page;

    public RebootListBuilder(GatewayPage3 gatewayPage3) {
        this.page = gatewayPage3;
    }

    @Override // java.lang.Runnable
    public final void run() {
        GatewayPage3 gatewayPage3 = this.page;
        int i = g_2.i(gatewayPage3.pageState);
        boolean z = true;
        // Value 0 builds the settings list, 1 shows a configuration error and 2 shows a progress
        // row. Any other value leaves the items unchanged.
        if (i != 0) {
            if (i != 1) {
                if (i == 2) {
                    gatewayPage3.gatewayAdapter.setItems(Collections.singletonList(new ProgressItem()));
                }
            } else {
                gatewayPage3.gatewayAdapter.setItems(Collections.singletonList(new EmptyListItem(UiUtils.getDrawable(Casa.current, R.drawable.big_site), UiUtils.getString(Casa.current, R.string.rigado_reboot_configuration_error))));
            }
        } else {
            LinkedList linkedList = new LinkedList<>();
            // Item ids are 100000 plus the list position at insertion, so this first footer is
            // 100000 and the next one is 100002.
            linkedList.add(new SectionFooter(100000 + linkedList.size()));
            UI ui = Casa.current.ui;
            String title = UiUtils.getString(Casa.current, R.string.rigado_enable_reboot_title);
            boolean usesDefaultStyle = Casa.current.ui.usesDefaultStyle();
            Gateway.AppSetConfig appSetConfig = gatewayPage3.gateway.appSet;
            // Reboot counts as enabled when there is no app-set config. Only an explicit false
            // turns the switch off.
            if (appSetConfig != null && !appSetConfig.rebootEnabled) {
                z = false;
            }
            linkedList.add(new SettingItem(ui, Integer.valueOf(R.drawable.icon_power_settings_new).intValue(), title, usesDefaultStyle, z, true, new RebootCheckedListener(gatewayPage3), null));
            linkedList.add(new SectionFooter(100000 + linkedList.size()));
            Gateway.AppSetConfig appSetConfig2 = gatewayPage3.gateway.appSet;
            // The schedule row appears only while reboot is enabled, using the same null rule as
            // the switch. Without a config it falls back to a cron schedule of 23:00 every Sunday.
            if (appSetConfig2 == null || appSetConfig2.rebootEnabled) {
                linkedList.add(new RebootScheduleModel(appSetConfig2 != null ? appSetConfig2.rebootSchedule : "0 0 23 ? * SUN", new CronScheduleListener(gatewayPage3)));
            }
            linkedList.add(new SectionFooter(100000 + linkedList.size()));
            gatewayPage3.gatewayAdapter.setItems(linkedList);
        }
        // Runs for every state, including states that leave the list unchanged.
        gatewayPage3.updateNavigation(false);
    }
}
