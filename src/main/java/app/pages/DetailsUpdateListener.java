/*
 * Applies a chosen start time to the event page: it stores the time on the event, marks the page
 * dirty, updates the "turns on" subtitle and re-evaluates the Done button. A null selection
 * changes nothing.
 */
package app.pages;

import app.control.TimeSchedule;

/** Callback for date and time selection to get selection details */
public final class DetailsUpdateListener implements ItemCallback
{
  public final EventPage screen;

  public DetailsUpdateListener(EventPage screen)
  {
    this.screen = screen;
  }

  @Override
  public final void onResult(TimeSchedule p)
  {
    EventPage screen = this.screen;
    if (p != null) {
      screen.event.startTime = p;
      screen.dirty = true;
  
      screen.turnsOnSubtitle.setText(
        screen.formatTimeLabel(p, false));
      
      screen.updateDoneButton();
    }
  }
}
