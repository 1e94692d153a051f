/*
 * Stand-in for the mellelor-lib class net.mellelor.montecarlo.interestrate.modelplugins.LIBORCovarianceModelFromVolatilityAndCorrelation, written from its callers in this repository.
 */
package net.mellelor.montecarlo.interestrate.modelplugins;

import net.mellelor.stochastic.RandomVariable;
import net.mellelor.time.TimeDiscretization;

/**
 * Lognormal factor loadings f_ik(t) = sigma_i(t) B_ik from a volatility model and a correlation
 * model.
 */
public class LIBORCovarianceModelFromVolatilityAndCorrelation extends AbstractLIBORCovarianceModelParametric {

	private final LIBORVolatilityModel					volatilityModel;
	private final LIBORCorrelationModelExponentialDecay	correlationModel;

	/**
	 * @param timeDiscretization The simulation time discretization.
	 * @param liborPeriodDiscretization The tenor.
	 * @param volatilityModel The volatility model.
	 * @param correlationModel The correlation model (gives the number of factors).
	 */
	public LIBORCovarianceModelFromVolatilityAndCorrelation(TimeDiscretization timeDiscretization, TimeDiscretization liborPeriodDiscretization,
			LIBORVolatilityModel volatilityModel, LIBORCorrelationModelExponentialDecay correlationModel) {
		super(timeDiscretization, liborPeriodDiscretization, correlationModel.getNumberOfFactors());
		this.volatilityModel = volatilityModel;
		this.correlationModel = correlationModel;
	}

	@Override
	public RandomVariable[] getFactorLoading(int timeIndex, int component, RandomVariable[] realizationAtTimeIndex) {
		double volatility = volatilityModel.getVolatility(timeIndex, component);
		RandomVariable[] factorLoading = new RandomVariable[getNumberOfFactors()];
		for(int factor=0; factor<factorLoading.length; factor++) {
			factorLoading[factor] = new RandomVariable(volatility * correlationModel.getFactor(component, factor));
		}
		return factorLoading;
	}

	/**
	 * @return The calibratable parameters of the volatility model followed by those of the correlation model (may be short, e.g. only the decay).
	 */
	@Override
	public double[] getParameter() {
		double[] volatilityParameters = volatilityModel.getParameter();
		double[] correlationParameters = correlationModel.getParameter();
		double[] parameters = new double[volatilityParameters.length + correlationParameters.length];
		System.arraycopy(volatilityParameters, 0, parameters, 0, volatilityParameters.length);
		System.arraycopy(correlationParameters, 0, parameters, volatilityParameters.length, correlationParameters.length);
		return parameters;
	}

	@Override
	public AbstractLIBORCovarianceModelParametric getCloneWithModifiedParameters(double[] parameters) {
		int numberOfVolatilityParameters = volatilityModel.getParameter().length;
		double[] volatilityParameters = java.util.Arrays.copyOfRange(parameters, 0, numberOfVolatilityParameters);
		double[] correlationParameters = java.util.Arrays.copyOfRange(parameters, numberOfVolatilityParameters, parameters.length);
		return new LIBORCovarianceModelFromVolatilityAndCorrelation(getTimeDiscretization(), getLiborPeriodDiscretization(),
				volatilityModel.getCloneWithModifiedParameters(volatilityParameters),
				correlationModel.getCloneWithModifiedParameters(correlationParameters));
	}
}
