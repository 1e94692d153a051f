/*
 * Stand-in for the mellelor-lib class net.mellelor.montecarlo.interestrate.modelplugins.LIBORVolatilityModelFourParameterExponentialFormIntegrated, written from its callers in this repository.
 */
package net.mellelor.montecarlo.interestrate.modelplugins;

import net.mellelor.time.TimeDiscretization;

/**
 * The abcd volatility sigma_i(t) = (a + b (T_i - t)) exp(-c (T_i - t)) + d for t &lt; T_i (0 after
 * the fixing T_i), integrated: the volatility of a time step is the root mean square of sigma_i
 * over the step.
 */
public class LIBORVolatilityModelFourParameterExponentialFormIntegrated extends LIBORVolatilityModel {

	private static final int NUMBER_OF_SIMPSON_INTERVALS = 16;

	private final double a, b, c, d;
	private final boolean isCalibrateable;

	/** Volatilities [timeIndex][liborIndex]. */
	private final double[][] volatility;

	/**
	 * @param timeDiscretization The simulation time discretization.
	 * @param liborPeriodDiscretization The tenor.
	 * @param a The parameter a.
	 * @param b The parameter b.
	 * @param c The parameter c.
	 * @param d The parameter d.
	 * @param isCalibrateable If true, a, b, c, d are the calibratable parameters.
	 */
	public LIBORVolatilityModelFourParameterExponentialFormIntegrated(TimeDiscretization timeDiscretization, TimeDiscretization liborPeriodDiscretization,
			double a, double b, double c, double d, boolean isCalibrateable) {
		super(timeDiscretization, liborPeriodDiscretization);
		this.a = a;
		this.b = b;
		this.c = c;
		this.d = d;
		this.isCalibrateable = isCalibrateable;

		volatility = new double[timeDiscretization.getNumberOfTimeSteps()][liborPeriodDiscretization.getNumberOfTimeSteps()];
		for(int timeIndex=0; timeIndex<volatility.length; timeIndex++) {
			double timeStart = timeDiscretization.getTime(timeIndex);
			double timeEnd = timeDiscretization.getTime(timeIndex+1);
			for(int liborIndex=0; liborIndex<volatility[timeIndex].length; liborIndex++) {
				double fixingTime = liborPeriodDiscretization.getTime(liborIndex);
				double integrationEnd = Math.min(timeEnd, fixingTime);
				if(integrationEnd <= timeStart) {
					continue;
				}
				// Simpson's rule for the integral of sigma^2 over [timeStart, integrationEnd]
				double h = (integrationEnd - timeStart) / NUMBER_OF_SIMPSON_INTERVALS;
				double integral = 0.0;
				for(int i=0; i<=NUMBER_OF_SIMPSON_INTERVALS; i++) {
					double weight = (i == 0 || i == NUMBER_OF_SIMPSON_INTERVALS) ? 1.0 : (i % 2 == 1 ? 4.0 : 2.0);
					double timeToMaturity = fixingTime - (timeStart + i * h);
					double sigma = (a + b * timeToMaturity) * Math.exp(-c * timeToMaturity) + d;
					integral += weight * sigma * sigma;
				}
				integral *= h / 3.0;
				volatility[timeIndex][liborIndex] = Math.sqrt(integral / (timeEnd - timeStart));
			}
		}
	}

	@Override
	public double getVolatility(int timeIndex, int liborIndex) {
		return volatility[timeIndex][liborIndex];
	}

	@Override
	public double[] getParameter() {
		return isCalibrateable ? new double[] { a, b, c, d } : new double[0];
	}

	@Override
	public LIBORVolatilityModel getCloneWithModifiedParameters(double[] parameters) {
		if(!isCalibrateable) {
			return this;
		}
		return new LIBORVolatilityModelFourParameterExponentialFormIntegrated(getTimeDiscretization(), getLiborPeriodDiscretization(),
				parameters[0], parameters[1], parameters[2], parameters[3], true);
	}
}
