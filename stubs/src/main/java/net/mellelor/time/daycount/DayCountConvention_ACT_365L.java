/*
 * Stand-in for the mellelor-lib class net.mellelor.time.daycount.DayCountConvention_ACT_365L, written from its callers in this repository.
 */
package net.mellelor.time.daycount;

import java.time.LocalDate;
import java.util.Calendar;

/**
 * ACT/365L: actual days over 366 if the end date's year is a leap year, otherwise over 365.
 */
public class DayCountConvention_ACT_365L implements DayCountConventionInterface {

	public DayCountConvention_ACT_365L() {
	}

	@Override
	public double getDaycountFraction(Calendar startDate, Calendar endDate) {
		LocalDate start = DayCountConvention_ACT_365.toLocalDate(startDate);
		LocalDate end = DayCountConvention_ACT_365.toLocalDate(endDate);
		if(end.isBefore(start)) return -getDaycountFraction(endDate, startDate);
		return (end.toEpochDay() - start.toEpochDay()) / (end.isLeapYear() ? 366.0 : 365.0);
	}
}
