/*
 * Measures the distance from the last known user location to a point of interest with the
 * inherited getDistanceBetween and turns it into coarse range labels.
 */
package com.fendario.android.lib.cityguide.helpers;

import android.location.Location;

import com.fendario.android.lib.cityguide.CGContext;
import com.fendario.android.lib.cityguide.models.MPointOfInterest;
import com.fendario.android.lib.common.helpers.DistanceHelper;

public class CGDistanceHelper extends DistanceHelper {

	// Distance for small buckets
	private static final int SMALL_BUCKET_SIZE = 50;
	// Distance for large buckets
	private static final int LARGE_BUCKET_SIZE = 500;

	public static int getDistanceBetweenCurrentLocationAndPOI(MPointOfInterest poi) {
		// The result stays -1 when the location, the POI or either coordinate is missing, or when
		// anything throws.
		int dist = -1;
		try {
			CGContext appContext = CGContext.getInstance();
			Location lastLocation = appContext.mLocationListener.getLastKnownLocation();
			if (lastLocation != null && poi != null && poi.latitude != null && poi.longitude != null) {
				dist = (int) getDistanceBetween(lastLocation.getLatitude(), lastLocation.getLongitude(), poi.latitude, poi.longitude);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return dist;
	}

	// Return bucketed distance labels.
	public static String getDistanceBucketLabel(MPointOfInterest poi) {
		String s;
		int distanceMeter = getDistanceBetweenCurrentLocationAndPOI(poi);
		// A negative value can only be the -1 sentinel.
		if (distanceMeter < 0) { // no location or no coordinates
			s = "unknown";
		} else if (distanceMeter > 30000) { // > 30 km
			s = ">30000";
		} else if (distanceMeter > LARGE_BUCKET_SIZE) {
			// Above 500, ranges are 500 wide: 1234 gives bucketId 1234/500+1 = 3, so the label is
			// "1000-1500".
			int bucketId = distanceMeter / LARGE_BUCKET_SIZE + 1;
			int minBucket = (bucketId - 1) * LARGE_BUCKET_SIZE;
			int maxBucket = bucketId * LARGE_BUCKET_SIZE;
			s = minBucket + "-" + maxBucket;
		} else {
			// Up to 500, ranges are 50 wide: 120 gives bucketId 3, so the label is "100-150", and
			// 0 gives "0-50".
			int bucketId = distanceMeter / SMALL_BUCKET_SIZE + 1;
			int minBucket = (bucketId - 1) * SMALL_BUCKET_SIZE;
			int maxBucket = bucketId * SMALL_BUCKET_SIZE;
			s = minBucket + "-" + maxBucket;
		}
		return s;
	}

}
