package app.reboot.schedule;

import app.control.Weekday;

import e.b.d.e.b_2;
import e.b.d.f.f.g_2;
import e.b.d.f.g.c_2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Reboot schedule parsed from a cron expression. It holds a time of day and a list of day-of-week
 * numbers, and cron is rebuilt on every change.
 */
public class RebootScheduleModel {

    public final ScheduleListener listener;

    public final b_2 cronParser;

    public int seconds;
    public int minutes;
    public int hours;
    /**
     * Must not be empty, because buildCronExpression reads element 0 when the list has a single
     * entry.
     */
    public List<Integer> daysOfWeek;

    public final Map<Weekday, e.b.d.f.f.h_2> weekdayMap;

    public interface ScheduleListener {
    }


    /**
     * Parses cronExpression with the six-field definition below. Seconds, minutes and hours must
     * each be a plain integer, or parseInt throws.
     */
    public RebootScheduleModel(String cronExpression, ScheduleListener listener) {

        e.c.b.b.h_2.a_2<Weekday, e.b.d.f.f.h_2> weekdayBuilder = new e.c.b.b.h_2.a_2<>();
        weekdayBuilder.b(Weekday.TimeWeekdayMon, e.b.d.f.f.h_2.MONDAY);
        weekdayBuilder.b(Weekday.TimeWeekdayTue, e.b.d.f.f.h_2.TUESDAY);
        weekdayBuilder.b(Weekday.TimeWeekdayWed, e.b.d.f.f.h_2.WEDNESDAY);
        weekdayBuilder.b(Weekday.TimeWeekdayThu, e.b.d.f.f.h_2.THURSDAY);
        weekdayBuilder.b(Weekday.TimeWeekdayFri, e.b.d.f.f.h_2.FRIDAY);
        weekdayBuilder.b(Weekday.TimeWeekdaySat, e.b.d.f.f.h_2.SATURDAY);
        weekdayBuilder.b(Weekday.TimeWeekdaySun, e.b.d.f.f.h_2.SUNDAY);
        weekdayMap = weekdayBuilder.a();

        // Cron definition: seconds, minutes, hours, day of month, month, day of week.
        c_2 hashChar = c_2.HASH;
        e.b.d.f.c_2 secondField = e.b.d.f.c_2.SECOND;
        c_2 noneChar = c_2.NONE;
        e.b.d.e.c_2 cronParserBuilder = new e.b.d.e.c_2();
        b.r.a_2.b(cronParserBuilder, "ParserBuilder must not be null");
        b.r.a_2.b(secondField, "CronFieldName must not be null");
        HashMap<String, Integer> stringMapping = new HashMap<>();
        HashMap<Integer, Integer> intMapping = new HashMap<>();
        HashSet<c_2> specialChars = new HashSet<>();
        specialChars.add(noneChar);
        cronParserBuilder.b(new e.b.d.f.e.d_2(secondField, new e.b.d.f.d.a_2(stringMapping, intMapping, specialChars, 0, 59, true), false));
        e.b.d.f.e.e_2 minuteField = cronParserBuilder.f();
        minuteField.c(0, 59);
        minuteField.b();
        e.b.d.f.e.e_2 hourField = minuteField.a().e();
        hourField.c(0, 23);
        hourField.b();
        e.b.d.f.e.f_2 dayOfMonthField = hourField.a().c();
        dayOfMonthField.e_4(1, 31);
        dayOfMonthField.d();
        e.b.d.f.e.e_2 monthField = dayOfMonthField.a().g();
        monthField.c(1, 12);
        e.b.d.f.e.c_2 dayOfWeekField = monthField.a().d();
        dayOfWeekField.g(0, 7);
        dayOfWeekField.f(1);
        // Day-of-week 7 is read as 0.
        dayOfWeekField.c.b.put(7, 0);
        dayOfWeekField.c.f.add(hashChar);
        dayOfWeekField.d();

        this.cronParser = dayOfWeekField.a().a();

        this.listener = listener;

        e.b.d.c_2 cron = new e.b.e.f_2(cronParser).a(cronExpression);
        seconds = Integer.parseInt(cron.G(secondField).k.b());
        minutes = Integer.parseInt(cron.G(e.b.d.f.c_2.MINUTE).k.b());
        this.hours = Integer.parseInt(cron.G(e.b.d.f.c_2.HOUR).k.b());
        // Day of week may list comma-separated values, and each must be a plain integer. Example:
        // "1,3,0" becomes [1, 3, 7].
        String[] days = cron.G(e.b.d.f.c_2.DAY_OF_WEEK).k.b().split(",");
        // An ArrayList, so that days can later be added and removed.
        this.daysOfWeek = new ArrayList<>(e.c.b.b.d_2.i(Arrays.asList(days))
                .p(Integer::parseInt)
                .p(SundayToSevenMapper.INSTANCE)
                .o());

    }





    /**
     * Rebuilds the expression from the current fields with a fresh builder on every call.
     */
    public String buildCronExpression() {

        final b_2 parser = this.cronParser;
        e.b.b.a_2 cronBuilder = new e.b.b.a_2(parser);

        e.b.d.f.f.e_2 weekdayExp = null;
        // Several days become a list expression in daysOfWeek order, and a single day becomes one
        // value. An empty list throws at get(0).
        if (daysOfWeek.size() > 1) {
            e.b.d.f.f.b_2 multiExp = new e.b.d.f.f.b_2();
            weekdayExp = multiExp;
            for (Integer day : daysOfWeek) {
                e.b.d.f.f.f_2 exp = b.r.a_2.r(day);
                multiExp.j.add(exp);
            }
        } else {
            weekdayExp = new e.b.d.f.f.f_2(new e.b.d.f.g.b_2(daysOfWeek.get(0).intValue()));
        }

        cronBuilder.a(e.b.d.f.c_2.DAY_OF_WEEK, weekdayExp);
        cronBuilder.a(e.b.d.f.c_2.MONTH,        e.b.d.f.f.a_2.j);
        cronBuilder.a(e.b.d.f.c_2.DAY_OF_MONTH, g_2.j);
        cronBuilder.a(e.b.d.f.c_2.HOUR,         b.r.a_2.r(hours));
        cronBuilder.a(e.b.d.f.c_2.MINUTE,       b.r.a_2.r(minutes));
        cronBuilder.a(e.b.d.f.c_2.SECOND,       b.r.a_2.r(seconds));

        e.b.d.d_2 cron = new e.b.d.d_2(cronBuilder.b_4, new ArrayList<>(cronBuilder.a.values()));
        cron.b();
        return cron.a();
    }

    /**
     * Looks up the weekday's cron number the same way the chip listener does, so the check matches
     * values it added or removed.
     */
    public boolean isDaySelected(Weekday weekday) {
        final e.b.d.f.f.h_2 day = weekdayMap.get(weekday);
        return daysOfWeek.contains(day.h(cronParser));
    }
}
