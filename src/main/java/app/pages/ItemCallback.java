/*
 * Callback that receives one TimeSchedule.
 */
package app.pages;

import app.control.TimeSchedule;

public interface ItemCallback {
    void onResult(TimeSchedule timeSchedule);
}
