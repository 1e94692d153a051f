/*
 * Stand-in for the mellelor-lib class net.mellelor.time.daycount.DayCountConvention_ACT_365A, written from its callers in this repository.
 */
package net.mellelor.time.daycount;

import java.time.LocalDate;
import java.util.Calendar;

/**
 * ACT/365A: actual days over 366 if the period (start, end] contains a 29 February, otherwise over 365.
 */
public class DayCountConvention_ACT_365A implements DayCountConventionInterface {

	public DayCountConvention_ACT_365A() {
	}

	@Override
	public double getDaycountFraction(Calendar startDate, Calendar endDate) {
		LocalDate start = DayCountConvention_ACT_365.toLocalDate(startDate);
		LocalDate end = DayCountConvention_ACT_365.toLocalDate(endDate);
		if(end.isBefore(start)) return -getDaycountFraction(endDate, startDate);
		boolean containsLeapDay = false;
		for(int year = start.getYear(); year <= end.getYear(); year++) {
			if(LocalDate.of(year, 1, 1).isLeapYear()) {
				LocalDate leapDay = LocalDate.of(year, 2, 29);
				containsLeapDay |= leapDay.isAfter(start) && !leapDay.isAfter(end);
			}
		}
		return (end.toEpochDay() - start.toEpochDay()) / (containsLeapDay ? 366.0 : 365.0);
	}
}
