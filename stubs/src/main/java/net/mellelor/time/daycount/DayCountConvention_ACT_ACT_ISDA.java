/*
 * Stand-in for the mellelor-lib class net.mellelor.time.daycount.DayCountConvention_ACT_ACT_ISDA, written from its callers in this repository.
 */
package net.mellelor.time.daycount;

import java.time.LocalDate;
import java.util.Calendar;

/**
 * ACT/ACT ISDA: the days in each calendar year over that year's length, summed.
 */
public class DayCountConvention_ACT_ACT_ISDA implements DayCountConventionInterface {

	public DayCountConvention_ACT_ACT_ISDA() {
	}

	@Override
	public double getDaycountFraction(Calendar startDate, Calendar endDate) {
		LocalDate start = DayCountConvention_ACT_365.toLocalDate(startDate);
		LocalDate end = DayCountConvention_ACT_365.toLocalDate(endDate);
		if(end.isBefore(start)) return -getDaycountFraction(endDate, startDate);
		if(start.getYear() == end.getYear()) return (end.toEpochDay() - start.toEpochDay()) / (double)start.lengthOfYear();
		double startYearFraction = (LocalDate.of(start.getYear()+1, 1, 1).toEpochDay() - start.toEpochDay()) / (double)start.lengthOfYear();
		double endYearFraction = (end.toEpochDay() - LocalDate.of(end.getYear(), 1, 1).toEpochDay()) / (double)end.lengthOfYear();
		return startYearFraction + (end.getYear() - start.getYear() - 1) + endYearFraction;
	}
}
