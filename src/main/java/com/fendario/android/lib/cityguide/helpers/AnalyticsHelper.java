/*
 * Static facade over GoogleAnalyticsHelper that builds label strings for analytics events and
 * forwards tracking calls. Each method wraps its work in a try/catch that prints the stack trace,
 * so the label builders return their default on failure. Entity tags come from bit-testing type
 * masks against SearchEntityType values. For things-to-do points of interest, the tag is chosen
 * from the current search filter in SearchContextHelper rather than from the point itself. Page
 * views carry a location bucket taken from CGContext's location listener and CityLocationHelper.
 * Event labels join fields with "#", and the overlay label joins every matching tag with commas.
 */
package com.fendario.android.lib.cityguide.helpers;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.fendario.android.lib.cityguide.CGContext;
import com.fendario.android.lib.cityguide.io.SearchFilterIO;
import com.fendario.android.lib.cityguide.models.MKeywordContext;
import com.fendario.android.lib.cityguide.models.MPointOfInterest;
import com.fendario.android.lib.cityguide.models.MTour;
import com.fendario.android.lib.cityguide.models.MTransitStop;
import com.fendario.android.lib.common.helpers.DebugHelper;
import com.fendario.android.lib.common.services.thrift.gen.SearchEntityType;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

public class AnalyticsHelper {

