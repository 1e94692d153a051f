/*
 * Stand-in for the mellelor-lib class net.mellelor.time.businessdaycalendar.BusinessdayCalendarExcludingTARGETHolidays, written from its callers in this repository.
 */
package net.mellelor.time.businessdaycalendar;

import java.time.LocalDate;
import java.util.Calendar;

/**
 * The TARGET calendar: weekends, 1 January, Good Friday, Easter Monday, 1 May, 25 and 26 December are not business days.
 */
public class BusinessdayCalendarExcludingTARGETHolidays extends BusinessdayCalendarExcludingWeekends {

	public BusinessdayCalendarExcludingTARGETHolidays() {
	}

	@Override
	public boolean isBusinessday(Calendar date) {
		if(!super.isBusinessday(date)) return false;
		int year = date.get(Calendar.YEAR);
		int month = date.get(Calendar.MONTH) + 1;
		int day = date.get(Calendar.DAY_OF_MONTH);
		if((month == 1 && day == 1) || (month == 5 && day == 1) || (month == 12 && (day == 25 || day == 26))) return false;
		LocalDate easterSunday = getEasterSunday(year);
		LocalDate localDate = LocalDate.of(year, month, day);
		return !localDate.equals(easterSunday.minusDays(2)) && !localDate.equals(easterSunday.plusDays(1));
	}

	/**
	 * Easter Sunday of the Gregorian calendar (anonymous Gregorian computus).
	 */
	private static LocalDate getEasterSunday(int year) {
		int a = year % 19;
		int b = year / 100;
		int c = year % 100;
		int h = (19*a + b - b/4 - (b - (b+8)/25 + 1)/3 + 15) % 30;
		int l = (32 + 2*(b%4) + 2*(c/4) - h - c%4) % 7;
		int m = (a + 11*h + 22*l) / 451;
		int monthAndDay = h + l - 7*m + 114;
		return LocalDate.of(year, monthAndDay / 31, monthAndDay % 31 + 1);
	}
}
