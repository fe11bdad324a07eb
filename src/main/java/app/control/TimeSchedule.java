/*
 * Describes when something happens: either a set of weekdays or a calendar date, combined with
 * either a clock time or an offset from sunrise or sunset. Both parts render as localized text,
 * round-trip through JSON by enum ordinal, and pack into one int bit field. Only the fields
 * matching the chosen date and time types go into JSON or the bit field. The others keep their
 * values in memory and still count in equals and copy.
 */
package app.control;

import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import app.util.Log2;
import app.util.UiUtils;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeSchedule {
  /**
   * Sum of all seven Weekday weights: 1+2+4+8+16+32+64 = 127.
   */
  public static final int MAX_WEEKDAYS = 127;

  public final Casa casa;
  public DateType dateType = DateType.DateTypeWeekdays;
  public TimeType timeType = TimeType.TimeTypeHourMinute;

  /**
   * A year of 0 stands for a date without a year. The month runs from 1, and 1 is subtracted
   * whenever it is handed to Calendar.
   */
  public int year;
  public int month;
  public int day;
  /**
   * Bit set of Weekday weights; Mon plus Wed is 2+8 = 10.
   */
  public int weekdays;
  public int hour;
  public int minute;
  /**
   * Signed minutes, used only by the sunrise and sunset time types.
   */
  public int offset;

  public TimeSchedule(Casa casa) {
    this.casa = casa;
  }

  public String getDateText() {
    switch (dateType) {
      case DateTypeWeekdays: {
        if (weekdays == 0) {
          return UiUtils.getString(casa, R.string.time_onNoDay);
        }
        if (weekdays == MAX_WEEKDAYS) {
          return UiUtils.getString(casa, R.string.time_onAllDays);
        }
        // Sat plus Sun is 64+1 = 65.
        if (weekdays == (Weekday.TimeWeekdaySat.weight + Weekday.TimeWeekdaySun.weight)) {
          return UiUtils.getString(casa, R.string.time_onWeekend);
        }
        // Mon through Fri is 2+4+8+16+32 = 62.
        if (weekdays == (Weekday.TimeWeekdayMon.weight + Weekday.TimeWeekdayTue.weight
            + Weekday.TimeWeekdayWed.weight + Weekday.TimeWeekdayThu.weight + Weekday.TimeWeekdayFri.weight)) {
          return UiUtils.getString(casa, R.string.time_onWorkDays);
        }
        int offset = 0;
        // Where weeks start on Monday, the list shifts by one so Sunday (values[0]) comes last.
        // For example, weekdays 11 (Sun, Mon, Wed) then lists Mon, Wed, Sun instead of Sun, Mon,
        // Wed.
        boolean mondayFirst =
            (Calendar.getInstance().getFirstDayOfWeek() == Calendar.MONDAY);
        if (mondayFirst) {
          offset = 1;
        }
        StringBuilder sb = new StringBuilder();
        final Weekday[] values = Weekday.values();
        for (int i = 0; i < 7; ++i) {
          Weekday day;
          if (i + offset < 7) {
            day = values[i + offset];
          } else {
            // Reached only for i = 6 with an offset of 1, which wraps to Sunday.
            day = values[0];
          }
          if ((weekdays & day.weight) != 0) {
            if (sb.length() > 0) {
              sb.append(", ");
            }
            sb.append(getShortWeekdayName(day));
          }
        }
        return sb.toString();
      }
      case DateTypeDate: {
        Calendar cal = Calendar.getInstance();
        // A yearless date uses the current calendar and replaces each y in the short pattern with
        // a literal dash. A pattern M/d/yy becomes M/d/--, so no year digits appear.
        if (year == 0) {
          cal.set(Calendar.MONTH, month - 1);
          cal.set(Calendar.DAY_OF_MONTH, day);
          SimpleDateFormat format = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT);
          Log2.debug("date format: " + format.toLocalizedPattern());
          format.applyPattern(format.toLocalizedPattern().replace("y", "-"));
          return format.format(cal.getTime());
        }
        cal.set(year, month - 1, day);
        return DateFormat.getDateInstance(DateFormat.SHORT).format(cal.getTime());
      }
    }
    // Reached for any date type not handled above.
    return "";
  }

  /**
   * ORs value into data[0] at bit position data[1], then advances that position by nbits. Values
   * above the nbits maximum are clamped, so packing 40 into 5 bits stores 31. data must hold at
   * least two ints.
   */
  public static void packBits(int[] data, int value, int nbits) {
    int mask = (1 << nbits) - 1;
    if (value > mask) {
      value = mask;
    }
    data[0] |= (value & mask) << data[1];
    data[1] += nbits;
  }

  public String getTimeText() {
    Locale locale = Locale.US;
    switch (timeType) {
      case TimeTypeHourMinute: {
        Calendar cal = Calendar.getInstance();
        // Only the hour and minute matter for the formatted time. For weekday schedules, year,
        // month and day stay 0, which the default lenient Calendar accepts.
        cal.set(year, month - 1, day, hour, minute);
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(cal.getTime());
      }
      case TimeTypeSunrise:
        // An offset of 75 renders as ↑+1:15, and -90 as ↑-1:30.
        return String.format(locale, "↑%s%d:%02d", offset >= 0 ? "+" : "-",
            Math.abs(offset) / 60, Math.abs(offset) % 60);
      case TimeTypeSunset:
        return String.format(locale, "↓%s%d:%02d", offset >= 0 ? "+" : "-",
            Math.abs(offset) / 60, Math.abs(offset) % 60);
    }
    return "";
  }

  /**
   * Indexes symbols by Calendar.SUNDAY through Calendar.SATURDAY (1 to 7), the layout of
   * DateFormatSymbols weekday arrays.
   */
  public static String getWeekdayName(String[] symbols, Weekday day) {
    switch (day) {
      case TimeWeekdaySun:
        return symbols[Calendar.SUNDAY];
      case TimeWeekdayMon:
        return symbols[Calendar.MONDAY];
      case TimeWeekdayTue:
        return symbols[Calendar.TUESDAY];
      case TimeWeekdayWed:
        return symbols[Calendar.WEDNESDAY];
      case TimeWeekdayThu:
        return symbols[Calendar.THURSDAY];
      case TimeWeekdayFri:
        return symbols[Calendar.FRIDAY];
      case TimeWeekdaySat:
        return symbols[Calendar.SATURDAY];
    }
    return "??";
  }

  public static String getShortWeekdayName(Weekday day) {
    String[] symbols = DateFormatSymbols.getInstance().getShortWeekdays();
    String name = getWeekdayName(symbols, day);
    // Trims to at most two characters, so a three-letter short name keeps its first two.
    if (name.length() > 2) {
      return name.substring(0, 2);
    }
    return name;
  }

  public TimeSchedule copy() {
    TimeSchedule copy = new TimeSchedule(casa);
    copy.dateType = dateType;
    copy.year = year;
    copy.month = month;
    copy.day = day;
    copy.weekdays = weekdays;
    copy.timeType = timeType;
    copy.hour = hour;
    copy.minute = minute;
    copy.offset = offset;
    return copy;
  }

  /**
   * Enums are stored by ordinal, so reordering the DateType or TimeType constants changes the
   * meaning of saved JSON.
   */
  public JSONObject toJson() {
    JSONObject json = new JSONObject();
    try {
      json.put("dateType", dateType.ordinal());
      json.put("timeType", timeType.ordinal());
      switch (dateType) {
        case DateTypeWeekdays:
          json.put("weekdays", weekdays);
          break;
        case DateTypeDate:
          json.put("year", year);
          json.put("month", month);
          json.put("day", day);
          break;
      }
      switch (timeType) {
        case TimeTypeHourMinute:
          json.put("hour", hour);
          json.put("minute", minute);
          break;
        case TimeTypeSunrise:
        case TimeTypeSunset:
          json.put("offset", offset);
          break;
      }
    } catch (JSONException e) {
      // On failure the partly filled object is still returned.
      Log2.error(this + " export " + e, e);
    }
    return json;
  }

  public static TimeSchedule fromJson(Casa casa, JSONObject json) {
    // Null or empty JSON gives null rather than a default schedule.
    if (json == null || json.length() == 0) {
      return null;
    }
    TimeSchedule s = new TimeSchedule(casa);
    int dateType = json.optInt("dateType", -1);
    DateType dt = null;
    // A missing or out-of-range ordinal keeps the defaults, weekdays and hour-minute.
    if (dateType >= 0 && dateType < DateType.VALUES.length) {
      dt = DateType.VALUES[dateType];
    }
    if (dt != null) s.dateType = dt;

    switch (s.dateType) {
      case DateTypeWeekdays:
        // optInt reads a missing number as 0.
        s.weekdays = json.optInt("weekdays");
        break;
      case DateTypeDate:
        s.year = json.optInt("year");
        s.month = json.optInt("month");
        s.day = json.optInt("day");
        break;
    }

    int timeType = json.optInt("timeType", -1);
    TimeType tt = null;
    if (timeType >= 0 && timeType < TimeType.VALUES.length) {
      tt = TimeType.VALUES[timeType];
    }
    if (tt != null) s.timeType = tt;

    switch (s.timeType) {
      case TimeTypeHourMinute:
        s.hour = json.optInt("hour");
        s.minute = json.optInt("minute");
        break;
      case TimeTypeSunrise:
      case TimeTypeSunset:
        s.offset = json.optInt("offset");
        break;
    }

    return s;
  }

  @Override
  public boolean equals(Object o) {
    // Compares every field, including ones that the current types leave unused.
    if (o instanceof TimeSchedule) {
      TimeSchedule t = (TimeSchedule) o;
      return (dateType == t.dateType
          && timeType == t.timeType
          && year == t.year
          && month == t.month
          && day == t.day
          && weekdays == t.weekdays
          && hour == t.hour
          && minute == t.minute
          && offset == t.offset);
    }
    return false;
  }

  /**
   * Packs from bit 0 upward: 2 bits of date type, then either 8 bits of year since 2000, 4 of
   * month and 5 of day for a date, or 17 bits of weekdays. Next come 2 bits of time type, then
   * either 5 bits of hour and 6 of minute, or a sign bit and 10 bits of offset magnitude. A
   * weekday schedule with an offset fills all 2+17+2+1+10 = 32 bits.
   */
  public int encode() {
    int r[] = {0, 0};
    packBits(r, dateType.ordinal(), 2);
    if (dateType == DateType.DateTypeDate) {
      // Year 0 packs as 0. Other years pack as year minus 2000, so 2031 packs 31 and years past
      // 2255 clamp to 255.
      if (year == 0) {
        packBits(r, 0, 8);
      } else {
        packBits(r, year - 2000, 8);
      }
      packBits(r, month, 4);
      packBits(r, day, 5);
    } else {
      packBits(r, weekdays, 17);
    }
    packBits(r, timeType.ordinal(), 2);
    if (timeType == TimeType.TimeTypeHourMinute) {
      packBits(r, hour, 5);
      packBits(r, minute, 6);
    } else {
      // Sign and magnitude: -90 packs sign 1 and then 90. Magnitudes above 1023 clamp to 1023.
      if (offset < 0) {
        packBits(r, 1, 1);
        packBits(r, -offset, 10);
      } else {
        packBits(r, 0, 1);
        packBits(r, offset, 10);
      }
    }
    return r[0];
  }

  @Override
  public String toString() {
    return String.format(Locale.US,
        "Time(dt=%d, tt=%d, y=%d, m=%d, d=%d, wd=%d, h=%d, m=%d, o=%d)",
        dateType.ordinal(), timeType.ordinal(),
        year, month, day, weekdays,
        hour, minute, offset);
  }
}
