/*
 * Checks how RebootScheduleModel reads and rebuilds a six-field cron string (seconds, minutes,
 * hours, ? for day of month, * for month, days of week). It also checks the weekday numbering
 * shared with SundayToSevenMapper, and GatewayStatus.fromJson on a nested status object. Each
 * model is built from a string and read through its fields, isDaySelected and buildCronExpression.
 * Each status is built once and read through its fields.
 */
package app.reboot.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.control.GatewayStatus;
import app.control.Weekday;

/**
 * The rules the gateway jobs rest on: the reboot schedule's cron expression (read and rebuilt),
 * its weekday mapping, and the parsing of a gateway's status.
 */
@RunWith(RobolectricTestRunner.class)
public class GatewayRulesTest {

    @Test
    public void cronExpressionIsReadAndRebuilt() {
        // The day field 1,3,0 holds Monday, Wednesday and Sunday. Days keep the order in which
        // they were read, and the rebuilt string writes Sunday as 7.
        RebootScheduleModel model = new RebootScheduleModel("15 30 3 ? * 1,3,0", null);
        assertEquals(15, model.seconds);
        assertEquals(30, model.minutes);
        assertEquals(3, model.hours);
        // Sunday read as 0 is kept as 7.
        assertEquals(Arrays.asList(1, 3, 7), model.daysOfWeek);
        assertEquals("15 30 3 ? * 1,3,7", model.buildCronExpression());
        // Integer.valueOf makes remove drop the value rather than the element at that index; index
        // 3 or 7 would be out of range on a three-element list.
        model.daysOfWeek.remove(Integer.valueOf(3));
        model.daysOfWeek.remove(Integer.valueOf(7));
        model.hours = 22;
        // Seconds and minutes are written back unchanged; only the hour and the one remaining day
        // differ.
        assertEquals("15 30 22 ? * 1", model.buildCronExpression());
    }

    @Test
    public void defaultScheduleIsSundayAtEleven() {
        // The day name SUN is read as well as numbers, and it selects Sunday only.
        RebootScheduleModel model = new RebootScheduleModel("0 0 23 ? * SUN", null);
        assertEquals(23, model.hours);
        assertTrue(model.isDaySelected(Weekday.TimeWeekdaySun));
        assertFalse(model.isDaySelected(Weekday.TimeWeekdayMon));
    }

    @Test
    public void weekdaysMapToCronDaysFromMondayOne() {
        // Monday is 1 and Saturday 6, so Sunday can appear only as 0 or 7, and neither is listed
        // here.
        RebootScheduleModel model = new RebootScheduleModel("0 0 1 ? * 1,5,6", null);
        assertTrue(model.isDaySelected(Weekday.TimeWeekdayMon));
        assertTrue(model.isDaySelected(Weekday.TimeWeekdayFri));
        assertTrue(model.isDaySelected(Weekday.TimeWeekdaySat));
        assertFalse(model.isDaySelected(Weekday.TimeWeekdaySun));
        assertFalse(model.isDaySelected(Weekday.TimeWeekdayTue));
        // The mapper turns 0 into 7 and leaves other days unchanged.
        assertEquals(7, SundayToSevenMapper.INSTANCE.apply(0));
        assertEquals(3, SundayToSevenMapper.INSTANCE.apply(3));
    }

    @Test
    public void gatewayStatusIsParsed() throws Exception {
        // fromJson takes the serial from lastMetrics and the version from the appsStatus entry
        // named veldenia, not from the other app. The appSet uuid comes from the first network in
        // the veldenia settings of the APP_SET configuration.
        JSONObject json = new JSONObject().put("alive", true)
                .put("lastMetrics", new JSONObject().put("serial", "GW-1")
                        .put("interfaces", new JSONArray().put(new JSONObject().put("interface", "wlan0").put("rssi", -61)))
                        .put("cpu", new JSONObject().put("percent", 7)).put("disk", new JSONObject()).put("memory", new JSONObject()))
                .put("appsStatus", new JSONArray().put(new JSONObject().put("name", "other").put("version", "9"))
                        .put(new JSONObject().put("name", "veldenia").put("version", "1.0")))
                .put("interfaces", new JSONArray().put(new JSONObject().put("name", "wlan0").put("interfaceType", "wi-fi")
                        .put("ssid", "Office")).put(new JSONObject().put("name", "eth0")))
                .put("connections", new JSONArray().put(new JSONObject().put("interface", "wlan0").put("active", true)))
                .put("configurations", new JSONObject().put("configurations", new JSONArray()
                        .put(new JSONObject().put("type", "APP_SET").put("settings", new JSONObject().put("veldenia",
                                new JSONObject().put("networks", new JSONArray().put(new JSONObject().put("uuid", "u1")))
                                        .put("settings", new JSONObject()))))));
        GatewayStatus status = GatewayStatus.fromJson(json);
        assertEquals("GW-1", status.serial);
        assertEquals("1.0", status.version);
        assertEquals("u1", status.appSet.uuid);
        // Without reboot settings the gateway reboots on Sundays at 23:00.
        assertTrue(status.appSet.rebootEnabled);
        assertEquals("0 0 23 ? * SUN", status.appSet.rebootSchedule);
        // No network, Wi-Fi settings or time are derived from this input, even though wlan0
        // carries an SSID.
        assertNull(status.network);
        assertTrue(status.getWifiSettings().isEmpty());
        assertNull(status.time);
    }

    @Test
    public void statusWithoutMetricsHasNoSerial() throws Exception {
        // Without lastMetrics or appsStatus, serial and version fall back to empty strings, and
        // without configurations there is no appSet.
        GatewayStatus status = GatewayStatus.fromJson(new JSONObject().put("alive", false));
        assertEquals("", status.serial);
        assertEquals("", status.version);
        assertNull(status.appSet);
    }
}
