/*
 * Assigns each shareable action an int code from 1 to 7 with no repeats, giving save and unsave
 * separate codes for both POIs and tours.
 */
package com.fendario.android.lib.cityguide.constants;

public class ShareEntityTypeConst
{
    public static final int CHECK_IN            = 1;
    public static final int POI_SAVE            = 2;
    public static final int POI_UNSAVE          = 3;   
    public static final int DELETE_PHOTO        = 4;
    public static final int CUSTOM_POI          = 5;
    public static final int TOUR_SAVE          	= 6;   
    public static final int TOUR_UNSAVE        	= 7;
}
