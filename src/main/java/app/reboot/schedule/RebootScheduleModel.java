/*
 * Holds a weekly reboot schedule as second, minute, hour and a list of weekday numbers. It is
 * parsed from a cron expression in a six-field definition the constructor builds. The chip and
 * time-picker listeners change the public fields directly and then call buildCronExpression. That
 * call turns the fields back into an expression, which they send to the listener. isDaySelected
 * maps a UI Weekday through weekdayMap to the number stored in daysOfWeek.
 */
package app.reboot.schedule;

import app.control.Weekday;

import com.cronutils.builder.CronBuilder;
import com.cronutils.model.Cron;
import com.cronutils.model.definition.CronDefinition;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.model.field.CronFieldName;
import com.cronutils.model.field.definition.FieldDayOfWeekDefinitionBuilder;
import com.cronutils.model.field.definition.FieldDefinitionBuilder;
import com.cronutils.model.field.definition.FieldSpecialCharsDefinitionBuilder;
import com.cronutils.model.field.expression.And;
import com.cronutils.model.field.expression.FieldExpression;
import com.cronutils.model.field.expression.FieldExpressionFactory;
import com.cronutils.model.field.expression.On;
import com.cronutils.model.field.expression.Weekdays;
import com.cronutils.model.field.value.IntegerFieldValue;
import com.cronutils.parser.CronParser;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class RebootScheduleModel {

    public final ScheduleListener listener;

    /**
     * Despite its name this is the CronDefinition, not a parser. It is used both to build a
     * CronParser and to number weekdays through Weekdays.getWeekday.
     */
    public final CronDefinition cronParser;

    public int seconds;
    public int minutes;
    public int hours;
    /**
     * The selected day-of-week numbers, with Sunday stored as 7. buildCronExpression reads the
     * first entry when there is only one, so the list must never be empty.
     */
    public List<Integer> daysOfWeek;

    public final Map<Weekday, Weekdays> weekdayMap;

    /**
     * An empty marker type. The callers shown cast it to CronScheduleListener to deliver each new
     * expression.
     */
    public interface ScheduleListener {
    }


    public RebootScheduleModel(String cronExpression, ScheduleListener listener) {

        ImmutableMap.Builder<Weekday, Weekdays> weekdayBuilder = new ImmutableMap.Builder<>();
        weekdayBuilder.put(Weekday.TimeWeekdayMon, Weekdays.MONDAY);
        weekdayBuilder.put(Weekday.TimeWeekdayTue, Weekdays.TUESDAY);
        weekdayBuilder.put(Weekday.TimeWeekdayWed, Weekdays.WEDNESDAY);
        weekdayBuilder.put(Weekday.TimeWeekdayThu, Weekdays.THURSDAY);
        weekdayBuilder.put(Weekday.TimeWeekdayFri, Weekdays.FRIDAY);
        weekdayBuilder.put(Weekday.TimeWeekdaySat, Weekdays.SATURDAY);
        weekdayBuilder.put(Weekday.TimeWeekdaySun, Weekdays.SUNDAY);
        weekdayMap = weekdayBuilder.build();

        // Cron definition: seconds, minutes, hours, day of month, month, day of week.
        CronFieldName secondField = CronFieldName.SECOND;
        CronDefinitionBuilder cronParserBuilder = CronDefinitionBuilder.defineCron();
        // A strict range makes the parser reject values outside 0..59 rather than accept them.
        cronParserBuilder.withSeconds().withValidRange(0, 59).withStrictRange().and();
        FieldDefinitionBuilder minuteField = cronParserBuilder.withMinutes();
        minuteField.withValidRange(0, 59);
        minuteField.withStrictRange();
        FieldDefinitionBuilder hourField = minuteField.and().withHours();
        hourField.withValidRange(0, 23);
        hourField.withStrictRange();
        FieldSpecialCharsDefinitionBuilder dayOfMonthField = hourField.and().withDayOfMonth();
        dayOfMonthField.withValidRange(1, 31);
        dayOfMonthField.supportsQuestionMark();
        FieldDefinitionBuilder monthField = dayOfMonthField.and().withMonth();
        monthField.withValidRange(1, 12);
        FieldDayOfWeekDefinitionBuilder dayOfWeekField = monthField.and().withDayOfWeek();
        dayOfWeekField.withValidRange(0, 7);
        // Monday is numbered 1, so within the 0..7 range Sunday can be written as 0 or 7.
        dayOfWeekField.withMondayDoWValue(1);
        // Day-of-week 7 is read as 0.
        dayOfWeekField.withIntMapping(7, 0);
        dayOfWeekField.supportsHash();
        dayOfWeekField.supportsQuestionMark();

        this.cronParser = dayOfWeekField.and().instance();

        this.listener = listener;

        // The expression must hold plain numbers for second, minute and hour, and a comma list of
        // plain numbers for day of week. A value such as "*" or "1-5" makes Integer.parseInt
        // throw. For example, "0 30 3 ? * 1,3,5" gives seconds 0, minutes 30, hours 3 and days [1,
        // 3, 5].
        Cron cron = new CronParser(cronParser).parse(cronExpression);
        seconds = Integer.parseInt(cron.retrieve(secondField).getExpression().asString());
        minutes = Integer.parseInt(cron.retrieve(CronFieldName.MINUTE).getExpression().asString());
        this.hours = Integer.parseInt(cron.retrieve(CronFieldName.HOUR).getExpression().asString());
        String[] days = cron.retrieve(CronFieldName.DAY_OF_WEEK).getExpression().asString().split(",");
        // Each number passes through SundayToSevenMapper, so Sunday ends as 7 whether the parser
        // reports it as 0 or 7. Wrapping in an ArrayList keeps the list editable for the chip
        // listener.
        this.daysOfWeek = new ArrayList<>(FluentIterable.from(Arrays.asList(days))
                .transform(Integer::parseInt)
                .transform(SundayToSevenMapper.INSTANCE)
                .toList());

    }





    public String buildCronExpression() {

        final CronDefinition parser = this.cronParser;
        CronBuilder cronBuilder = CronBuilder.cron(parser);

        FieldExpression weekdayExp = null;
        // Two or more days become an And of single On values, which prints as a comma list such as
        // 1,3,5. One day becomes a single On value.
        if (daysOfWeek.size() > 1) {
            And multiExp = new And();
            weekdayExp = multiExp;
            for (Integer day : daysOfWeek) {
                On exp = FieldExpressionFactory.on(day);
                multiExp.and(exp);
            }
        } else {
            // With an empty daysOfWeek list, get(0) throws. DateChipClickListener prevents
            // removing the last day.
            weekdayExp = new On(new IntegerFieldValue(daysOfWeek.get(0).intValue()));
        }

        cronBuilder.withDoW(weekdayExp);
        cronBuilder.withMonth(FieldExpressionFactory.always());
        // Day of month is set to "?" and month to always, so the schedule is driven by day of week
        // alone.
        cronBuilder.withDoM(FieldExpressionFactory.questionMark());
        cronBuilder.withHour(FieldExpressionFactory.on(hours));
        cronBuilder.withMinute(FieldExpressionFactory.on(minutes));
        cronBuilder.withSecond(FieldExpressionFactory.on(seconds));

        Cron cron = cronBuilder.instance();
        return cron.asString();
    }

    public boolean isDaySelected(Weekday weekday) {
        final Weekdays day = weekdayMap.get(weekday);
        // The lookup throws on a weekday missing from weekdayMap. The result is only true if
        // getWeekday numbers the day the same way as the stored list.
        return daysOfWeek.contains(day.getWeekday(cronParser));
    }
}
