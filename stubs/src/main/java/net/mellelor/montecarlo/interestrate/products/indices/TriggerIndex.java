/*
 * Stand-in for the mellelor-lib class net.mellelor.montecarlo.interestrate.products.indices.TriggerIndex, written from its callers in this repository.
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
 * Pathwise choice between two indices by the sign of a trigger index.
 */
public class TriggerIndex extends AbstractIndex {

	private final AbstractProductComponent	trigger;
	private final AbstractProductComponent	indexIfTriggerIsNonNegative;
	private final AbstractProductComponent	indexIfTriggerIsNegative;

	public TriggerIndex(AbstractProductComponent trigger, AbstractProductComponent indexIfTriggerIsNonNegative, AbstractProductComponent indexIfTriggerIsNegative) {
		this.trigger = trigger;
		this.indexIfTriggerIsNonNegative = indexIfTriggerIsNonNegative;
		this.indexIfTriggerIsNegative = indexIfTriggerIsNegative;
	}

	@Override
	public RandomVariable getValue(double evaluationTime, LIBORModelMonteCarloSimulationInterface model) throws CalculationException {
		return RandomVariable.choose(trigger.getValue(evaluationTime, model), indexIfTriggerIsNonNegative.getValue(evaluationTime, model), indexIfTriggerIsNegative.getValue(evaluationTime, model));
	}

	@Override
	public Set<String> queryUnderlyings() {
		return Stream.of(trigger, indexIfTriggerIsNonNegative, indexIfTriggerIsNegative).filter(Objects::nonNull).flatMap(index -> index.queryUnderlyings().stream()).collect(Collectors.toSet());
	}
}
