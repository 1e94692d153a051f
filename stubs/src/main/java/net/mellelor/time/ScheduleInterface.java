/*
 * Stand-in for the mellelor-lib interface net.mellelor.time.ScheduleInterface, written from its callers in this repository.
 */
package net.mellelor.time;

import java.util.Calendar;

import net.mellelor.time.daycount.DayCountConventionInterface;

/**
 * A schedule of periods. Times are ACT/365 year fractions from the reference date; period lengths
 * are year fractions of the schedule's day count convention.
 */
public interface ScheduleInterface {

	Calendar getReferenceDate();

	DayCountConventionInterface getDaycountconvention();

	int getNumberOfPeriods();

	Period getPeriod(int periodIndex);

	double getFixing(int periodIndex);

	double getPayment(int periodIndex);

	double getPeriodStart(int periodIndex);

	double getPeriodEnd(int periodIndex);

	double getPeriodLength(int periodIndex);
}
