/*
 * Gives each entity kind a distinct short code, numbered 1 to 7 in declaration order with no gaps;
 * CHECK_IN takes 7.
 */
package com.fendario.android.lib.cityguide.constants;

public class MediaEntityTypeConst
{
	public final static short TOUR                      = 1;
	public final static short TOUR_PICTURE_OVERVIEW     = 2;
	public final static short TOUR_STOP                 = 3;
	public final static short POI                       = 4;
	public final static short TOUR_PARTNER              = 5;
	public final static short TRIP_IDEA_PICTURE_OVERVIEW= 6;
	
	//CheckIn entity
	public final static short CHECK_IN                  = 7;
}
