/*
 * Stand-in for the mellelor-lib class net.mellelor.time.TimeDiscretization, written from its callers in this repository.
 */
package net.mellelor.time;

import java.util.Arrays;

/**
 * An increasing array of times (ACT/365 year fractions from the reference date).
 */
public class TimeDiscretization {

	private final double[] times;

	/**
	 * @param initial The first time.
	 * @param numberOfTimeSteps The number of steps (the discretization holds one time more).
	 * @param deltaT The step.
	 */
	public TimeDiscretization(double initial, int numberOfTimeSteps, double deltaT) {
		times = new double[numberOfTimeSteps+1];
		for(int i=0; i<times.length; i++) {
			times[i] = initial + i * deltaT;
		}
	}

	/**
	 * @param times The times (copied and sorted).
	 */
	public TimeDiscretization(double[] times) {
		this.times = times.clone();
		Arrays.sort(this.times);
	}

	public int getNumberOfTimes() {
		return times.length;
	}

	public int getNumberOfTimeSteps() {
		return times.length-1;
	}

	public double getTime(int timeIndex) {
		return times[timeIndex];
	}

	public double getTimeStep(int timeIndex) {
		return times[timeIndex+1] - times[timeIndex];
	}

	/**
	 * @param time A time.
	 * @return Its index if it is a time of the discretization (within 1E-10), otherwise -(insertion point)-1.
	 */
	public int getTimeIndex(double time) {
		int index = Arrays.binarySearch(times, time);
		if(index < 0) {
			int insertionPoint = -index-1;
			if(insertionPoint < times.length && Math.abs(times[insertionPoint]-time) < 1E-10) {
				return insertionPoint;
			}
			if(insertionPoint > 0 && Math.abs(times[insertionPoint-1]-time) < 1E-10) {
				return insertionPoint-1;
			}
		}
		return index;
	}

	/**
	 * @param time A time.
	 * @return The index of the largest time not after the given time, -1 if there is none.
	 */
	public int getTimeIndexNearestLessOrEqual(double time) {
		int index = getTimeIndex(time);
		return index >= 0 ? index : -index-2;
	}

	public double[] getAsDoubleArray() {
		return times.clone();
	}
}
