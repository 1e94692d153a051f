/*
 * Stand-in for the mellelor-lib class net.mellelor.marketdata.model.curves.ForwardCurveNelsonSiegelSvensson, written from its callers in this repository.
 */
package net.mellelor.marketdata.model.curves;

import java.util.Calendar;

import net.mellelor.marketdata.model.AnalyticModelInterface;
import net.mellelor.time.businessdaycalendar.BusinessdayCalendarInterface;
import net.mellelor.time.daycount.DayCountConventionInterface;

/**
 * A forward curve implied by Nelson-Siegel-Svensson discount factors (see
 * {@link DiscountCurveNelsonSiegelSvensson}); the forward period ends at the fixing date moved by
 * the payment offset code, and the forward is accrued with the given day count convention.
 */
public class ForwardCurveNelsonSiegelSvensson extends AbstractForwardCurveFromDiscountFunction {

	private final DiscountCurveNelsonSiegelSvensson discountCurve;

	/**
	 * @param name The name.
	 * @param referenceDate The reference date.
	 * @param paymentOffsetCode The offset code of the forward period end, e.g. 6M.
	 * @param paymentBusinessdayCalendar The calendar adjusting the period end.
	 * @param paymentDateRollConvention The roll convention adjusting the period end.
	 * @param daycountConvention The day count convention of the forward period.
	 * @param nssParameters The parameters beta0, beta1, beta2, beta3, tau0, tau1.
	 * @param timeScaling The factor applied to the time before evaluating the zero rate.
	 */
	public ForwardCurveNelsonSiegelSvensson(String name, Calendar referenceDate, String paymentOffsetCode, BusinessdayCalendarInterface paymentBusinessdayCalendar,
			BusinessdayCalendarInterface.DateRollConvention paymentDateRollConvention, DayCountConventionInterface daycountConvention, double[] nssParameters, double timeScaling) {
		super(name, referenceDate, paymentOffsetCode, paymentBusinessdayCalendar, paymentDateRollConvention, daycountConvention);
		discountCurve = new DiscountCurveNelsonSiegelSvensson(name, referenceDate, nssParameters, timeScaling);
	}

	@Override
	double getDiscountFactor(AnalyticModelInterface model, double time) {
		return discountCurve.getDiscountFactor(model, time);
	}
}
