/*
 * Stores the reboot schedule from the schedule model on the page's gateway app settings as a cron
 * string.
 */
package app.pages;

import android.text.TextUtils;

import app.control.GatewayStatus;
import app.reboot.schedule.RebootScheduleModel;

public final class CronScheduleListener implements RebootScheduleModel.ScheduleListener {
    public final ProfileScreen page;

    public CronScheduleListener(ProfileScreen profileScreen) {
        this.page = profileScreen;
    }

    public final void onScheduleChanged(String str) {
        GatewayStatus status = page.gateway;
        // If there are no app settings the change is dropped, and an empty or null string is
        // replaced by the default.
        if (status.appSet != null) {
            // Falls back to every Sunday at 23:00
            String cron = TextUtils.isEmpty(str) ? "0 0 23 ? * SUN" : str;
            status.appSet.rebootSchedule = cron;
        }
    }
}
