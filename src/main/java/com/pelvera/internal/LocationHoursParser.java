/*
 * Turns a JSON object with optional "hours" and "holidayHours" arrays into a LocationHoursImpl by
 * passing one builder through two passes. Each regular entry names a weekday and each holiday
 * entry a yyyy-MM-dd date. Both kinds carry an "intervals" array, which parseDayHours turns into
 * closed, all-day or a list of intervals. Times go through parseInterval, which keeps only hour
 * and minute. The date formats are static and shared, so every parse runs under the lock taken by
 * parseHours.
 */
package com.pelvera.internal;

import com.pelvera.LocationHours;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parse JSON representations of LocationHours objects
 */
class LocationHoursParser {
    private static final DateFormat DATE_PARSER = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private static final DateFormat TIME_PARSER = new SimpleDateFormat("HH:mm:ss", Locale.US);

    /**
     * A missing "hours" or "holidayHours" key leaves the builder unchanged. A key holding a
     * non-array throws JSONException. Synchronized, as the shared date formats are not thread-safe.
     */
    public static synchronized LocationHoursImpl parseHours(JSONObject json) throws JSONException
    {
        LocationHoursImpl.Builder hours = LocationHoursImpl.newBuilder();
        if (json.has("hours")) {
            hours = parseRegularHours(json.getJSONArray("hours"), hours);
        }
        if (json.has("holidayHours")) {
            hours = parseHolidayHours(json.getJSONArray("holidayHours"), hours);
        }

        return hours.build();
    }

    /**
     * Parse a regular hours hours array
     * @param json JSON containing an hours object
     * @param hours Builder to modify
     * @return Modified builder
     * @throws JSONException Unable to parse hours
     */
    private static LocationHoursImpl.Builder parseRegularHours(JSONArray json, LocationHoursImpl.Builder hours) throws JSONException
    {
        // The null check in the loop bound makes a null array count as no entries.
        for (int i = 0; i < (json == null ? 0 : json.length()); i++) {
            JSONObject dayHoursJson = json.getJSONObject(i);
            // The day name is upper-cased under the US locale and must match a DayOfWeek constant
            // exactly. Otherwise valueOf throws IllegalArgumentException, which is not turned into
            // a JSONException.
            LocationHours.DayOfWeek dayOfWeek = parseDayOfWeek(dayHoursJson.getString("day"));
            // A missing or non-array "intervals" gives null from optJSONArray, which parseDayHours
            // reads as closed.
            hours.setHours(dayOfWeek, parseDayHours(dayHoursJson.optJSONArray("intervals")));
        }

        return hours;
    }

    /**
     * Parse holiday hours array
     * @param json JSON containing a holiday hours object
     * @param hours Builder to modify
     * @return Modified builder
     * @throws JSONException Unable to parse hours
     */
    private static LocationHoursImpl.Builder parseHolidayHours(JSONArray json, LocationHoursImpl.Builder hours) throws JSONException
    {
        for (int i = 0; i < (json == null ? 0 : json.length()); i++) {
            JSONObject dayHoursJson = json.getJSONObject(i);

            Date holidayDate;
            try {
                holidayDate = DATE_PARSER.parse(dayHoursJson.getString("date"));
            } catch (ParseException e) {
                // A malformed date surfaces as JSONException, the one checked exception these
                // methods declare.
                throw new JSONException("Expected " + "yyyy-MM-dd" + " date, got: " + dayHoursJson.getString("date"));
            }
            JSONArray holidayIntervalsJson = dayHoursJson.optJSONArray("intervals");

            LocationDayHoursImpl holidayHours = parseDayHours(holidayIntervalsJson);

            // The calendar takes the default time zone, the same one DATE_PARSER parsed in, so the
            // holiday keeps its calendar day.
            Calendar cal = new GregorianCalendar();
            cal.setTime(holidayDate);
            hours.setHours(cal, holidayHours);
        }

        return hours;
    }

    private static LocationDayHoursImpl parseDayHours(JSONArray intervalsJson) throws JSONException
    {
        // No intervals means the day is closed.
        if (intervalsJson == null || intervalsJson.length() == 0) {
            return LocationDayHoursImpl.closed();
        }

        List<LocationHoursIntervalImpl> intervals = new ArrayList<LocationHoursIntervalImpl>(intervalsJson.length());
        for (int j = 0; j < intervalsJson.length(); j++) {
            JSONObject intervalJson = intervalsJson.getJSONObject(j);
            String start = intervalJson.getString("start");
            String end = intervalJson.getString("end");
            // Equal start and end, such as "00:00:00" to "00:00:00", marks the whole day open. It
            // drops every other interval of that day, including those already parsed.
            if (start.equals(end)) {
                return LocationDayHoursImpl.allDay();
            }

            // Intervals keep their JSON order.
            intervals.add(parseInterval(start, end));
        }

        return LocationDayHoursImpl.openAt(intervals);
    }

    /**
     * Seconds are parsed but dropped: "08:30:45" gives hour 8 and minute 30. A start later than
     * the end, such as 22:00:00 to 02:00:00, yields an interval that spans midnight.
     */
    private static LocationHoursIntervalImpl parseInterval(String start, String end) throws JSONException
    {
        Date startDate;
        try {
            startDate = TIME_PARSER.parse(start);
        } catch (ParseException e) {
            throw new JSONException("Expected " + "hh:mm:ss" + " interval, got: " + start);
        }

        Date endDate;
        try {
            endDate = TIME_PARSER.parse(end);
        } catch (ParseException e) {
            throw new JSONException("Expected " + "hh:mm:ss" + " interval, got: " + end);
        }

        // Both calendars use the default time zone, as TIME_PARSER does, so the hour and minute
        // read back as written.
        Calendar startCal = GregorianCalendar.getInstance();
        startCal.setTime(startDate);
        Calendar endCal = GregorianCalendar.getInstance();
        endCal.setTime(endDate);

        return LocationHoursIntervalImpl.create(
                startCal.get(Calendar.HOUR_OF_DAY), startCal.get(Calendar.MINUTE),
                endCal.get(Calendar.HOUR_OF_DAY), endCal.get(Calendar.MINUTE));
    }

    private static LocationHours.DayOfWeek parseDayOfWeek(String day)
    {
        return LocationHours.DayOfWeek.valueOf(day.toUpperCase(Locale.US));
    }
}
