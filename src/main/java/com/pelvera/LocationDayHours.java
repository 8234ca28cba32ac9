package com.pelvera;

import java.io.Serializable;
import java.util.List;

/**
 * The hours of one day: open all day, closed all day, or open during the listed intervals.
 */
public interface LocationDayHours extends Serializable {

	boolean isOpenAllDay();

	boolean isClosedAllDay();

    /**
     * @return The intervals the location is open, sorted by open time; empty when open or closed
     * all day.
     */
	List<LocationHoursInterval> getIntervals();
}
