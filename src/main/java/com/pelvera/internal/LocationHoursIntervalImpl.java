/*
 * Represents one daily opening period as checked hour and minute pairs, and answers time-of-day
 * questions about it. The static factory checks ranges before the private constructor stores the
 * four fields. Each query reduces a Date or another interval to an hour and a minute. It then
 * defers to the shared compare helper, whose sign alone carries meaning. An interval whose open
 * time is later than its close time runs past midnight, which changes the logic in includes and
 * overlaps.
 */
package com.pelvera.internal;

import com.pelvera.LocationHoursInterval;
import com.pelvera.internal.utilities.Objects;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

class LocationHoursIntervalImpl implements LocationHoursInterval {
    private static final long serialVersionUID = 1L;
    private final int openHour;
    private final int openMinute;
    private final int closeHour;
    private final int closeMinute;

    /**
     * Accepts hours 0 to 23 and minutes 0 to 59, and otherwise throws IllegalArgumentException, so
     * 24:00 cannot be written. An interval that opens and closes at the same minute is accepted
     * and does not span a day.
     */
    public static LocationHoursIntervalImpl create(int openHour, int openMinute, int closeHour, int closeMinute) {
        if (openHour < 0 || openHour >= 24 || closeHour < 0 || closeHour >= 24) {
            throw new IllegalArgumentException();
        }

        if (openMinute < 0 || openMinute >= 60 || closeMinute < 0 || closeMinute >= 60) {
            throw new IllegalArgumentException();
        }

        return new LocationHoursIntervalImpl(openHour, openMinute, closeHour, closeMinute);
    }

    
    /**
     * Private, so every instance has passed the range checks in create.
     */
    private LocationHoursIntervalImpl(int openHour, int openMinute, int closeHour, int closeMinute) {
        this.openHour = openHour;
        this.openMinute = openMinute;
        this.closeHour = closeHour;
        this.closeMinute = closeMinute;
    }

    
    @Override
    public int getOpenHour() {
        return openHour;
    }

    
    @Override
    public int getOpenMinute() {
        return openMinute;
    }

    
    @Override
    public int getCloseHour() {
        return closeHour;
    }

    
    @Override
    public int getCloseMinute() {
        return closeMinute;
    }

    
    @Override
    public boolean includes(Date date) {
        // The close minute counts as open: with a 17:00 close, a date at 17:00:59 is included,
        // since seconds are ignored. For 22:00–02:00 and a date at 01:30, compareOpenTo gives 22 -
        // 1 = 21, so the first test fails, but compareCloseTo gives 2 - 1 = 1, so the date is
        // included.
        if (date == null) {
            throw new NullPointerException();
        }

        boolean includes;
        if (spansDay()) {
            // Intervals that span across days include anything after open or before close
            includes = (compareOpenTo(date) <= 0 || compareCloseTo(date) >= 0);
        } else {
            includes = (compareOpenTo(date) <= 0 && compareCloseTo(date) >= 0);
        }
        return includes;
    }

    
    @Override
    public int compareOpenTo(Date date) {
        // Returns negative, zero or positive as the open time is before, equal to or after the
        // date's time of day. The date is read in the default time zone, and its day and seconds
        // are dropped.
        if (date == null) {
            throw new NullPointerException();
        }

        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        return compare(openHour, openMinute, hour, minute);
    }

    
    @Override
    public int compareCloseTo(Date date) {
        if (date == null) {
            throw new NullPointerException();
        }

        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        return compare(closeHour, closeMinute, hour, minute);
    }

    
    @Override
    public boolean overlaps(LocationHoursInterval other) {
        if (other == null) {
            throw new NullPointerException();
        }

        // arrange the two intervals from earliest open time to latest open time
        LocationHoursInterval a;
        LocationHoursInterval b;
        // On equal open times this interval stays first.
        if (compare(openHour, openMinute, other.getOpenHour(), other.getOpenMinute()) > 0) {
            a = other;
            b = this;
        } else {
            a = this;
            b = other;
        }

        // if the first interval spans midnight, then b always overlaps.
        int closeHour = a.getCloseHour();
        int closeMinute = a.getCloseMinute();
        if (a.spansDay()) {
            closeHour = 24;
            closeMinute = 0;
        }
        // Strictly greater: one closing at 12:00 and another opening at 12:00 do not overlap. A
        // second interval past midnight also overlaps the first when it closes after that opens.
        return compare(closeHour, closeMinute, b.getOpenHour(), b.getOpenMinute()) > 0
                || (b.spansDay() && compare(b.getCloseHour(), b.getCloseMinute(), a.getOpenHour(), a.getOpenMinute()) > 0);
    }
    
    @Override
    public boolean spansDay() {
        // True only when open is strictly after close, as in 22:00–02:00; equal times give false.
        return compare(openHour, openMinute, closeHour, closeMinute) > 0;
    }
    
    private static int compare(int firstHour, int firstMinute, int secondHour, int secondMinute) {
        // Hour difference first, then minute difference on a tie: compare(9, 30, 9, 45) gives -15
        // and compare(10, 0, 9, 59) gives 1. Callers use only the sign.
        int result = firstHour - secondHour;
        if (result == 0) {
            // hours were equal, try minutes
            result = firstMinute - secondMinute;
        }
        return result;
    }
    
    @Override
    public boolean equals(Object o) {
        // Only another LocationHoursIntervalImpl with the same four fields is equal. hashCode uses
        // the same fields, so the two stay consistent.
        if (o instanceof LocationHoursIntervalImpl) {
            LocationHoursIntervalImpl lhi = (LocationHoursIntervalImpl) o;
            return openHour == lhi.openHour &&
                    openMinute == lhi.openMinute &&
                    closeHour == lhi.closeHour &&
                    closeMinute == lhi.closeMinute;
        }
        return false;
    }
    @Override
    public int hashCode() {
        return Objects.hashCode(openHour, openMinute, closeHour, closeMinute);
    }
}
