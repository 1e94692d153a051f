/*
 * Stand-in for the mellelor-lib class net.mellelor.montecarlo.interestrate.products.indices.LIBORIndex, written from its callers in this repository.
 */
package net.mellelor.montecarlo.interestrate.products.indices;

import net.mellelor.exception.CalculationException;
import net.mellelor.montecarlo.interestrate.LIBORModelMonteCarloSimulationInterface;
import net.mellelor.stochastic.RandomVariable;

/**
 * The simulated LIBOR of a given period length, fixed at the evaluation time plus an offset.
 */
public class LIBORIndex extends AbstractIndex {

	private final double	fixingOffset;
	private final double	periodLength;

	/**
	 * @param name The name of the index (e.g. "EURIBOR").
	 * @param fixingOffset Added to the evaluation time to give the fixing (and period start) time.
	 * @param periodLength The length of the LIBOR period.
	 */
	public LIBORIndex(String name, double fixingOffset, double periodLength) {
		super(name);
		this.fixingOffset = fixingOffset;
		this.periodLength = periodLength;
	}

	public double getPeriodLength() {
		return periodLength;
	}

	@Override
	public RandomVariable getValue(double evaluationTime, LIBORModelMonteCarloSimulationInterface model) throws CalculationException {
		double fixingTime = evaluationTime + fixingOffset;
		return model.getLIBOR(fixingTime, fixingTime, fixingTime + periodLength);
	}
}
