/*
 * Opens directions from the current location to a destination by sending a Google Maps URL in an
 * ACTION_VIEW intent, and returns whether the intent was started.
 */
package com.fendario.android.lib.common.helpers;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;

public class GoogleDirectionHelper
{

	public static boolean startDirection(Activity a, Location currentLocation, double destLat, double destLon)
    {
		boolean result = false;
		if (null!=currentLocation)
		{
			try
            {
				String url = "http://maps.google.com/maps?";
				url += "saddr=" + currentLocation.getLatitude() + "," + currentLocation.getLongitude();
				url += "&daddr=" + destLat + "," + destLon;
		    	Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
		    	a.startActivity(intent);
				// This line is reached only if startActivity did not throw. A null location, or
				// any exception such as no app able to handle the URL, leaves the result false.
				result = true;
			}
            catch (Exception e)
            {
				e.printStackTrace();
			}
			
		}
		return result;
	}
}
