/*
 * Stand-in for the mellelor-lib class net.mellelor.montecarlo.interestrate.products.components.ProductCollection, written from its callers in this repository.
 */
package net.mellelor.montecarlo.interestrate.products.components;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import net.mellelor.exception.CalculationException;
import net.mellelor.montecarlo.interestrate.LIBORModelMonteCarloSimulationInterface;
import net.mellelor.stochastic.RandomVariable;

/**
 * The sum of a collection of components.
 */
public class ProductCollection extends AbstractProductComponent {

	private final Collection<AbstractProductComponent> products;

	/**
	 * @param products The components (copied). The currency is the first non-null currency among them.
	 */
	public ProductCollection(Collection<AbstractProductComponent> products) {
		super(products.stream().map(AbstractProductComponent::getCurrency).filter(currency -> currency != null).findFirst().orElse(null));
		this.products = new ArrayList<AbstractProductComponent>(products);
	}

	@Override
	public RandomVariable getValue(double evaluationTime, LIBORModelMonteCarloSimulationInterface model) throws CalculationException {
		RandomVariable value = new RandomVariable(0.0);
		for(AbstractProductComponent product : products) {
			value = value.add(product.getValue(evaluationTime, model));
		}
		return value;
	}

	@Override
	public Set<String> queryUnderlyings() {
		Set<String> underlyings = new HashSet<String>();
		for(AbstractProductComponent product : products) {
			underlyings.addAll(product.queryUnderlyings());
		}
		return underlyings;
	}
}
