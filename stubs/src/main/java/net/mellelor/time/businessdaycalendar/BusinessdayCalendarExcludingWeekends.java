/*
 * Stand-in for the mellelor-lib class net.mellelor.time.businessdaycalendar.BusinessdayCalendarExcludingWeekends, written from its callers in this repository.
 */
package net.mellelor.time.businessdaycalendar;

import java.util.Calendar;

/**
 * A calendar whose business days are Monday to Friday.
 */
public class BusinessdayCalendarExcludingWeekends extends BusinessdayCalendar {

	public BusinessdayCalendarExcludingWeekends() {
	}

	@Override
	public boolean isBusinessday(Calendar date) {
		int dayOfWeek = date.get(Calendar.DAY_OF_WEEK);
		return dayOfWeek != Calendar.SATURDAY && dayOfWeek != Calendar.SUNDAY;
	}
}
