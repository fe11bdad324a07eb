/*
 * Timer task that, while blinkTask is set, flips a LampBlinker between level 1 and level 0 on each
 * run.
 */
package app.pages;

import java.util.TimerTask;

public class FadeToggleTask extends TimerTask {
    public final LampBlinker target;

    public FadeToggleTask(LampBlinker d) {
        target = d;
    }

    @Override
    public void run() {
        // The blinking flag stops overlapping runs. Any nonzero brightness, such as 0.4, goes to
        // 0.
        if(target.blinkTask != null && !target.blinking) {
            target.blinking = true;
            if (target.brightness == 0f)
                target.setLevel(1f);
            else
                target.setLevel(0f);
            target.blinking = false;
        }
    }
}
