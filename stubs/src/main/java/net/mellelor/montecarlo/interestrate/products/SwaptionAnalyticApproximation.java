/*
 * Stand-in for the mellelor-lib class net.mellelor.montecarlo.interestrate.products.SwaptionAnalyticApproximation, written from its callers in this repository.
 */
package net.mellelor.montecarlo.interestrate.products;

import net.mellelor.montecarlo.interestrate.LIBORMarketModel;
import net.mellelor.montecarlo.interestrate.LIBORMarketModelInterface;
import net.mellelor.montecarlo.interestrate.LIBORModelMonteCarloSimulationInterface;
import net.mellelor.stochastic.RandomVariable;

/**
 * A swaption valued analytically on the LIBOR market model by the frozen weights approximation:
 * the swap rate S = sum_a W_a F_a with W_a = delta_a P(T_{a+1}) / A frozen at time 0 (A the
 * annuity), so sigma_S^2 T_0 S^2 = sum_ij v_i v_j C_ij with v_i = dS/dL_i at frozen weights and C
 * the integrated covariance of the LIBORs up to the exercise date T_0 = swapTenor[0] (from the
 * absolute factor loadings: L_i L_j f_i.f_j for a lognormal model). Curves are those of the
 * model's initial LIBORs.
 */
public class SwaptionAnalyticApproximation extends AbstractLIBORMonteCarloProduct {

	/** The unit of the value: the lognormal swap rate volatility. */
	public enum ValueUnit { VOLATILITY }

	private static final double FINITE_DIFFERENCE_STEP = 1E-6;

	private final double[]	swapTenor;

	/**
	 * @param swaprate The strike swap rate (the at-the-money volatility approximation does not depend on it).
	 * @param swapTenor The swap tenor: exercise date and period start times, then the end of the last period.
	 * @param valueUnit The unit of the value.
	 */
	public SwaptionAnalyticApproximation(double swaprate, double[] swapTenor, ValueUnit valueUnit) {
		this.swapTenor = swapTenor.clone();
	}

	/**
	 * @return The analytic value (see getAnalyticValue) of model.getModel(), as a deterministic random variable.
	 */
	@Override
	public RandomVariable getValue(double evaluationTime, LIBORModelMonteCarloSimulationInterface model) {
		return new RandomVariable(getAnalyticValue(model.getModel()));
	}

	/**
	 * @param model The LIBOR market model (no simulation is needed).
	 * @return The lognormal swap rate volatility.
	 */
	public double getAnalyticValue(LIBORMarketModelInterface model) {
		double[] tenorTimes = model.getLiborPeriodDiscretization().getAsDoubleArray();
		double[] libors = model.getInitialLIBORs();
		int numberOfPeriods = swapTenor.length - 1;
		double exerciseTime = swapTenor[0];

		double[] weights = new double[numberOfPeriods];
		double annuity = 0.0;
		for(int period=0; period<numberOfPeriods; period++) {
			double discountFactor = Math.exp(-LIBORMarketModel.getLogBondRatio(tenorTimes, libors, 0.0, 0.0, swapTenor[period+1]));
			weights[period] = (swapTenor[period+1] - swapTenor[period]) * discountFactor;
			annuity += weights[period];
		}
		double[] forwards = getForwards(tenorTimes, libors);
		double swapRateForward = 0.0;
		for(int period=0; period<numberOfPeriods; period++) {
			weights[period] /= annuity;
			swapRateForward += weights[period] * forwards[period];
		}

		// Sensitivities of the swap rate to the LIBORs at frozen weights (only LIBORs of periods overlapping the swap, or the last one, matter)
		double[] sensitivities = new double[libors.length];
		int firstLIBORIndex = Math.max(model.getLiborPeriodDiscretization().getTimeIndexNearestLessOrEqual(swapTenor[0]), 0);
		int lastLIBORIndex = Math.min(model.getLiborPeriodDiscretization().getTimeIndexNearestLessOrEqual(swapTenor[numberOfPeriods]), libors.length-1);
		for(int liborIndex=firstLIBORIndex; liborIndex<=lastLIBORIndex; liborIndex++) {
			double[] liborsShifted = libors.clone();
			liborsShifted[liborIndex] += FINITE_DIFFERENCE_STEP;
			double[] forwardsShifted = getForwards(tenorTimes, liborsShifted);
			for(int period=0; period<numberOfPeriods; period++) {
				sensitivities[liborIndex] += weights[period] * (forwardsShifted[period] - forwards[period]) / FINITE_DIFFERENCE_STEP;
			}
		}

		double[][] covariance = model.getIntegratedLIBORCovariance(exerciseTime);
		double variance = 0.0;
		for(int i=0; i<libors.length; i++) {
			if(sensitivities[i] == 0.0) {
				continue;
			}
			for(int j=0; j<libors.length; j++) {
				variance += sensitivities[i] * sensitivities[j] * covariance[i][j];
			}
		}
		return Math.sqrt(variance / exerciseTime) / swapRateForward;
	}

	private double[] getForwards(double[] tenorTimes, double[] libors) {
		double[] forwards = new double[swapTenor.length - 1];
		for(int period=0; period<forwards.length; period++) {
			double logBondRatio = LIBORMarketModel.getLogBondRatio(tenorTimes, libors, 0.0, swapTenor[period], swapTenor[period+1]);
			forwards[period] = (Math.exp(logBondRatio) - 1.0) / (swapTenor[period+1] - swapTenor[period]);
		}
		return forwards;
	}
}
