/*
 * Stand-in for the mellelor-lib interface net.mellelor.marketdata.model.curves.DiscountCurveInterface, written from its callers in this repository.
 */
package net.mellelor.marketdata.model.curves;

import net.mellelor.marketdata.model.AnalyticModelInterface;

/**
 * A discount curve: the value at a time is the discount factor for that time.
 */
public interface DiscountCurveInterface extends CurveInterface {

	double getDiscountFactor(AnalyticModelInterface model, double maturity);

	default double getDiscountFactor(double maturity) {
		return getDiscountFactor(null, maturity);
	}

	@Override
	default double getValue(AnalyticModelInterface model, double time) {
		return getDiscountFactor(model, time);
	}
}
