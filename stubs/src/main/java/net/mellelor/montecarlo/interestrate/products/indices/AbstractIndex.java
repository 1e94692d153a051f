/*
 * Stand-in for the mellelor-lib class net.mellelor.montecarlo.interestrate.products.indices.AbstractIndex, written from its callers in this repository.
 */
package net.mellelor.montecarlo.interestrate.products.indices;

import java.util.HashSet;
import java.util.Set;

import net.mellelor.montecarlo.interestrate.products.components.AbstractProductComponent;

/**
 * An index. Its getValue(evaluationTime, model) is its fixing at evaluationTime (a rate or a
 * level), not a price. Inside a product collection that fixing counts as an amount paid at that
 * time.
 */
public abstract class AbstractIndex extends AbstractProductComponent {

	private final String name;

	public AbstractIndex(String name, String currency) {
		super(currency);
		this.name = name;
	}

	public AbstractIndex(String name) {
		this(name, null);
	}

	public AbstractIndex() {
		this(null, null);
	}

	public String getName() {
		return name;
	}

	/**
	 * @return The name of this index if it has one, otherwise an empty set. Indices built from
	 * other components override this to collect the names beneath them.
	 */
	@Override
	public Set<String> queryUnderlyings() {
		Set<String> underlyings = new HashSet<String>();
		if(name != null) {
			underlyings.add(name);
		}
		return underlyings;
	}
}
