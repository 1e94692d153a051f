/*
 * Stand-in for the mellelor-lib class net.mellelor.montecarlo.interestrate.products.Portfolio, written from its callers in this repository.
 */
package net.mellelor.montecarlo.interestrate.products;

import net.mellelor.exception.CalculationException;
import net.mellelor.montecarlo.interestrate.LIBORModelMonteCarloSimulationInterface;
import net.mellelor.stochastic.RandomVariable;

/**
 * A weighted sum of products.
 */
public class Portfolio extends AbstractLIBORMonteCarloProduct {

	private final AbstractLIBORMonteCarloProduct[]	products;
	private final double[]							weights;

	/**
	 * @param currency The currency (may be null: then that of the first product).
	 * @param products The products.
	 * @param weights The weights, one per product.
	 */
	public Portfolio(String currency, AbstractLIBORMonteCarloProduct[] products, double[] weights) {
		super(currency != null ? currency : products[0].getCurrency());
		this.products = products;
		this.weights = weights;
	}

	public Portfolio(AbstractLIBORMonteCarloProduct[] products, double[] weights) {
		this(null, products, weights);
	}

	/**
	 * @param product The single product (kept at index 0 of getProducts()).
	 * @param weight Its weight.
	 */
	public Portfolio(AbstractLIBORMonteCarloProduct product, double weight) {
		this(new AbstractLIBORMonteCarloProduct[] { product }, new double[] { weight });
	}

	public AbstractLIBORMonteCarloProduct[] getProducts() {
		return products;
	}

	@Override
	public RandomVariable getValue(double evaluationTime, LIBORModelMonteCarloSimulationInterface model) throws CalculationException {
		RandomVariable value = new RandomVariable(0.0);
		for(int i=0; i<products.length; i++) {
			value = value.add(products[i].getValue(evaluationTime, model).mult(weights[i]));
		}
		return value;
	}
}
