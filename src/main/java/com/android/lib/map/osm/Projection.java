package com.android.lib.map.osm;

/**
 * Web Mercator maths of the map with 256 px tiles: degrees to world pixels at a zoom level (the
 * world is 256 * 2^zoom px wide, (0, 0) at 180 W and about 85 N) and back.
 */
public class Projection {

	public static final int TILE_SIZE = 256;
	public static final int MAX_ZOOM_LEVEL = 18;

	/**
	 * The latitude at which the Mercator world is square.
	 */
	private static final double MAX_LATITUDE = 85.05112878;

	/**
	 * @return the width and height of the world in pixels
	 */
	public static double getMapSize(int zoomLevel) {
		return (double) TILE_SIZE * (1 << zoomLevel);
	}

	public static double longitudeToPixelX(double longitude, int zoomLevel) {
		return (longitude + 180.0) / 360.0 * getMapSize(zoomLevel);
	}

	public static double latitudeToPixelY(double latitude, int zoomLevel) {
		double clipped = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude));
		double sinLatitude = Math.sin(Math.toRadians(clipped));
		return (0.5 - Math.log((1 + sinLatitude) / (1 - sinLatitude)) / (4 * Math.PI)) * getMapSize(zoomLevel);
	}

	public static double pixelXToLongitude(double pixelX, int zoomLevel) {
		return pixelX / getMapSize(zoomLevel) * 360.0 - 180.0;
	}

	public static double pixelYToLatitude(double pixelY, int zoomLevel) {
		double n = Math.PI * (1 - 2 * pixelY / getMapSize(zoomLevel));
		return Math.toDegrees(Math.atan(Math.sinh(n)));
	}

	/**
	 * @return the highest zoom level at which the box fits in width x height pixels, 0 when none
	 *         does
	 */
	public static int getZoomLevelFromBox(double maxLatitude, double maxLongitude, double minLatitude,
			double minLongitude, int width, int height) {
		for (int zoomLevel = MAX_ZOOM_LEVEL; zoomLevel > 0; zoomLevel--) {
			double boxWidth = longitudeToPixelX(maxLongitude, zoomLevel) - longitudeToPixelX(minLongitude, zoomLevel);
			double boxHeight = latitudeToPixelY(minLatitude, zoomLevel) - latitudeToPixelY(maxLatitude, zoomLevel);
			if (boxWidth <= width && boxHeight <= height) {
				return zoomLevel;
			}
		}
		return 0;
	}
}
