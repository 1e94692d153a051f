/*
 * Stand-in for the mellelor-lib class net.mellelor.marketdata.model.curves.IndexCurveFromDiscountCurve, written from its callers in this repository.
 */
package net.mellelor.marketdata.model.curves;

import java.util.Calendar;

import net.mellelor.marketdata.model.AnalyticModelInterface;

/**
 * An index curve: a base value grown with the inverse of a discount curve,
 * value(t) = baseValue / P(t).
 */
public class IndexCurveFromDiscountCurve implements CurveInterface {

	private final String					name;
	private final double					baseValue;
	private final DiscountCurveInterface	discountCurve;

	/**
	 * @param name The name.
	 * @param baseValue The index value where the discount factor is 1.
	 * @param discountCurve The discount curve defining the growth.
	 */
	public IndexCurveFromDiscountCurve(String name, double baseValue, DiscountCurveInterface discountCurve) {
		this.name = name;
		this.baseValue = baseValue;
		this.discountCurve = discountCurve;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Calendar getReferenceDate() {
		return discountCurve.getReferenceDate();
	}

	@Override
	public double getValue(AnalyticModelInterface model, double time) {
		return baseValue / discountCurve.getDiscountFactor(model, time);
	}
}
