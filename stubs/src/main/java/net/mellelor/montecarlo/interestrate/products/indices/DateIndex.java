/*
 * Stand-in for the mellelor-lib class net.mellelor.montecarlo.interestrate.products.indices.DateIndex, written from its callers in this repository.
 */
package net.mellelor.montecarlo.interestrate.products.indices;

import java.time.LocalDate;
import java.util.Calendar;

import net.mellelor.montecarlo.interestrate.LIBORModelMonteCarloSimulationInterface;
import net.mellelor.stochastic.RandomVariable;

/**
 * A field of the calendar date of the evaluation time (reference date plus round(t × 365) days).
 */
public class DateIndex extends AbstractIndex {

	/**
	 * The date field an index returns.
	 */
	public enum DateIndexType {
		DAY,
		MONTH,
		YEAR,
		NUMBER_OF_DAYS_IN_MONTH
	}

	private final DateIndexType dateIndexType;

	public DateIndex(String name, DateIndexType dateIndexType) {
		super(name);
		this.dateIndexType = dateIndexType;
	}

	@Override
	public RandomVariable getValue(double evaluationTime, LIBORModelMonteCarloSimulationInterface model) {
		LocalDate date = getDate(model.getReferenceDate(), evaluationTime);
		switch(dateIndexType) {
		case DAY:
			return new RandomVariable(date.getDayOfMonth());
		case MONTH:
			return new RandomVariable(date.getMonthValue());
		case YEAR:
			return new RandomVariable(date.getYear());
		default:
			return new RandomVariable(date.lengthOfMonth());
		}
	}

	/**
	 * @return The day of the given date.
	 */
	static LocalDate toLocalDate(Calendar date) {
		return LocalDate.of(date.get(Calendar.YEAR), date.get(Calendar.MONTH)+1, date.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * @return The reference date plus round(time × 365) days.
	 */
	static LocalDate getDate(Calendar referenceDate, double time) {
		return toLocalDate(referenceDate).plusDays(Math.round(time * 365));
	}
}
