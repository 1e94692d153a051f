/*
 * Stand-in for the mellelor-lib class net.mellelor.time.daycount.DayCountConvention_UNKNOWN, written from its callers in this repository.
 */
package net.mellelor.time.daycount;

import java.util.Calendar;

/**
 * A day count convention that is not supported: computing a fraction throws.
 */
public class DayCountConvention_UNKNOWN implements DayCountConventionInterface {

	private final String name;

	/**
	 * @param name The name of the unsupported convention.
	 */
	public DayCountConvention_UNKNOWN(String name) {
		this.name = name;
	}

	/**
	 * @throws IllegalArgumentException always, naming the convention.
	 */
	@Override
	public double getDaycountFraction(Calendar startDate, Calendar endDate) {
		throw new IllegalArgumentException("Unknown day count convention " + name + ".");
	}
}
