/*
 * Stand-in for the mellelor-lib class net.mellelor.montecarlo.interestrate.products.indices.UnsupportedIndex, written from its callers in this repository.
 */
package net.mellelor.montecarlo.interestrate.products.indices;

import net.mellelor.exception.CalculationException;
import net.mellelor.montecarlo.interestrate.LIBORModelMonteCarloSimulationInterface;
import net.mellelor.stochastic.RandomVariable;

/**
 * An index that could not be built: evaluating it throws the exception it holds.
 */
public class UnsupportedIndex extends AbstractIndex {

	private final Exception exception;

	public UnsupportedIndex(String name, Exception exception) {
		super(name);
		this.exception = exception;
	}

	public UnsupportedIndex(Exception exception) {
		this(null, exception);
	}

	/**
	 * @throws CalculationException Wraps the held exception unless it is a RuntimeException, which is thrown as is.
	 */
	@Override
	public RandomVariable getValue(double evaluationTime, LIBORModelMonteCarloSimulationInterface model) throws CalculationException {
		if(exception instanceof RuntimeException) {
			throw (RuntimeException)exception;
		}
		throw new CalculationException(exception);
	}
}
