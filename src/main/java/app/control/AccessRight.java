package app.control;

import java.util.ArrayList;
import java.util.List;

/**
 * The manual-control settings of a network (its settings' "control" object): whether manual
 * control is enabled, how units start and react to taps and dimming, the behaviour after manual
 * control with its fade-out, and the day and night timeouts of each weekday, Sunday first.
 */
public class AccessRight {
    public boolean enabled;
    public boolean useLastLevels;
    public boolean activateTimersAfterStartup;
    public int startupDuration;
    public int tapDuration;
    public int dimDuration;
    public int fadeout;
    public ManualControlBehaviour behaviour = ManualControlBehaviour.ManualControlBehaviourDefault;
    public final List<WeekdaySettings> weekdays = new ArrayList<>();

    public AccessRight() {
        for (Weekday day : Weekday.values()) {
            weekdays.add(new WeekdaySettings(day));
        }
    }

    @Override
    public String toString() {
        return "AccessRight(enabled=" + enabled + ", behaviour=" + behaviour + ")";
    }
}
