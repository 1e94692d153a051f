/*
 * Stand-in for the mellelor-lib interface net.mellelor.time.daycount.DayCountConventionInterface, written from its callers in this repository.
 */
package net.mellelor.time.daycount;

import java.util.Calendar;

/**
 * A day count convention.
 */
public interface DayCountConventionInterface {

	/**
	 * @param startDate The start date.
	 * @param endDate The end date.
	 * @return The year fraction from start to end (negative if end is before start).
	 */
	double getDaycountFraction(Calendar startDate, Calendar endDate);
}
