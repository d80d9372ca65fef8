/*
 * Opens an in-app web view for a point of interest's URL, then, for bookable points, logs an
 * analytics event named by its type. Failures are caught and printed.
 */
package com.fendario.android.lib.cityguide.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.fendario.android.lib.cityguide.CGContext;
import com.fendario.android.lib.cityguide.activities.WebViewActivity;
import com.fendario.android.lib.cityguide.models.MPointOfInterest;
import com.fendario.android.lib.common.helpers.PreferenceHelper;
import com.fendario.android.lib.common.services.thrift.gen.SearchEntityType;

import java.net.URL;

public class TAWebViewHelper {
	
	public static void openWebViewForPOI(Activity activity, MPointOfInterest poi, String urlStr, boolean isBookable, int distanceMeter) throws Exception {
		try {
			if (!urlStr.startsWith("http://") && !urlStr.startsWith("https://")) {
				urlStr = "http://" + urlStr;
			}
			// A malformed URL throws here, before any activity starts, and lands in the catch
			// below.
			URL url = new URL(urlStr);
			
			Context context = CGContext.getInstance().mContext;
			Intent intent = new Intent(context, WebViewActivity.class);
			// NEW_TASK is needed because the activity is started from the application context
			// rather than the activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("header_title", poi.name);
			intent.putExtra("url", url.toString());
			context.startActivity(intent);
			
			if (isBookable) {
				// Types are tested in order restaurant, hotel, things to do, so a type carrying
				// several bits logs only the first match; the last test accepts any shared bit
				// rather than the whole value.
				if ((poi.pointOfInterestType.intValue() & SearchEntityType.RESTAURANT.getValue()) == SearchEntityType.RESTAURANT.getValue()) {
					AnalyticsHelper.trackEvent(activity, "Reservation#Action=OPENED", AnalyticsHelper.getEventLabel(poi), 
							AnalyticsHelper.getEntityString(poi), distanceMeter);
				} else if ((poi.pointOfInterestType.intValue() & SearchEntityType.HOTEL.getValue()) == SearchEntityType.HOTEL.getValue()) {
					AnalyticsHelper.trackEvent(activity, "Check Rates#Action=OPENED", AnalyticsHelper.getEventLabel(poi),
							AnalyticsHelper.getEntityString(poi), distanceMeter);
				} else if ((poi.pointOfInterestType.intValue() & SearchEntityType.THINGS_TO_DO.getValue()) != 0) {
					// A stored preference of 1 names the event "Buy Ticket", any other stored
					// value "Book Now", and no value leaves just "#Action=OPENED".
					Integer AB_TESTING_USER_PREFERENCE = (Integer)PreferenceHelper.get("AB_TESTING_USER_PREFERENCE");
					String baseUrlType = ""; // 0==book now : 1==Buy Ticket;
					if (AB_TESTING_USER_PREFERENCE != null) {
						if (AB_TESTING_USER_PREFERENCE == 1) {
							baseUrlType = "Buy Ticket";
						} else {
							baseUrlType = "Book Now";
						}
					}
					AnalyticsHelper.trackEvent(activity, baseUrlType+"#Action=OPENED", AnalyticsHelper.getEventLabel(poi),
							AnalyticsHelper.getEntityString(poi), distanceMeter);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
