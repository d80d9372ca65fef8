/*
 * Gathers fixed values used around preferences and display. Most String fields are key names,
 * while CURRENCY_SYMBOL, the two date patterns and the map tile base address are values in their
 * own right. Two PriceRangeIO arrays list price bands. The Strings are compile-time constants
 * copied into callers, but the arrays are created only when the class is first initialized.
 */
package com.fendario.android.lib.cityguide.constants;

import com.fendario.android.lib.cityguide.io.PriceRangeIO;

public class PreferenceConst
{   
    public static final String USER_HAS_BEEN_IN_CITY = "USER_HAS_BEEN_IN_CITY";
    /**
     * The value ends in "_V2", which the constant name lacks; entries are read and written under
     * the suffixed string.
     */
    public static final String USER_LOGGED_IN_JSON_OBJECT = "USER_LOGGED_IN_JSON_OBJECT_V2";
    public static final String OVERLAY_TOOLTIP_SHOWN_ALREADY = "OVERLAY_TOOLTIP_SHOWN_ALREADY";
    public final static String DB_LAST_UPDATED_TIME     = "DB_LAST_UPDATED_TIME";
    public final static String DB_NAME                  = "DB_NAME";
    public final static String PICTURES_LAST_UPDATED_TIME = "PICTURES_LAST_UPDATED_TIME";
    
    public final static String CURRENCY_SYMBOL          = "$";
    /**
     * DATE_TIME_FORMAT begins with the whole DATE_FORMAT pattern and adds a time part, so both
     * produce the same date text.
     */
    public final static String DATE_TIME_FORMAT         = "MMM dd, yyyy hh:mm aaa";
    public final static String DATE_FORMAT              = "MMM dd, yyyy";
    
    
    //Bookable button color option    
    public final static String BOOKABLE_BUTTON_DRAWABLE_COLOR_OPTION   = "BOOKABLE_BUTTON_DRAWABLE_COLOR_OPTION";

    //For last content sync
    public final static String LAST_SYNC_TIME            = "LAST_SYNC_TIME";
    
    public final static String PREVIOUS_MAP_STATE_FOR_UTILITIES = "PREVIOUS_MAP_STATE_FOR_UTILITIES";
    
    //For Content Price values Differentiation Purpose
    public final static PriceRangeIO[] RESTAURANT_PRICE_RANGE = { new PriceRangeIO(-1, 10),
                                                                    new PriceRangeIO(10, 30),
                                                                    new PriceRangeIO(30, 60), 
                                                                    new PriceRangeIO(60, -1) };
    /**
     * The restaurant bands share endpoints with their neighbours (10, 30, 60) and have -1 only at
     * the outer ends. Here the first three bands all start at -1 and differ only in their upper
     * value of 100, 200 or 300, and the last band runs from 300 to -1.
     */
    public final static PriceRangeIO[] HOTEL_PRICE_RANGE = { new PriceRangeIO(-1, 100),
                                                                new PriceRangeIO(-1, 200),
                                                                new PriceRangeIO(-1, 300),
                                                                new PriceRangeIO(300, -1) };

    public static final String     APP_VERSION                             = "APP_VERSION";
    public static final String     CONTENT_UPDATE_NOTIFICATION_DATE        = "CONTENT_UPDATE_NOTIFICATION_DATE";
    
    //For A/B testing
    public static final String     AB_TESTING_USER_PREFERENCE              = "AB_TESTING_USER_PREFERENCE";

    public static final String     COUNT_APP_STARTED_FOR_RATING            = "COUNT_APP_STARTED_FOR_RATING";
    public static final String     COUNT_PAGE_VIEW_FOR_WRITE_REVIEW        = "COUNT_PAGE_VIEW_FOR_WRITE_REVIEW";
    
    public static final String     ANALYTICS_COHORT_DATE                   = "ANALYTICS_COHORT_DATE";
    
    public static final String     FACEBOOK_SAVE_SHARE_PREFERENCE          = "FACEBOOK_SAVE_SHARE_PREFERENCE";
    
    public static final String     FACEBOOK_SHARE_PREFERENCE          	   = "FACEBOOK_SHARE_PREFERENCE";
    
    // Map
    public static final String     URL_OSM                                 = "http://tile.openstreetmap.org/";
    
    /**
     * These keys repeat DB_LAST_UPDATED_TIME and DB_NAME with a MAP_ prefix, so the map values sit
     * under separate keys from the main ones.
     */
    public static final String     MAP_DB_LAST_UPDATED_TIME                = "MAP_DB_LAST_UPDATED_TIME";
    public static final String     MAP_DB_NAME                             = "MAP_DB_NAME";
    
}
