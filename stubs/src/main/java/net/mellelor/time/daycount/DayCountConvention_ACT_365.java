/*
 * Stand-in for the mellelor-lib class net.mellelor.time.daycount.DayCountConvention_ACT_365, written from its callers in this repository.
 */
package net.mellelor.time.daycount;

import java.time.LocalDate;
import java.util.Calendar;

/**
 * ACT/365: actual days over 365.
 */
public class DayCountConvention_ACT_365 implements DayCountConventionInterface {

	public DayCountConvention_ACT_365() {
	}

	@Override
	public double getDaycountFraction(Calendar startDate, Calendar endDate) {
		return (toLocalDate(endDate).toEpochDay() - toLocalDate(startDate).toEpochDay()) / 365.0;
	}

	/**
	 * @param date A date.
	 * @return Its year, month and day (time of day and time zone play no part).
	 */
	static LocalDate toLocalDate(Calendar date) {
		return LocalDate.of(date.get(Calendar.YEAR), date.get(Calendar.MONTH)+1, date.get(Calendar.DAY_OF_MONTH));
	}
}
