package com.fendario.android.lib.common.io;

/**
 * One rating entry of a histogram.
 */
public class HistogramIO
{

    /**
     * Plain data holder; fields stay 0 or null until the caller sets them.
     */
    public int    rating;
    public String ratingType;
    public int    ratingCount;
}
