/*
 * Decides whether a device location lies inside one of two fixed polygons, the US one or the UK
 * one, and returns the matching phone number constant. Each coordinate pair is converted to an
 * integer-microdegree GeoPoint and tested with PolygonUtils.isPointInsidePolygon against the point
 * lists filled in the static initializers.
 */
package com.fendario.android.lib.cityguide.helpers;

import android.location.Location;

import com.android.lib.map.osm.GeoPoint;
import com.fendario.android.lib.common.utils.PolygonUtils;

import java.util.ArrayList;
import java.util.List;

public class GetYourGuideHelper {
    public static final String USA_NUMBER = "1-877-555-0100";
    public static final String UK_NUMBER = "442079460123";
    
    /**
     * Vertices in microdegrees, filled once in the static blocks below; each list repeats its
     * first point at the end.
     */
    private static final List<GeoPoint> USA_BOUNDS_POLYGONE = new ArrayList<GeoPoint>();
    private static final List<GeoPoint> UK_BOUNDS_POLYGONE = new ArrayList<GeoPoint>();
    
    /**
     * A null coordinate or any exception from the test yields false.
     */
    public static boolean isLocationInUK(Double latitude, Double longitude) {
	if ((latitude == null) || (longitude == null)) {
	    return false;
	}

	boolean isInside = false;
	try {
	    // convert to integer microdegrees (degrees * 1E6)
	    GeoPoint locGeoPoint = new GeoPoint((int)(latitude * 1E6), (int)(longitude * 1E6));
	    isInside = PolygonUtils.isPointInsidePolygon(UK_BOUNDS_POLYGONE, locGeoPoint);
	} catch (Exception ex) {
	    ex.printStackTrace();
	}

	return isInside;
    }
    
    public static boolean isLocationInUS(Double latitude, Double longitude) {
    if ((latitude == null) || (longitude == null)) {
        return false;
    }

    boolean isInside = false;
    try {
        // convert to integer microdegrees (degrees * 1E6)
        GeoPoint locGeoPoint = new GeoPoint((int)(latitude * 1E6), (int)(longitude * 1E6));
        isInside = PolygonUtils.isPointInsidePolygon(USA_BOUNDS_POLYGONE, locGeoPoint);
    } catch (Exception ex) {
        ex.printStackTrace();
    }

    return isInside;
    }
    
    /**
     * A null location is never available; otherwise the location must fall in either polygon.
     */
    public static boolean isGetYourGuideAvailableForCurrentLocation(Location currentLoc) {
	return (currentLoc != null) &&
		(isLocationInUS(currentLoc.getLatitude(), currentLoc.getLongitude())
			|| isLocationInUK(currentLoc.getLatitude(), currentLoc.getLongitude()));
    }
    
    /**
     * The US polygon is tested first, so a point inside both polygons gets the US number. The
     * result is null for a null location or one outside both polygons.
     */
    public static String getNumberForLocation(Location loc) {
	String number = null;
	
	if (loc != null) {
	    if (isLocationInUS(loc.getLatitude(), loc.getLongitude())) {
	        number = USA_NUMBER;
	    } else if (isLocationInUK(loc.getLatitude(), loc.getLongitude())) {
	        number = UK_NUMBER;
	    }
	}
	
	return number;
    }
    
    static {
        UK_BOUNDS_POLYGONE.add(new GeoPoint(49095452, -9667968));
        UK_BOUNDS_POLYGONE.add(new GeoPoint(62875188, -14941406));
        UK_BOUNDS_POLYGONE.add(new GeoPoint(63114637, 1757812));
        UK_BOUNDS_POLYGONE.add(new GeoPoint(50708634, 1054687));
        UK_BOUNDS_POLYGONE.add(new GeoPoint(49095452, -9667968));
        UK_BOUNDS_POLYGONE.add(new GeoPoint(49095452, -9667968));
    }
    
    static {
        USA_BOUNDS_POLYGONE.add(new GeoPoint(48806863, -126650390));
        USA_BOUNDS_POLYGONE.add(new GeoPoint(51399205, -48515625));
        USA_BOUNDS_POLYGONE.add(new GeoPoint(21207458, -70400390));
        USA_BOUNDS_POLYGONE.add(new GeoPoint(32472695, -117949218));
        USA_BOUNDS_POLYGONE.add(new GeoPoint(10833305, -156796875));
        USA_BOUNDS_POLYGONE.add(new GeoPoint(24527134, -170859375));
        USA_BOUNDS_POLYGONE.add(new GeoPoint(48806863, -126650390));
    }
}
