/*
 * Stand-in for the mellelor-lib class net.mellelor.montecarlo.interestrate.LIBORMarketModel, written from its callers in this repository.
 */
package net.mellelor.montecarlo.interestrate;

import java.util.Calendar;
import java.util.Map;

import org.apache.commons.math3.exception.MathIllegalStateException;
import org.apache.commons.math3.fitting.leastsquares.LeastSquaresBuilder;
import org.apache.commons.math3.fitting.leastsquares.LeastSquaresProblem;
import org.apache.commons.math3.fitting.leastsquares.LevenbergMarquardtOptimizer;

import net.mellelor.exception.CalculationException;
import net.mellelor.marketdata.model.AnalyticModelInterface;
import net.mellelor.marketdata.model.curves.DiscountCurveInterface;
import net.mellelor.marketdata.model.curves.ForwardCurveInterface;
import net.mellelor.montecarlo.interestrate.modelplugins.AbstractLIBORCovarianceModel;
import net.mellelor.montecarlo.interestrate.modelplugins.AbstractLIBORCovarianceModelParametric;
import net.mellelor.montecarlo.interestrate.products.AbstractLIBORMonteCarloProduct;
import net.mellelor.montecarlo.interestrate.products.SwaptionAnalyticApproximation;
import net.mellelor.stochastic.RandomVariable;
import net.mellelor.time.TimeDiscretization;

/**
 * LIBOR market model under the spot measure: LIBOR L_i of the tenor period [T_i, T_{i+1}] starts
 * from the forward curve and moves, until it fixes at T_i, with the drift
 * F_i . sum_{j=m(t)}^{i} delta_j F_j / (1 + delta_j L_j) (F the absolute factor loadings, m(t) the
 * first LIBOR not fixed at t), in log (lognormal) or in level (normal), capped at liborCap.
 */
public class LIBORMarketModel implements LIBORMarketModelInterface {

	/** The state variable: the LIBOR (NORMAL) or its logarithm (LOGNORMAL). */
	public enum StateSpace { NORMAL, LOGNORMAL }

	/** The measure of the simulation (the spot measure with rolling numeraire). */
	public enum Measure { SPOT }

	/**
	 * A product with a target value and a weight for the calibration.
	 */
	public static class CalibrationItem {
		private final AbstractLIBORMonteCarloProduct	calibrationProduct;
		private final double							calibrationTargetValue;
		private final double							calibrationWeight;

		/**
		 * @param calibrationProduct The product (the calibration values a SwaptionAnalyticApproximation on the model directly).
		 * @param calibrationTargetValue The target value.
		 * @param calibrationWeight The weight of the squared error.
		 */
		public CalibrationItem(AbstractLIBORMonteCarloProduct calibrationProduct, double calibrationTargetValue, double calibrationWeight) {
			this.calibrationProduct = calibrationProduct;
			this.calibrationTargetValue = calibrationTargetValue;
			this.calibrationWeight = calibrationWeight;
		}
	}

	private static final double FINITE_DIFFERENCE_STEP = 1E-6;

	private final TimeDiscretization				liborPeriodDiscretization;
	private final AnalyticModelInterface			analyticModel;
	private final ForwardCurveInterface				forwardCurve;
	private final DiscountCurveInterface			discountCurve;
	private final AbstractLIBORCovarianceModel		covarianceModel;
	private final StateSpace						stateSpace;
	private final double							liborCap;
	private final double[]							initialLIBORs;

	/** Integrated covariance [timeIndex][i][j] from 0 to t_timeIndex, created when first needed. */
	private double[][][]							integratedLIBORCovariance;

