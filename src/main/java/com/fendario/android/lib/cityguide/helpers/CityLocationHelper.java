/*
 * Tests positions and boxes against city bounds read from the app config, and reads the configured
 * destination geography class. The bounds are static finals computed when the class first loads,
 * so CGContext and its config must be ready by then. A missing or non-numeric property makes that
 * loading fail.
 */
package com.fendario.android.lib.cityguide.helpers;

import android.location.Location;

import com.fendario.android.lib.cityguide.CGContext;
import com.fendario.android.lib.common.services.thrift.gen.DestinationGeographyClass;

public class CityLocationHelper {

	public static final double CITY_MAX_LAT = new Double(CGContext.getInstance().mConfig.getProperty("CITY_BOUNDS_MAX_LAT"));
	public static final double CITY_MIN_LAT = new Double(CGContext.getInstance().mConfig.getProperty("CITY_BOUNDS_MIN_LAT"));
	public static final double CITY_MAX_LON = new Double(CGContext.getInstance().mConfig.getProperty("CITY_BOUNDS_MAX_LON"));
	public static final double CITY_MIN_LON = new Double(CGContext.getInstance().mConfig.getProperty("CITY_BOUNDS_MIN_LON"));

	/**
	 * The central-area bounds are read the same way as the city bounds.
	 */
	public static final double CITY_CENTER_MAX_LAT = new Double(CGContext.getInstance().mConfig.getProperty("CITY_CENTER_MAX_LAT"));
	public static final double CITY_CENTER_MAX_LON = new Double(CGContext.getInstance().mConfig.getProperty("CITY_CENTER_MAX_LON"));
	public static final double CITY_CENTER_MIN_LAT = new Double(CGContext.getInstance().mConfig.getProperty("CITY_CENTER_MIN_LAT"));
	public static final double CITY_CENTER_MIN_LON = new Double(CGContext.getInstance().mConfig.getProperty("CITY_CENTER_MIN_LON"));

	public static boolean isLocationInCity(Location location) {
		boolean inCity = false;
		try {
			// The bounds are inclusive on all four sides, and a null location counts as outside.
			if (location != null)
				inCity = (location.getLatitude() <= CITY_MAX_LAT && location.getLatitude() >= CITY_MIN_LAT && location.getLongitude() <= CITY_MAX_LON && location
						.getLongitude() >= CITY_MIN_LON);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return inCity;
	}

	public static boolean isUserLocationInCity() {
		Location location = CGContext.getInstance().mLocationListener.getLastKnownLocation();
		return isLocationInCity(location);
	}

	public static boolean isBoxOutsideCity(double latMax, double latMin, double lonMax, double lonMin) {
		try {
			// Returns true only when the given box encloses the whole city bounds, edges included.
			// A box that only overlaps them gives false.
			return (latMax >= CITY_MAX_LAT && latMin <= CITY_MIN_LAT && lonMax >= CITY_MAX_LON && lonMin <= CITY_MIN_LON);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public static int getGeographyClass() {
		try {
			return new Integer(CGContext.getInstance().mConfig.getProperty("DESTINATION_GEOGRAPHY_CLASS"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// This fallback is reached when the property is missing or not an integer.
		return DestinationGeographyClass.City.getValue();
	}
}
