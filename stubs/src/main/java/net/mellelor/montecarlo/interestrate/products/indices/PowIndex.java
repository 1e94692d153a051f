/*
 * Stand-in for the mellelor-lib class net.mellelor.montecarlo.interestrate.products.indices.PowIndex, written from its callers in this repository.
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
 * An index raised to a power.
 */
public class PowIndex extends AbstractIndex {

	private final AbstractProductComponent	index;
	private final double					exponent;

	public PowIndex(AbstractProductComponent index, double exponent) {
		this.index = index;
		this.exponent = exponent;
	}

	@Override
	public RandomVariable getValue(double evaluationTime, LIBORModelMonteCarloSimulationInterface model) throws CalculationException {
		return index.getValue(evaluationTime, model).pow(exponent);
	}

	@Override
	public Set<String> queryUnderlyings() {
		return Stream.of(index).filter(Objects::nonNull).flatMap(index -> index.queryUnderlyings().stream()).collect(Collectors.toSet());
	}
}
