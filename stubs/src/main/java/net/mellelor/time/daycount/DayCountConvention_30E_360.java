/*
 * Stand-in for the mellelor-lib class net.mellelor.time.daycount.DayCountConvention_30E_360, written from its callers in this repository.
 */
package net.mellelor.time.daycount;

import java.util.Calendar;

/**
 * 30E/360 (Eurobond basis): day 31 counts as day 30. With 30E+/360 an end date on day 31 counts as day 1 of the next month.
 */
public class DayCountConvention_30E_360 implements DayCountConventionInterface {

	private final boolean is30EPlus360;

	public DayCountConvention_30E_360() {
		this(false);
	}

	/**
	 * @param is30EPlus360 If true, 30E+/360.
	 */
	public DayCountConvention_30E_360(boolean is30EPlus360) {
		this.is30EPlus360 = is30EPlus360;
	}

	@Override
	public double getDaycountFraction(Calendar startDate, Calendar endDate) {
		int day1 = Math.min(startDate.get(Calendar.DAY_OF_MONTH), 30);
		int day2 = endDate.get(Calendar.DAY_OF_MONTH);
		int month2 = endDate.get(Calendar.MONTH);
		if(day2 == 31) {
			if(is30EPlus360) {
				day2 = 1;
				month2++;
			}
			else {
				day2 = 30;
			}
		}
		return (360.0 * (endDate.get(Calendar.YEAR) - startDate.get(Calendar.YEAR)) + 30.0 * (month2 - startDate.get(Calendar.MONTH)) + (day2 - day1)) / 360.0;
	}
}