    /**
     * Debuggable builds start tracking with true as the second argument and all others with false.
     * If the debuggable check itself throws, tracking is started with false.
     */
    public static void startTracking(Context argContext) {
        try {
            if (DebugHelper.isApplicationDebuggable(argContext)) {
                Log.i("AnalyticsTracker", " in debuggable mode ");
                GoogleAnalyticsHelper.startTracking(argContext, true);
            } else {
                GoogleAnalyticsHelper.startTracking(argContext, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            GoogleAnalyticsHelper.startTracking(argContext, false);
        }
    }

    public static void trackActivityView(Activity argActivity, String argLabelString) {
        try {
            CGContext lContext = CGContext.getInstance();
            // Location bucket: "Unknown" when there is no last known location, "Inside" when
            // CityLocationHelper reports the user is in the city, otherwise "Outside". The null
            // check comes first, so the city test only runs when a last known location exists.
            String location = "Outside";
            if (lContext.mLocationListener.getLastKnownLocation() == null) {
                location = "Unknown";
            } else if (CityLocationHelper.isUserLocationInCity()) {
                location = "Inside";
            }
            GoogleAnalyticsHelper.trackPageView(argActivity, argLabelString, location);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same bucketing as the Activity overload, but the screen is identified by a string id.
     */
    public static void trackActivityView(String argActivityId, String argLabelString) {
        try {
            CGContext lContext = CGContext.getInstance();
            String location = "Outside";
            if (lContext.mLocationListener.getLastKnownLocation() == null) {
                location = "Unknown";
            } else if (CityLocationHelper.isUserLocationInCity()) {
                location = "Inside";
            }
            GoogleAnalyticsHelper.trackPageView(argActivityId, argLabelString, location);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks are ordered and the first match wins, so a type with both the HOTEL and RESTAURANT
     * bits is labelled hotel. The first three tests need all bits of the constant; THINGS_TO_DO
     * matches on any shared bit. That branch then ignores the point's own bits and labels by the
     * global search filter. Example: a things-to-do point while the filter holds the NIGHTLIFE
     * bits yields "entity=Nightlife&eID=" plus the server id. If nothing matches, the label stays
     * empty.
     */
    public static String getEntityString(MPointOfInterest pointOfInterest) {
        String lEventLabel = "";
        try {
            if ((pointOfInterest.pointOfInterestType & SearchEntityType.HOTEL.getValue()) ==
                    SearchEntityType.HOTEL.getValue()) {
                lEventLabel = "entity=hotel" + "&eID=" + pointOfInterest.pointOfInterestServerId;
            } else if ((pointOfInterest.pointOfInterestType & SearchEntityType.RESTAURANT.getValue()) ==
                    SearchEntityType.RESTAURANT.getValue()) {
                lEventLabel = "entity=restaurant" + "&eID=" + pointOfInterest.pointOfInterestServerId;
            } else if ((pointOfInterest.pointOfInterestType & SearchEntityType.TOUR_ATTRACTION.getValue()) ==
                    SearchEntityType.TOUR_ATTRACTION.getValue()) {
                lEventLabel = "entity=Guided Tours" + "&eID=" + pointOfInterest.pointOfInterestServerId;
            } else if ((pointOfInterest.pointOfInterestType & SearchEntityType.THINGS_TO_DO.getValue()) != 0){
                // Within the filter, attraction wins over nightlife, which wins over shopping. If
                // the search context or its filter is null, the NullPointerException is caught and
                // the empty label is returned.
                if ((SearchContextHelper.getInstance().mSearchFilter.searchEntityType & SearchEntityType.ATTRACTION.getValue()) ==
                        SearchEntityType.ATTRACTION.getValue()) {
                    lEventLabel = "entity=attraction" + "&eID=" + pointOfInterest.pointOfInterestServerId;
                } else if ((SearchContextHelper.getInstance().mSearchFilter.searchEntityType& SearchEntityType.NIGHTLIFE.getValue()) ==
                        SearchEntityType.NIGHTLIFE.getValue()) {
                    lEventLabel = "entity=Nightlife" + "&eID=" + pointOfInterest.pointOfInterestServerId;
                } else if ((SearchContextHelper.getInstance().mSearchFilter.searchEntityType & SearchEntityType.SHOPPING.getValue()) ==
                        SearchEntityType.SHOPPING.getValue()) {
                    lEventLabel = "entity=Shopping" + "&eID=" + pointOfInterest.pointOfInterestServerId;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lEventLabel;
    }

    /**
     * Mirrors getEntityString(MPointOfInterest) branch for branch but without the "&eID=" suffix,
     * so both need the same change when a type is added.
     */
    public static String getEntityStringWithoutEntityId(MPointOfInterest pointOfInterest) {
        String lEventLabel = "";
        try {
            if ((pointOfInterest.pointOfInterestType & SearchEntityType.HOTEL.getValue()) ==
                    SearchEntityType.HOTEL.getValue()) {
                lEventLabel = "entity=hotel";
            } else if ((pointOfInterest.pointOfInterestType & SearchEntityType.RESTAURANT.getValue()) ==
                    SearchEntityType.RESTAURANT.getValue()) {
                lEventLabel = "entity=restaurant";
            } else if ((pointOfInterest.pointOfInterestType & SearchEntityType.TOUR_ATTRACTION.getValue()) ==
                    SearchEntityType.TOUR_ATTRACTION.getValue()) {
                lEventLabel = "entity=Guided Tours";
            } else if ((pointOfInterest.pointOfInterestType & SearchEntityType.THINGS_TO_DO.getValue()) != 0){
                if ((SearchContextHelper.getInstance().mSearchFilter.searchEntityType & SearchEntityType.ATTRACTION.getValue()) ==
                        SearchEntityType.ATTRACTION.getValue()) {
                    lEventLabel = "entity=attraction";
                } else if ((SearchContextHelper.getInstance().mSearchFilter.searchEntityType& SearchEntityType.NIGHTLIFE.getValue()) ==
                        SearchEntityType.NIGHTLIFE.getValue()) {
                    lEventLabel = "entity=Nightlife";
                } else if ((SearchContextHelper.getInstance().mSearchFilter.searchEntityType & SearchEntityType.SHOPPING.getValue()) ==
                        SearchEntityType.SHOPPING.getValue()) {
                    lEventLabel = "entity=Shopping";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lEventLabel;
    }

    /**
     * A null tour throws inside the try, leaving the empty label.
     */
    public static String getEntityString(MTour tour){
        String lEventLabel = "";
        try {
            lEventLabel = "entity=tour" + "&eID=" + tour.tourId;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lEventLabel;
    }

    /**
     * Uses the upper-case TRANSIT_STOP tag, the same one getEntityString(MKeywordContext) produces
     * for TRANSIT bits.
     */
    public static String getEntityString(MTransitStop transitStop){
        String lEventLabel = "";
        try {
            lEventLabel = "entity=TRANSIT_STOP" + "&eID=" + transitStop.stopId;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lEventLabel;
    }

    /**
     * Unlike the point-of-interest version, this tests the item's own bits for all seven types and
     * never reads the search filter. Order settles overlaps, with hotel first and transit last,
     * and no id is appended.
     */
    public static String getEntityString(MKeywordContext item) {
        String lEntityLabel = "";
        try {
            if ((item.entityType & SearchEntityType.HOTEL.getValue())
                    == SearchEntityType.HOTEL.getValue()) {
                lEntityLabel = "entity=hotel";
            } else if ((item.entityType & SearchEntityType.RESTAURANT.getValue())
                    == SearchEntityType.RESTAURANT.getValue()) {
                lEntityLabel = "entity=restaurant";
            } else if ((item.entityType & SearchEntityType.ATTRACTION.getValue())
                    == SearchEntityType.ATTRACTION.getValue()) {
                lEntityLabel = "entity=attraction";
            } else if ((item.entityType & SearchEntityType.TOUR_ATTRACTION.getValue())
                    == SearchEntityType.TOUR_ATTRACTION.getValue()) {
                lEntityLabel = "entity=Guided Tours";
            } else if ((item.entityType & SearchEntityType.NIGHTLIFE.getValue())
                    == SearchEntityType.NIGHTLIFE.getValue()) {
                lEntityLabel = "entity=Nightlife";
            } else if ((item.entityType & SearchEntityType.SHOPPING.getValue())
                    == SearchEntityType.SHOPPING.getValue()) {
                lEntityLabel = "entity=Shopping";
            } else if ((item.entityType & SearchEntityType.TRANSIT.getValue())
                    == SearchEntityType.TRANSIT.getValue()) {
                lEntityLabel = "entity=TRANSIT_STOP";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lEntityLabel;
    }

    /**
     * Joins id and name with "#"; for example, id 42 named Museum gives "42#Museum". A null name
     * becomes the text "null" through string concatenation.
     */
    public static String getEventLabel(MPointOfInterest pointOfInterest) {
        String lEventLabel = "";
        try {
            lEventLabel = pointOfInterest.pointOfInterestServerId + "#" + pointOfInterest.name;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lEventLabel;
    }

    /**
     * Adds the selected stop position as a third "#" field; for example, tour 7 titled Old Town at
     * stop 2 gives "7#Old Town#2".
     */
    public static String getEventLabel(MTour tour, int selectedStopPosition) {
        String lEventLabel = "";
        try {
            lEventLabel = tour.tourId + "#" + tour.title + "#" + selectedStopPosition;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lEventLabel;
    }

    public static String getEventLabel(MTransitStop transitStop) {
        String lEventLabel = "";
        try {
            lEventLabel = transitStop.stopId + "#" + transitStop.name;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lEventLabel;
    }

    public static void trackActivityStop(Activity argActivity) {
        try {
            GoogleAnalyticsHelper.stopTracking(argActivity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shorthand that passes an empty entity and 0 for the distance argument.
     */
    public static void trackEvent(Activity argActivity, String argCategory, String argEventLabel) {
        try {
            GoogleAnalyticsHelper.trackEvent(argActivity, argCategory, argEventLabel, "", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void trackEvent(Activity argActivity, String argCategory, String argEventLabel, String argEntity, int argMilesDeparted) {
        try {
            GoogleAnalyticsHelper.trackEvent(argActivity, argCategory, argEventLabel, argEntity, argMilesDeparted);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void trackEvent(String argActivityId, String argCategory, String argEventLabel, String argEntity, int argMilesDeparted) {
        try {
            GoogleAnalyticsHelper.trackEvent(argActivityId, argCategory, argEventLabel, argEntity, argMilesDeparted);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Routes to trackRateAppEvent instead of trackEvent, with the arguments unchanged.
     */
    public static void trackPopupEvent(Activity argActivity, String argCategory, String argEventLabel, String argEntity, int argMilesDeparted) {
        try {
            GoogleAnalyticsHelper.trackRateAppEvent(argActivity, argCategory, argEventLabel, argEntity, argMilesDeparted);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void uploadAnalytics() {
        try {
            GoogleAnalyticsHelper.uploadAnalytics();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the single-entity builders, every matching type is collected in a fixed order and
     * joined with commas. Example: a filter with the HOTEL and SAVED bits gives
     * "entity=hotel,entity=SavedPlaces". Transit is tagged "entity=Transit" here, not
     * "TRANSIT_STOP".
     */
    public static String getSearchEntitiesInOverlay(SearchFilterIO argSearchFilter) {
        String lEventLabel = "";
        try {
            ArrayList<String> lString = new ArrayList<String>();
            if ((argSearchFilter.searchEntityType & SearchEntityType.HOTEL.getValue()) ==
                    SearchEntityType.HOTEL.getValue()) {
                lString.add("entity=hotel");
            }
            if ((argSearchFilter.searchEntityType & SearchEntityType.RESTAURANT.getValue()) ==
                    SearchEntityType.RESTAURANT.getValue()) {
                lString.add("entity=restaurant");
            }
            if ((argSearchFilter.searchEntityType & SearchEntityType.ATTRACTION.getValue()) ==
                    SearchEntityType.ATTRACTION.getValue()) {
                lString.add("entity=attraction");
            }
            if ((argSearchFilter.searchEntityType & SearchEntityType.TOUR_ATTRACTION.getValue()) ==
                    SearchEntityType.TOUR_ATTRACTION.getValue()) {
                lString.add("entity=Guided Tours");
            }
            if ((argSearchFilter.searchEntityType & SearchEntityType.NIGHTLIFE.getValue()) ==
                    SearchEntityType.NIGHTLIFE.getValue()) {
                lString.add("entity=Nightlife");
            }
            if ((argSearchFilter.searchEntityType & SearchEntityType.SHOPPING.getValue()) ==
                    SearchEntityType.SHOPPING.getValue()) {
                lString.add("entity=Shopping");
            }
            if ((argSearchFilter.searchEntityType & SearchEntityType.TRANSIT.getValue()) ==
                    SearchEntityType.TRANSIT.getValue()) {
                lString.add("entity=Transit");
            }
            if ((argSearchFilter.searchEntityType & SearchEntityType.SAVED.getValue()) ==
                    SearchEntityType.SAVED.getValue()) {
                lString.add("entity=SavedPlaces");
            }
            // check-in button flag
            if ((argSearchFilter.searchEntityType & 0x10000L) == 0x10000L) {
                lString.add("entity=CheckInBtnClicked");
            }
            // Keeps the label non-empty, so only a thrown exception leaves it as the empty string.
            if (lString.size() == 0) {
                lString.add("entity=null");
            }
            // The tags are joined with a comma and no spaces, in the order they were added.
            lEventLabel = StringUtils.join(lString, ",");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lEventLabel;
    }
}
