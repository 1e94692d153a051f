/*
 * Stand-in for the mellelor-lib class net.mellelor.time.ScheduleGenerator, written from its callers in this repository.
 */
package net.mellelor.time;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import net.mellelor.time.businessdaycalendar.BusinessdayCalendarInterface;
import net.mellelor.time.daycount.DayCountConventionInterface;
import net.mellelor.time.daycount.DayCountConvention_30E_360;
import net.mellelor.time.daycount.DayCountConvention_ACT_360;
import net.mellelor.time.daycount.DayCountConvention_ACT_365;
import net.mellelor.time.daycount.DayCountConvention_ACT_ACT_ISDA;

/**
 * Generates schedules from market conventions.
 */
public class ScheduleGenerator {

	/** Payment frequency, with its step in months. */
	public enum Frequency {
		ANNUAL(12), SEMIANNUAL(6), QUARTERLY(3), MONTHLY(1);

		private final int months;

		Frequency(int months) {
			this.months = months;
		}
	}

	/** Day count convention of the period lengths. */
	public enum DaycountConvention {
		ACT_360(DayCountConvention_ACT_360::new),
		ACT_365(DayCountConvention_ACT_365::new),
		E30_360(DayCountConvention_30E_360::new),
		ACT_ACT_ISDA(DayCountConvention_ACT_ACT_ISDA::new);

		private final Supplier<DayCountConventionInterface> factory;

		DaycountConvention(Supplier<DayCountConventionInterface> factory) {
			this.factory = factory;
		}
	}

	/** Where a short (stub) period goes: at the start or at the end of the schedule. */
	public enum ShortPeriodConvention {
		FIRST, LAST
	}

	private ScheduleGenerator() {
	}

	/**
	 * Creates a schedule from start to maturity. Unadjusted period dates step by the frequency's months,
	 * backwards from maturity (short period FIRST) or forwards from start (LAST); period starts and ends
	 * are adjusted with the calendar and roll convention; fixing and payment are the adjusted start and end
	 * moved by the given numbers of business days.
	 *
	 * @return The schedule.
	 */
	public static ScheduleInterface createScheduleFromConventions(Calendar referenceDate, Calendar startDate, Calendar maturityDate,
			Frequency frequency, DaycountConvention daycountConvention, ShortPeriodConvention shortPeriodConvention,
			BusinessdayCalendarInterface.DateRollConvention dateRollConvention, BusinessdayCalendarInterface businessdayCalendar,
			int fixingOffsetDays, int paymentOffsetDays) {
		boolean isBackward = shortPeriodConvention == ShortPeriodConvention.FIRST;
		Calendar anchor = isBackward ? maturityDate : startDate;
		Calendar other = isBackward ? startDate : maturityDate;
		int step = isBackward ? -frequency.months : frequency.months;

		// Unadjusted dates from the anchor towards the other end, each computed from the anchor
		List<Calendar> dates = new ArrayList<Calendar>();
		dates.add(anchor);
		for(int k=1; ; k++) {
			Calendar date = (Calendar)anchor.clone();
			date.add(Calendar.MONTH, k*step);
			if(isBackward ? dayOf(date) <= dayOf(other) : dayOf(date) >= dayOf(other)) break;
			dates.add(date);
		}
		dates.add(other);
		if(isBackward) Collections.reverse(dates);

		Period[] periods = new Period[dates.size()-1];
		for(int i=0; i<periods.length; i++) {
			Calendar periodStart = businessdayCalendar.getAdjustedDate(dates.get(i), dateRollConvention);
			Calendar periodEnd = businessdayCalendar.getAdjustedDate(dates.get(i+1), dateRollConvention);
			periods[i] = new Period(moveBusinessdays(periodStart, fixingOffsetDays, businessdayCalendar),
					moveBusinessdays(periodEnd, paymentOffsetDays, businessdayCalendar), periodStart, periodEnd);
		}
		return new Schedule(referenceDate, daycountConvention.factory.get(), periods);
	}

	private static Calendar moveBusinessdays(Calendar date, int businessdays, BusinessdayCalendarInterface businessdayCalendar) {
		Calendar moved = (Calendar)date.clone();
		for(int i=Math.abs(businessdays); i>0; i--) {
			do {
				moved.add(Calendar.DAY_OF_MONTH, Integer.signum(businessdays));
			} while(!businessdayCalendar.isBusinessday(moved));
		}
		return moved;
	}

	private static long dayOf(Calendar date) {
		return date.get(Calendar.YEAR) * 372L + date.get(Calendar.MONTH) * 31L + date.get(Calendar.DAY_OF_MONTH);
	}
}
