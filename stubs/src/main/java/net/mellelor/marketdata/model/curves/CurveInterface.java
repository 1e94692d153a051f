/*
 * Stand-in for the mellelor-lib interface net.mellelor.marketdata.model.curves.CurveInterface, written from its callers in this repository.
 */
package net.mellelor.marketdata.model.curves;

import java.util.Calendar;

import net.mellelor.marketdata.model.AnalyticModelInterface;

/**
 * A curve: a value for every time (ACT/365 year fraction from the reference date).
 */
public interface CurveInterface {

	String getName();

	/**
	 * @return The reference date, may be null.
	 */
	Calendar getReferenceDate();

	/**
	 * @param model The model that may provide curves this curve depends on (may be null).
	 * @param time The time.
	 * @return The value at the given time.
	 */
	double getValue(AnalyticModelInterface model, double time);

	default double getValue(double time) {
		return getValue(null, time);
	}
}
