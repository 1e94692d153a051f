/*
 * Stand-in for the mellelor-lib class net.mellelor.marketdata.model.curves.ForwardCurve, written from its callers in this repository.
 */
package net.mellelor.marketdata.model.curves;

import net.mellelor.marketdata.model.AnalyticModelInterface;

/**
 * A forward curve implied by discount factors interpolated log-linearly, with a fixed payment
 * offset (year fraction): F(t) = (P(t)/P(t+offset) - 1)/offset. It has no reference date.
 */
public class ForwardCurve extends AbstractForwardCurveFromDiscountFunction {

	private final Curve		discountFactors;
	private final double	paymentOffset;

	private ForwardCurve(String name, double[] times, double[] discountFactors, double paymentOffset) {
		super(name, null, null, null, null, null);
		this.discountFactors = new Curve(name, null, Curve.InterpolationMethod.LINEAR, Curve.ExtrapolationMethod.CONSTANT, Curve.InterpolationEntity.LOG_OF_VALUE, times, discountFactors);
		this.paymentOffset = paymentOffset;
	}

	/**
	 * @param name The name.
	 * @param times The times of the discount factors.
	 * @param discountFactors The discount factors.
	 * @param paymentOffset The length of the forward period as a year fraction.
	 * @return The forward curve.
	 */
	public static ForwardCurveInterface createForwardCurveFromDiscountFactors(String name, double[] times, double[] discountFactors, double paymentOffset) {
		return new ForwardCurve(name, times, discountFactors, paymentOffset);
	}

	@Override
	double getDiscountFactor(AnalyticModelInterface model, double time) {
		return discountFactors.getValue(model, time);
	}

	@Override
	public double getForward(AnalyticModelInterface model, double fixingTime) {
		return getForward(model, fixingTime, paymentOffset);
	}
}
