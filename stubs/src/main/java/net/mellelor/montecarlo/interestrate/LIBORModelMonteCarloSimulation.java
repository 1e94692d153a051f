/*
 * Stand-in for the mellelor-lib class net.mellelor.montecarlo.interestrate.LIBORModelMonteCarloSimulation, written from its callers in this repository.
 */
package net.mellelor.montecarlo.interestrate;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.mellelor.exception.CalculationException;
import net.mellelor.marketdata.model.AnalyticModelInterface;
import net.mellelor.marketdata.model.curves.DiscountCurveInterface;
import net.mellelor.montecarlo.process.ProcessEulerScheme;
import net.mellelor.stochastic.RandomVariable;
import net.mellelor.time.TimeDiscretization;

/**
 * Monte Carlo simulation of a LIBOR market model under the spot measure. The paths are simulated
 * once, when first needed, and shared with the clones of getCloneWithModifiedData, together with
 * the computed LIBORs and numeraires (cached per time).
 */
public class LIBORModelMonteCarloSimulation implements LIBORModelMonteCarloSimulationInterface {

	/** The simulated LIBORs and the caches that do not depend on the discount curve. */
	private static class SimulatedPaths {
		private volatile double[][][]					realizations;
		private final Map<List<Double>, RandomVariable>	liborCache = new ConcurrentHashMap<List<Double>, RandomVariable>();
		private final Map<Double, RandomVariable>		numeraireCache = new ConcurrentHashMap<Double, RandomVariable>();
		private final Map<Double, Double>				numeraireInverseAverages = new ConcurrentHashMap<Double, Double>();
	}

	private final LIBORMarketModelInterface		model;
	private final ProcessEulerScheme			process;
	private final DiscountCurveInterface		discountCurve;
	private final SimulatedPaths				simulatedPaths;

	/**
	 * @param model The model (its discount curve, if any, adjusts the numeraire).
	 * @param process The Euler scheme (its Brownian motion gives the time discretization and the paths).
	 */
	public LIBORModelMonteCarloSimulation(LIBORMarketModelInterface model, ProcessEulerScheme process) {
		this(model, process, model.getDiscountCurve(), new SimulatedPaths());
	}

	private LIBORModelMonteCarloSimulation(LIBORMarketModelInterface model, ProcessEulerScheme process, DiscountCurveInterface discountCurve, SimulatedPaths simulatedPaths) {
		this.model = model;
		this.process = process;
		this.discountCurve = discountCurve;
		this.simulatedPaths = simulatedPaths;
	}

	/**
	 * @return The LIBORs [timeIndex][liborIndex][path]; a fixed LIBOR keeps its fixing.
	 */
	private double[][][] getSimulatedLIBORs() throws CalculationException {
		double[][][] libors = simulatedPaths.realizations;
		if(libors != null) {
			return libors;
		}
		synchronized(simulatedPaths) {
			if(simulatedPaths.realizations == null) {
				int numberOfFactors = model.getCovarianceModel().getNumberOfFactors();
				if(numberOfFactors > process.getBrownianMotion().getNumberOfFactors()) {
					throw new CalculationException("The covariance model has " + numberOfFactors + " factors, the Brownian motion only " + process.getBrownianMotion().getNumberOfFactors() + ".");
				}
				simulatedPaths.realizations = process.getProcessValues(model);
			}
			return simulatedPaths.realizations;
		}
	}

	@Override
	public RandomVariable getLIBOR(double time, double periodStart, double periodEnd) throws CalculationException {
		TimeDiscretization timeDiscretization = getTimeDiscretization();
		final double timeClamped = Math.min(Math.max(time, 0.0), timeDiscretization.getTime(timeDiscretization.getNumberOfTimeSteps()));
		final double[][] libors = getSimulatedLIBORs()[timeDiscretization.getTimeIndexNearestLessOrEqual(timeClamped)];

		TimeDiscretization liborPeriodDiscretization = model.getLiborPeriodDiscretization();
		int startIndex = liborPeriodDiscretization.getTimeIndex(periodStart);
		if(startIndex >= 0 && liborPeriodDiscretization.getTimeIndex(periodEnd) == startIndex+1) {
			return new RandomVariable(libors[startIndex]);
		}
		return simulatedPaths.liborCache.computeIfAbsent(Arrays.asList(timeClamped, periodStart, periodEnd), key -> getLIBOR(libors, timeClamped, periodStart, periodEnd));
	}

