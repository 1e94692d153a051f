/*
 * Stand-in for the mellelor-lib class net.mellelor.time.businessdaycalendar.BusinessdayCalendar, written from its callers in this repository.
 */
package net.mellelor.time.businessdaycalendar;

import java.util.Calendar;

/**
 * Base class of business day calendars: date adjustment by roll convention, and offset codes.
 */
public abstract class BusinessdayCalendar implements BusinessdayCalendarInterface {

	@Override
	public Calendar getAdjustedDate(Calendar date, DateRollConvention dateRollConvention) {
		switch(dateRollConvention) {
		case UNADJUSTED:
			return (Calendar)date.clone();
		case FOLLOWING:
			return roll(date, 1);
		case PRECEDING:
			return roll(date, -1);
		case MODIFIED_FOLLOWING:
			Calendar following = roll(date, 1);
			return following.get(Calendar.MONTH) == date.get(Calendar.MONTH) ? following : roll(date, -1);
		default:
			throw new IllegalArgumentException("Unknown date roll convention " + dateRollConvention + ".");
		}
	}

	@Override
	public Calendar getAdjustedDate(Calendar baseDate, String dateOffsetCode, DateRollConvention dateRollConvention) {
		return getAdjustedDate(createDateFromDateAndOffsetCode(baseDate, dateOffsetCode), dateRollConvention);
	}

	/**
	 * @param baseDate The start date.
	 * @param dateOffsetCode An offset code: a number followed by D (days), W (weeks), M (months) or Y (years), e.g. 6M.
	 * @return A new calendar: the base date moved by the offset, without business day adjustment.
	 */
	public static Calendar createDateFromDateAndOffsetCode(Calendar baseDate, String dateOffsetCode) {
		String code = dateOffsetCode.trim().toUpperCase();
		int amount;
		try {
			amount = Integer.parseInt(code.substring(0, code.length()-1));
		}
		catch(NumberFormatException | StringIndexOutOfBoundsException e) {
			throw new IllegalArgumentException("Unknown date offset code " + dateOffsetCode + ".", e);
		}
		Calendar date = (Calendar)baseDate.clone();
		switch(code.charAt(code.length()-1)) {
		case 'D':
			date.add(Calendar.DAY_OF_MONTH, amount);
			break;
		case 'W':
			date.add(Calendar.DAY_OF_MONTH, 7*amount);
			break;
		case 'M':
			date.add(Calendar.MONTH, amount);
			break;
		case 'Y':
			date.add(Calendar.YEAR, amount);
			break;
		default:
			throw new IllegalArgumentException("Unknown date offset code " + dateOffsetCode + ".");
		}
		return date;
	}

	private Calendar roll(Calendar date, int direction) {
		Calendar rolled = (Calendar)date.clone();
		while(!isBusinessday(rolled)) {
			rolled.add(Calendar.DAY_OF_MONTH, direction);
		}
		return rolled;
	}
}
