/*
 * Converts between date strings, epoch milliseconds and Calendar values, and compares or counts
 * calendar days. The string helpers share the SQL_DATE_FORMAT and UTC_DATE_FORMAT patterns and
 * build a new SimpleDateFormat on each call. When an exception is caught, string results fall back
 * to an empty string and Long results to null. getCycleVersion passes its input through getGMTTime
 * before splitting it into 7-day cycles.
 */
package com.fendario.android.lib.common.utils;

import android.text.format.Time;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtil {

	// Date formats used by the conversions below
	public static final String SQL_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	/**
	 * Z writes and reads an RFC 822 offset such as +0000 or -0500, so strings in this format carry
	 * their own zone.
	 */
	public static final String UTC_DATE_FORMAT = "yyyy-MM-dd HH:mm:ssZ";

	/**
	 * Parses myDate with myDateFormat and reformats it with myNewDateFormat, both in the default
	 * zone and locale; a null or empty input or a parse failure yields an empty string.
	 */
	public static String formatDate(String myDate, String myDateFormat, String myNewDateFormat) {
		String newDate = new String();
		try {
			if (myDate != null && myDate.length() != 0) {
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(myDateFormat);
				Date myNewDate = simpleDateFormat.parse(myDate);
				simpleDateFormat = new SimpleDateFormat(myNewDateFormat);
				newDate = simpleDateFormat.format(myNewDate);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return newDate;

	}

	/**
	 * Reads a SQL_DATE_FORMAT string as GMT wall time; any exception, including a parse failure,
	 * is printed and null is returned.
	 */
	public static Long sqlDateToMilliGMT(String date) {

		try {
			SimpleDateFormat sdf = new SimpleDateFormat(SQL_DATE_FORMAT);
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			Date d = sdf.parse(date);
			return d.getTime();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Same as sqlDateToMilliGMT, but the string is read in the device's default zone.
	 */
	public static Long sqlDateToMilli(String date) {

		try {
			SimpleDateFormat sdf = new SimpleDateFormat(SQL_DATE_FORMAT);
			Date d = sdf.parse(date);
			return d.getTime();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Formats in the default zone and drops milliseconds, since the pattern stops at seconds.
	 */
	public static String longToSqlDateFormat(long milli) {
		Date d = new Date(milli);
		SimpleDateFormat sdf = new SimpleDateFormat(SQL_DATE_FORMAT);
		return sdf.format(d);
	}

	/**
	 * Steps a copy of startDate forward one day at a time while it is still before endDate, so a
	 * partial day counts as a whole one; for example, day 1 10:00 to day 3 09:00 gives 2, and an
	 * end before the start gives 0.
	 */
	public static long daysBetween(Calendar startDate, Calendar endDate) {
		Calendar date = (Calendar) startDate.clone();
		long daysBetween = 0;
		while (date.before(endDate)) {
			date.add(Calendar.DAY_OF_MONTH, 1);
			daysBetween++;
		}
		return daysBetween;
	}

	public static Long daysBetween(long startDate, long endDate) {
		try {
			Calendar sDate = Calendar.getInstance();
			Calendar eDate = Calendar.getInstance();

			sDate.setTimeInMillis(startDate);
			eDate.setTimeInMillis(endDate);

			long daysBetween = 0;
			while (sDate.before(eDate)) {
				sDate.add(Calendar.DAY_OF_MONTH, 1);
				daysBetween++;
			}

			return daysBetween;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Compares era, year and day of year as each calendar sees them in its own zone, so one
	 * instant can fail this test when the zones differ.
	 */
	public static boolean isSameDay(Calendar cal1, Calendar cal2) {
		if (cal1 == null || cal2 == null) {
			throw new IllegalArgumentException("The dates must not be null");
		}
		return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA)
				&& cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1
					.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));
	}

	public static boolean isToday(Calendar cal) {
		return isSameDay(cal, Calendar.getInstance());
	}

	/**
	 * Returns the cycle version, counting 7 day cycles.
	 * This function assumes UTC time.
	 * @param timeInMilliseconds time to compute the cycle for
	 * @return the number of the week cycle
	 */
	public static int getCycleVersion(long timeInMilliseconds) {
		long gmtTime = DateUtil.getGMTTime(timeInMilliseconds);
		
		// cycles based on 7 days interval
		int cycleInSecondes = 7 * 24 * 60 * 60; // 604800 seconds per 7 days
		
		// offset in seconds, 36hrs
		int offset = 36 * 3600;
 
		// Example: a gmtTime of 734400000 ms is 734400 s; subtracting the 129600 s offset leaves
		// 604800 s, which is cycle 1.
		int weekNumber = (int) Math.floor(((gmtTime/1000) - offset)/ cycleInSecondes); 
		return weekNumber;
	}
	
	/** 
	 * @param timeInMillis in GMT
	 * @return time in GMT
	 */
	public static long getGMTTime(long timeInMillis) {
		final Time time = new Time();
		time.set(timeInMillis); // UTC time
		time.switchTimezone("GMT");
		// Passing true to toMillis ignores the DST flag when the GMT fields are turned back into
		// milliseconds.
		return time.toMillis(true);
	}
	
	public static long getGMTTime() {
		final Time time = new Time();
		// Assume current local time
		time.setToNow();
		time.switchTimezone("GMT");
		return time.toMillis(true);
	}
	
	public static long getESTTime() {
		final Time time = new Time();
		// Assume current local time
		time.setToNow();
		time.switchTimezone("America/New_York");
		return time.toMillis(false);
	}
	
	public static String longToUTCFormat(long milli) {
		String serverDateFormat = "";
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(UTC_DATE_FORMAT);
			Date d = new Date(milli);
			serverDateFormat = sdf.format(d);
		} catch  (Exception e){
			e.printStackTrace();
		}
		return serverDateFormat;
	}
	
	/**
	 * Reads a string with an offset, such as one written by longToUTCFormat; returns null on any
	 * exception.
	 */
	public static Long utcDateToMilli(String date) {

		try {
			SimpleDateFormat sdf = new SimpleDateFormat(UTC_DATE_FORMAT);
			Date d = sdf.parse(date);
			return d.getTime();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

}
