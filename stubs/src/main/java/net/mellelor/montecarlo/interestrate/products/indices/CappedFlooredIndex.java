/*
 * Stand-in for the mellelor-lib class net.mellelor.montecarlo.interestrate.products.indices.CappedFlooredIndex, written from its callers in this repository.
 */
package net.mellelor.montecarlo.interestrate.products.indices;

import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.mellelor.exception.CalculationException;
import net.mellelor.montecarlo.interestrate.LIBORModelMonteCarloSimulationInterface;
import net.mellelor.montecarlo.interestrate.products.components.AbstractProductComponent;
import net.mellelor.stochastic.RandomVariable;

/**
 * min(max(index, floor), cap); a null cap or floor is not applied.
 */
public class CappedFlooredIndex extends AbstractIndex {

	private final AbstractIndex	index;
	private final AbstractIndex	cap;
	private final AbstractIndex	floor;

	/**
	 * @param index The index.
	 * @param cap The cap (may be null).
	 * @param floor The floor (may be null).
	 */
	public CappedFlooredIndex(AbstractIndex index, AbstractIndex cap, AbstractIndex floor) {
		this.index = index;
		this.cap = cap;
		this.floor = floor;
	}

	@Override
	public RandomVariable getValue(double evaluationTime, LIBORModelMonteCarloSimulationInterface model) throws CalculationException {
		RandomVariable value = index.getValue(evaluationTime, model);
		if(floor != null) {
			value = value.floor(floor.getValue(evaluationTime, model));
		}
		if(cap != null) {
			value = value.cap(cap.getValue(evaluationTime, model));
		}
		return value;
	}

	@Override
	public Set<String> queryUnderlyings() {
		return Stream.of(index, cap, floor).filter(Objects::nonNull).flatMap(index -> index.queryUnderlyings().stream()).collect(Collectors.toSet());
	}
}
