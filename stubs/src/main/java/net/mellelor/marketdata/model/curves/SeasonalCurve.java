/*
 * Stand-in for the mellelor-lib class net.mellelor.marketdata.model.curves.SeasonalCurve, written from its callers in this repository.
 */
package net.mellelor.marketdata.model.curves;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TreeMap;

import net.mellelor.marketdata.model.AnalyticModelInterface;

/**
 * A seasonal curve: the value at a time is the value of a base curve at m/12, where m (0 for
 * January) is the calendar month of the date reference date + round(365 t) days. The base curve
 * holds cumulative monthly seasonal factors at the times j/12, j = 0, ..., 11.
 */
public class SeasonalCurve implements CurveInterface {

	private final String			name;
	private final Calendar			referenceDate;
	private final CurveInterface	baseCurve;

	/**
	 * @param name The name.
	 * @param referenceDate The reference date.
	 * @param baseCurve The curve of the cumulative monthly factors at j/12.
	 */
	public SeasonalCurve(String name, Calendar referenceDate, CurveInterface baseCurve) {
		this.name = name;
		this.referenceDate = referenceDate;
		this.baseCurve = baseCurve;
	}

	/**
	 * Creates the seasonal curve from monthly index fixings. For every calendar month the factor is
	 * the average, over the last numberOfYearsToAverage whole years of the fixings, of the log
	 * month-on-month growth minus one twelfth of that year's log growth. The base curve holds the
	 * exponential of the factors cumulated from January.
	 *
	 * @param name The name.
	 * @param referenceDate The reference date.
	 * @param indexFixings Monthly index fixings by date.
	 * @param numberOfYearsToAverage The number of whole years to average over.
	 * @throws IllegalArgumentException if the fixings do not cover the requested years.
	 */
	public SeasonalCurve(String name, Calendar referenceDate, Map<Date, Double> indexFixings, int numberOfYearsToAverage) {
		this(name, referenceDate, createBaseCurve(name + "-base", referenceDate, indexFixings, numberOfYearsToAverage));
	}

	private static CurveInterface createBaseCurve(String name, Calendar referenceDate, Map<Date, Double> indexFixings, int numberOfYearsToAverage) {
		// Fixings by month number year*12 + month
		TreeMap<Integer, Double> fixingsByMonth = new TreeMap<Integer, Double>();
		for(Map.Entry<Date, Double> fixing : indexFixings.entrySet()) {
			Calendar date = new GregorianCalendar();
			date.setTime(fixing.getKey());
			fixingsByMonth.put(date.get(Calendar.YEAR) * 12 + date.get(Calendar.MONTH), fixing.getValue());
		}
		Integer lastDecember = null;
		for(Integer month : fixingsByMonth.descendingKeySet()) {
			if(month % 12 == 11) {
				lastDecember = month;
				break;
			}
		}
		if(lastDecember == null) {
			throw new IllegalArgumentException("Seasonal curve " + name + ": no December fixing.");
		}

		double[] averageFactors = new double[12];
		for(int year=0; year<numberOfYearsToAverage; year++) {
			int december = lastDecember - 12 * year;
			double[] logGrowths = new double[12];
			double yearLogGrowth = 0.0;
			for(int month=0; month<12; month++) {
				Double value = fixingsByMonth.get(december - 11 + month);
				Double previousValue = fixingsByMonth.get(december - 12 + month);
				if(value == null || previousValue == null) {
					throw new IllegalArgumentException("Seasonal curve " + name + ": the fixings do not cover the last " + numberOfYearsToAverage + " years.");
				}
				logGrowths[month] = Math.log(value / previousValue);
				yearLogGrowth += logGrowths[month];
			}
			for(int month=0; month<12; month++) {
				averageFactors[month] += (logGrowths[month] - yearLogGrowth / 12.0) / numberOfYearsToAverage;
			}
		}

		double[] times = new double[12];
		double[] values = new double[12];
		double cumulatedFactor = 0.0;
		for(int month=0; month<12; month++) {
			cumulatedFactor += averageFactors[month];
			times[month] = month / 12.0;
			values[month] = Math.exp(cumulatedFactor);
		}
		return new Curve(name, referenceDate, Curve.InterpolationMethod.PIECEWISE_CONSTANT_LEFTPOINT, Curve.ExtrapolationMethod.CONSTANT, Curve.InterpolationEntity.VALUE, times, values);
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
		int month = Curve.getDateFromTime(referenceDate, time).get(Calendar.MONTH);
		return baseCurve.getValue(model, month / 12.0);
	}
}
