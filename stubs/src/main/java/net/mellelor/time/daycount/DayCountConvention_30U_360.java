/*
 * Stand-in for the mellelor-lib class net.mellelor.time.daycount.DayCountConvention_30U_360, written from its callers in this repository.
 */
package net.mellelor.time.daycount;

import java.util.Calendar;

/**
 * 30U/360 (US): end of February and day 31 adjustments of the US 30/360 basis.
 */
public class DayCountConvention_30U_360 implements DayCountConventionInterface {

	public DayCountConvention_30U_360() {
	}

	@Override
	public double getDaycountFraction(Calendar startDate, Calendar endDate) {
		int day1 = startDate.get(Calendar.DAY_OF_MONTH);
		int day2 = endDate.get(Calendar.DAY_OF_MONTH);
		if(isLastDayOfFebruary(startDate)) {
			if(isLastDayOfFebruary(endDate)) day2 = 30;
			day1 = 30;
		}
		if(day1 == 31) day1 = 30;
		if(day2 == 31 && day1 >= 30) day2 = 30;
		return (360.0 * (endDate.get(Calendar.YEAR) - startDate.get(Calendar.YEAR)) + 30.0 * (endDate.get(Calendar.MONTH) - startDate.get(Calendar.MONTH)) + (day2 - day1)) / 360.0;
	}

	private static boolean isLastDayOfFebruary(Calendar date) {
		return date.get(Calendar.MONTH) == Calendar.FEBRUARY && date.get(Calendar.DAY_OF_MONTH) == date.getActualMaximum(Calendar.DAY_OF_MONTH);
	}
}
