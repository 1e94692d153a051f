/*
 * Stand-in for the mellelor-lib class net.mellelor.marketdata.model.curves.DiscountCurveFromProductOfCurves, written from its callers in this repository.
 */
package net.mellelor.marketdata.model.curves;

import java.util.Calendar;

import net.mellelor.marketdata.model.AnalyticModelInterface;

/**
 * A discount curve whose discount factor is the product of the discount factors of given curves.
 */
public class DiscountCurveFromProductOfCurves extends CurveFromProductOfCurves implements DiscountCurveInterface {

	/**
	 * @param name The name.
	 * @param referenceDate The reference date (may be null).
	 * @param curves The factors.
	 */
	public DiscountCurveFromProductOfCurves(String name, Calendar referenceDate, DiscountCurveInterface[] curves) {
		super(name, referenceDate, curves);
	}

	@Override
	public double getDiscountFactor(AnalyticModelInterface model, double maturity) {
		return getValue(model, maturity);
	}
}
