/*
 * Stand-in for the mellelor-lib class net.mellelor.marketdata.products.Cap, written from its callers in this repository.
 */
package net.mellelor.marketdata.products;

import org.apache.commons.math3.special.Erf;

import net.mellelor.marketdata.model.AnalyticModelInterface;
import net.mellelor.marketdata.model.curves.DiscountCurveInterface;
import net.mellelor.marketdata.model.curves.ForwardCurveInterface;
import net.mellelor.marketdata.model.volatilities.VolatilitySurfaceInterface;
import net.mellelor.marketdata.model.volatilities.VolatilitySurfaceInterface.QuotingConvention;
import net.mellelor.time.ScheduleInterface;

/**
 * A cap on unit notional: a caplet per period, valued with Black's formula on the forward of the
 * period and the volatility of the named surface at the fixing time and strike.
 */
public class Cap extends AbstractAnalyticProduct {

	private final ScheduleInterface	schedule;
	private final String			forwardCurveName;
	private final double			strike;
	private final boolean			isStrikeMoneyness;
	private final String			discountCurveName;
	private final String			volatilitySurfaceName;
	private final QuotingConvention	quotingConvention;

	/**
	 * @param schedule The schedule of the caplets.
	 * @param forwardCurveName The name of the forward curve.
	 * @param strike The strike, or the offset to the at-the-money rate if isStrikeMoneyness.
	 * @param isStrikeMoneyness If true, the strike is the cap's forward swap rate plus the given strike.
	 * @param discountCurveName The name of the discount curve.
	 * @param volatilitySurfaceName The name of the volatility surface.
	 * @param quotingConvention The convention in which the surface is asked for volatilities; Black's formula needs lognormal ones.
	 */
	public Cap(ScheduleInterface schedule, String forwardCurveName, double strike, boolean isStrikeMoneyness, String discountCurveName, String volatilitySurfaceName, QuotingConvention quotingConvention) {
		this.schedule = schedule;
		this.forwardCurveName = forwardCurveName;
		this.strike = strike;
		this.isStrikeMoneyness = isStrikeMoneyness;
		this.discountCurveName = discountCurveName;
		this.volatilitySurfaceName = volatilitySurfaceName;
		this.quotingConvention = quotingConvention;
	}

	/**
	 * A cap using lognormal volatilities; see the 7-argument constructor.
	 */
	public Cap(ScheduleInterface schedule, String forwardCurveName, double strike, boolean isStrikeMoneyness, String discountCurveName, String volatilitySurfaceName) {
		this(schedule, forwardCurveName, strike, isStrikeMoneyness, discountCurveName, volatilitySurfaceName, QuotingConvention.VOLATILITYLOGNORMAL);
	}

	@Override
	public double getValue(double evaluationTime, AnalyticModelInterface model) {
		ForwardCurveInterface forwardCurve = getForwardCurve(model, forwardCurveName);
		DiscountCurveInterface discountCurve = getDiscountCurve(model, discountCurveName);
		VolatilitySurfaceInterface volatilitySurface = getVolatilitySurface(model, volatilitySurfaceName);

		int numberOfPeriods = schedule.getNumberOfPeriods();
		double[] forwards = new double[numberOfPeriods];
		double[] annuities = new double[numberOfPeriods];
		double floatLeg = 0.0;
		double annuity = 0.0;
		for(int i=0; i<numberOfPeriods; i++) {
			double paymentTime = schedule.getPayment(i);
			if(paymentTime < evaluationTime) {
				continue;
			}
			forwards[i] = forwardCurve.getForward(model, schedule.getFixing(i), schedule.getPeriodEnd(i) - schedule.getPeriodStart(i));
			annuities[i] = schedule.getPeriodLength(i) * discountCurve.getDiscountFactor(model, paymentTime);
			floatLeg += forwards[i] * annuities[i];
			annuity += annuities[i];
		}
		double effectiveStrike = isStrikeMoneyness ? floatLeg / annuity + strike : strike;

		double value = 0.0;
		for(int i=0; i<numberOfPeriods; i++) {
			if(schedule.getPayment(i) < evaluationTime) {
				continue;
			}
			double fixingTime = schedule.getFixing(i);
			double volatility = volatilitySurface.getValue(fixingTime, effectiveStrike, quotingConvention);
			value += annuities[i] * getBlackCallValue(forwards[i], effectiveStrike, volatility, fixingTime - evaluationTime);
		}
		return value / discountCurve.getDiscountFactor(model, evaluationTime);
	}

	/**
	 * Black-76 call on a forward (undiscounted): F N(d1) - K N(d2); F - K for a strike at or below
	 * zero, the intrinsic value max(F - K, 0) at zero time, zero volatility or a forward at or below zero.
	 */
	private static double getBlackCallValue(double forward, double strike, double volatility, double optionMaturity) {
		if(strike <= 0) {
			return forward - strike;
		}
		if(optionMaturity <= 0 || volatility <= 0 || forward <= 0) {
			return Math.max(forward - strike, 0.0);
		}
		double volatilityTimesSqrtMaturity = volatility * Math.sqrt(optionMaturity);
		double d1 = Math.log(forward / strike) / volatilityTimesSqrtMaturity + 0.5 * volatilityTimesSqrtMaturity;
		double d2 = d1 - volatilityTimesSqrtMaturity;
		return forward * getNormalCDF(d1) - strike * getNormalCDF(d2);
	}

	private static double getNormalCDF(double x) {
		return 0.5 * Erf.erfc(-x / Math.sqrt(2.0));
	}
}
