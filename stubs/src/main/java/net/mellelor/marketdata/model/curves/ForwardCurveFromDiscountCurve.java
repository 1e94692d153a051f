/*
 * Stand-in for the mellelor-lib class net.mellelor.marketdata.model.curves.ForwardCurveFromDiscountCurve, written from its callers in this repository.
 */
package net.mellelor.marketdata.model.curves;

import java.util.Calendar;

import net.mellelor.marketdata.model.AnalyticModelInterface;
import net.mellelor.time.businessdaycalendar.BusinessdayCalendarInterface;
import net.mellelor.time.daycount.DayCountConvention_ACT_365;

/**
 * A forward curve implied by a discount curve of the model (looked up by name on every call); the
 * forward period ends at the fixing date moved by the payment offset code and is accrued ACT/365.
 */
public class ForwardCurveFromDiscountCurve extends AbstractForwardCurveFromDiscountFunction {

	private final String discountCurveName;

	/**
	 * @param name The name.
	 * @param discountCurveName The name of the discount curve in the model.
	 * @param referenceDate The reference date.
	 * @param paymentOffsetCode The offset code of the forward period end, e.g. 6M.
	 * @param paymentBusinessdayCalendar The calendar adjusting the period end.
	 * @param paymentDateRollConvention The roll convention adjusting the period end.
	 */
	public ForwardCurveFromDiscountCurve(String name, String discountCurveName, Calendar referenceDate, String paymentOffsetCode,
			BusinessdayCalendarInterface paymentBusinessdayCalendar, BusinessdayCalendarInterface.DateRollConvention paymentDateRollConvention) {
		super(name, referenceDate, paymentOffsetCode, paymentBusinessdayCalendar, paymentDateRollConvention, new DayCountConvention_ACT_365());
		this.discountCurveName = discountCurveName;
	}

	/**
	 * @throws IllegalArgumentException if the model (may be null) has no discount curve of that name.
	 */
	@Override
	double getDiscountFactor(AnalyticModelInterface model, double time) {
		DiscountCurveInterface discountCurve = model != null ? model.getDiscountCurve(discountCurveName) : null;
		if(discountCurve == null) {
			throw new IllegalArgumentException("Discount curve " + discountCurveName + " not found in the model.");
		}
		return discountCurve.getDiscountFactor(model, time);
	}
}
