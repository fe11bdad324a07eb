/*
 * Timer task that, on each run, hands the stored GearScreen to the UI thread instead of running it
 * on the timer thread.
 */
package app.pages;

import veldenia.ambi.ui.Casa;

import java.util.TimerTask;

public class UiTimerTask3 extends TimerTask {
   public final GearScreen task;

   public UiTimerTask3(GearScreen task) {
      this.task = task;
   }

   @Override
   public void run() {
      Casa.instance.runOnUiThread(this.task);
   }
}
