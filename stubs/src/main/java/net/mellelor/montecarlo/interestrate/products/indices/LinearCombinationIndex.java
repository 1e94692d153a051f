/*
 * Stand-in for the mellelor-lib class net.mellelor.montecarlo.interestrate.products.indices.LinearCombinationIndex, written from its callers in this repository.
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
 * scaling1 × index1 + scaling2 × index2.
 */
public class LinearCombinationIndex extends AbstractIndex {

	private final double					scaling1;
	private final AbstractProductComponent	index1;
	private final double					scaling2;
	private final AbstractProductComponent	index2;

	public LinearCombinationIndex(double scaling1, AbstractProductComponent index1, double scaling2, AbstractProductComponent index2) {
		this.scaling1 = scaling1;
		this.index1 = index1;
		this.scaling2 = scaling2;
		this.index2 = index2;
	}

	public AbstractProductComponent getIndex1() {
		return index1;
	}

	public AbstractProductComponent getIndex2() {
		return index2;
	}

	public double getScaling1() {
		return scaling1;
	}

	public double getScaling2() {
		return scaling2;
	}

	@Override
	public RandomVariable getValue(double evaluationTime, LIBORModelMonteCarloSimulationInterface model) throws CalculationException {
		return index1.getValue(evaluationTime, model).mult(scaling1).add(index2.getValue(evaluationTime, model).mult(scaling2));
	}

	@Override
	public Set<String> queryUnderlyings() {
		return Stream.of(index1, index2).filter(Objects::nonNull).flatMap(index -> index.queryUnderlyings().stream()).collect(Collectors.toSet());
	}
}
