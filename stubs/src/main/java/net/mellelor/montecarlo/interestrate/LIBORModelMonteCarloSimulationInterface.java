/*
 * Stand-in for the mellelor-lib interface net.mellelor.montecarlo.interestrate.LIBORModelMonteCarloSimulationInterface, written from its callers in this repository.
 */
package net.mellelor.montecarlo.interestrate;

import java.util.Calendar;
import java.util.Map;

import net.mellelor.exception.CalculationException;
import net.mellelor.marketdata.model.AnalyticModelInterface;
import net.mellelor.stochastic.RandomVariable;
import net.mellelor.time.TimeDiscretization;

/**
 * A Monte Carlo simulation of a LIBOR market model. Times are ACT/365 year fractions from the
 * reference date.
 */
public interface LIBORModelMonteCarloSimulationInterface {

	int getNumberOfPaths();

	TimeDiscretization getTimeDiscretization();

	TimeDiscretization getLiborPeriodDiscretization();

	/**
	 * @param time The observation time (clamped to the simulation's time horizon, at least 0).
	 * @param periodStart The start of the period.
	 * @param periodEnd The end of the period.
	 * @return The simple forward rate for the period, as seen at the observation time, on every path.
	 * @throws CalculationException Thrown if the simulation fails.
	 */
	RandomVariable getLIBOR(double time, double periodStart, double periodEnd) throws CalculationException;

	/**
	 * @param time The time.
	 * @return The numeraire at the given time on every path (scaled to the discount curve if one is set).
	 * @throws CalculationException Thrown if the simulation fails.
	 */
	RandomVariable getNumeraire(double time) throws CalculationException;

	/**
	 * @return The reference date of the model (time 0).
	 */
	Calendar getReferenceDate();

	AnalyticModelInterface getAnalyticModel();

	LIBORMarketModelInterface getModel();

	/**
	 * @param dataModified Map from a key (supported: "discountCurve") to the new data.
	 * @return A simulation on the same paths with the modified data.
	 * @throws CalculationException Thrown if the clone cannot be created.
	 */
	LIBORModelMonteCarloSimulationInterface getCloneWithModifiedData(Map<String, Object> dataModified) throws CalculationException;
}
