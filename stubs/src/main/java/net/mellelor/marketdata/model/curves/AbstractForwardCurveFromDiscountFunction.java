/*
 * Part of the stand-in for the mellelor-lib package net.mellelor.marketdata.model.curves, written from its callers in this repository.
 */
package net.mellelor.marketdata.model.curves;

import java.util.Calendar;

import net.mellelor.marketdata.model.AnalyticModelInterface;
import net.mellelor.time.businessdaycalendar.BusinessdayCalendarInterface;
import net.mellelor.time.daycount.DayCountConventionInterface;
import net.mellelor.time.daycount.DayCountConvention_ACT_365;

/**
 * A forward curve defined by a discount function P. For a fixing time t the period starts at the
 * date reference date + round(365 t) days and ends at the start date moved by the payment offset
 * code and adjusted on the business day calendar; the forward is
 * (P(t)/P(T_end) - 1) / dcc(start, end), with T_end the ACT/365 time of the end date.
 */
abstract class AbstractForwardCurveFromDiscountFunction implements ForwardCurveInterface {

	private static final DayCountConventionInterface TIME_DCC = new DayCountConvention_ACT_365();

	private final String								name;
	private final Calendar								referenceDate;
	private final String								paymentOffsetCode;
	private final BusinessdayCalendarInterface			paymentBusinessdayCalendar;
	private final BusinessdayCalendarInterface.DateRollConvention	paymentDateRollConvention;
	private final DayCountConventionInterface			daycountConvention;

	AbstractForwardCurveFromDiscountFunction(String name, Calendar referenceDate, String paymentOffsetCode, BusinessdayCalendarInterface paymentBusinessdayCalendar,
			BusinessdayCalendarInterface.DateRollConvention paymentDateRollConvention, DayCountConventionInterface daycountConvention) {
		this.name = name;
		this.referenceDate = referenceDate;
		this.paymentOffsetCode = paymentOffsetCode;
		this.paymentBusinessdayCalendar = paymentBusinessdayCalendar;
		this.paymentDateRollConvention = paymentDateRollConvention;
		this.daycountConvention = daycountConvention;
	}

	/**
	 * @param model The model.
	 * @param time The time.
	 * @return The discount factor defining the forwards.
	 */
	abstract double getDiscountFactor(AnalyticModelInterface model, double time);

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Calendar getReferenceDate() {
		return referenceDate;
	}

	@Override
	public double getForward(AnalyticModelInterface model, double fixingTime) {
		Calendar startDate = Curve.getDateFromTime(referenceDate, fixingTime);
		Calendar endDate = paymentBusinessdayCalendar.getAdjustedDate(startDate, paymentOffsetCode, paymentDateRollConvention);
		double endTime = TIME_DCC.getDaycountFraction(referenceDate, endDate);
		return (getDiscountFactor(model, fixingTime) / getDiscountFactor(model, endTime) - 1.0) / daycountConvention.getDaycountFraction(startDate, endDate);
	}

	@Override
	public double getForward(AnalyticModelInterface model, double fixingTime, double paymentOffset) {
		return (getDiscountFactor(model, fixingTime) / getDiscountFactor(model, fixingTime + paymentOffset) - 1.0) / paymentOffset;
	}
}
