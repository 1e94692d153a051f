/*
 * Stand-in for the mellelor-lib interface net.mellelor.marketdata.model.curves.ForwardCurveInterface, written from its callers in this repository.
 */
package net.mellelor.marketdata.model.curves;

import net.mellelor.marketdata.model.AnalyticModelInterface;

/**
 * A forward curve: the forward rate of the index fixing at a time.
 */
public interface ForwardCurveInterface extends CurveInterface {

	/**
	 * @param model The model (provides curves this curve depends on, may be null for self-contained curves).
	 * @param fixingTime The fixing time.
	 * @return The forward of the curve's own index period.
	 */
	double getForward(AnalyticModelInterface model, double fixingTime);

	/**
	 * @param model The model (provides curves this curve depends on, may be null for self-contained curves).
	 * @param fixingTime The fixing time.
	 * @param paymentOffset The length of the forward's period as a year fraction.
	 * @return The forward rate for the period from fixingTime to fixingTime + paymentOffset.
	 */
	double getForward(AnalyticModelInterface model, double fixingTime, double paymentOffset);

	@Override
	default double getValue(AnalyticModelInterface model, double time) {
		return getForward(model, time);
	}
}
