/*
 * Handles a tap on a weekday chip in the reboot schedule. It toggles that day in the shared
 * RebootScheduleModel and swaps the chip background to match. It then rebuilds the cron expression
 * and passes it to the model's listener. The last selected day cannot be removed: a toast explains
 * why and the list stays as it was.
 */
package app.reboot.schedule;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cronutils.model.field.expression.Weekdays;

import veldenia.ambi.ui.main.more.gateway.RebootScheduleRenderer;
import veldenia.sylvania.R;

import app.control.Weekday;
import app.pages.CronScheduleListener;
import app.util.UiUtils;

public final class DateChipClickListener implements View.OnClickListener {
 public final RebootScheduleRenderer renderer;
 public final TextView dateView;
 public final RebootScheduleModel model;

 @Override
 public final void onClick(View view) {
  RebootScheduleRenderer renderer = this.renderer;
  TextView dateView = this.dateView;
  RebootScheduleModel model = this.model;
  // The chip's tag must hold its Weekday, because it is the key into weekdayMap.
  Weekday weekday = (Weekday) dateView.getTag();
  if (model.isDaySelected(weekday)) {
   // At least one day has to stay selected.
   boolean canDeselect = true;
   if (model.daysOfWeek.size() <= 1) {
    canDeselect = false;
   }

   if (canDeselect) {
    dateView.setBackground(UiUtils.getDrawable(renderer.getContext(), R.drawable.datebackground));
    Weekdays day = model.weekdayMap.get(weekday);
    // Integer.valueOf makes this call List.remove(Object), which removes the day number itself. A
    // plain int would call remove(int) and delete by position instead.
    model.daysOfWeek.remove(Integer.valueOf(day.getWeekday(model.cronParser)));
   } else {
    // Duration 0 is Toast.LENGTH_SHORT.
    Toast.makeText(renderer.getContext(), "Cannot deselect. Minimum one day must be selected.", 0).show();
   }
  } else {
   dateView.setBackground(UiUtils.getDrawable(renderer.getContext(), R.drawable.datebackground_selected));
   Weekdays day = model.weekdayMap.get(weekday);
   model.daysOfWeek.add(Integer.valueOf(day.getWeekday(model.cronParser)));
  }

  RebootScheduleModel.ScheduleListener listener = model.listener;
  // The expression is rebuilt and sent even when a deselect was refused, so the listener gets the
  // unchanged schedule again.
  String cron = model.buildCronExpression();
  ((CronScheduleListener) listener).onScheduleChanged(cron);
 }

 public DateChipClickListener(RebootScheduleRenderer renderer, TextView dateView, RebootScheduleModel model) {
  super();
  this.renderer = renderer;
  this.dateView = dateView;
  this.model = model;
 }
}
