/*
 * Stand-in for the mellelor-lib class net.mellelor.marketdata.products.Cashflow, written from its callers in this repository.
 */
package net.mellelor.marketdata.products;

import net.mellelor.marketdata.model.AnalyticModelInterface;
import net.mellelor.marketdata.model.curves.DiscountCurveInterface;

/**
 * A single cash flow, discounted on a named discount curve.
 */
public class Cashflow extends AbstractAnalyticProduct {

	private final double	flowAmount;
	private final double	flowTime;
	private final boolean	isPayer;
	private final String	discountCurveName;

	/**
	 * @param currency The currency (not used in the valuation).
	 * @param flowAmount The amount.
	 * @param flowTime The payment time.
	 * @param isPayer If true, the flow is paid (counts negative).
	 * @param discountCurveName The name of the discount curve.
	 */
	public Cashflow(String currency, double flowAmount, double flowTime, boolean isPayer, String discountCurveName) {
		this.flowAmount = flowAmount;
		this.flowTime = flowTime;
		this.isPayer = isPayer;
		this.discountCurveName = discountCurveName;
	}

	@Override
	public double getValue(double evaluationTime, AnalyticModelInterface model) {
		DiscountCurveInterface discountCurve = getDiscountCurve(model, discountCurveName);
		if(flowTime < evaluationTime) {
			return 0.0;
		}
		double value = flowAmount * discountCurve.getDiscountFactor(model, flowTime) / discountCurve.getDiscountFactor(model, evaluationTime);
		return isPayer ? -value : value;
	}
}
