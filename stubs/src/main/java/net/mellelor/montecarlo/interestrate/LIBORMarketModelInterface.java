/*
 * Stand-in for the mellelor-lib interface net.mellelor.montecarlo.interestrate.LIBORMarketModelInterface, written from its callers in this repository.
 */
package net.mellelor.montecarlo.interestrate;

import java.util.Calendar;

import net.mellelor.marketdata.model.AnalyticModelInterface;
import net.mellelor.marketdata.model.curves.DiscountCurveInterface;
import net.mellelor.montecarlo.interestrate.modelplugins.AbstractLIBORCovarianceModel;
import net.mellelor.stochastic.RandomVariable;
import net.mellelor.time.TimeDiscretization;

/**
 * A LIBOR market model: the specification that a Monte Carlo simulation runs. Component i is the
 * LIBOR of the tenor period [T_i, T_{i+1}]; its state variable is the LIBOR (normal) or its log
 * (lognormal).
 */
public interface LIBORMarketModelInterface {

	/**
	 * @return The (calibrated) covariance model.
	 */
	AbstractLIBORCovarianceModel getCovarianceModel();

	TimeDiscretization getLiborPeriodDiscretization();

	AnalyticModelInterface getAnalyticModel();

	/**
	 * @return The reference date (time 0).
	 */
	Calendar getReferenceDate();

	/**
	 * @return The discount curve the numeraire is adjusted to, or null.
	 */
	DiscountCurveInterface getDiscountCurve();

	/**
	 * @return The initial LIBORs L_i(0).
	 */
	double[] getInitialLIBORs();

	/**
	 * @return The initial state variables.
	 */
	double[] getInitialState();

	/**
	 * @param timeIndex The index of the simulation time step.
	 * @param realizationAtTimeIndex The LIBORs at the start of the step.
	 * @return The factor loadings [component][factor] of the state variables over the step; null for
	 * a LIBOR that has fixed (it no longer moves).
	 */
	RandomVariable[][] getFactorLoadings(int timeIndex, RandomVariable[] realizationAtTimeIndex);

	/**
	 * @param timeIndex The index of the simulation time step.
	 * @param realizationAtTimeIndex The LIBORs at the start of the step.
	 * @param factorLoadings The factor loadings of getFactorLoadings.
	 * @return The drift [component][path] of the state variables (null where the loadings are null).
	 */
	double[][] getDrift(int timeIndex, RandomVariable[] realizationAtTimeIndex, RandomVariable[][] factorLoadings);

	/**
	 * @param component The LIBOR index.
	 * @param state The state variable on every path.
	 * @return The LIBOR on every path (a new array), bounded as the model requires.
	 */
	double[] applyStateSpaceTransform(int component, double[] state);

	/**
	 * @param time The time.
	 * @return The covariance matrix of the LIBORs from 0 to time: the integral of the absolute factor
	 * loadings evaluated at the initial LIBORs (frozen LIBORs).
	 */
	double[][] getIntegratedLIBORCovariance(double time);
}
