/*
 * Stand-in for the random variable type of mellelor-lib, written from its callers in this repository.
 */
package net.mellelor.stochastic;

import java.util.function.DoubleBinaryOperator;
import java.util.function.DoubleUnaryOperator;

/**
 * A random variable: one value (deterministic) or one value per Monte Carlo path.
 * Instances are immutable; every operation returns a new random variable.
 */
public final class RandomVariable {

	private final double	valueIfDeterministic;
	private final double[]	realizations;

	/**
	 * Creates a deterministic random variable.
	 *
	 * @param value The value.
	 */
	public RandomVariable(double value) {
		this.valueIfDeterministic = value;
		this.realizations = null;
	}

	/**
	 * Creates a random variable with one value per path.
	 *
	 * @param realizations The values (not copied).
	 */
	public RandomVariable(double[] realizations) {
		this.valueIfDeterministic = Double.NaN;
		this.realizations = realizations;
	}

	public boolean isDeterministic() {
		return realizations == null;
	}

	/**
	 * @return The number of paths, 1 if deterministic.
	 */
	public int size() {
		return realizations == null ? 1 : realizations.length;
	}

	/**
	 * @param pathIndex The path.
	 * @return The value on the given path (the value itself if deterministic).
	 */
	public double get(int pathIndex) {
		return realizations == null ? valueIfDeterministic : realizations[pathIndex];
	}

	public double getAverage() {
		if(realizations == null) {
			return valueIfDeterministic;
		}
		double sum = 0.0;
		for(double value : realizations) {
			sum += value;
		}
		return sum / realizations.length;
	}

	/**
	 * @return The standard error of the average (0 if deterministic).
	 */
	public double getStandardError() {
		if(realizations == null) {
			return 0.0;
		}
		double average = getAverage();
		double sumOfSquares = 0.0;
		for(double value : realizations) {
			sumOfSquares += (value - average) * (value - average);
		}
		return Math.sqrt(sumOfSquares / realizations.length / realizations.length);
	}

	/**
	 * @return The values per path (a new array of the given size if deterministic).
	 */
	public double[] getRealizations(int numberOfPaths) {
		if(realizations != null) {
			return realizations.clone();
		}
		double[] values = new double[numberOfPaths];
		java.util.Arrays.fill(values, valueIfDeterministic);
		return values;
	}

	public RandomVariable apply(DoubleUnaryOperator operator) {
		if(realizations == null) {
			return new RandomVariable(operator.applyAsDouble(valueIfDeterministic));
		}
		double[] result = new double[realizations.length];
		for(int i=0; i<result.length; i++) {
			result[i] = operator.applyAsDouble(realizations[i]);
		}
		return new RandomVariable(result);
	}

	public RandomVariable apply(DoubleBinaryOperator operator, RandomVariable argument) {
		if(realizations == null && argument.realizations == null) {
			return new RandomVariable(operator.applyAsDouble(valueIfDeterministic, argument.valueIfDeterministic));
		}
		int size = Math.max(size(), argument.size());
		double[] result = new double[size];
		for(int i=0; i<size; i++) {
			result[i] = operator.applyAsDouble(get(i), argument.get(i));
		}
		return new RandomVariable(result);
	}

	public RandomVariable add(double value) {
		return apply(x -> x + value);
	}

	public RandomVariable add(RandomVariable argument) {
		return apply((x, y) -> x + y, argument);
	}

	public RandomVariable sub(double value) {
		return apply(x -> x - value);
	}

	public RandomVariable sub(RandomVariable argument) {
		return apply((x, y) -> x - y, argument);
	}

	public RandomVariable mult(double value) {
		return apply(x -> x * value);
	}

	public RandomVariable mult(RandomVariable argument) {
		return apply((x, y) -> x * y, argument);
	}

	public RandomVariable div(double value) {
		return apply(x -> x / value);
	}

	public RandomVariable div(RandomVariable argument) {
		return apply((x, y) -> x / y, argument);
	}

	public RandomVariable exp() {
		return apply(Math::exp);
	}

	public RandomVariable log() {
		return apply(Math::log);
	}

	public RandomVariable pow(double exponent) {
		return apply(x -> Math.pow(x, exponent));
	}

	/**
	 * @param floor The floor.
	 * @return max(this, floor) path by path.
	 */
	public RandomVariable floor(RandomVariable floor) {
		return apply(Math::max, floor);
	}

	/**
	 * @param cap The cap.
	 * @return min(this, cap) path by path.
	 */
	public RandomVariable cap(RandomVariable cap) {
		return apply(Math::min, cap);
	}

	/**
	 * @param trigger The trigger.
	 * @param valueIfTriggerNonNegative Value where the trigger is at least zero.
	 * @param valueIfTriggerNegative Value where the trigger is below zero.
	 * @return The value chosen by the trigger, path by path.
	 */
	public static RandomVariable choose(RandomVariable trigger, RandomVariable valueIfTriggerNonNegative, RandomVariable valueIfTriggerNegative) {
		int size = Math.max(trigger.size(), Math.max(valueIfTriggerNonNegative.size(), valueIfTriggerNegative.size()));
		if(size == 1 && trigger.isDeterministic()) {
			return trigger.get(0) >= 0 ? valueIfTriggerNonNegative : valueIfTriggerNegative;
		}
		double[] result = new double[size];
		for(int i=0; i<size; i++) {
			result[i] = trigger.get(i) >= 0 ? valueIfTriggerNonNegative.get(i) : valueIfTriggerNegative.get(i);
		}
		return new RandomVariable(result);
	}
}
