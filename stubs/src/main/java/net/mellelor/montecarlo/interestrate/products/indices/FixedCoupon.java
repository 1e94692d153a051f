/*
 * Stand-in for the mellelor-lib class net.mellelor.montecarlo.interestrate.products.indices.FixedCoupon, written from its callers in this repository.
 */
package net.mellelor.montecarlo.interestrate.products.indices;

import net.mellelor.montecarlo.interestrate.LIBORModelMonteCarloSimulationInterface;
import net.mellelor.stochastic.RandomVariable;

/**
 * A constant coupon (rate).
 */
public class FixedCoupon extends AbstractIndex {

	private final RandomVariable coupon;

	public FixedCoupon(double coupon) {
		this.coupon = new RandomVariable(coupon);
	}

	public RandomVariable getCoupon() {
		return coupon;
	}

	/**
	 * @return The coupon; the model is not used and may be null.
	 */
	@Override
	public RandomVariable getValue(double evaluationTime, LIBORModelMonteCarloSimulationInterface model) {
		return coupon;
	}
}
