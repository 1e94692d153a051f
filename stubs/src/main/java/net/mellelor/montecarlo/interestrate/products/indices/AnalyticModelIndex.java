/*
 * Stand-in for the mellelor-lib class net.mellelor.montecarlo.interestrate.products.indices.AnalyticModelIndex, written from its callers in this repository.
 */
package net.mellelor.montecarlo.interestrate.products.indices;

import net.mellelor.marketdata.model.curves.CurveInterface;
import net.mellelor.montecarlo.interestrate.LIBORModelMonteCarloSimulationInterface;
import net.mellelor.stochastic.RandomVariable;

/**
 * The value of a curve of the model's analytic model at the evaluation time plus an offset.
 */
public class AnalyticModelIndex extends AbstractIndex {

	private final String	curveName;
	private final double	fixingOffset;

	public AnalyticModelIndex(String name, String curveName, double fixingOffset) {
		super(name);
		this.curveName = curveName;
		this.fixingOffset = fixingOffset;
	}

	/**
	 * @throws IllegalArgumentException Thrown if the analytic model has no curve of that name.
	 */
	@Override
	public RandomVariable getValue(double evaluationTime, LIBORModelMonteCarloSimulationInterface model) {
		CurveInterface curve = model.getAnalyticModel().getCurve(curveName);
		if(curve == null) {
			throw new IllegalArgumentException("Curve " + curveName + " not found in the analytic model.");
		}
		return new RandomVariable(curve.getValue(model.getAnalyticModel(), evaluationTime + fixingOffset));
	}
}
