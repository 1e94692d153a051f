/*
 * Stand-in for the mellelor-lib class net.mellelor.marketdata.products.Portfolio, written from its callers in this repository.
 */
package net.mellelor.marketdata.products;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.mellelor.marketdata.model.AnalyticModelInterface;

/**
 * A weighted sum of analytic products.
 */
public class Portfolio extends AbstractAnalyticProduct {

	private final List<AnalyticProductInterface>	products;
	private final List<Double>						weights;

	/**
	 * @param products The products.
	 * @param weights The weights (one per product).
	 */
	public Portfolio(List<AnalyticProductInterface> products, List<Double> weights) {
		this.products = new ArrayList<AnalyticProductInterface>(products);
		this.weights = new ArrayList<Double>(weights);
	}

	/**
	 * @param products The products, each with weight 1.
	 */
	public Portfolio(List<AnalyticProductInterface> products) {
		this(products, Collections.nCopies(products.size(), 1.0));
	}

	/**
	 * @param product The product.
	 * @param weight Its weight.
	 */
	public Portfolio(AnalyticProductInterface product, double weight) {
		this(Collections.singletonList(product), Collections.singletonList(weight));
	}

	@Override
	public double getValue(double evaluationTime, AnalyticModelInterface model) {
		double value = 0.0;
		for(int i=0; i<products.size(); i++) {
			value += weights.get(i) * products.get(i).getValue(evaluationTime, model);
		}
		return value;
	}
}
