/*
 * Stand-in for the mellelor-lib class net.mellelor.montecarlo.interestrate.products.indices.MinIndex, written from its callers in this repository.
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
 * The pathwise minimum of indices.
 */
public class MinIndex extends AbstractIndex {

	private final AbstractProductComponent[] indices;

	public MinIndex(AbstractProductComponent[] indices) {
		this.indices = indices;
	}

	@Override
	public RandomVariable getValue(double evaluationTime, LIBORModelMonteCarloSimulationInterface model) throws CalculationException {
		RandomVariable value = indices[0].getValue(evaluationTime, model);
		for(int i=1; i<indices.length; i++) {
			value = value.cap(indices[i].getValue(evaluationTime, model));
		}
		return value;
	}

	@Override
	public Set<String> queryUnderlyings() {
		return Stream.of(indices).filter(Objects::nonNull).flatMap(index -> index.queryUnderlyings().stream()).collect(Collectors.toSet());
	}
}
