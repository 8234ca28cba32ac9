/*
 * Immutable value for one day's opening hours: open all day, closed, or a list of intervals. The
 * static factories validate input and choose the type; the private constructor stores what they
 * pass. Multi-interval lists are sorted by open time, and no two neighbours may overlap.
 */
package com.pelvera.internal;

import com.pelvera.LocationDayHours;
import com.pelvera.LocationHoursInterval;
import com.pelvera.internal.utilities.Objects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

class LocationDayHoursImpl implements LocationDayHours {
    private static final long serialVersionUID = 1;

    enum Type {
        AllDay,
        Closed,
        Normal,
    }

    /**
     * AllDay and Closed always carry an empty interval list; Normal always carries at least one
     * interval.
     */
    private final Type type;
    private final List<LocationHoursIntervalImpl> intervals;

    public static LocationDayHoursImpl allDay() {
        return new LocationDayHoursImpl(
                Type.AllDay,
                Collections.<LocationHoursIntervalImpl>emptyList());
    }

    public static LocationDayHoursImpl closed() {
        return new LocationDayHoursImpl(
                Type.Closed,
                Collections.<LocationHoursIntervalImpl>emptyList());
    }

    /**
     * A null list or null element throws NullPointerException, and an empty list yields closed().
     * The input is copied before sorting, so the caller's order and later changes to its list do
     * not affect the result. Overlap is checked only between neighbours after sorting, and any
     * overlap throws IllegalArgumentException.
     */
    public static LocationDayHoursImpl openAt(
            List<LocationHoursIntervalImpl> intervals) {
        if (intervals == null) {
            throw new NullPointerException();
        }
        for (LocationHoursIntervalImpl interval : intervals) {
            if (interval == null) {
                throw new NullPointerException();
            }
        }

        LocationDayHoursImpl result;

        if (intervals.isEmpty()) {
            result = closed();
        }
        else {
            List<LocationHoursIntervalImpl> sorted =
                    new ArrayList<LocationHoursIntervalImpl>(intervals);
            Collections.sort(sorted, LocationHoursIntervalImpl.SORT_BY_OPEN_TIME);
            for (int i=0; i<sorted.size()-1; ++i) {
                LocationHoursIntervalImpl a = sorted.get(i);
                LocationHoursIntervalImpl b = sorted.get(i+1);
                if (a.overlaps(b)) {
                    throw new IllegalArgumentException();
                }
            }

            result = new LocationDayHoursImpl(Type.Normal, sorted);
        }

        return result;
    }

    /**
     * A single interval needs no sorting or overlap check; Arrays.asList gives a fixed-size list.
     */
    public static LocationDayHoursImpl openAt(LocationHoursIntervalImpl interval) {
        if (interval == null) {
            throw new NullPointerException();
        }
        return new LocationDayHoursImpl(
                Type.Normal,
                Arrays.asList(interval));
    }

    private LocationDayHoursImpl(
            Type type,
            List<LocationHoursIntervalImpl> intervals) {
        this.type = type;
        this.intervals = intervals;
    }

    @Override
    public boolean isOpenAllDay() {
        return type == Type.AllDay;
    }

    @Override
    public boolean isClosedAllDay() {
        return type == Type.Closed;
    }

    @Override
    public List<LocationHoursInterval> getIntervals() {
        // Read-only view; widening to the interface element type is allowed for an unmodifiable
        // list.
        return Collections.<LocationHoursInterval>unmodifiableList(intervals);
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
        else if (obj instanceof LocationDayHoursImpl) {
            LocationDayHoursImpl rhs = (LocationDayHoursImpl)obj;
            // Interval order counts toward equality; the list factory keeps multi-interval lists
            // sorted, so equal input sets compare equal.
            result = type.equals(rhs.type) &&
                    intervals.equals(rhs.intervals);
        }
        else {
            result = false;
        }
        return result;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(type, intervals);
    }
}
