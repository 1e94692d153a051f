/*
 * Stand-in for the mellelor-lib class net.mellelor.marketdata.model.curves.Curve, written from its callers in this repository.
 */
package net.mellelor.marketdata.model.curves;

import java.util.Arrays;
import java.util.Calendar;

import net.mellelor.marketdata.model.AnalyticModelInterface;

/**
 * A curve given by points (time, value), interpolated in an entity of the value.
 */
public class Curve implements CurveInterface {

	/**
	 * How the entity is interpolated between points.
	 */
	public enum InterpolationMethod {
		/** Linear in the entity. */
		LINEAR,
		/** On [t_i, t_{i+1}) the entity of point i. */
		PIECEWISE_CONSTANT_LEFTPOINT,
		/** On (t_i, t_{i+1}] the entity of point i+1. */
		PIECEWISE_CONSTANT_RIGHTPOINT
	}

	/**
	 * How the entity is extrapolated outside the points.
	 */
	public enum ExtrapolationMethod {
		/** The entity of the first or last point. */
		CONSTANT
	}

	/**
	 * The quantity that is interpolated.
	 */
	public enum InterpolationEntity {
		/** The value v. */
		VALUE,
		/** log(v). */
		LOG_OF_VALUE,
		/** log(v)/t; a point at t = 0 is skipped, and the value at t = 0 is 1. */
		LOG_OF_VALUE_PER_TIME
	}

	private final String				name;
	private final Calendar				referenceDate;
	private final InterpolationMethod	interpolationMethod;
	private final InterpolationEntity	interpolationEntity;
	private final double[]				times;
	private final double[]				entities;

	/**
	 * @param name The name.
	 * @param referenceDate The reference date (time 0), may be null.
	 * @param interpolationMethod The interpolation method.
	 * @param extrapolationMethod The extrapolation method.
	 * @param interpolationEntity The interpolated entity.
	 * @param times The times of the points (any order).
	 * @param values The values of the points.
	 */
	public Curve(String name, Calendar referenceDate, InterpolationMethod interpolationMethod, ExtrapolationMethod extrapolationMethod, InterpolationEntity interpolationEntity, double[] times, double[] values) {
		this.name = name;
		this.referenceDate = referenceDate;
		this.interpolationMethod = interpolationMethod;
		this.interpolationEntity = interpolationEntity;

		Integer[] order = new Integer[times.length];
		for(int i=0; i<order.length; i++) {
			order[i] = i;
		}
		Arrays.sort(order, (i, j) -> Double.compare(times[i], times[j]));
		double[] sortedTimes = new double[times.length];
		double[] sortedEntities = new double[times.length];
		int numberOfPoints = 0;
		for(int i : order) {
			if(interpolationEntity == InterpolationEntity.LOG_OF_VALUE_PER_TIME && times[i] == 0.0) {
				continue;
			}
			sortedTimes[numberOfPoints] = times[i];
			sortedEntities[numberOfPoints] = getEntityFromValue(values[i], times[i]);
			numberOfPoints++;
		}
		this.times = Arrays.copyOf(sortedTimes, numberOfPoints);
		this.entities = Arrays.copyOf(sortedEntities, numberOfPoints);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Calendar getReferenceDate() {
		return referenceDate;
	}

	@Override
	public double getValue(AnalyticModelInterface model, double time) {
		return getValueFromEntity(getInterpolatedEntity(time), time);
	}

	private double getInterpolatedEntity(double time) {
		int index = Arrays.binarySearch(times, time);
		if(index >= 0) {
			return entities[index];
		}
		int next = -index-1;
		if(next == 0) {
			return entities[0];
		}
		if(next == times.length) {
			return entities[times.length-1];
		}
		switch(interpolationMethod) {
		case PIECEWISE_CONSTANT_LEFTPOINT:
			return entities[next-1];
		case PIECEWISE_CONSTANT_RIGHTPOINT:
			return entities[next];
		default:
			double weight = (time - times[next-1]) / (times[next] - times[next-1]);
			return (1.0 - weight) * entities[next-1] + weight * entities[next];
		}
	}

	private double getEntityFromValue(double value, double time) {
		switch(interpolationEntity) {
		case LOG_OF_VALUE:
			return Math.log(value);
		case LOG_OF_VALUE_PER_TIME:
			return Math.log(value) / time;
		default:
			return value;
		}
	}

	private double getValueFromEntity(double entity, double time) {
		switch(interpolationEntity) {
		case LOG_OF_VALUE:
			return Math.exp(entity);
		case LOG_OF_VALUE_PER_TIME:
			return Math.exp(entity * time);
		default:
			return entity;
		}
	}

	/**
	 * @param referenceDate The reference date.
	 * @param time A time (ACT/365 year fraction).
	 * @return The reference date moved by round(time * 365) days (a new object).
	 */
	static Calendar getDateFromTime(Calendar referenceDate, double time) {
		Calendar date = (Calendar)referenceDate.clone();
		date.add(Calendar.DAY_OF_YEAR, (int)Math.round(time * 365));
		return date;
	}
}
