/*
 * Stand-in for the mellelor-lib class net.mellelor.montecarlo.interestrate.products.indices.PerformanceIndex, written from its callers in this repository.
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
 * The ratio numerator / denominator.
 */
public class PerformanceIndex extends AbstractIndex {

	private final AbstractProductComponent	numerator;
	private final AbstractProductComponent	denominator;

	public PerformanceIndex(AbstractProductComponent numerator, AbstractProductComponent denominator) {
		this.numerator = numerator;
		this.denominator = denominator;
	}

	@Override
	public RandomVariable getValue(double evaluationTime, LIBORModelMonteCarloSimulationInterface model) throws CalculationException {
		return numerator.getValue(evaluationTime, model).div(denominator.getValue(evaluationTime, model));
	}

	@Override
	public Set<String> queryUnderlyings() {
		return Stream.of(numerator, denominator).filter(Objects::nonNull).flatMap(index -> index.queryUnderlyings().stream()).collect(Collectors.toSet());
	}
}
