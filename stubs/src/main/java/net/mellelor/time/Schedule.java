/*
 * Stand-in for the mellelor-lib class net.mellelor.time.Schedule, written from its callers in this repository.
 */
package net.mellelor.time;

import java.util.Calendar;

import net.mellelor.time.daycount.DayCountConventionInterface;
import net.mellelor.time.daycount.DayCountConvention_ACT_365;

/**
 * A schedule given by its periods. Times are computed once in the constructor, so a day count
 * convention that cannot compute a period length makes the constructor throw.
 */
public class Schedule implements ScheduleInterface {

	private static final DayCountConventionInterface TIME_DCC = new DayCountConvention_ACT_365();

	private final Calendar referenceDate;
	private final DayCountConventionInterface daycountconvention;
	private final Period[] periods;
	private final double[][] times;		// per period: fixing, payment, start, end, length

	/**
	 * @param referenceDate The reference date (time 0).
	 * @param daycountconvention The day count convention of the period lengths.
	 * @param periods The periods.
	 */
	public Schedule(Calendar referenceDate, DayCountConventionInterface daycountconvention, Period... periods) {
		this.referenceDate = referenceDate;
		this.daycountconvention = daycountconvention;
		this.periods = periods.clone();
		times = new double[periods.length][];
		for(int i=0; i<periods.length; i++) {
			Period p = periods[i];
			times[i] = new double[] {
					TIME_DCC.getDaycountFraction(referenceDate, p.getFixing()),
					TIME_DCC.getDaycountFraction(referenceDate, p.getPayment()),
					TIME_DCC.getDaycountFraction(referenceDate, p.getPeriodStart()),
					TIME_DCC.getDaycountFraction(referenceDate, p.getPeriodEnd()),
					daycountconvention.getDaycountFraction(p.getPeriodStart(), p.getPeriodEnd()) };
		}
	}

	@Override
	public Calendar getReferenceDate() {
		return referenceDate;
	}

	@Override
	public DayCountConventionInterface getDaycountconvention() {
		return daycountconvention;
	}

	@Override
	public int getNumberOfPeriods() {
		return periods.length;
	}

	@Override
	public Period getPeriod(int periodIndex) {
		return periods[periodIndex];
	}

	@Override
	public double getFixing(int periodIndex) {
		return times[periodIndex][0];
	}

	@Override
	public double getPayment(int periodIndex) {
		return times[periodIndex][1];
	}

	@Override
	public double getPeriodStart(int periodIndex) {
		return times[periodIndex][2];
	}

	@Override
	public double getPeriodEnd(int periodIndex) {
		return times[periodIndex][3];
	}

	@Override
	public double getPeriodLength(int periodIndex) {
		return times[periodIndex][4];
	}
}
