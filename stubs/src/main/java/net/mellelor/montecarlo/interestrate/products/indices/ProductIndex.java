/*
 * Stand-in for the mellelor-lib class net.mellelor.montecarlo.interestrate.products.indices.ProductIndex, written from its callers in this repository.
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
 * The product index1 × index2.
 */
public class ProductIndex extends AbstractIndex {

	private final AbstractProductComponent	index1;
	private final AbstractProductComponent	index2;

	public ProductIndex(AbstractProductComponent index1, AbstractProductComponent index2) {
		this.index1 = index1;
		this.index2 = index2;
	}

	@Override
	public RandomVariable getValue(double evaluationTime, LIBORModelMonteCarloSimulationInterface model) throws CalculationException {
		return index1.getValue(evaluationTime, model).mult(index2.getValue(evaluationTime, model));
	}

	@Override
	public Set<String> queryUnderlyings() {
		return Stream.of(index1, index2).filter(Objects::nonNull).flatMap(index -> index.queryUnderlyings().stream()).collect(Collectors.toSet());
	}
}
