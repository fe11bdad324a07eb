/*
 * Assigns the weekday container and the time picker from the inflated view into the renderer's
 * fields by id and type; unbind sets both back to null. A missing id or a wrong view type fails at
 * bind time.
 */
package veldenia.ambi.ui.main.more.gateway;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import veldenia.sylvania.R;

public class RebootScheduleRenderer_ViewBinding implements Unbinder {
  public RebootScheduleRenderer target;

  public RebootScheduleRenderer_ViewBinding(RebootScheduleRenderer target, View source) {
    this.target = target;

    target.m_weekdayPicker = Utils.castView(Utils.findRequiredView(source, R.id.weekday_picker, "field 'm_weekdayPicker'"), R.id.weekday_picker, "field 'm_weekdayPicker'", LinearLayout.class);
    target.m_timePicker = Utils.castView(Utils.findRequiredView(source, R.id.time_picker, "field 'm_timePicker'"), R.id.time_picker, "field 'm_timePicker'", TimePicker.class);
  }


  @Override
  public void unbind() {
    RebootScheduleRenderer target = this.target;
    // Throws if unbind was already called, because target is nulled on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.m_weekdayPicker = null;
    target.m_timePicker = null;
  }
}
