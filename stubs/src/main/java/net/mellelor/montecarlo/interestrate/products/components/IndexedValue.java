/*
 * Stand-in for the mellelor-lib class net.mellelor.montecarlo.interestrate.products.components.IndexedValue, written from its callers in this repository.
 */
package net.mellelor.montecarlo.interestrate.products.components;

import java.util.Set;

import net.mellelor.exception.CalculationException;
import net.mellelor.montecarlo.interestrate.LIBORModelMonteCarloSimulationInterface;
import net.mellelor.stochastic.RandomVariable;

/**
 * The value of an underlying at an exercise date, scaled by an index fixed at that date.
 */
public class IndexedValue extends AbstractProductComponent {

	private final double					exerciseDate;
	private final AbstractProductComponent	index;
	private final AbstractProductComponent	underlying;

	/**
	 * @param exerciseDate The date at which index and underlying are evaluated.
	 * @param index The scaling index.
	 * @param underlying The underlying.
	 */
	public IndexedValue(double exerciseDate, AbstractProductComponent index, AbstractProductComponent underlying) {
		super(underlying.getCurrency());
		this.exerciseDate = exerciseDate;
		this.index = index;
		this.underlying = underlying;
	}

	@Override
	public RandomVariable getValue(double evaluationTime, LIBORModelMonteCarloSimulationInterface model) throws CalculationException {
		if(evaluationTime > exerciseDate) {
			return new RandomVariable(0.0);
		}
		RandomVariable value = index.getValue(exerciseDate, model).mult(underlying.getValue(exerciseDate, model));
		return value.mult(model.getNumeraire(evaluationTime)).div(model.getNumeraire(exerciseDate));
	}

	@Override
	public Set<String> queryUnderlyings() {
		Set<String> underlyings = index.queryUnderlyings();
		underlyings.addAll(underlying.queryUnderlyings());
		return underlyings;
	}
}
