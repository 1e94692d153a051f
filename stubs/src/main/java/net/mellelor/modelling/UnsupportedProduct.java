/*
 * Stand-in for the mellelor-lib class net.mellelor.modelling.UnsupportedProduct, written from its callers in this repository.
 */
package net.mellelor.modelling;

import net.mellelor.marketdata.model.AnalyticModelInterface;
import net.mellelor.marketdata.products.AnalyticProductInterface;

/**
 * A placeholder for a product that cannot be valued analytically: valuation throws the given exception.
 */
public class UnsupportedProduct implements AnalyticProductInterface {

	private final Exception exception;

	/**
	 * @param exception The exception thrown on valuation (wrapped in a RuntimeException if it is checked).
	 */
	public UnsupportedProduct(Exception exception) {
		this.exception = exception;
	}

	@Override
	public double getValue(double evaluationTime, AnalyticModelInterface model) {
		if(exception instanceof RuntimeException) {
			throw (RuntimeException)exception;
		}
		throw new RuntimeException(exception);
	}
}