	private RandomVariable getLIBOR(double[][] libors, double time, double periodStart, double periodEnd) {
		TimeDiscretization liborPeriodDiscretization = model.getLiborPeriodDiscretization();
		int startIndex = liborPeriodDiscretization.getTimeIndex(periodStart);
		int endIndex = liborPeriodDiscretization.getTimeIndex(periodEnd);
		int numberOfPaths = getNumberOfPaths();
		double[] values = new double[numberOfPaths];
		if(startIndex >= 0 && endIndex > startIndex) {
			Arrays.fill(values, 1.0);
			for(int liborIndex=startIndex; liborIndex<endIndex; liborIndex++) {
				double periodLength = liborPeriodDiscretization.getTimeStep(liborIndex);
				for(int path=0; path<numberOfPaths; path++) {
					values[path] *= 1.0 + periodLength * libors[liborIndex][path];
				}
			}
			for(int path=0; path<numberOfPaths; path++) {
				values[path] = (values[path] - 1.0) / (periodEnd - periodStart);
			}
		}
		else {
			double[] tenorTimes = liborPeriodDiscretization.getAsDoubleArray();
			double[] liborsOnPath = new double[libors.length];
			for(int path=0; path<numberOfPaths; path++) {
				for(int liborIndex=0; liborIndex<libors.length; liborIndex++) {
					liborsOnPath[liborIndex] = libors[liborIndex][path];
				}
				double logBondRatio = LIBORMarketModel.getLogBondRatio(tenorTimes, liborsOnPath, time, periodStart, periodEnd);
				values[path] = (Math.exp(logBondRatio) - 1.0) / (periodEnd - periodStart);
			}
		}
		return new RandomVariable(values);
	}

	/**
	 * The spot numeraire N(t) = prod_{i&lt;m} (1 + delta_i L_i(T_i)) (1 + L_m(T_m) (t - T_m)) for
	 * T_m &lt;= t &lt; T_{m+1} (constant forward of the last LIBOR beyond the tenor), adjusted with a
	 * discount curve D to N(t) E[1/N(t)] / D(t).
	 */
	@Override
	public RandomVariable getNumeraire(double time) throws CalculationException {
		final double[][] libors = getSimulatedLIBORs()[getTimeDiscretization().getNumberOfTimeSteps()];
		final RandomVariable numeraire = simulatedPaths.numeraireCache.computeIfAbsent(time, t -> getNumeraireUnadjusted(libors, t));
		if(discountCurve == null) {
			return numeraire;
		}
		double inverseAverage = simulatedPaths.numeraireInverseAverages.computeIfAbsent(time, t -> numeraire.apply(x -> 1.0 / x).getAverage());
		return numeraire.mult(inverseAverage / discountCurve.getDiscountFactor(model.getAnalyticModel(), time));
	}

	private RandomVariable getNumeraireUnadjusted(double[][] libors, double time) {
		TimeDiscretization liborPeriodDiscretization = model.getLiborPeriodDiscretization();
		int numberOfLIBORs = libors.length;
		int periodIndex = liborPeriodDiscretization.getTimeIndexNearestLessOrEqual(time);
		if(periodIndex < 0) {
			return new RandomVariable(1.0);
		}
		double[] values = new double[getNumberOfPaths()];
		Arrays.fill(values, 1.0);
		for(int liborIndex=0; liborIndex<Math.min(periodIndex, numberOfLIBORs); liborIndex++) {
			double periodLength = liborPeriodDiscretization.getTimeStep(liborIndex);
			for(int path=0; path<values.length; path++) {
				values[path] *= 1.0 + periodLength * libors[liborIndex][path];
			}
		}
		double timeInPeriod = time - liborPeriodDiscretization.getTime(periodIndex);
		if(periodIndex < numberOfLIBORs) {
			for(int path=0; path<values.length; path++) {
				values[path] *= 1.0 + libors[periodIndex][path] * timeInPeriod;
			}
		}
		else {
			double periodLength = liborPeriodDiscretization.getTimeStep(numberOfLIBORs-1);
			for(int path=0; path<values.length; path++) {
				values[path] *= Math.pow(1.0 + periodLength * libors[numberOfLIBORs-1][path], timeInPeriod / periodLength);
			}
		}
		return new RandomVariable(values);
	}

	@Override
	public int getNumberOfPaths() {
		return process.getBrownianMotion().getNumberOfPaths();
	}

	@Override
	public TimeDiscretization getTimeDiscretization() {
		return process.getBrownianMotion().getTimeDiscretization();
	}

	@Override
	public TimeDiscretization getLiborPeriodDiscretization() {
		return model.getLiborPeriodDiscretization();
	}

	@Override
	public Calendar getReferenceDate() {
		return model.getReferenceDate();
	}

	@Override
	public AnalyticModelInterface getAnalyticModel() {
		return model.getAnalyticModel();
	}

	@Override
	public LIBORMarketModelInterface getModel() {
		return model;
	}

	/**
	 * @param dataModified Map with the key "discountCurve" (a DiscountCurveInterface, or null for none).
	 * @return A simulation on the same paths whose numeraire is adjusted to the given discount curve.
	 */
	@Override
	public LIBORModelMonteCarloSimulationInterface getCloneWithModifiedData(Map<String, Object> dataModified) throws CalculationException {
		DiscountCurveInterface newDiscountCurve = discountCurve;
		for(Map.Entry<String, Object> entry : dataModified.entrySet()) {
			if(!"discountCurve".equals(entry.getKey())) {
				throw new IllegalArgumentException("Unsupported data key " + entry.getKey() + ".");
			}
			newDiscountCurve = (DiscountCurveInterface)entry.getValue();
		}
		return new LIBORModelMonteCarloSimulation(model, process, newDiscountCurve, simulatedPaths);
	}
}
