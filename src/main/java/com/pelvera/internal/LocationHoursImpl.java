/*
 * Immutable weekly opening hours with per-date holiday overrides. Every day of the week always has
 * an entry, with missing days stored as closed. Holiday keys are Calendars truncated to midnight
 * in the default time zone, so a lookup at any time on that date matches. getEffectiveHours
 * prefers a holiday entry over the weekday's regular hours. The nested Builder collects changes in
 * mutable maps, shares them read-only with each built instance, and copies them again only when
 * changed after a build.
 */
package com.pelvera.internal;

import com.pelvera.LocationDayHours;
import com.pelvera.LocationHours;
import com.pelvera.internal.utilities.Objects;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

class LocationHoursImpl implements LocationHours {
    private static final long serialVersionUID = 1;

    /**
     * Always holds every DayOfWeek value, which isEmpty and getRegularHours rely on.
     */
    private final Map<DayOfWeek,LocationDayHoursImpl> regularHours;
    /**
     * Calendar equality compares the exact instant and the calendar settings, so every lookup
     * truncates its date before using this map.
     */
    private final Map<Calendar,LocationDayHoursImpl>  holidayHours;

    /**
     * Both maps are copied, so later caller changes do not affect the result. Two holiday keys on
     * the same date collapse to one entry, and the later in iteration order wins.
     */
    public static LocationHoursImpl create(
            Map<DayOfWeek,LocationDayHoursImpl> regularHours,
            Map<Calendar,LocationDayHoursImpl>  holidayHours) {
        if (regularHours == null) {
            throw new NullPointerException();
        }
        if (holidayHours == null) {
            throw new NullPointerException();
        }

        Map<DayOfWeek,LocationDayHoursImpl> regular =
            new HashMap<DayOfWeek,LocationDayHoursImpl>(regularHours);
        for (DayOfWeek day : DayOfWeek.values()) {
            if (!regular.containsKey(day)) {
                regular.put(day, LocationDayHoursImpl.closed());
            }
        }

        Map<Calendar,LocationDayHoursImpl> holiday =
            new HashMap<Calendar,LocationDayHoursImpl>();
        for (Map.Entry<Calendar,LocationDayHoursImpl> entry : holidayHours.entrySet()) {
            holiday.put(truncate(entry.getKey()), entry.getValue());
        }

        return new LocationHoursImpl(
                Collections.<DayOfWeek,LocationDayHoursImpl>unmodifiableMap(regular),
                Collections.<Calendar,LocationDayHoursImpl>unmodifiableMap(holiday));
    }

    private LocationHoursImpl(
            Map<DayOfWeek,LocationDayHoursImpl> regularHours,
            Map<Calendar,LocationDayHoursImpl>  holidayHours) {
        this.regularHours = regularHours;
        this.holidayHours = holidayHours;
    }

    @Override
    public LocationDayHours getRegularHours(DayOfWeek day) {
        return regularHours.get(day);
    }

    @Override
    public LocationDayHours getHolidayHours(Date date) {
        if (date == null) {
            throw new NullPointerException();
        }

        Calendar cal = new GregorianCalendar();
        cal.setTime(date);
        cal = truncate(cal);

        return holidayHours.get(cal);
    }

    /**
     * A holiday entry for the date wins; any other date falls back to the regular hours for
     * DayOfWeek.of(date).
     */
    @Override
    public LocationDayHours getEffectiveHours(Date date) {
        Calendar cal = truncate(date);

        LocationDayHours result = holidayHours.get(cal);
        if (result == null) {
            result = getRegularHours(DayOfWeek.of(date));
        }

        return result;
    }

    @Override
    public boolean isHoliday(Date date) {
        Calendar cal = truncate(date);
        return holidayHours.containsKey(cal);
    }

