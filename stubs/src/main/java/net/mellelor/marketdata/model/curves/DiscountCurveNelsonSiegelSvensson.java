/*
 * Stand-in for the mellelor-lib class net.mellelor.marketdata.model.curves.DiscountCurveNelsonSiegelSvensson, written from its callers in this repository.
 */
package net.mellelor.marketdata.model.curves;

import java.util.Calendar;

import net.mellelor.marketdata.model.AnalyticModelInterface;

/**
 * A discount curve from Nelson-Siegel-Svensson zero rates (continuous compounding). With
 * T = timeScaling * t, x = T/tau0 and y = T/tau1 the zero rate is
 * r(T) = b0 + b1 (1-e^{-x})/x + b2 ((1-e^{-x})/x - e^{-x}) + b3 ((1-e^{-y})/y - e^{-y})
 * and the discount factor is exp(-r(T) T).
 */
public class DiscountCurveNelsonSiegelSvensson implements DiscountCurveInterface {

	private final String	name;
	private final Calendar	referenceDate;
	private final double[]	parameters;
	private final double	timeScaling;

	/**
	 * @param name The name.
	 * @param referenceDate The reference date (may be null).
	 * @param parameters The parameters beta0, beta1, beta2, beta3, tau0, tau1.
	 * @param timeScaling The factor applied to the time before evaluating the zero rate.
	 */
	public DiscountCurveNelsonSiegelSvensson(String name, Calendar referenceDate, double[] parameters, double timeScaling) {
		this.name = name;
		this.referenceDate = referenceDate;
		this.parameters = parameters.clone();
		this.timeScaling = timeScaling;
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
		double time = timeScaling * maturity;
		double x = time / parameters[4];
		double y = time / parameters[5];
		double zeroRate = parameters[0] + parameters[1] * getLoading(x)
				+ parameters[2] * (getLoading(x) - Math.exp(-x))
				+ parameters[3] * (getLoading(y) - Math.exp(-y));
		return Math.exp(-zeroRate * time);
	}

	/**
	 * @return (1-e^{-x})/x, with the limit 1 at x = 0.
	 */
	private static double getLoading(double x) {
		return x == 0.0 ? 1.0 : -Math.expm1(-x) / x;
	}
}
