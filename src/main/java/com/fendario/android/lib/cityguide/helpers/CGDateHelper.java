package com.fendario.android.lib.cityguide.helpers;

import android.content.Context;

import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.common.utils.DateUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Turns stored dates into relative labels such as "3 hrs ago", "Yesterday", a weekday name or
 * M/d/yyyy.
 */
public class CGDateHelper {

	/**
	 * Format a String date in a short format.
	 * 
	 * @param c context used for string resources
	 * @param d the SQL date string
	 * @return the formatted date, or d if it could not be parsed
	 */
	public static String getFormatedDateShort(Context c, String d) {
		// If parsing or formatting throws, the input string is returned unchanged.
		String text = d;
		SimpleDateFormat simpleDate;

		try {
			long milli = DateUtil.sqlDateToMilli(d);
			Calendar calendarDate = Calendar.getInstance();
			calendarDate.setTimeInMillis(milli);
			Calendar calendarNow = Calendar.getInstance();

			// get yesterday from today;
			Calendar calendarYesterday = Calendar.getInstance();
			calendarYesterday.add(Calendar.DAY_OF_YEAR, -1);

			if (DateUtil.isSameDay(calendarDate, calendarNow)) // Today ex. Just
																// Now
			{
				// today
				long diff = calendarNow.getTimeInMillis() - calendarDate.getTimeInMillis();
				// This is long division, so only whole hours are kept; 5400000 ms (1.5 h) gives 1
				// and shows "1 hr ago".
				float hours = diff / 3600000L;

				if (hours > 1) {
					text = (int) (hours) + " hrs ago";
				} else if (hours == 1) {
					text = "1 hr ago";
				} else {
					// Truncates to whole minutes; 150000 ms gives 2, so "2 mins ago".
					int min = (int) (diff / 60000.0F);
					if (min > 1) {
						text = (int) (diff / 60000.0F) + " mins ago";
					} else if (min == 1) {
						text = "1 min ago";
					} else {
						text = "Just Now";
					}
				}

			} else if ((calendarDate.get(Calendar.DAY_OF_YEAR) == calendarYesterday.get(Calendar.DAY_OF_YEAR))
					&& (calendarDate.get(Calendar.YEAR) == calendarYesterday.get(Calendar.YEAR))) {
				text = c.getString(R.string.yesterday);
			} else if (DateUtil.daysBetween(calendarDate, calendarNow) <= 7) {
				// return day of the week
				simpleDate = new SimpleDateFormat("EEEE");
				text = simpleDate.format(calendarDate.getTime());
			} else {
				// return the date
				simpleDate = new SimpleDateFormat("M/d/yyyy");
				text = simpleDate.format(calendarDate.getTime());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return text;
	}

	/**
	 * Format a String UTC date in a short format.
	 * 
	 * @param c context used for string resources
	 * @param d the UTC date string
	 * @return the formatted date, or d if it could not be parsed
	 */
	public static String getFormatedUTCDateShort(Context c, String d) {
		// Same rules as getFormatedDateShort; only the parsing of d differs.
		String text = d;
		SimpleDateFormat simpleDate;

		try {
			long milli = DateUtil.utcDateToMilli(d);
			Calendar calendarDate = Calendar.getInstance();
			calendarDate.setTimeInMillis(milli);
			Calendar calendarNow = Calendar.getInstance();

			// get yesterday from today;
			Calendar calendarYesterday = Calendar.getInstance();
			calendarYesterday.add(Calendar.DAY_OF_YEAR, -1);

			if (DateUtil.isSameDay(calendarDate, calendarNow)) // Today ex. Just
																// Now
			{
				// today
				long diff = calendarNow.getTimeInMillis() - calendarDate.getTimeInMillis();
				float hours = diff / 3600000L;

				if (hours > 1) {
					text = (int) (hours) + " hrs ago";
				} else if (hours == 1) {
					text = "1 hr ago";
				} else {
					int min = (int) (diff / 60000.0F);
					if (min > 1) {
						text = (int) (diff / 60000.0F) + " mins ago";
					} else if (min == 1) {
						text = "1 min ago";
					} else {
						text = "Just Now";
					}
				}

			} else if ((calendarDate.get(Calendar.DAY_OF_YEAR) == calendarYesterday.get(Calendar.DAY_OF_YEAR))
					&& (calendarDate.get(Calendar.YEAR) == calendarYesterday.get(Calendar.YEAR))) {
				text = c.getString(R.string.yesterday);
			} else if (DateUtil.daysBetween(calendarDate, calendarNow) <= 7) {
				// return day of the week
				simpleDate = new SimpleDateFormat("EEEE");
				text = simpleDate.format(calendarDate.getTime());
			} else {
				// return the date
				simpleDate = new SimpleDateFormat("M/d/yyyy");
				text = simpleDate.format(calendarDate.getTime());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return text;
	}

}