	/**
	 * @param liborPeriodDiscretization The tenor T_0, ..., T_n.
	 * @param analyticModel The analytic model the forward curve is evaluated on.
	 * @param forwardCurve The forward curve: L_i(0) = forwardCurve.getForward(analyticModel, T_i, T_{i+1} - T_i).
	 * @param discountCurve A discount curve the simulation adjusts the numeraire to (may be null).
	 * @param covarianceModel The covariance model.
	 * @param calibrationItems Calibration items: if given and the covariance model is parametric, its parameters are calibrated.
	 * @param properties "stateSpace" (StateSpace name, default LOGNORMAL), "measure" (Measure name, default SPOT), "liborCap" (Double, default none).
	 * @throws CalculationException Thrown if the initial LIBORs do not fit the state space or the calibration fails.
	 */
	public LIBORMarketModel(TimeDiscretization liborPeriodDiscretization, AnalyticModelInterface analyticModel, ForwardCurveInterface forwardCurve,
			DiscountCurveInterface discountCurve, AbstractLIBORCovarianceModel covarianceModel, CalibrationItem[] calibrationItems,
			Map<String, Object> properties) throws CalculationException {
		this.liborPeriodDiscretization = liborPeriodDiscretization;
		this.analyticModel = analyticModel;
		this.forwardCurve = forwardCurve;
		this.discountCurve = discountCurve;
		this.stateSpace = StateSpace.valueOf((String)properties.getOrDefault("stateSpace", StateSpace.LOGNORMAL.name()));
		// Only the spot measure exists: another name throws IllegalArgumentException
		Measure.valueOf((String)properties.getOrDefault("measure", Measure.SPOT.name()));
		this.liborCap = ((Number)properties.getOrDefault("liborCap", Double.POSITIVE_INFINITY)).doubleValue();

		initialLIBORs = new double[liborPeriodDiscretization.getNumberOfTimeSteps()];
		for(int i=0; i<initialLIBORs.length; i++) {
			initialLIBORs[i] = forwardCurve.getForward(analyticModel, liborPeriodDiscretization.getTime(i), liborPeriodDiscretization.getTimeStep(i));
			if(stateSpace == StateSpace.LOGNORMAL && !(initialLIBORs[i] > 0)) {
				throw new CalculationException("Initial LIBOR " + initialLIBORs[i] + " at " + liborPeriodDiscretization.getTime(i) + " is not positive: no lognormal model.");
			}
		}

		if(calibrationItems != null && calibrationItems.length > 0 && covarianceModel instanceof AbstractLIBORCovarianceModelParametric
				&& ((AbstractLIBORCovarianceModelParametric)covarianceModel).getParameter().length > 0) {
			this.covarianceModel = getCovarianceModelCalibrated((AbstractLIBORCovarianceModelParametric)covarianceModel, calibrationItems);
		}
		else {
			this.covarianceModel = covarianceModel;
		}
	}

	private LIBORMarketModel(LIBORMarketModel model, AbstractLIBORCovarianceModel covarianceModel) {
		this.liborPeriodDiscretization = model.liborPeriodDiscretization;
		this.analyticModel = model.analyticModel;
		this.forwardCurve = model.forwardCurve;
		this.discountCurve = model.discountCurve;
		this.stateSpace = model.stateSpace;
		this.liborCap = model.liborCap;
		this.initialLIBORs = model.initialLIBORs;
		this.covarianceModel = covarianceModel;
	}

	/**
	 * Minimises sum_i weight_i (value_i - target_i)^2 over the parameters (Levenberg-Marquardt, forward
	 * difference Jacobian); the products are valued analytically on candidate models.
	 */
	private AbstractLIBORCovarianceModelParametric getCovarianceModelCalibrated(final AbstractLIBORCovarianceModelParametric covarianceModelParametric,
			final CalibrationItem[] calibrationItems) throws CalculationException {
		for(CalibrationItem calibrationItem : calibrationItems) {
			if(!(calibrationItem.calibrationProduct instanceof SwaptionAnalyticApproximation)) {
				throw new CalculationException("Calibration product " + calibrationItem.calibrationProduct.getClass().getSimpleName() + " not supported.");
			}
		}
		final double[] initialParameters = covarianceModelParametric.getParameter();
		LeastSquaresProblem problem = new LeastSquaresBuilder()
				.start(initialParameters)
				.target(new double[calibrationItems.length])
				.model(
						parameters -> getCalibrationErrors(covarianceModelParametric, parameters, calibrationItems),
						parameters -> {
							double[] errors = getCalibrationErrors(covarianceModelParametric, parameters, calibrationItems);
							double[][] jacobian = new double[errors.length][parameters.length];
							for(int parameterIndex=0; parameterIndex<parameters.length; parameterIndex++) {
								double[] parametersShifted = parameters.clone();
								double shift = FINITE_DIFFERENCE_STEP * Math.max(1.0, Math.abs(parameters[parameterIndex]));
								parametersShifted[parameterIndex] += shift;
								double[] errorsShifted = getCalibrationErrors(covarianceModelParametric, parametersShifted, calibrationItems);
								for(int i=0; i<errors.length; i++) {
									jacobian[i][parameterIndex] = (errorsShifted[i] - errors[i]) / shift;
								}
							}
							return jacobian;
						})
				.maxEvaluations(1000)
				.maxIterations(1000)
				.build();
		try {
			double[] parameters = new LevenbergMarquardtOptimizer().optimize(problem).getPoint().toArray();
			return covarianceModelParametric.getCloneWithModifiedParameters(parameters);
		}
		catch(MathIllegalStateException e) {
			throw new CalculationException("Calibration of the LIBOR market model failed.", e);
		}
	}

