package app.control;

/**
 * Kind of a schedule event. The ordinal is stored as the event's "type"; an unknown number loads
 * as null.
 */
public enum EventType {
    EventTypeSchedule;

    public static final EventType[] VALUES = values();
}
