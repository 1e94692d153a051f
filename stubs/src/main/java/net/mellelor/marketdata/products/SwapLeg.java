/*
 * Stand-in for the mellelor-lib class net.mellelor.marketdata.products.SwapLeg, written from its callers in this repository.
 */
package net.mellelor.marketdata.products;

import net.mellelor.marketdata.model.AnalyticModelInterface;
import net.mellelor.marketdata.model.curves.DiscountCurveInterface;
import net.mellelor.marketdata.model.curves.ForwardCurveInterface;
import net.mellelor.time.ScheduleInterface;

/**
 * A swap leg on unit notional: per period (forward + spread) times the period length, paid at the
 * payment time; optionally the notional is paid at period start and received at payment.
 */
public class SwapLeg extends AbstractAnalyticProduct {

	private final ScheduleInterface	legSchedule;
	private final String			forwardCurveName;
	private final double			spread;
	private final String			discountCurveName;
	private final boolean			isNotionalExchanged;

	/**
	 * @param legSchedule The schedule.
	 * @param forwardCurveName The name of the forward curve, or null for a leg paying only the spread.
	 * @param spread The spread (or fixed rate).
	 * @param discountCurveName The name of the discount curve.
	 * @param isNotionalExchanged If true, each period pays -1 at its start and +1 at its payment.
	 */
	public SwapLeg(ScheduleInterface legSchedule, String forwardCurveName, double spread, String discountCurveName, boolean isNotionalExchanged) {
		this.legSchedule = legSchedule;
		this.forwardCurveName = forwardCurveName;
		this.spread = spread;
		this.discountCurveName = discountCurveName;
		this.isNotionalExchanged = isNotionalExchanged;
	}

	@Override
	public double getValue(double evaluationTime, AnalyticModelInterface model) {
		DiscountCurveInterface discountCurve = getDiscountCurve(model, discountCurveName);
		ForwardCurveInterface forwardCurve = forwardCurveName != null ? getForwardCurve(model, forwardCurveName) : null;

		double value = 0.0;
		for(int i=0; i<legSchedule.getNumberOfPeriods(); i++) {
			double paymentTime = legSchedule.getPayment(i);
			if(paymentTime < evaluationTime) {
				continue;
			}
			double periodStart = legSchedule.getPeriodStart(i);
			double forward = forwardCurve != null ? forwardCurve.getForward(model, legSchedule.getFixing(i), legSchedule.getPeriodEnd(i) - periodStart) : 0.0;
			double discountFactor = discountCurve.getDiscountFactor(model, paymentTime);
			value += (forward + spread) * legSchedule.getPeriodLength(i) * discountFactor;
			if(isNotionalExchanged) {
				value += discountFactor;
				if(periodStart >= evaluationTime) {
					value -= discountCurve.getDiscountFactor(model, periodStart);
				}
			}
		}
		return value / discountCurve.getDiscountFactor(model, evaluationTime);
	}
}
