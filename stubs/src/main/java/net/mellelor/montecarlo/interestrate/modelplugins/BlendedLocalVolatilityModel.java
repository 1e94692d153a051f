/*
 * Stand-in for the mellelor-lib class net.mellelor.montecarlo.interestrate.modelplugins.BlendedLocalVolatilityModel, written from its callers in this repository.
 */
package net.mellelor.montecarlo.interestrate.modelplugins;

import net.mellelor.marketdata.model.curves.ForwardCurveInterface;
import net.mellelor.stochastic.RandomVariable;

/**
 * Absolute (normal) factor loadings blended between normal and lognormal: the loading of LIBOR i is
 * (alpha L_i(0) + (1 - alpha) L_i(t)) times the lognormal loading of the wrapped model, with L_i(0)
 * from the forward curve.
 */
public class BlendedLocalVolatilityModel extends AbstractLIBORCovarianceModelParametric {

	private final AbstractLIBORCovarianceModelParametric	covarianceModel;
	private final ForwardCurveInterface						forwardCurve;
	private final double									displacement;
	private final boolean									isCalibrateable;

	private final double[]									initialLIBORs;

	/**
	 * @param covarianceModel The wrapped (lognormal) covariance model.
	 * @param forwardCurve The forward curve giving L_i(0) (evaluated without an analytic model).
	 * @param displacement The blending alpha (1 normal, 0 lognormal).
	 * @param isCalibrateable If true, alpha is a calibratable parameter (after those of the wrapped model).
	 */
	public BlendedLocalVolatilityModel(AbstractLIBORCovarianceModelParametric covarianceModel, ForwardCurveInterface forwardCurve, double displacement, boolean isCalibrateable) {
		super(covarianceModel.getTimeDiscretization(), covarianceModel.getLiborPeriodDiscretization(), covarianceModel.getNumberOfFactors());
		this.covarianceModel = covarianceModel;
		this.forwardCurve = forwardCurve;
		this.displacement = displacement;
		this.isCalibrateable = isCalibrateable;

		initialLIBORs = new double[getLiborPeriodDiscretization().getNumberOfTimeSteps()];
		for(int i=0; i<initialLIBORs.length; i++) {
			initialLIBORs[i] = forwardCurve.getForward(null, getLiborPeriodDiscretization().getTime(i), getLiborPeriodDiscretization().getTimeStep(i));
		}
	}

	@Override
	public RandomVariable[] getFactorLoading(int timeIndex, int component, RandomVariable[] realizationAtTimeIndex) {
		RandomVariable libor = realizationAtTimeIndex[component];
		RandomVariable[] factorLoading = covarianceModel.getFactorLoading(timeIndex, component, realizationAtTimeIndex);
		for(int factor=0; factor<factorLoading.length; factor++) {
			RandomVariable lognormalLoading = factorLoading[factor];
			double[] values = new double[Math.max(libor.size(), lognormalLoading.size())];
			for(int path=0; path<values.length; path++) {
				values[path] = (displacement * initialLIBORs[component] + (1.0 - displacement) * libor.get(path)) * lognormalLoading.get(path);
			}
			factorLoading[factor] = values.length == 1 ? new RandomVariable(values[0]) : new RandomVariable(values);
		}
		return factorLoading;
	}

	@Override
	public double[] getParameter() {
		double[] parameters = covarianceModel.getParameter();
		if(isCalibrateable) {
			parameters = java.util.Arrays.copyOf(parameters, parameters.length + 1);
			parameters[parameters.length-1] = displacement;
		}
		return parameters;
	}

	@Override
	public AbstractLIBORCovarianceModelParametric getCloneWithModifiedParameters(double[] parameters) {
		int numberOfCovarianceParameters = covarianceModel.getParameter().length;
		return new BlendedLocalVolatilityModel(
				covarianceModel.getCloneWithModifiedParameters(java.util.Arrays.copyOf(parameters, numberOfCovarianceParameters)),
				forwardCurve,
				isCalibrateable ? parameters[numberOfCovarianceParameters] : displacement,
				isCalibrateable);
	}
}
