package com.pelvera;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Opening hours for one location, with regular hours per weekday and holiday hours by date. The
 * interface extends Serializable, so implementations and everything they hold must be serializable
 * too.
 */
public interface LocationHours extends Serializable {

    /**
     * Enumeration value of the different Day of the Week values.
     */
	enum DayOfWeek {
        /**
         * The Sunday day of the week.
         */
		SUNDAY,

        /**
         * The Monday day of the week.
         */
		MONDAY,

        /**
         * The Tuesday day of the week.
         */
		TUESDAY,

        /**
         * The Wednesday day of the week.
         */
		WEDNESDAY,

        /**
         * The Thursday day of the week.
         */
		THURSDAY,

        /**
         * The Friday day of the week.
         */
		FRIDAY,

        /**
         * The Saturday day of the week.
         */
		SATURDAY;

        /**
         * Returns the specific DayOfWeek enumerated value based on the input Date value.
         *
         * @param date A Date Object used to calculate the specific DayOfWeek value.
         * @return The specific DayOfWeek enumerated value for the specific date.
         */
		public static DayOfWeek of(final Date date) {
			// A null date fails at once with NullPointerException rather than inside Calendar.
			if (date == null) {
				throw new NullPointerException();
			}

			// A new GregorianCalendar uses the default time zone, so the weekday reflects local
			// time. The same instant can fall on different days in different zones.
			final Calendar cal = new GregorianCalendar();
            cal.setTime(date);

            final DayOfWeek result;
            // The mapping is explicit rather than by ordinal, so reordering the enum constants
            // does not change results. Calendar numbers Sunday as 1 through Saturday as 7, while
            // the ordinals run 0 to 6.
            switch (cal.get(Calendar.DAY_OF_WEEK)) {
			case Calendar.SUNDAY:     result = SUNDAY; break;
			case Calendar.MONDAY:     result = MONDAY; break;
			case Calendar.TUESDAY:    result = TUESDAY; break;
			case Calendar.WEDNESDAY:  result = WEDNESDAY; break;
			case Calendar.THURSDAY:   result = THURSDAY; break;
			case Calendar.FRIDAY:     result = FRIDAY; break;
			case Calendar.SATURDAY:   result = SATURDAY; break;
			// DAY_OF_WEEK only yields 1 through 7, so this branch is not reached.
			default:
				throw new AssertionError("unreachable");
			}
			return result;
		}
	}

    /**
     * Returns the location's 'effective' hours on the date specified. The returned 'effective'
     * hours should consider holiday hours if it applys. Regular hours will be used if the date
     * provided does not coincide with a specified holiday.
     *
     * @param date The Date value for for which the hours operation data should be retrieved.
     * @return A LocationDayHours Object indicating the operational hours (or closed status) of the
     * location on the specified day.
     */
	LocationDayHours getEffectiveHours(Date date);

    /**
     * Returns a value indicating whether or not the specified input date is considered a 'holiday'
     * for this location.
     *
     * @param date The Date value of the day for which to determine whether or not it is considered
     *             a 'holiday' for this location.
     * @return A value indicating whether or not the specified input date is considered a 'holiday'
     * for this location.
     */
	boolean isHoliday(Date date);

    /**
     * Returns whether or not the LocationHours is considered 'empty', and does not/cannot provide
     * any hours data for the location due to whatever reason.
     *
     * @return A value indicating whether or not the LocationHours is considered 'empty', and does
     * not/cannot provide any hours data for the location due to whatever reason.
     */
	boolean isEmpty();

    /**
     * Returns the LocationDayHours Object for the LocationHours of the location.
     *
     * @param dayOfWeek The specific DayOfWeek to retrieve the LocationDayHours for.
     * @return A LocationDayHours Object for the specific DayOfWeek.
     */
    LocationDayHours getRegularHours(final DayOfWeek dayOfWeek);

    /**
     * Returns the LocationDayHours Object for the LocationHours of the location on the specific
     * input Date.
     *
     * @param date A Date Object for which the operational hours (specially considering holiday
     *             hours of the day, where applicable) for the location should be retrieved for.
     * @return A LocationDayHours Object for the specific date.
     */
    LocationDayHours getHolidayHours(final Date date);
	
}
