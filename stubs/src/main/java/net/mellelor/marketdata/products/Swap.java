/*
 * Stand-in for the mellelor-lib class net.mellelor.marketdata.products.Swap, written from its callers in this repository.
 */
package net.mellelor.marketdata.products;

import net.mellelor.exception.CalculationException;
import net.mellelor.marketdata.model.curves.DiscountCurveInterface;
import net.mellelor.marketdata.model.curves.ForwardCurveInterface;
import net.mellelor.time.TimeDiscretization;

/**
 * Swap helpers.
 */
public class Swap {

	private Swap() {
	}

	/**
	 * The par rate sum_i F_i d_i P(T_{i+1}) / sum_j d_j P(T_{j+1}) with the forwards
	 * F_i = forwardCurve.getForward(null, T_i, d_i) of the float periods. Without a discount curve,
	 * P is implied by the forwards of each tenor: P(T_0) = 1, P(T_{i+1}) = P(T_i)/(1 + F_i d_i).
	 *
	 * @param fixTenor The tenor of the fixed leg.
	 * @param floatTenor The tenor of the float leg.
	 * @param forwardCurve The forward curve (evaluated without a model).
	 * @param discountCurve The discount curve, may be null.
	 * @return The forward swap rate.
	 * @throws CalculationException Not thrown by this implementation.
	 */
	public static double getForwardSwapRate(TimeDiscretization fixTenor, TimeDiscretization floatTenor, ForwardCurveInterface forwardCurve, DiscountCurveInterface discountCurve) throws CalculationException {
		double floatLeg = 0.0;
		double[] floatDiscountFactors = getDiscountFactors(floatTenor, forwardCurve, discountCurve);
		for(int i=0; i<floatTenor.getNumberOfTimeSteps(); i++) {
			double periodLength = floatTenor.getTimeStep(i);
			floatLeg += forwardCurve.getForward(null, floatTenor.getTime(i), periodLength) * periodLength * floatDiscountFactors[i+1];
		}
		double annuity = 0.0;
		double[] fixDiscountFactors = getDiscountFactors(fixTenor, forwardCurve, discountCurve);
		for(int j=0; j<fixTenor.getNumberOfTimeSteps(); j++) {
			annuity += fixTenor.getTimeStep(j) * fixDiscountFactors[j+1];
		}
		return floatLeg / annuity;
	}

	private static double[] getDiscountFactors(TimeDiscretization tenor, ForwardCurveInterface forwardCurve, DiscountCurveInterface discountCurve) {
		double[] discountFactors = new double[tenor.getNumberOfTimes()];
		for(int i=0; i<discountFactors.length; i++) {
			if(discountCurve != null) {
				discountFactors[i] = discountCurve.getDiscountFactor(tenor.getTime(i));
			}
			else if(i == 0) {
				discountFactors[i] = 1.0;
			}
			else {
				double periodLength = tenor.getTimeStep(i-1);
				discountFactors[i] = discountFactors[i-1] / (1.0 + forwardCurve.getForward(null, tenor.getTime(i-1), periodLength) * periodLength);
			}
		}
		return discountFactors;
	}
}
