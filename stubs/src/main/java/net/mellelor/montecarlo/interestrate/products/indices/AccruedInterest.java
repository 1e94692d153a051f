/*
 * Stand-in for the mellelor-lib class net.mellelor.montecarlo.interestrate.products.indices.AccruedInterest, written from its callers in this repository.
 */
package net.mellelor.montecarlo.interestrate.products.indices;

import java.time.LocalDate;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Set;

import net.mellelor.exception.CalculationException;
import net.mellelor.montecarlo.interestrate.LIBORModelMonteCarloSimulationInterface;
import net.mellelor.montecarlo.interestrate.products.components.AbstractProductComponent;
import net.mellelor.stochastic.RandomVariable;
import net.mellelor.time.daycount.DayCountConventionInterface;

/**
 * The interest accrued in a period up to the date of the evaluation time (reference date plus
 * round(t × 365) days): index at the fixing time × day count fraction from the period start to
 * that date, while that date lies in [period start, period end); zero otherwise.
 */
public class AccruedInterest extends AbstractIndex {

	private final Calendar						referenceDate;
	private final LocalDate						periodStart;
	private final LocalDate						periodEnd;
	private final Calendar						periodStartDate;
	private final AbstractProductComponent		index;
	private final double						fixingTime;
	private final DayCountConventionInterface	daycountConvention;
	private final boolean						isNegativeAccruedInterest;

	/**
	 * @param name The name.
	 * @param currency The currency.
	 * @param referenceDate The date of time 0.
	 * @param periodStartDate The start of the accrual period.
	 * @param periodEndDate The end of the accrual period (excluded).
	 * @param index The coupon index (amount per unit day count fraction).
	 * @param fixingTime The time at which the index is fixed.
	 * @param daycountConvention The day count convention of the period.
	 * @param isNegativeAccruedInterest If true, the value is negated.
	 */
	public AccruedInterest(String name, String currency, Calendar referenceDate, Calendar periodStartDate, Calendar periodEndDate, AbstractProductComponent index, double fixingTime, DayCountConventionInterface daycountConvention, boolean isNegativeAccruedInterest) {
		super(name, currency);
		this.referenceDate = referenceDate;
		this.periodStart = DateIndex.toLocalDate(periodStartDate);
		this.periodEnd = DateIndex.toLocalDate(periodEndDate);
		this.periodStartDate = periodStartDate;
		this.index = index;
		this.fixingTime = fixingTime;
		this.daycountConvention = daycountConvention;
		this.isNegativeAccruedInterest = isNegativeAccruedInterest;
	}

	@Override
	public RandomVariable getValue(double evaluationTime, LIBORModelMonteCarloSimulationInterface model) throws CalculationException {
		LocalDate date = DateIndex.getDate(referenceDate, evaluationTime);
		if(date.isBefore(periodStart) || !date.isBefore(periodEnd)) {
			return new RandomVariable(0.0);
		}
		double daycountFraction = daycountConvention.getDaycountFraction(periodStartDate, new GregorianCalendar(date.getYear(), date.getMonthValue()-1, date.getDayOfMonth()));
		return index.getValue(fixingTime, model).mult(isNegativeAccruedInterest ? -daycountFraction : daycountFraction);
	}

	@Override
	public Set<String> queryUnderlyings() {
		return index.queryUnderlyings();
	}
}
