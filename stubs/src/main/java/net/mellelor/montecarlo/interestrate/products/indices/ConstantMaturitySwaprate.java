/*
 * Stand-in for the mellelor-lib class net.mellelor.montecarlo.interestrate.products.indices.ConstantMaturitySwaprate, written from its callers in this repository.
 */
package net.mellelor.montecarlo.interestrate.products.indices;

import net.mellelor.exception.CalculationException;
import net.mellelor.montecarlo.interestrate.LIBORModelMonteCarloSimulationInterface;
import net.mellelor.stochastic.RandomVariable;

/**
 * The par swap rate of a swap of given maturity starting at the fixing time (evaluation time
 * plus offset): (1 - P(τ,τ+maturity)) / Σ δ P(τ,τ+kδ), with the bond prices
 * P(τ,T) = 1 / (1 + L(τ;τ,T) (T-τ)) from the simulated LIBORs.
 */
public class ConstantMaturitySwaprate extends AbstractIndex {

	private final double	fixingOffset;
	private final double	maturity;
	private final double	periodLength;

	/**
	 * @param name The name of the float index (e.g. "EURIBOR").
	 * @param currency The currency.
	 * @param fixingOffset Added to the evaluation time to give the fixing time.
	 * @param maturity The swap maturity in years.
	 * @param periodLength The length of the fixed periods.
	 */
	public ConstantMaturitySwaprate(String name, String currency, double fixingOffset, double maturity, double periodLength) {
		super(name, currency);
		this.fixingOffset = fixingOffset;
		this.maturity = maturity;
		this.periodLength = periodLength;
	}

	@Override
	public RandomVariable getValue(double evaluationTime, LIBORModelMonteCarloSimulationInterface model) throws CalculationException {
		double fixingTime = evaluationTime + fixingOffset;
		int numberOfPeriods = (int)Math.round(maturity / periodLength);
		RandomVariable annuity = new RandomVariable(0.0);
		RandomVariable bondPrice = new RandomVariable(1.0);
		for(int k=1; k<=numberOfPeriods; k++) {
			double periodEnd = fixingTime + k * periodLength;
			bondPrice = model.getLIBOR(fixingTime, fixingTime, periodEnd).mult(periodEnd - fixingTime).add(1.0).apply(x -> 1.0 / x);
			annuity = annuity.add(bondPrice.mult(periodLength));
		}
		return bondPrice.mult(-1.0).add(1.0).div(annuity);
	}
}
