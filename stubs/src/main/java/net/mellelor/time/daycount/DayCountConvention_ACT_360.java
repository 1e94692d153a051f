/*
 * Stand-in for the mellelor-lib class net.mellelor.time.daycount.DayCountConvention_ACT_360, written from its callers in this repository.
 */
package net.mellelor.time.daycount;

import java.util.Calendar;

/**
 * ACT/360: actual days over 360.
 */
public class DayCountConvention_ACT_360 implements DayCountConventionInterface {

	public DayCountConvention_ACT_360() {
	}

	@Override
	public double getDaycountFraction(Calendar startDate, Calendar endDate) {
		return (DayCountConvention_ACT_365.toLocalDate(endDate).toEpochDay() - DayCountConvention_ACT_365.toLocalDate(startDate).toEpochDay()) / 360.0;
	}
}
