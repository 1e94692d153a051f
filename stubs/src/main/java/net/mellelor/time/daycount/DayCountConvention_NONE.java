/*
 * Stand-in for the mellelor-lib class net.mellelor.time.daycount.DayCountConvention_NONE, written from its callers in this repository.
 */
package net.mellelor.time.daycount;

import java.util.Calendar;

/**
 * No day count: every period has the fraction 1.
 */
public class DayCountConvention_NONE implements DayCountConventionInterface {

	public DayCountConvention_NONE() {
	}

	@Override
	public double getDaycountFraction(Calendar startDate, Calendar endDate) {
		return 1.0;
	}
}
