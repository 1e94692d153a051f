/*
 * Stand-in for the mellelor-lib class net.mellelor.montecarlo.interestrate.products.indices.LaggedIndex, written from its callers in this repository.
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
 * An index evaluated at the evaluation time plus an offset.
 */
public class LaggedIndex extends AbstractIndex {

	private final AbstractProductComponent	index;
	private final double					fixingOffset;

	public LaggedIndex(AbstractProductComponent index, double fixingOffset) {
		this.index = index;
		this.fixingOffset = fixingOffset;
	}

	@Override
	public RandomVariable getValue(double evaluationTime, LIBORModelMonteCarloSimulationInterface model) throws CalculationException {
		return index.getValue(evaluationTime + fixingOffset, model);
	}

	@Override
	public Set<String> queryUnderlyings() {
		return Stream.of(index).filter(Objects::nonNull).flatMap(index -> index.queryUnderlyings().stream()).collect(Collectors.toSet());
	}
}
