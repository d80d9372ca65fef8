package com.fendario.android.lib.common.utils;

import com.android.lib.map.osm.GeoPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Decodes Google's encoded polyline format (coordinates in 1e-5 degrees, delta coded).
 */
public class PolylineUtil {

    public static List<GeoPoint> decodePoly(String encoded) {
        List<GeoPoint> points = new ArrayList<GeoPoint>();
        int index = 0;
        int length = encoded.length();
        int lat = 0;
        int lng = 0;

        while (index < length) {
            int[] result = decodeValue(encoded, index);
            lat += result[0];
            index = result[1];
            result = decodeValue(encoded, index);
            lng += result[0];
            index = result[1];
            // GeoPoint holds 1e-6 degrees
            points.add(new GeoPoint(lat * 10, lng * 10));
        }
        return points;
    }

    /**
     * Returns the signed value starting at index and the index after it.
     */
    private static int[] decodeValue(String encoded, int index) {
        int shift = 0;
        int result = 0;
        int b;
        do {
            b = encoded.charAt(index++) - 63;
            result |= (b & 0x1f) << shift;
            shift += 5;
        } while (b >= 0x20);
        int value = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
        return new int[] { value, index };
    }
}
