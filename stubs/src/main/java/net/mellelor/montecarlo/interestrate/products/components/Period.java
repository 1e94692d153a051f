/*
 * Stand-in for the mellelor-lib class net.mellelor.montecarlo.interestrate.products.components.Period, written from its callers in this repository.
 */
package net.mellelor.montecarlo.interestrate.products.components;

import java.util.Set;

import net.mellelor.exception.CalculationException;
import net.mellelor.montecarlo.interestrate.LIBORModelMonteCarloSimulationInterface;
import net.mellelor.stochastic.RandomVariable;

/**
 * A coupon period: notional × (index at the fixing date × day count fraction), plus the notional if
 * it is a notional flow, paid at the payment date.
 */
public class Period extends AbstractProductComponent {

	private final double					fixingDate;
	private final double					paymentDate;
	private final Notional					notional;
	private final AbstractProductComponent	index;
	private final double					daycountFraction;
	private final boolean					couponFlow;
	private final boolean					notionalFlow;
	private final boolean					payer;

	/**
	 * @param periodStart Start of the accrual period.
	 * @param periodEnd End of the accrual period.
	 * @param fixingDate Time at which the index is fixed.
	 * @param paymentDate Payment time.
	 * @param notional The notional.
	 * @param index The coupon index.
	 * @param daycountFraction The day count fraction of the period.
	 * @param couponFlow If true, the coupon is paid.
	 * @param notionalFlow If true, the notional is paid.
	 * @param payer If true, the amount is paid (counts negative).
	 * @param isExcludeAccruedInterest Kept for the callers, which pass false: the full coupon is valued.
	 */
	public Period(double periodStart, double periodEnd, double fixingDate, double paymentDate, Notional notional, AbstractProductComponent index, double daycountFraction, boolean couponFlow, boolean notionalFlow, boolean payer, boolean isExcludeAccruedInterest) {
		super(notional.getCurrency());
		this.fixingDate = fixingDate;
		this.paymentDate = paymentDate;
		this.notional = notional;
		this.index = index;
		this.daycountFraction = daycountFraction;
		this.couponFlow = couponFlow;
		this.notionalFlow = notionalFlow;
		this.payer = payer;
	}

	@Override
	public RandomVariable getValue(double evaluationTime, LIBORModelMonteCarloSimulationInterface model) throws CalculationException {
		if(paymentDate < evaluationTime) {
			return new RandomVariable(0.0);
		}
		RandomVariable amount = new RandomVariable(notionalFlow ? 1.0 : 0.0);
		if(couponFlow) {
			amount = amount.add(index.getValue(fixingDate, model).mult(daycountFraction));
		}
		amount = amount.mult(payer ? -notional.getNotional() : notional.getNotional());
		return amount.mult(model.getNumeraire(evaluationTime)).div(model.getNumeraire(paymentDate));
	}

	@Override
	public Set<String> queryUnderlyings() {
		return index.queryUnderlyings();
	}
}
