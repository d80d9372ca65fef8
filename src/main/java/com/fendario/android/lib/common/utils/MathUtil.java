package com.fendario.android.lib.common.utils;

public class MathUtil {

    /**
     * Rounds half up to the given number of decimals, e.g. round(1.25, 1) gives 1.3.
     */
    public static double round(double value, int decimals) {
        double factor = Math.pow(10, decimals);
        return Math.round(value * factor) / factor;
    }
}
