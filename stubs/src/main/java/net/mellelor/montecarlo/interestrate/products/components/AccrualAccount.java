/*
 * Stand-in for the mellelor-lib class net.mellelor.montecarlo.interestrate.products.components.AccrualAccount, written from its callers in this repository.
 */
package net.mellelor.montecarlo.interestrate.products.components;

import java.util.Set;

import net.mellelor.exception.CalculationException;
import net.mellelor.montecarlo.interestrate.LIBORModelMonteCarloSimulationInterface;
import net.mellelor.montecarlo.interestrate.products.indices.AbstractIndex;
import net.mellelor.stochastic.RandomVariable;

/**
 * The level of an account that accrues at a short rate: up to time 0 it is read from the past
 * fixings; after 0 the level at 0 grows by (1 + rate × step) over steps of the accrual period,
 * the rate fixed at the start of each step.
 */
public class AccrualAccount extends AbstractProductComponent {

	private final AbstractIndex	pastFixings;
	private final AbstractIndex	accrualIndex;
	private final double		accrualPeriod;

	/**
	 * @param currency The currency.
	 * @param pastFixings The level of the account up to time 0.
	 * @param accrualIndex The rate at which the account accrues after time 0.
	 * @param accrualPeriod The length of an accrual step.
	 */
	public AccrualAccount(String currency, AbstractIndex pastFixings, AbstractIndex accrualIndex, double accrualPeriod) {
		super(currency);
		this.pastFixings = pastFixings;
		this.accrualIndex = accrualIndex;
		this.accrualPeriod = accrualPeriod;
	}

	@Override
	public RandomVariable getValue(double evaluationTime, LIBORModelMonteCarloSimulationInterface model) throws CalculationException {
		if(evaluationTime <= 0) {
			return pastFixings.getValue(evaluationTime, model);
		}
		RandomVariable level = pastFixings.getValue(0.0, model);
		for(int step = 0; step * accrualPeriod < evaluationTime; step++) {
			double stepStart = step * accrualPeriod;
			double stepLength = Math.min(accrualPeriod, evaluationTime - stepStart);
			level = level.mult(accrualIndex.getValue(stepStart, model).mult(stepLength).add(1.0));
		}
		return level;
	}

	@Override
	public Set<String> queryUnderlyings() {
		Set<String> underlyings = pastFixings.queryUnderlyings();
		underlyings.addAll(accrualIndex.queryUnderlyings());
		return underlyings;
	}
}
