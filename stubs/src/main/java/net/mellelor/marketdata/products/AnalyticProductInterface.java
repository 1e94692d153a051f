/*
 * Stand-in for the mellelor-lib interface net.mellelor.marketdata.products.AnalyticProductInterface, written from its callers in this repository.
 */
package net.mellelor.marketdata.products;

import net.mellelor.marketdata.model.AnalyticModelInterface;

/**
 * A product valued on an analytic model.
 */
public interface AnalyticProductInterface {

	/**
	 * @param evaluationTime The evaluation time (ACT/365 year fraction from the reference date).
	 * @param model The model.
	 * @return The value at evaluationTime of the flows paid at or after it.
	 */
	double getValue(double evaluationTime, AnalyticModelInterface model);
}
