/*
 * Checks TimeSchedule's day text, its packed 32-bit form and its JSON form. Each test builds its
 * schedules through the weekdays helper and then sets further fields, so the asserted values fix
 * the bit layout and the text format.
 */
package app.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import veldenia.ambi.ui.Casa;

/** The time rules of a schedule entry: weekday masks, the 32-bit encoding the lamps read, the saved form. */
@RunWith(RobolectricTestRunner.class)
public class TimeScheduleTest {

    static TimeSchedule weekdays(int mask, int hour, int minute) {
        // The Casa activity is only built, with no lifecycle calls, and serves as the schedule's
        // context.
        TimeSchedule schedule = new TimeSchedule(Robolectric.buildActivity(Casa.class).get());
        schedule.weekdays = mask;
        schedule.hour = hour;
        schedule.minute = minute;
        return schedule;
    }

    @Test
    public void weekdayMasksNameTheirDays() {
        Locale.setDefault(Locale.UK);
        // Masks put Sunday in bit 0 through Saturday in bit 6, so 1 + 64 names the weekend and 2
        // through 32 the five working days.
        assertEquals("Never", weekdays(0, 8, 0).getDateText());
        assertEquals("Every day", weekdays(TimeSchedule.MAX_WEEKDAYS, 8, 0).getDateText());
        assertEquals("Weekends", weekdays(1 + 64, 8, 0).getDateText());
        assertEquals("Weekdays", weekdays(2 + 4 + 8 + 16 + 32, 8, 0).getDateText());
        // Monday-first locales list Sunday last.
        assertEquals("Mo, We, Su", weekdays(1 + 2 + 8, 8, 0).getDateText());
        // Locale.setDefault changes the process default, which stays US after this test.
        Locale.setDefault(Locale.US);
        assertEquals("Su, Mo, We", weekdays(1 + 2 + 8, 8, 0).getDateText());
    }

    @Test
    public void encodingPacksTypeDaysAndTimeFromTheLowBits() {
        // 2 bits date type 0, 17 bits weekdays, 2 bits time type 0 (bit 19), 5 bits hour, 6 bits minute.
        assertEquals((127 << 2) | (23 << 21) | (59 << 26), weekdays(127, 23, 59).encode());
        // Midnight is hour 0, not 24.
        assertEquals(2 << 2, weekdays(2, 0, 0).encode());
        // A DateTypeDate schedule stores year minus 2000 in bits 2 to 9, the month from bit 10 and
        // the day from bit 14. So 2031-12-31 packs year 31, month 12 and day 31 above the type
        // value 1.
        TimeSchedule date = weekdays(0, 6, 30);
        date.dateType = DateType.DateTypeDate;
        date.year = 2031;
        date.month = 12;
        date.day = 31;
        assertEquals(1 | (31 << 2) | (12 << 10) | (31 << 14) | (6 << 21) | (30 << 26), date.encode());
        // A yearly date keeps year 0; years past 2255 are clamped to the 8-bit field.
        date.year = 0;
        assertEquals(0, (date.encode() >> 2) & 0xff);
        date.year = 2300;
        assertEquals(255, (date.encode() >> 2) & 0xff);
    }

    @Test
    public void sunOffsetsKeepASignBitBeforeTheMagnitude() {
        // Hour and minute are zero, so the bits above the time type hold only the offset. -45
        // packs as 45 << 3 with bit 2 of the shifted value set as the sign, and the unsigned shift
        // keeps the top bits from sign-extending.
        TimeSchedule sunset = weekdays(127, 0, 0);
        sunset.timeType = TimeType.TimeTypeSunset;
        sunset.offset = -45;
        assertEquals("↓-0:45", sunset.getTimeText());
        int time = sunset.encode() >>> 19;
        assertEquals(TimeType.TimeTypeSunset.ordinal(), time & 3);
        assertEquals(1, (time >> 2) & 1);
        assertEquals(45, time >> 3);
        sunset.offset = 90;
        assertEquals("↓+1:30", sunset.getTimeText());
        // Masking off the two type bits leaves 90 << 3 with a clear sign bit, so a positive offset
        // is stored as its plain magnitude.
        assertEquals(90 << 3, (sunset.encode() >>> 19) & ~3);
    }

    @Test
    public void theSavedFormHoldsOnlyTheFieldsOfItsTypes() throws Exception {
        TimeSchedule sunrise = weekdays(62, 7, 15);
        sunrise.timeType = TimeType.TimeTypeSunrise;
        sunrise.offset = 20;
        JSONObject json = sunrise.toJson();
        // A sunrise schedule saves its offset but no hour key, so the reloaded hour falls back to
        // 0.
        assertEquals(false, json.has("hour"));
        TimeSchedule loaded = TimeSchedule.fromJson(sunrise.casa, json);
        assertEquals(62, loaded.weekdays);
        assertEquals(20, loaded.offset);
        assertEquals(0, loaded.hour);
        // An unknown type keeps the default type; empty input gives no schedule.
        TimeSchedule unknown = TimeSchedule.fromJson(sunrise.casa, new JSONObject("{\"dateType\":9,\"weekdays\":3}"));
        assertEquals(DateType.DateTypeWeekdays, unknown.dateType);
        assertEquals(3, unknown.weekdays);
        assertNull(TimeSchedule.fromJson(sunrise.casa, new JSONObject()));
    }
}