	private double[] getCalibrationErrors(AbstractLIBORCovarianceModelParametric covarianceModelParametric, double[] parameters, CalibrationItem[] calibrationItems) {
		LIBORMarketModel model = new LIBORMarketModel(this, covarianceModelParametric.getCloneWithModifiedParameters(parameters));
		double[] errors = new double[calibrationItems.length];
		for(int i=0; i<calibrationItems.length; i++) {
			double value = ((SwaptionAnalyticApproximation)calibrationItems[i].calibrationProduct).getAnalyticValue(model);
			errors[i] = Math.sqrt(calibrationItems[i].calibrationWeight) * (value - calibrationItems[i].calibrationTargetValue);
		}
		return errors;
	}

	@Override
	public AbstractLIBORCovarianceModel getCovarianceModel() {
		return covarianceModel;
	}

	@Override
	public TimeDiscretization getLiborPeriodDiscretization() {
		return liborPeriodDiscretization;
	}

	@Override
	public AnalyticModelInterface getAnalyticModel() {
		return analyticModel;
	}

	@Override
	public Calendar getReferenceDate() {
		return forwardCurve.getReferenceDate();
	}

	@Override
	public DiscountCurveInterface getDiscountCurve() {
		return discountCurve;
	}

	@Override
	public double[] getInitialLIBORs() {
		return initialLIBORs.clone();
	}

	@Override
	public double[] getInitialState() {
		double[] initialState = initialLIBORs.clone();
		if(stateSpace == StateSpace.LOGNORMAL) {
			for(int i=0; i<initialState.length; i++) {
				initialState[i] = Math.log(initialState[i]);
			}
		}
		return initialState;
	}

	@Override
	public RandomVariable[][] getFactorLoadings(int timeIndex, RandomVariable[] realizationAtTimeIndex) {
		double time = covarianceModel.getTimeDiscretization().getTime(timeIndex);
		RandomVariable[][] factorLoadings = new RandomVariable[initialLIBORs.length][];
		for(int component=0; component<factorLoadings.length; component++) {
			if(liborPeriodDiscretization.getTime(component) > time) {
				factorLoadings[component] = covarianceModel.getFactorLoading(timeIndex, component, realizationAtTimeIndex);
			}
		}
		return factorLoadings;
	}

	@Override
	public double[][] getDrift(int timeIndex, RandomVariable[] realizationAtTimeIndex, RandomVariable[][] factorLoadings) {
		int numberOfComponents = factorLoadings.length;
		int numberOfFactors = covarianceModel.getNumberOfFactors();
		int numberOfPaths = 1;
		for(RandomVariable libor : realizationAtTimeIndex) {
			numberOfPaths = Math.max(numberOfPaths, libor.size());
		}

		double[][] drift = new double[numberOfComponents][];
		for(int component=0; component<numberOfComponents; component++) {
			if(factorLoadings[component] != null) {
				drift[component] = new double[numberOfPaths];
			}
		}
		double[] sum = new double[numberOfFactors];
		for(int path=0; path<numberOfPaths; path++) {
			java.util.Arrays.fill(sum, 0.0);
			for(int component=0; component<numberOfComponents; component++) {
				if(factorLoadings[component] == null) {
					continue;
				}
				double libor = realizationAtTimeIndex[component].get(path);
				double periodLength = liborPeriodDiscretization.getTimeStep(component);
				double weight = periodLength * (stateSpace == StateSpace.LOGNORMAL ? libor : 1.0) / (1.0 + periodLength * libor);
				double driftOfComponent = 0.0;
				double squaredNorm = 0.0;
				for(int factor=0; factor<numberOfFactors; factor++) {
					double loading = factorLoadings[component][factor].get(path);
					sum[factor] += weight * loading;
					driftOfComponent += loading * sum[factor];
					squaredNorm += loading * loading;
				}
				drift[component][path] = stateSpace == StateSpace.LOGNORMAL ? driftOfComponent - 0.5 * squaredNorm : driftOfComponent;
			}
		}
		return drift;
	}

