/*
 * Stand-in for the mellelor-lib class net.mellelor.montecarlo.BrownianMotion, written from its callers in this repository.
 */
package net.mellelor.montecarlo;

import org.apache.commons.math3.random.MersenneTwister;

import net.mellelor.stochastic.RandomVariable;
import net.mellelor.time.TimeDiscretization;

/**
 * Independent Brownian increments on a time discretization, one set per path, generated from a
 * Mersenne Twister with a given seed (the same seed gives the same paths).
 */
public class BrownianMotion {

	private final TimeDiscretization	timeDiscretization;
	private final int					numberOfFactors;
	private final int					numberOfPaths;

	/** Increments [timeIndex][factor][path]. */
	private final double[][][]			increments;

	/**
	 * @param timeDiscretization The time discretization.
	 * @param numberOfFactors The number of independent factors.
	 * @param numberOfPaths The number of paths.
	 * @param seed The seed of the random number generator.
	 */
	public BrownianMotion(TimeDiscretization timeDiscretization, int numberOfFactors, int numberOfPaths, int seed) {
		this.timeDiscretization = timeDiscretization;
		this.numberOfFactors = numberOfFactors;
		this.numberOfPaths = numberOfPaths;

		int numberOfTimeSteps = timeDiscretization.getNumberOfTimeSteps();
		increments = new double[numberOfTimeSteps][numberOfFactors][numberOfPaths];
		MersenneTwister randomNumberGenerator = new MersenneTwister(seed);
		for(int path=0; path<numberOfPaths; path++) {
			for(int timeIndex=0; timeIndex<numberOfTimeSteps; timeIndex++) {
				double sqrtOfTimeStep = Math.sqrt(timeDiscretization.getTimeStep(timeIndex));
				for(int factor=0; factor<numberOfFactors; factor++) {
					increments[timeIndex][factor][path] = randomNumberGenerator.nextGaussian() * sqrtOfTimeStep;
				}
			}
		}
	}

	/**
	 * @param timeIndex The index of the time step (from time timeIndex to timeIndex+1).
	 * @param factor The factor.
	 * @return The increment W(t_{timeIndex+1}) - W(t_{timeIndex}) of the factor on every path.
	 */
	public RandomVariable getBrownianIncrement(int timeIndex, int factor) {
		return new RandomVariable(increments[timeIndex][factor]);
	}

	public TimeDiscretization getTimeDiscretization() {
		return timeDiscretization;
	}

	public int getNumberOfFactors() {
		return numberOfFactors;
	}

	public int getNumberOfPaths() {
		return numberOfPaths;
	}
}
