/*
 * Runnable that fills the profile screen's gateway list from its pageState and then updates
 * navigation. State 1 shows a reboot toggle and, while reboot is enabled or no config is loaded, a
 * schedule row, between section footers; state 2 shows a configuration error, state 3 a progress
 * row, and any other state leaves the list as it was.
 */
package app.pages;

import app.ui.list.EmptyListItem;
import app.ui.list.ProgressItem;
import app.ui.list.SectionFooter;
import app.ui.list.SettingItem;
import app.reboot.schedule.RebootScheduleModel;
import app.control.GatewayStatus;
import app.util.UiUtils;

import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import java.util.Collections;
import java.util.LinkedList;

public final class RebootListBuilder implements Runnable {
    public final ProfileScreen page;

    public RebootListBuilder(ProfileScreen profileScreen) {
        this.page = profileScreen;
    }

    @Override
    public final void run() {
        ProfileScreen profileScreen = this.page;
        // Subtracting one maps pageState 1, 2 and 3 to branches 0, 1 and 2.
        int i = profileScreen.pageState - 1;
        boolean z = true;
        if (i != 0) {
            if (i != 1) {
                if (i == 2) {
                    profileScreen.gatewayAdapter.setItems(Collections.singletonList(new ProgressItem()));
                }
            } else {
                profileScreen.gatewayAdapter.setItems(Collections.singletonList(new EmptyListItem(UiUtils.getDrawable(Casa.instance, R.drawable.big_site), UiUtils.getString(Casa.instance, R.string.rigado_reboot_configuration_error))));
            }
        } else {
            LinkedList linkedList = new LinkedList<>();
            // Footer ids are 100000 plus the list position: 100000 first, 100002 after the toggle,
            // then 100004 after a schedule row or 100003 without one.
            linkedList.add(new SectionFooter(100000 + linkedList.size()));
            UI ui = Casa.instance.ui;
            String title = UiUtils.getString(Casa.instance, R.string.rigado_enable_reboot_title);
            boolean usesDefaultStyle = Casa.instance.ui.usesDimmerLayout();
            GatewayStatus.AppSetConfig appSetConfig = profileScreen.gateway.appSet;
            // The toggle starts checked unless a loaded config has reboot disabled; with no config
            // it is checked.
            if (appSetConfig != null && !appSetConfig.rebootEnabled) {
                z = false;
            }
            linkedList.add(new SettingItem(ui, Integer.valueOf(R.drawable.icon_power_settings_new).intValue(), title, usesDefaultStyle, z, true, new RebootCheckedListener(profileScreen), null));
            linkedList.add(new SectionFooter(100000 + linkedList.size()));
            GatewayStatus.AppSetConfig appSetConfig2 = profileScreen.gateway.appSet;
            // The schedule row uses the same condition, so disabling reboot hides it on the next
            // build; with no config the fixed fallback schedule string is used.
            if (appSetConfig2 == null || appSetConfig2.rebootEnabled) {
                linkedList.add(new RebootScheduleModel(appSetConfig2 != null ? appSetConfig2.rebootSchedule : "0 0 23 ? * SUN", new CronScheduleListener(profileScreen)));
            }
            linkedList.add(new SectionFooter(100000 + linkedList.size()));
            profileScreen.gatewayAdapter.setItems(linkedList);
        }
        // Navigation is updated in every state, including when the list was left unchanged.
        profileScreen.updateNavigation(false);
    }
}