    /**
     * True only if every weekday and every holiday is closed all day; a single open holiday makes
     * it non-empty.
     */
    @Override
    public boolean isEmpty() {
        for (DayOfWeek day : DayOfWeek.values()) {
            if (!regularHours.get(day).isClosedAllDay()) {
                return false;
            }
        }

        for (LocationDayHours holiday : holidayHours.values()) {
            if (!holiday.isClosedAllDay()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Keeps only the year, month and day as seen in the input's own time zone, and builds a new
     * calendar at midnight in the default zone; the input itself is not modified.
     */
    private static Calendar truncate(Calendar date) {
        if (date == null) {
            throw new NullPointerException();
        }
        return new GregorianCalendar(
                date.get(Calendar.YEAR),
                date.get(Calendar.MONTH),
                date.get(Calendar.DAY_OF_MONTH));
    }

    private static Calendar truncate(Date date) {
        if (date == null) {
            throw new NullPointerException();
        }

        Calendar cal = new GregorianCalendar();
        cal.setTime(date);

        return truncate(cal);
    }

    @Override
    public boolean equals(Object obj) {
        boolean result;
        if (this == obj) {
            result = true;
        }
        else if (obj == null) {
            result = false;
        }
        else if (obj instanceof LocationHoursImpl) {
            LocationHoursImpl rhs = (LocationHoursImpl)obj;
            result =
                regularHours.equals(rhs.regularHours) &&
                holidayHours.equals(rhs.holidayHours);
        }
        else {
            result = false;
        }
        return result;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(regularHours, holidayHours);
    }

    public Builder toBuilder() {
        return new Builder(this);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * Shared immutable starting point; each Builder copies it, so days never set stay closed.
         */
        private final static Map<DayOfWeek,LocationDayHoursImpl> ALL_CLOSED;
        static {
            Map<DayOfWeek,LocationDayHoursImpl> allClosed =
                new HashMap<DayOfWeek,LocationDayHoursImpl>();
            for (DayOfWeek day : DayOfWeek.values()) {
                allClosed.put(day, LocationDayHoursImpl.closed());
            }
            ALL_CLOSED =
                Collections.<DayOfWeek,LocationDayHoursImpl>unmodifiableMap(allClosed);
        }

        /**
         * True after build() has handed the current maps to a LocationHoursImpl; the next setter
         * must copy them first.
         */
        private boolean built;
        private Map<DayOfWeek,LocationDayHoursImpl> regularHours =
            new HashMap<DayOfWeek,LocationDayHoursImpl>(ALL_CLOSED);
        private Map<Calendar,LocationDayHoursImpl>  holidayHours =
            new HashMap<Calendar,LocationDayHoursImpl>();

        public Builder() { }

        /**
         * Starts from all-closed, then overlays the instance's maps; the instance is left
         * untouched.
         */
        public Builder(LocationHoursImpl hours) {
            if (hours == null) {
                throw new NullPointerException();
            }

            regularHours.putAll(hours.regularHours);
            holidayHours.putAll(hours.holidayHours);
        }

        public Builder setHours(DayOfWeek day, LocationDayHoursImpl hours) {
            unbuild();

            if (day == null) {
                throw new NullPointerException();
            }
            if (hours == null) {
                throw new NullPointerException();
            }

            regularHours.put(day, hours);

            return this;
        }

        public Builder setHours(Calendar date, LocationDayHoursImpl hours) {
            unbuild();

            if (date == null) {
                throw new NullPointerException();
            }
            if (hours == null) {
                throw new NullPointerException();
            }

            // Truncated so the key matches lookups by getHolidayHours, getEffectiveHours and
            // isHoliday for any time on that date.
            date = truncate(date);

            holidayHours.put(date, hours);

            return this;
        }

        /**
         * Copy-on-write: built instances keep the read-only maps, while the builder continues with
         * fresh mutable copies.
         */
        private void unbuild() {
            if (built) {
                built = false;
                regularHours = new HashMap<DayOfWeek,LocationDayHoursImpl>(
                        regularHours);
                holidayHours = new HashMap<Calendar,LocationDayHoursImpl>(
                        holidayHours);
            }
        }

        /**
         * Repeated calls without changes return distinct instances sharing the same read-only
         * maps. Every day is present because the maps start from ALL_CLOSED and the setters reject
         * nulls.
         */
        public LocationHoursImpl build() {
            if (!built) {
                regularHours = Collections.<DayOfWeek,LocationDayHoursImpl>unmodifiableMap(regularHours);
                holidayHours = Collections.<Calendar,LocationDayHoursImpl>unmodifiableMap(holidayHours);
                built = true;
            }
            return new LocationHoursImpl(
                    regularHours,
                    holidayHours);
        }
    }
}
