package app.control;

/**
 * Manual-control settings of one weekday: the hours the day starts and ends (0 to 23) and the
 * timeouts in minutes for day and night, where 0 means no timeout. Stored in the network's
 * "control" settings with the keys weekday (the Weekday weight), dayStart, dayEnd, dayTimeout and
 * nightTimeout.
 */
public class WeekdaySettings {
    public Weekday weekday;
    public int startHour;
    public int endHour;
    public int dayTimeout;
    public int nightTimeout;

    public WeekdaySettings() {
        this(Weekday.TimeWeekdaySun);
    }

    /**
     * Starts with the day from 8 to 20 and no timeouts.
     */
    public WeekdaySettings(Weekday weekday) {
        this.weekday = weekday;
        this.startHour = 8;
        this.endHour = 20;
    }

    @Override
    public String toString() {
        return "WeekdaySettings(" + weekday + ", " + startHour + "-" + endHour + ", day=" + dayTimeout
                + ", night=" + nightTimeout + ")";
    }
}
