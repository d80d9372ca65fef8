/*
 * Tests whether a GeoPoint lies inside a polygon by copying its E6 longitudes and latitudes into
 * int arrays and running an even-odd ray cast.
 */
package com.fendario.android.lib.common.utils;

import com.android.lib.map.osm.GeoPoint;

import java.util.List;

public class PolygonUtils {

	public static boolean isPointInsidePolygon (List<GeoPoint> polygon, GeoPoint g) {
		boolean pointInsidePolygon = false;
		if (polygon != null && polygon.size() != 0) {
			int[] x = new int[polygon.size()];
			int[] y = new int[polygon.size()];
			int i = 0;
			for (GeoPoint coord : polygon) {
				x[i] = coord.getLongitudeE6();
				y[i] = coord.getLatitudeE6();
				i++;
			}
			pointInsidePolygon = isPointInsidePolygon(x, y, g.getLongitudeE6(), g.getLatitudeE6());
		}
		return pointInsidePolygon;
	}

	// Ray casting test; the last point is expected to repeat the first one
	public static boolean isPointInsidePolygon(int[] X, int[] Y, int x, int y) {

		int i, j;
		boolean c = false;

		// j starts at the second-to-last point, which skips the repeated closing point; each edge
		// crossed by the rightward ray toggles c.
		for (i = 0, j = X.length - 2; i < X.length - 1; j = i++) {
			if ((((Y[i] <= y) && (y < Y[j])) || ((Y[j] <= y) && (y < Y[i])))
					&& (x < (long) (X[j] - X[i]) * (y - Y[i]) / (Y[j] - Y[i]) + X[i])) {
				if (!c) {
					c = true;
				} else {
					c = false;
				}
			}
		}
		return c;
	}
}
