/*
 * Stand-in for the mellelor-lib class net.mellelor.marketdata.model.volatilities.CapletVolatilitiesParametric, written from its callers in this repository.
 */
package net.mellelor.marketdata.model.volatilities;

import java.util.Calendar;

/**
 * Caplet volatilities from the abcd instantaneous volatility s(t) = (a + b t) exp(-c t) + d: the
 * lognormal volatility for maturity T is sqrt( (1/T) int_0^T s(t)^2 dt ).
 */
public class CapletVolatilitiesParametric extends AbstractVolatilitySurfaceParametric {

	private final double a;
	private final double b;
	private final double c;
	private final double d;

	/**
	 * @param name The name.
	 * @param referenceDate The reference date.
	 * @param a The parameter a.
	 * @param b The parameter b.
	 * @param c The parameter c.
	 * @param d The parameter d.
	 */
	public CapletVolatilitiesParametric(String name, Calendar referenceDate, double a, double b, double c, double d) {
		super(name, referenceDate);
		this.a = a;
		this.b = b;
		this.c = c;
		this.d = d;
	}

	@Override
	public QuotingConvention getQuotingConvention() {
		return QuotingConvention.VOLATILITYLOGNORMAL;
	}

	/**
	 * @throws IllegalArgumentException if the quoting convention is not lognormal.
	 */
	@Override
	public double getValue(double maturity, double strike, QuotingConvention quotingConvention) {
		if(quotingConvention != QuotingConvention.VOLATILITYLOGNORMAL) {
			throw new IllegalArgumentException("Surface " + getName() + " supports only " + QuotingConvention.VOLATILITYLOGNORMAL + ", not " + quotingConvention + ".");
		}
		if(maturity <= 0) {
			return a + d;
		}
		// s^2 = (a + b t)^2 e^{-2ct} + 2d (a + b t) e^{-ct} + d^2
		double integratedVariance = a * a * getMoment(0, 2*c, maturity) + 2 * a * b * getMoment(1, 2*c, maturity) + b * b * getMoment(2, 2*c, maturity)
				+ 2 * d * (a * getMoment(0, c, maturity) + b * getMoment(1, c, maturity)) + d * d * maturity;
		return Math.sqrt(integratedVariance / maturity);
	}

	/**
	 * @return int_0^T t^k exp(-lambda t) dt for k = 0, 1, 2.
	 */
	private static double getMoment(int k, double lambda, double maturity) {
		double x = lambda * maturity;
		if(Math.abs(x) < 1.0) {
			// Series T^{k+1} sum_n (-x)^n / (n! (n+k+1))
			double sum = 0.0;
			double term = 1.0;
			for(int n=0; n<25; n++) {
				sum += term / (n + k + 1);
				term *= -x / (n + 1);
			}
			return Math.pow(maturity, k+1) * sum;
		}
		// Integration by parts: I_k = (k I_{k-1} - T^k e^{-x}) / lambda
		double moment = -Math.expm1(-x) / lambda;
		for(int j=1; j<=k; j++) {
			moment = (j * moment - Math.pow(maturity, j) * Math.exp(-x)) / lambda;
		}
		return moment;
	}

	@Override
	public double[] getParameter() {
		return new double[] { a, b, c, d };
	}

	@Override
	public CapletVolatilitiesParametric getCloneForParameter(double[] value) {
		return new CapletVolatilitiesParametric(getName(), getReferenceDate(), value[0], value[1], value[2], value[3]);
	}
}
