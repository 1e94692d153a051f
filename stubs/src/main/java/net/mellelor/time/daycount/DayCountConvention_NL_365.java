/*
 * Stand-in for the mellelor-lib class net.mellelor.time.daycount.DayCountConvention_NL_365, written from its callers in this repository.
 */
package net.mellelor.time.daycount;

import java.time.LocalDate;
import java.util.Calendar;

/**
 * NL/365: actual days, not counting the 29 Februaries in (start, end], over 365.
 */
public class DayCountConvention_NL_365 implements DayCountConventionInterface {

	public DayCountConvention_NL_365() {
	}

	@Override
	public double getDaycountFraction(Calendar startDate, Calendar endDate) {
		LocalDate start = DayCountConvention_ACT_365.toLocalDate(startDate);
		LocalDate end = DayCountConvention_ACT_365.toLocalDate(endDate);
		if(end.isBefore(start)) return -getDaycountFraction(endDate, startDate);
		long days = end.toEpochDay() - start.toEpochDay();
		for(int year = start.getYear(); year <= end.getYear(); year++) {
			if(LocalDate.of(year, 1, 1).isLeapYear()) {
				LocalDate leapDay = LocalDate.of(year, 2, 29);
				if(leapDay.isAfter(start) && !leapDay.isAfter(end)) days--;
			}
		}
		return days / 365.0;
	}
}
