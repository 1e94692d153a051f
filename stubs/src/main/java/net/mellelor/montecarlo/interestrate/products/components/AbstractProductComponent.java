/*
 * Stand-in for the mellelor-lib class net.mellelor.montecarlo.interestrate.products.components.AbstractProductComponent, written from its callers in this repository.
 */
package net.mellelor.montecarlo.interestrate.products.components;

import java.util.Set;

import net.mellelor.montecarlo.interestrate.products.AbstractLIBORMonteCarloProduct;

/**
 * A component of a product: a flow, a collection, an option or an index.
 */
public abstract class AbstractProductComponent extends AbstractLIBORMonteCarloProduct {

	public AbstractProductComponent(String currency) {
		super(currency);
	}

	public AbstractProductComponent() {
		super();
	}

	/**
	 * @return The names of the indices beneath this component (an empty set if there are none).
	 */
	public abstract Set<String> queryUnderlyings();
}
