package com.android.lib.map.osm;

import java.io.Serializable;

/**
 * A point on the map in micro-degrees (degrees * 1E6). Serializable: the content DB stores
 * neighbourhood polygons as serialized lists of GeoPoints.
 */
public class GeoPoint implements Serializable {
    private static final long serialVersionUID = 1L;

    private int mLatitudeE6;
    private int mLongitudeE6;

    public GeoPoint(int latitudeE6, int longitudeE6) {
        mLatitudeE6 = latitudeE6;
        mLongitudeE6 = longitudeE6;
    }

    public int getLatitudeE6() {
        return mLatitudeE6;
    }

    public int getLongitudeE6() {
        return mLongitudeE6;
    }
}