	@Override
	public double[] applyStateSpaceTransform(int component, double[] state) {
		double[] libor = new double[state.length];
		if(stateSpace == StateSpace.LOGNORMAL) {
			for(int path=0; path<state.length; path++) {
				libor[path] = Math.min(Math.exp(state[path]), liborCap);
			}
		}
		else {
			// Keep 1 + delta L positive
			double floor = (1E-4 - 1.0) / liborPeriodDiscretization.getTimeStep(component);
			for(int path=0; path<state.length; path++) {
				libor[path] = Math.min(Math.max(state[path], floor), liborCap);
			}
		}
		return libor;
	}

	@Override
	public double[][] getIntegratedLIBORCovariance(double time) {
		double[][][] integratedCovariance = getIntegratedLIBORCovariance();
		TimeDiscretization timeDiscretization = covarianceModel.getTimeDiscretization();
		int numberOfComponents = initialLIBORs.length;
		int timeIndex = timeDiscretization.getTimeIndexNearestLessOrEqual(time);
		double[][] covariance = new double[numberOfComponents][numberOfComponents];
		if(timeIndex < 0) {
			return covariance;
		}
		if(timeIndex >= timeDiscretization.getNumberOfTimeSteps()) {
			timeIndex = timeDiscretization.getNumberOfTimeSteps();
			time = timeDiscretization.getTime(timeIndex);
		}
		double weight = timeIndex < timeDiscretization.getNumberOfTimeSteps() ? (time - timeDiscretization.getTime(timeIndex)) / timeDiscretization.getTimeStep(timeIndex) : 0.0;
		for(int i=0; i<numberOfComponents; i++) {
			for(int j=0; j<numberOfComponents; j++) {
				covariance[i][j] = integratedCovariance[timeIndex][i][j];
				if(weight > 0) {
					covariance[i][j] += weight * (integratedCovariance[timeIndex+1][i][j] - integratedCovariance[timeIndex][i][j]);
				}
			}
		}
		return covariance;
	}

	private synchronized double[][][] getIntegratedLIBORCovariance() {
		if(integratedLIBORCovariance != null) {
			return integratedLIBORCovariance;
		}
		TimeDiscretization timeDiscretization = covarianceModel.getTimeDiscretization();
		int numberOfComponents = initialLIBORs.length;
		RandomVariable[] realization = new RandomVariable[numberOfComponents];
		for(int i=0; i<numberOfComponents; i++) {
			realization[i] = new RandomVariable(initialLIBORs[i]);
		}
		double[][][] integratedCovariance = new double[timeDiscretization.getNumberOfTimes()][numberOfComponents][numberOfComponents];
		double[][] absoluteLoadings = new double[numberOfComponents][];
		for(int timeIndex=0; timeIndex<timeDiscretization.getNumberOfTimeSteps(); timeIndex++) {
			RandomVariable[][] factorLoadings = getFactorLoadings(timeIndex, realization);
			for(int i=0; i<numberOfComponents; i++) {
				absoluteLoadings[i] = new double[covarianceModel.getNumberOfFactors()];
				for(int factor=0; factorLoadings[i] != null && factor<absoluteLoadings[i].length; factor++) {
					absoluteLoadings[i][factor] = factorLoadings[i][factor].get(0) * (stateSpace == StateSpace.LOGNORMAL ? initialLIBORs[i] : 1.0);
				}
			}
			double timeStep = timeDiscretization.getTimeStep(timeIndex);
			for(int i=0; i<numberOfComponents; i++) {
				for(int j=0; j<=i; j++) {
					double covariance = 0.0;
					for(int factor=0; factor<absoluteLoadings[i].length; factor++) {
						covariance += absoluteLoadings[i][factor] * absoluteLoadings[j][factor];
					}
					integratedCovariance[timeIndex+1][i][j] = integratedCovariance[timeIndex][i][j] + covariance * timeStep;
					integratedCovariance[timeIndex+1][j][i] = integratedCovariance[timeIndex+1][i][j];
				}
			}
		}
		integratedLIBORCovariance = integratedCovariance;
		return integratedLIBORCovariance;
	}

