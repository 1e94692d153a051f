/*
 * Stand-in for the mellelor-lib class net.mellelor.montecarlo.interestrate.modelplugins.AbstractLIBORCovarianceModel, written from its callers in this repository.
 */
package net.mellelor.montecarlo.interestrate.modelplugins;

import net.mellelor.stochastic.RandomVariable;
import net.mellelor.time.TimeDiscretization;

/**
 * The factor loadings of a LIBOR market model: for every simulation time step and LIBOR, the
 * loadings on the independent Brownian factors (constant over the step).
 */
public abstract class AbstractLIBORCovarianceModel {

	private final TimeDiscretization	timeDiscretization;
	private final TimeDiscretization	liborPeriodDiscretization;
	private final int					numberOfFactors;

	/**
	 * @param timeDiscretization The simulation time discretization.
	 * @param liborPeriodDiscretization The tenor (LIBOR i covers the periods i to i+1).
	 * @param numberOfFactors The number of factors.
	 */
	protected AbstractLIBORCovarianceModel(TimeDiscretization timeDiscretization, TimeDiscretization liborPeriodDiscretization, int numberOfFactors) {
		this.timeDiscretization = timeDiscretization;
		this.liborPeriodDiscretization = liborPeriodDiscretization;
		this.numberOfFactors = numberOfFactors;
	}

	/**
	 * @param timeIndex The index of the simulation time step (from t_k to t_{k+1}).
	 * @param component The LIBOR index.
	 * @param realizationAtTimeIndex The LIBORs at t_k (state dependent models use them).
	 * @return The factor loadings of the LIBOR in the model's state space (relative for a lognormal,
	 * absolute for a normal model), one per factor.
	 */
	public abstract RandomVariable[] getFactorLoading(int timeIndex, int component, RandomVariable[] realizationAtTimeIndex);

	public TimeDiscretization getTimeDiscretization() {
		return timeDiscretization;
	}

	public TimeDiscretization getLiborPeriodDiscretization() {
		return liborPeriodDiscretization;
	}

	public int getNumberOfFactors() {
		return numberOfFactors;
	}
}
