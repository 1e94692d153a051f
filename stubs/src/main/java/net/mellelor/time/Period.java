/*
 * Stand-in for the mellelor-lib class net.mellelor.time.Period, written from its callers in this repository.
 */
package net.mellelor.time;

import java.util.Calendar;

/**
 * A period of a schedule: fixing date, payment date, period start and period end.
 */
public class Period {

	private final Calendar fixing;
	private final Calendar payment;
	private final Calendar periodStart;
	private final Calendar periodEnd;

	/**
	 * @param fixingDate The fixing date.
	 * @param paymentDate The payment date.
	 * @param periodStart The start of the accrual period.
	 * @param periodEnd The end of the accrual period.
	 */
	public Period(Calendar fixingDate, Calendar paymentDate, Calendar periodStart, Calendar periodEnd) {
		this.fixing = fixingDate;
		this.payment = paymentDate;
		this.periodStart = periodStart;
		this.periodEnd = periodEnd;
	}

	public Calendar getFixing() {
		return fixing;
	}

	public Calendar getPayment() {
		return payment;
	}

	public Calendar getPeriodStart() {
		return periodStart;
	}

	public Calendar getPeriodEnd() {
		return periodEnd;
	}
}
