/*
 * Stand-in for the mellelor-lib class net.mellelor.montecarlo.interestrate.modelplugins.LIBORVolatilityModel, written from its callers in this repository.
 */
package net.mellelor.montecarlo.interestrate.modelplugins;

import net.mellelor.time.TimeDiscretization;

/**
 * The (lognormal) volatility of every LIBOR on every simulation time step.
 */
public abstract class LIBORVolatilityModel {

	private final TimeDiscretization	timeDiscretization;
	private final TimeDiscretization	liborPeriodDiscretization;

	/**
	 * @param timeDiscretization The simulation time discretization.
	 * @param liborPeriodDiscretization The tenor.
	 */
	public LIBORVolatilityModel(TimeDiscretization timeDiscretization, TimeDiscretization liborPeriodDiscretization) {
		this.timeDiscretization = timeDiscretization;
		this.liborPeriodDiscretization = liborPeriodDiscretization;
	}

	/**
	 * @param timeIndex The index of the simulation time step.
	 * @param liborIndex The LIBOR index.
	 * @return The volatility of the LIBOR over the time step.
	 */
	public abstract double getVolatility(int timeIndex, int liborIndex);

	/**
	 * @return The calibratable parameters (empty if the model is not calibrateable).
	 */
	public abstract double[] getParameter();

	/**
	 * @param parameters New values of the calibratable parameters.
	 * @return A model with these parameters.
	 */
	public abstract LIBORVolatilityModel getCloneWithModifiedParameters(double[] parameters);

	public TimeDiscretization getTimeDiscretization() {
		return timeDiscretization;
	}

	public TimeDiscretization getLiborPeriodDiscretization() {
		return liborPeriodDiscretization;
	}
}
