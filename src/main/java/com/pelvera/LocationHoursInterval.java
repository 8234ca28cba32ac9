/*
 * Represents an open/close interval given by hour and minute, with checks against dates and other
 * intervals; SORT_BY_OPEN_TIME orders intervals by opening hour, then opening minute.
 */
package com.pelvera;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;

public interface LocationHoursInterval extends Serializable {

	static final SortByOpenTime SORT_BY_OPEN_TIME = new SortByOpenTime();

	public int getOpenHour();
	public int getOpenMinute();

	public int getCloseHour();
	public int getCloseMinute();

	public boolean spansDay();

	public boolean includes(Date date);

	public boolean overlaps(LocationHoursInterval other);

	public int compareOpenTo(Date date);
	public int compareCloseTo(Date date);

	static class SortByOpenTime implements Comparator<LocationHoursInterval> {

		@Override
		public int compare(LocationHoursInterval a, LocationHoursInterval b) {
			// Minutes count only when hours match: 9:30 against 9:10 gives 20, so 9:10 sorts
			// first; 8:50 against 9:10 gives -1 from the hours alone.
			return a.getOpenHour() == b.getOpenHour()
					? a.getOpenMinute() - b.getOpenMinute()
					: a.getOpenHour() - b.getOpenHour();
		}

	}

}
