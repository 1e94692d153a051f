/*
 * Stand-in for the mellelor-lib interface net.mellelor.time.businessdaycalendar.BusinessdayCalendarInterface, written from its callers in this repository.
 */
package net.mellelor.time.businessdaycalendar;

import java.util.Calendar;

/**
 * A business day calendar.
 */
public interface BusinessdayCalendarInterface {

	/**
	 * How a date that is not a business day is moved.
	 */
	enum DateRollConvention {
		UNADJUSTED,
		FOLLOWING,
		MODIFIED_FOLLOWING,
		PRECEDING
	}

	boolean isBusinessday(Calendar date);

	/**
	 * @param date The date.
	 * @param dateRollConvention The roll convention.
	 * @return The date moved to a business day (a new object).
	 */
	Calendar getAdjustedDate(Calendar date, DateRollConvention dateRollConvention);

	/**
	 * @param baseDate The start date.
	 * @param dateOffsetCode An offset code such as 2D, 3W, 6M or 10Y.
	 * @param dateRollConvention The roll convention applied to the result.
	 * @return The adjusted date.
	 */
	Calendar getAdjustedDate(Calendar baseDate, String dateOffsetCode, DateRollConvention dateRollConvention);
}
