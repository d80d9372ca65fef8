/*
 * Holds one distance in meters and converts it to kilometers, miles or feet. It formats that
 * distance as text in the unit system stored in the DISTANCE_UNIT preference. The preference is
 * read once in each constructor, so a later change to it does not affect an instance that already
 * exists. setDistance can reuse an instance for new values. A static helper measures the distance
 * between two coordinates.
 */
package com.fendario.android.lib.common.helpers;

import android.location.Location;

import com.fendario.android.lib.common.constants.PreferenceConst;
import com.fendario.android.lib.common.utils.MathUtil;

/**
 * Distance manipulator
 */
public class DistanceHelper {
    private double mDistance;
    private int mDistanceUnit;

    public final static String METER = "m";
    public final static String KILOMETER = "km";
    public final static String FEET = "ft";
    public final static String MILE = "mi";
    /**
     * Create a default distance helper and set to the user preference
     */
    public DistanceHelper() {
        // The stored preference must be an Integer: any other type fails the cast, and a null
        // value fails the unboxing.
        mDistanceUnit = (Integer) PreferenceHelper.get(PreferenceConst.DISTANCE_UNIT);
    }

    /**
     * @param distanceInMeter create the instance with the distance in meter & set the user preference
     */
    public DistanceHelper(double distanceInMeter) {
        mDistance = distanceInMeter;
        mDistanceUnit = (Integer) PreferenceHelper.get(PreferenceConst.DISTANCE_UNIT);
    }

    public void setDistance(double distanceInMeter) {
        mDistance = distanceInMeter;
    }

    /**
     * The unit to convert to
     */
    public enum Unit {
        METER,
        KILOMETER,
        FEET,
        MILE
    }

    public double get(Unit unit) {
        // Any unit that is not KILOMETER, MILE or FEET, including METER, returns the stored meters
        // unchanged.
        return (unit == Unit.KILOMETER) ? meterToKm(mDistance)
                : (unit == Unit.MILE) ? meterToMile(mDistance)
                : (unit == Unit.FEET) ? meterToFeet(mDistance)
                : mDistance;
    }

    private double meterToFeet(double n) {
        // Convert to feets
        return n * 3.2808399;
    }

    private double meterToMile(double n) {
        // Convert to Mile unit
        return n * 0.000621371192;
    }

    private double meterToKm(double n) {
        // Convert to KM unit
        return n / 1000;
    }

    /**
     * @return the distance in the user's preferred unit system, followed by its unit
     */
    public String getFormattedDistance() {
        Double distance;

        // Getting formatted distance
        String distanceFormat;
        // Any unit value other than METRIC, not only IMPERIAL, falls through to miles and feet.
        if (mDistanceUnit == PreferenceConst.DISTANCE_UNIT_METRIC) {
            distance = get(Unit.KILOMETER);
            distanceFormat = KILOMETER;
            // Below 1 km the text switches to meters: for 850 m, 0.85 km is under 1, so the result
            // is "850 m".
            if (distance < 1) {
                distance = get(Unit.METER);
                distanceFormat = METER;
            }
        } else {
            distance = get(Unit.MILE);
            distanceFormat = MILE;
            // Short distances are shown in feet
            if (distance < 0.189) {
                distance = get(Unit.FEET);
                distanceFormat = FEET;
            }
        }
        String text;
        // distanceFormat always holds one of the four constant references, so == matches here. For
        // km or mi, values of 10 or more are cut to an int: 12 500 m becomes "12 km". Values under
        // 10 go through MathUtil.round(distance, 1). Meters and feet are always cut to an int.
        if ((distanceFormat == MILE) || (distanceFormat == KILOMETER)) {
            boolean needApo = (distance / 10 < 1);
            text = distance.intValue() + " " + distanceFormat;
            if (needApo) text = MathUtil.round(distance, 1) + " " + distanceFormat;
        } else {
            text = distance.intValue() + " " + distanceFormat;
        }
        return text;
    }

    /**
     * @param showInFeetLimit distance in miles below which the imperial distance is shown in feet
     */
    public String getFormattedDistance(double showInFeetLimit) {
        Double distance;

        // Getting formatted distance
        String distanceFormat;
        if (mDistanceUnit == PreferenceConst.DISTANCE_UNIT_METRIC) {
            distance = get(Unit.KILOMETER);
            distanceFormat = KILOMETER;
            if (distance < 1) {
                distance = get(Unit.METER);
                distanceFormat = METER;
            }
        } else {
            distance = get(Unit.MILE);
            distanceFormat = MILE;
            // Same as the no-argument version, but the imperial switch to feet uses the caller's
            // mile limit. With a limit of 0.1, a distance of 0.15 mi stays in miles.
            if (distance < showInFeetLimit) {
                distance = get(Unit.FEET);
                distanceFormat = FEET;
            }
        }

        String text;
        if ((distanceFormat == MILE) || (distanceFormat == KILOMETER)) {
            boolean needApo = (distance / 10 < 1);
            text = distance.intValue() + " " + distanceFormat;
            if (needApo) text = MathUtil.round(distance, 1) + " " + distanceFormat;
        } else {
            text = distance.intValue() + " " + distanceFormat;
        }
        return text;
    }

    public int getDistanceUnit() {
        return mDistanceUnit;
    }

    public static float getDistanceBetween(double startLatitude, double startLongitude, double endLatitude, double endLongitude) {
        // Location.distanceBetween writes the distance in meters to results[0] and bearings to the
        // next slots. Only the distance is returned.
        float[] results = new float[4];
        Location.distanceBetween(startLatitude, startLongitude, endLatitude, endLongitude, results);
        return results[0];
    }
}
