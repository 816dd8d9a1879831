/*
 * Formats Joda DateTime values into display strings with fixed patterns, and each formatter
 * returns an empty string for a null date. The calendar formatters take a Locale so weekday and
 * month names follow the user's language; the others print numbers only and use the formatter's
 * default locale.
 */
package be.valrania.mymove.utils;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class AndroidDateUtils {

	public static final byte DATE_ONLY_HOURS = 0;
	public static final byte DATE_FULL = 1;
	public static final byte DATE_TODAY_WHITOUT_YEAR = 2;

	// FORMATTERS
	private static final DateTimeFormatter dtfL = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm");
	/**
	 * Day/month, a dash, then 24-hour time; the colon is quoted as a literal.
	 */
	private static final DateTimeFormatter dtfK = DateTimeFormat.forPattern("dd/MM - HH':'mm");
	private static final DateTimeFormatter dtfKs = DateTimeFormat.forPattern("dd/MM/yyyy");
	/**
	 * Time first, followed by the full date in parentheses.
	 */
	private static final DateTimeFormatter dtfKF = DateTimeFormat.forPattern("HH:mm (dd/MM/yyyy)");

	/**
	 * Abbreviated weekday name followed by the two-digit day of month.
	 */
	private final static DateTimeFormatter dtcD = DateTimeFormat.forPattern("EEE dd");
	private final static DateTimeFormatter dtcM = DateTimeFormat.forPattern("MMM");

	/**
	 * Create a string from the date, using the desired pattern
	 * @param date
	 * @return
	 */
	public static String formatDate(final DateTime date) {
		String dateFormat = "";
		if (date != null) {

			// Printed in the DateTime's own time zone, since the formatter sets no zone.
			dateFormat = dtfL.print(date);
		}
		return dateFormat;
	}

	/**
	 * Create a string from the date, using the desired pattern
	 * @param date
	 * @return
	 */
	public static String formatKeyFullDate(final DateTime date) {
		String dateFormat = "";
		if (date != null) {

			dateFormat = dtfK.print(date);
		}
		return dateFormat;
	}

	/**
	 * Create a string from the date, using the desired pattern
	 * @param date
	 * @return
	 */
	public static String formatKeySimpleDate(final DateTime date) {
		String dateFormat = "";
		if (date != null) {

			dateFormat = dtfKs.print(date);
		}
		return dateFormat;
	}

	/**
	 * Create a string from the date, using the desired pattern
	 * @param date
	 * @return
	 */
	public static String formatKeyMediumDate(final DateTime date) {
		String dateFormat = "";
		if (date != null) {

			dateFormat = dtfKF.print(date);
		}
		return dateFormat;
	}

	/**
	 * Format the month with the right locale
	 * @param date
	 * @param locale
	 * @return
	 */
	public static String formatCalendarMonth(final DateTime date, final Locale locale)
	{
		String dateFormat = "";
		if (date != null)
		{

			// withLocale returns a new formatter, so the shared static formatter is never changed
			// and calls with different locales don't affect each other.
			dateFormat = dtcM.withLocale(locale).print(date);
		}
		return dateFormat;
	}

	/**
	 * Format the day of month and day of week with the right locale
	 * @param date
	 * @param locale
	 * @return
	 */
	public static String formatCalendarDay(final DateTime date, final Locale locale)
	{
		String dateFormat = "";
		if (date != null)
		{
			dateFormat = dtcD.withLocale(locale).print(date);
		}
		return dateFormat;
	}

}
