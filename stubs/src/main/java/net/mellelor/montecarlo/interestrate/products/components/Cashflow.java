/*
 * Stand-in for the mellelor-lib class net.mellelor.montecarlo.interestrate.products.components.Cashflow, written from its callers in this repository.
 */
package net.mellelor.montecarlo.interestrate.products.components;

import java.util.HashSet;
import java.util.Set;

import net.mellelor.exception.CalculationException;
import net.mellelor.montecarlo.interestrate.LIBORModelMonteCarloSimulationInterface;
import net.mellelor.stochastic.RandomVariable;

/**
 * A fixed amount paid at a fixed time.
 */
public class Cashflow extends AbstractProductComponent {

	private final double	flowAmount;
	private final double	flowTime;
	private final boolean	isPayer;

	/**
	 * @param currency The currency.
	 * @param flowAmount The amount.
	 * @param flowTime The payment time.
	 * @param isPayer If true, the amount is paid (counts negative).
	 */
	public Cashflow(String currency, double flowAmount, double flowTime, boolean isPayer) {
		super(currency);
		this.flowAmount = flowAmount;
		this.flowTime = flowTime;
		this.isPayer = isPayer;
	}

	@Override
	public RandomVariable getValue(double evaluationTime, LIBORModelMonteCarloSimulationInterface model) throws CalculationException {
		if(flowTime < evaluationTime) {
			return new RandomVariable(0.0);
		}
		return model.getNumeraire(evaluationTime).div(model.getNumeraire(flowTime)).mult(isPayer ? -flowAmount : flowAmount);
	}

	@Override
	public Set<String> queryUnderlyings() {
		return new HashSet<String>();
	}
}
