/*
 * Copies a new time-picker value into the shared RebootScheduleModel. It then sends the rebuilt
 * cron expression to the model's listener.
 */
package app.reboot.schedule;

import android.widget.TimePicker;

import app.pages.CronScheduleListener;

public final class TimeChangeListener implements TimePicker.OnTimeChangedListener {
 public final RebootScheduleModel model;

 @Override
 public final void onTimeChanged(TimePicker picker, int hourOfDay, int minute) {
  RebootScheduleModel model = this.model;
  model.hours = hourOfDay;
  model.minutes = minute;
  // The picker has no seconds, so seconds are reset to 0 and the reboot falls on the exact minute,
  // e.g. 03:30 gives "0 30 3 ...".
  model.seconds = 0;
  RebootScheduleModel.ScheduleListener listener = model.listener;
  String cron = model.buildCronExpression();
  ((CronScheduleListener) listener).onScheduleChanged(cron);
 }

 public TimeChangeListener(RebootScheduleModel model) {
  super();
  this.model = model;
 }
}
