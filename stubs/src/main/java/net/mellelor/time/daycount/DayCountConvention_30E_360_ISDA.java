/*
 * Stand-in for the mellelor-lib class net.mellelor.time.daycount.DayCountConvention_30E_360_ISDA, written from its callers in this repository.
 */
package net.mellelor.time.daycount;

import java.util.Calendar;

/**
 * 30E/360 ISDA: a day that is the last of its month counts as day 30, except an end date on the last day of February.
 */
public class DayCountConvention_30E_360_ISDA implements DayCountConventionInterface {

	public DayCountConvention_30E_360_ISDA() {
	}

	@Override
	public double getDaycountFraction(Calendar startDate, Calendar endDate) {
		int day1 = startDate.get(Calendar.DAY_OF_MONTH);
		int day2 = endDate.get(Calendar.DAY_OF_MONTH);
		if(day1 == startDate.getActualMaximum(Calendar.DAY_OF_MONTH)) day1 = 30;
		if(day2 == endDate.getActualMaximum(Calendar.DAY_OF_MONTH) && endDate.get(Calendar.MONTH) != Calendar.FEBRUARY) day2 = 30;
		return (360.0 * (endDate.get(Calendar.YEAR) - startDate.get(Calendar.YEAR)) + 30.0 * (endDate.get(Calendar.MONTH) - startDate.get(Calendar.MONTH)) + (day2 - day1)) / 360.0;
	}
}
