/*
 * Three ways to give a schedule's time; VALUES allows lookup by stored ordinal.
 */
package app.control;

public enum TimeType {
  TimeTypeHourMinute,
  TimeTypeSunrise,
  TimeTypeSunset;

  public static final TimeType VALUES[] = values();

  TimeType() {
  }
}
