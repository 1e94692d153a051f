/*
 * Stand-in for the mellelor-lib class net.mellelor.montecarlo.process.ProcessEulerScheme, written from its callers in this repository.
 */
package net.mellelor.montecarlo.process;

import net.mellelor.montecarlo.BrownianMotion;
import net.mellelor.montecarlo.interestrate.LIBORMarketModelInterface;
import net.mellelor.stochastic.RandomVariable;

/**
 * Euler scheme X(t_{k+1}) = X(t_k) + drift dt + sum_f loading_f dW_f for the state variables of a
 * model, driven by a Brownian motion.
 */
public class ProcessEulerScheme {

	private final BrownianMotion brownianMotion;

	/**
	 * @param brownianMotion The driving Brownian motion (its time discretization is the simulation's).
	 */
	public ProcessEulerScheme(BrownianMotion brownianMotion) {
		this.brownianMotion = brownianMotion;
	}

	public BrownianMotion getBrownianMotion() {
		return brownianMotion;
	}

	/**
	 * Simulates the model. A component whose factor loadings are null at a time step does not move;
	 * its array is then shared with the previous time index.
	 *
	 * @param model The model (initial state, drift, factor loadings, state space transform).
	 * @return The values (state space transform of the state) [timeIndex][component][path].
	 */
	public double[][][] getProcessValues(LIBORMarketModelInterface model) {
		int numberOfPaths = brownianMotion.getNumberOfPaths();
		int numberOfTimes = brownianMotion.getTimeDiscretization().getNumberOfTimes();
		double[] initialState = model.getInitialState();
		int numberOfComponents = initialState.length;

		double[][] state = new double[numberOfComponents][numberOfPaths];
		double[][][] values = new double[numberOfTimes][numberOfComponents][];
		for(int component=0; component<numberOfComponents; component++) {
			java.util.Arrays.fill(state[component], initialState[component]);
			values[0][component] = model.applyStateSpaceTransform(component, state[component]);
		}

		for(int timeIndex=0; timeIndex<numberOfTimes-1; timeIndex++) {
			double timeStep = brownianMotion.getTimeDiscretization().getTimeStep(timeIndex);
			RandomVariable[] realization = new RandomVariable[numberOfComponents];
			for(int component=0; component<numberOfComponents; component++) {
				realization[component] = new RandomVariable(values[timeIndex][component]);
			}
			RandomVariable[][] factorLoadings = model.getFactorLoadings(timeIndex, realization);
			double[][] drift = model.getDrift(timeIndex, realization, factorLoadings);
			for(int component=0; component<numberOfComponents; component++) {
				if(factorLoadings[component] == null) {
					values[timeIndex+1][component] = values[timeIndex][component];
					continue;
				}
				double[] stateOfComponent = state[component];
				double[] driftOfComponent = drift[component];
				for(int factor=0; factor<factorLoadings[component].length; factor++) {
					RandomVariable loading = factorLoadings[component][factor];
					RandomVariable increment = brownianMotion.getBrownianIncrement(timeIndex, factor);
					for(int path=0; path<numberOfPaths; path++) {
						stateOfComponent[path] += loading.get(path) * increment.get(path);
					}
				}
				for(int path=0; path<numberOfPaths; path++) {
					stateOfComponent[path] += driftOfComponent[path] * timeStep;
				}
				values[timeIndex+1][component] = model.applyStateSpaceTransform(component, stateOfComponent);
			}
		}
		return values;
	}
}
