package com.fendario.android.lib.common.constants;

/**
 * DistanceHelper formats any stored DISTANCE_UNIT other than DISTANCE_UNIT_METRIC as imperial.
 */
public class PreferenceConst {
    /**
     * The KEY for the DISTANCE_UNIT
     */
    public static final String DISTANCE_UNIT = "DISTANCE_UNIT";

    /**
     * IMPERIAL SYSTEM: FEET AND MILES
     */
    public static final int DISTANCE_UNIT_IMPERIAL = 0;

    /**
     * METRIC SYSTEM: METERS & KM.
     */
    public static final int DISTANCE_UNIT_METRIC = 1;

    public static final String MAP_ZOOM_LEVEL = "map_zoom_level";
    public static final String MAP_CENTER_LAT_E6 = "map_center_latitude_e6";
    public static final String MAP_CENTER_LON_E6 = "map_center_longitude_e6";
}
