/*
 * Stand-in for the mellelor-lib class net.mellelor.marketdata.model.curves.DiscountCurveFromProductOfCurves, written from its callers in this repository.
 */
package net.mellelor.marketdata.model.curves;

import java.util.Calendar;

import net.mellelor.marketdata.model.AnalyticModelInterface;

/**
 * A discount curve whose discount factor is the product of the discount factors of given curves.
 */
public class DiscountCurveFromProductOfCurves implements DiscountCurveInterface {

	private final String					name;
	private final Calendar					referenceDate;
	private final DiscountCurveInterface[]	curves;

	/**
	 * @param name The name.
	 * @param referenceDate The reference date (may be null).
	 * @param curves The factors.
	 */
	public DiscountCurveFromProductOfCurves(String name, Calendar referenceDate, DiscountCurveInterface[] curves) {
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
	public double getDiscountFactor(AnalyticModelInterface model, double maturity) {
		double discountFactor = 1.0;
		for(DiscountCurveInterface curve : curves) {
			discountFactor *= curve.getDiscountFactor(model, maturity);
		}
		return discountFactor;
	}
}
