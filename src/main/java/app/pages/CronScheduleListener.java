package app.pages;

import android.text.TextUtils;

import app.control.GatewayStatus;
import app.reboot.schedule.ScheduleListener;

public final /* synthetic */ class CronScheduleListener implements ScheduleListener {
    public final /* synthetic */ GatewayPage3 page;

    public /* synthetic */ CronScheduleListener(GatewayPage3 gatewayPage3) {
        this.page = gatewayPage3;
    }

    public final void onScheduleChanged(String str) {
        GatewayStatus status = page.status;
        // Without a reboot schedule the change is ignored. An empty or null expression resets the
        // schedule to the default rather than clearing it.
        if (status.rebootSchedule != null) {
            // Falls back to every Sunday at 23:00
            String cron = TextUtils.isEmpty(str) ? "0 0 23 ? * SUN" : str;
            status.rebootSchedule.cronExpression = cron;
        }
    }
}
