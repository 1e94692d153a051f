/*
 * Stand-in for the mellelor-lib class net.mellelor.marketdata.model.curves.DiscountCurve, written from its callers in this repository.
 */
package net.mellelor.marketdata.model.curves;

import java.util.Calendar;

import net.mellelor.marketdata.model.AnalyticModelInterface;

/**
 * A discount curve interpolating given discount factors.
 */
public class DiscountCurve extends Curve implements DiscountCurveInterface {

	private DiscountCurve(String name, Calendar referenceDate, InterpolationMethod interpolationMethod, ExtrapolationMethod extrapolationMethod, InterpolationEntity interpolationEntity, double[] times, double[] discountFactors) {
		super(name, referenceDate, interpolationMethod, extrapolationMethod, interpolationEntity, times, discountFactors);
	}

	/**
	 * @param name The name.
	 * @param referenceDate The reference date.
	 * @param times The times.
	 * @param discountFactors The discount factors at the times.
	 * @param isParameter Not used (may be null).
	 * @param interpolationMethod The interpolation method.
	 * @param extrapolationMethod The extrapolation method.
	 * @param interpolationEntity The interpolated entity.
	 * @return The discount curve.
	 */
	public static DiscountCurve createDiscountCurveFromDiscountFactors(String name, Calendar referenceDate, double[] times, double[] discountFactors, boolean[] isParameter,
			InterpolationMethod interpolationMethod, ExtrapolationMethod extrapolationMethod, InterpolationEntity interpolationEntity) {
		return new DiscountCurve(name, referenceDate, interpolationMethod, extrapolationMethod, interpolationEntity, times, discountFactors);
	}

	/**
	 * @param name The name.
	 * @param referenceDate The reference date (may be null).
	 * @param times The times.
	 * @param zeroRates Continuously compounded zero rates r: the discount factor is exp(-r t).
	 * @param interpolationMethod The interpolation method.
	 * @param extrapolationMethod The extrapolation method.
	 * @param interpolationEntity The interpolated entity.
	 * @return The discount curve.
	 */
	public static DiscountCurve createDiscountCurveFromZeroRates(String name, Calendar referenceDate, double[] times, double[] zeroRates,
			InterpolationMethod interpolationMethod, ExtrapolationMethod extrapolationMethod, InterpolationEntity interpolationEntity) {
		double[] discountFactors = new double[times.length];
		for(int i=0; i<times.length; i++) {
			discountFactors[i] = Math.exp(-zeroRates[i] * times[i]);
		}
		return new DiscountCurve(name, referenceDate, interpolationMethod, extrapolationMethod, interpolationEntity, times, discountFactors);
	}

	@Override
	public double getDiscountFactor(AnalyticModelInterface model, double maturity) {
		return getValue(model, maturity);
	}
}
