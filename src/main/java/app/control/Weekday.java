/*
 * Days with power-of-two weights, so any set of days fits one bit mask; all seven sum to 127.
 */
package app.control;

public enum Weekday {
  TimeWeekdaySun(1),
  TimeWeekdayMon(2),
  TimeWeekdayTue(4),
  TimeWeekdayWed(8),
  TimeWeekdayThu(16),
  TimeWeekdayFri(32),
  TimeWeekdaySat(64);

  public final int weight;

  Weekday(int weight){
   this.weight = weight;
  }
 }