	/**
	 * The bond curve of a state of the model: at time t, P(t;T_{m+1}) = 1/(1 + L_m (T_{m+1} - t)) for
	 * the period [T_m, T_{m+1}) containing t, compounding of the LIBORs over the tenor periods,
	 * log-linear interpolation between these times and constant forward beyond the last tenor time.
	 *
	 * @param tenorTimes The tenor times T_0, ..., T_n.
	 * @param libors The LIBORs L_0, ..., L_{n-1} (fixed ones at their fixing).
	 * @param time The time t of the curve.
	 * @param periodStart The start S.
	 * @param periodEnd The end E.
	 * @return log(P(t;S) / P(t;E)).
	 */
	public static double getLogBondRatio(double[] tenorTimes, double[] libors, double time, double periodStart, double periodEnd) {
		int startIndex = getPeriodIndex(tenorTimes, libors.length, periodStart);
		int endIndex = getPeriodIndex(tenorTimes, libors.length, periodEnd);
		int baseIndex = Math.min(startIndex, endIndex);
		return getLogBondRelative(tenorTimes, libors, time, baseIndex, startIndex, periodStart)
				- getLogBondRelative(tenorTimes, libors, time, baseIndex, endIndex, periodEnd);
	}

	/**
	 * @return The index j of the tenor period [T_j, T_{j+1}) containing the maturity (0 before T_0, n from T_n on).
	 */
	private static int getPeriodIndex(double[] tenorTimes, int numberOfLIBORs, double maturity) {
		int periodIndex = java.util.Arrays.binarySearch(tenorTimes, maturity);
		periodIndex = periodIndex >= 0 ? periodIndex : -periodIndex-2;
		return Math.max(0, Math.min(periodIndex, numberOfLIBORs));
	}

	/**
	 * @return log(P(t;maturity) / P(t;T_baseIndex)) of the curve of getLogBondRatio, where periodIndex is the period of the maturity.
	 */
	private static double getLogBondRelative(double[] tenorTimes, double[] libors, double time, int baseIndex, int periodIndex, double maturity) {
		int numberOfLIBORs = libors.length;
		double logBond = 0.0;
		for(int i=baseIndex; i<periodIndex; i++) {
			logBond -= Math.log(1.0 + (tenorTimes[i+1] - tenorTimes[i]) * libors[i]);
		}
		if(periodIndex == numberOfLIBORs) {
			double periodLength = tenorTimes[numberOfLIBORs] - tenorTimes[numberOfLIBORs-1];
			return logBond - Math.log(1.0 + periodLength * libors[numberOfLIBORs-1]) / periodLength * (maturity - tenorTimes[numberOfLIBORs]);
		}

		double timeLeft = tenorTimes[periodIndex];
		double timeRight = tenorTimes[periodIndex+1];
		if(maturity == timeLeft) {
			return logBond;
		}
		double valueLeft = logBond;
		double valueRight = logBond - Math.log(1.0 + (timeRight - timeLeft) * libors[periodIndex]);
		if(time > timeLeft && time < timeRight) {
			double valueAtTime = valueRight + Math.log(1.0 + libors[periodIndex] * (timeRight - time));
			if(maturity >= time) {
				timeLeft = time;
				valueLeft = valueAtTime;
			}
			else {
				timeRight = time;
				valueRight = valueAtTime;
			}
		}
		return valueLeft + (valueRight - valueLeft) * (maturity - timeLeft) / (timeRight - timeLeft);
	}
}
