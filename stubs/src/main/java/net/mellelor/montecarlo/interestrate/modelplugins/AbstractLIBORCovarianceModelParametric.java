/*
 * Stand-in for the mellelor-lib class net.mellelor.montecarlo.interestrate.modelplugins.AbstractLIBORCovarianceModelParametric, written from its callers in this repository.
 */
package net.mellelor.montecarlo.interestrate.modelplugins;

import net.mellelor.time.TimeDiscretization;

/**
 * A covariance model described by a vector of (calibratable) parameters.
 */
public abstract class AbstractLIBORCovarianceModelParametric extends AbstractLIBORCovarianceModel {

	protected AbstractLIBORCovarianceModelParametric(TimeDiscretization timeDiscretization, TimeDiscretization liborPeriodDiscretization, int numberOfFactors) {
		super(timeDiscretization, liborPeriodDiscretization, numberOfFactors);
	}

	/**
	 * @return The calibratable parameters (may be empty).
	 */
	public abstract double[] getParameter();

	/**
	 * @param parameters New values of the calibratable parameters (same order as getParameter()).
	 * @return A model with these parameters (invalid values are clamped to the valid range).
	 */
	public abstract AbstractLIBORCovarianceModelParametric getCloneWithModifiedParameters(double[] parameters);
}
