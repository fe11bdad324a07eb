package app.control;

/**
 * The date part of a TimeSchedule: a weekday mask, a calendar date, or (for an end time) a delay
 * after the start. The ordinal is stored in JSON and in two bits of TimeSchedule.encode().
 */
public enum DateType {
    DateTypeWeekdays,
    DateTypeDate,
    DateTypeAfter;

    public static final DateType[] VALUES = values();
}
