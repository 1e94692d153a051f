/*
 * Stand-in for the mellelor-lib class net.mellelor.montecarlo.interestrate.products.indices.TimeDiscreteEndOfMonthIndex, written from its callers in this repository.
 */
package net.mellelor.montecarlo.interestrate.products.indices;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Set;

import net.mellelor.exception.CalculationException;
import net.mellelor.montecarlo.interestrate.LIBORModelMonteCarloSimulationInterface;
import net.mellelor.stochastic.RandomVariable;

/**
 * An index read only at month ends: the date of the evaluation time is moved by a number of
 * months to the last day of that month, and the base index is evaluated at that date (ACT/365).
 */
public class TimeDiscreteEndOfMonthIndex extends AbstractIndex {

	private final AbstractIndex	baseIndex;
	private final int			fixingOffsetMonths;

	public TimeDiscreteEndOfMonthIndex(String name, AbstractIndex baseIndex, int fixingOffsetMonths) {
		super(name);
		this.baseIndex = baseIndex;
		this.fixingOffsetMonths = fixingOffsetMonths;
	}

	@Override
	public RandomVariable getValue(double evaluationTime, LIBORModelMonteCarloSimulationInterface model) throws CalculationException {
		LocalDate referenceDate = DateIndex.toLocalDate(model.getReferenceDate());
		LocalDate fixingDate = DateIndex.getDate(model.getReferenceDate(), evaluationTime).plusMonths(fixingOffsetMonths);
		fixingDate = fixingDate.withDayOfMonth(fixingDate.lengthOfMonth());
		return baseIndex.getValue(ChronoUnit.DAYS.between(referenceDate, fixingDate) / 365.0, model);
	}

	@Override
	public Set<String> queryUnderlyings() {
		return baseIndex.queryUnderlyings();
	}
}
