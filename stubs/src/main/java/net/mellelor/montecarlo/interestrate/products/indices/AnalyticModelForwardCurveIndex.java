/*
 * Stand-in for the mellelor-lib class net.mellelor.montecarlo.interestrate.products.indices.AnalyticModelForwardCurveIndex, written from its callers in this repository.
 */
package net.mellelor.montecarlo.interestrate.products.indices;

import net.mellelor.marketdata.model.curves.ForwardCurveInterface;
import net.mellelor.montecarlo.interestrate.LIBORModelMonteCarloSimulationInterface;
import net.mellelor.stochastic.RandomVariable;

/**
 * The forward rate of a forward curve of the model's analytic model, fixed at the evaluation time
 * plus an offset, for a given period length.
 */
public class AnalyticModelForwardCurveIndex extends AbstractIndex {

	private final String	curveName;
	private final double	fixingOffset;
	private final double	periodLength;

	public AnalyticModelForwardCurveIndex(String name, String curveName, double fixingOffset, double periodLength) {
		super(name);
		this.curveName = curveName;
		this.fixingOffset = fixingOffset;
		this.periodLength = periodLength;
	}

	/**
	 * @throws IllegalArgumentException Thrown if the analytic model has no forward curve of that name.
	 */
	@Override
	public RandomVariable getValue(double evaluationTime, LIBORModelMonteCarloSimulationInterface model) {
		ForwardCurveInterface curve = model.getAnalyticModel().getForwardCurve(curveName);
		if(curve == null) {
			throw new IllegalArgumentException("Forward curve " + curveName + " not found in the analytic model.");
		}
		return new RandomVariable(curve.getForward(model.getAnalyticModel(), evaluationTime + fixingOffset, periodLength));
	}
}
