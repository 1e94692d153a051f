/*
 * Stand-in for the mellelor-lib class net.mellelor.marketdata.model.curves.CurveFromProductOfCurves, written from its callers in this repository.
 */
package net.mellelor.marketdata.model.curves;

import java.util.Calendar;

import net.mellelor.marketdata.model.AnalyticModelInterface;

/**
 * A curve whose value is the product of the values of given curves.
 */
public class CurveFromProductOfCurves implements CurveInterface {

	private final String			name;
	private final Calendar			referenceDate;
	private final CurveInterface[]	curves;

	/**
	 * @param name The name.
	 * @param referenceDate The reference date.
	 * @param curves The factors.
	 */
	public CurveFromProductOfCurves(String name, Calendar referenceDate, CurveInterface[] curves) {
		this.name = name;
		this.referenceDate = referenceDate;
		this.curves = curves.clone();
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Calendar getReferenceDate() {
		return referenceDate;
	}

	@Override
	public double getValue(AnalyticModelInterface model, double time) {
		double value = 1.0;
		for(CurveInterface curve : curves) {
			value *= curve.getValue(model, time);
		}
		return value;
	}
}
