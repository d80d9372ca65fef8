/*
 * Picks map-marker drawables, type-ahead icon ids and no-photo placeholder ids for points of
 * interest, and marker drawables for tours, tour tracks and transit stops, and builds a bitmap
 * strip of a transit stop's line icons. The POI rules test bit flags in pointOfInterestType
 * against SearchEntityType values and a few literal masks. When a POI carries several thing-to-do
 * flags, the current search filter held by the SearchContextHelper singleton breaks the tie. The
 * marker setters change the passed MapMarker in place, setting its drawable, focused drawable,
 * minor flag and anchor bound, and they compare the marker's position with MARKER_SMALL_DOT_LIMIT
 * to decide between a full icon and a small dot. setTransitLinesImage makes two passes over the
 * stop's lines, one to measure and one to draw, and stores the bitmap on the stop.
 */
package com.fendario.android.lib.cityguide.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.android.lib.map.osm.controller.MapMarker;
import com.fendario.android.lib.cityguide.CGApplication;
import com.fendario.android.lib.cityguide.CGContext;
import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.models.MPointOfInterest;
import com.fendario.android.lib.cityguide.models.MTour;
import com.fendario.android.lib.cityguide.models.MTransitLine;
import com.fendario.android.lib.cityguide.models.MTransitStop;
import com.fendario.android.lib.common.services.thrift.gen.SearchEntityType;
import com.fendario.android.lib.common.utils.DrawUtils;

public class DrawableHelper {

    public static final int BOOKABLE_BUTTON_YELLOW = 0;

    /**
     * Marker positions 0 through 19 can get a full-size icon; a marker at position 20 or later is
     * a candidate for the small dot in both the POI and tour setters.
     */
    public static final int MARKER_SMALL_DOT_LIMIT = 20;

    /**
     * Set the drawable marker for specified poi
     *
     * If the marker position is below 20 and isMoreThanOnePOISelected is not set, use colored marker, otherwise, use small dot marker
     * If POI is bookmarked, use colored marker
     *
     */
    public static void setDrawableMarkerForPoi(MPointOfInterest poi, MapMarker overlayItem, boolean isMoreThanOnePOISelected) {
        // No Context is passed in, so resources come from the application singleton on every call;
        // nothing is cached in this class.
        Resources resources = CGApplication.getInstance().getApplicationContext().getResources();
        // The current search filter from this singleton is read below twice: once for the check-in
        // icon and once to break ties between thing-to-do flags.
        SearchContextHelper searchContextHelper = SearchContextHelper.getInstance();

        boolean isSmallDotDrawn;
        // A bookmarked POI always gets the full marker, even with more than one POI type selected
        // or beyond the dot limit.
        // The center-bottom bound is set only here; dot markers get a centered bound later through
        // setSmallDotMarker.
        overlayItem.setMinor(false);
        // Because minor was cleared just above, a marker only ends up minor if a dot helper runs
        // later. Example: a POI that is not bookmarked at position 5 with a single type selected
        // gets the full icon; the same POI at position 25, or at position 5 with more than one
        // type selected, is marked for a dot.
        if ((overlayItem.getPosition() < MARKER_SMALL_DOT_LIMIT && !isMoreThanOnePOISelected) || poi.mIsBookmarked) {
            isSmallDotDrawn = false;
            overlayItem.setDrawableBound(MapMarker.BOUND_CENTER_BOTTOM);
        } else {
            // This only records the choice; the type-specific branch below applies the dot
            // drawable, the minor flag and the centered bound, so a branch that never reads this
            // flag leaves the full icon in place.
            isSmallDotDrawn = true;
        }

        // Set the correct icons, taking favorites into consideration
        if ((searchContextHelper.mSearchFilter.searchEntityType & 0x10000L) == 0x10000L
                && poi.mRecentCheckIn != null) {
                    // Check-in takes priority over every type rule: it needs the 0x10000 bit in
                    // the current search filter and a non-null mRecentCheckIn, and it ignores
                    // isSmallDotDrawn, so such a POI never becomes a dot.
                    overlayItem.setDrawable(resources.getDrawable(R.drawable.icon_map_checkin));
                    overlayItem.setDrawableFocused(resources.getDrawable(R.drawable.icon_map_checkin_selected));
                    // Setting the bottom-center bound here matters when isSmallDotDrawn is true,
                    // because the bound was only set above in the full-icon case.
                    overlayItem.setDrawableBound(MapMarker.BOUND_CENTER_BOTTOM);
        } else if ((poi.pointOfInterestType & SearchEntityType.RESTAURANT.getValue()) == SearchEntityType.RESTAURANT.getValue()) {
            // Restaurant is tested before hotel, so a type that has both bits gets restaurant
            // icons; each of these tests needs every bit of the enum value to be present. The
            // focused icon is the same whether the resting icon is a dot, a favorite or a plain
            // marker.
            overlayItem.setDrawableFocused(resources.getDrawable(R.drawable.map_marker_restaurant_selected));
            if (isSmallDotDrawn) {
                setSmallDotMarker(overlayItem, resources.getDrawable(R.drawable.map_marker_restaurant_smalldot));
            } else if (poi.mIsBookmarked) {
                overlayItem.setDrawable(resources.getDrawable(R.drawable.map_marker_restaurant_favorite));
            } else {
                overlayItem.setDrawable(resources.getDrawable(R.drawable.map_marker_restaurant));
            }
        } else if ((poi.pointOfInterestType & SearchEntityType.HOTEL.getValue()) == SearchEntityType.HOTEL.getValue()) {
            // This is the same three-way choice as for restaurants, with the dot checked first. A
            // bookmarked POI never reaches the dot case, because isSmallDotDrawn is always false
            // for it.
            overlayItem.setDrawableFocused(resources.getDrawable(R.drawable.map_marker_hotel_selected));
            if (isSmallDotDrawn) {
                setSmallDotMarker(overlayItem, resources.getDrawable(R.drawable.map_marker_hotel_smalldot));
            } else if (poi.mIsBookmarked) {
                overlayItem.setDrawable(resources.getDrawable(R.drawable.map_marker_hotel_favorite));
            } else {
                overlayItem.setDrawable(resources.getDrawable(R.drawable.map_marker_hotel));
            }
        } else if ((poi.pointOfInterestType & SearchEntityType.THINGS_TO_DO.getValue()) != 0) {
            // Unlike the restaurant and hotel tests, this branch is entered when the type shares
            // any single bit with THINGS_TO_DO, and the four sub-flags below are then resolved
            // into one marker.
            boolean isAttraction = false;
            boolean isShopping = false;
            boolean isNightlife = false;
            boolean isTourAttraction = false;
            // Each flag is tested on its own, so several booleans can be true at once; for
            // example, a POI with both attraction and shopping bits sets both.
            if ((poi.pointOfInterestType & SearchEntityType.ATTRACTION.getValue()) == SearchEntityType.ATTRACTION.getValue()) {
                isAttraction = true;
            }
            if ((poi.pointOfInterestType & SearchEntityType.NIGHTLIFE.getValue()) == SearchEntityType.NIGHTLIFE.getValue()) {
                isNightlife = true;
            }
            if ((poi.pointOfInterestType & SearchEntityType.SHOPPING.getValue()) == SearchEntityType.SHOPPING.getValue()) {
                isShopping = true;
            }
            if ((poi.pointOfInterestType & SearchEntityType.TOUR_ATTRACTION.getValue()) == SearchEntityType.TOUR_ATTRACTION.getValue()) {
                isTourAttraction = true;
            }

            // When a POI carries exactly one of the four flags, it gets that marker whatever the
            // search filter holds.
            if (isAttraction && !isShopping && !isNightlife && !isTourAttraction) {
                setAttractionMapMarker(poi, overlayItem, isSmallDotDrawn, resources);
            } else if (!isAttraction && !isShopping && isNightlife && !isTourAttraction) {
                setNightlifeMapMarker(poi, overlayItem, isSmallDotDrawn, resources);
            } else if (!isAttraction && isShopping && !isNightlife && !isTourAttraction) {
                setShoppingMapMarker(poi, overlayItem, isSmallDotDrawn, resources);
            } else if (!isAttraction && !isShopping && !isNightlife && isTourAttraction) {
                setTourAttractionMapMarker(poi, overlayItem, isSmallDotDrawn, resources);
            } else if (isAttraction
                    && (searchContextHelper.mSearchFilter.searchEntityType & SearchEntityType.ATTRACTION.getValue()) == SearchEntityType.ATTRACTION.getValue()) {
                        // With several flags, the first of attraction, nightlife, shopping and
                        // tour whose flag is also in the current search filter wins; for example,
                        // nightlife plus shopping with only shopping in the filter gives the
                        // shopping marker.
                        setAttractionMapMarker(poi, overlayItem, isSmallDotDrawn, resources);
            } else if (isNightlife
                    && (searchContextHelper.mSearchFilter.searchEntityType & SearchEntityType.NIGHTLIFE.getValue()) == SearchEntityType.NIGHTLIFE.getValue()) {
                        setNightlifeMapMarker(poi, overlayItem, isSmallDotDrawn, resources);
            } else if (isShopping
                    && (searchContextHelper.mSearchFilter.searchEntityType & SearchEntityType.SHOPPING.getValue()) == SearchEntityType.SHOPPING.getValue()) {
                        setShoppingMapMarker(poi, overlayItem, isSmallDotDrawn, resources);
            } else if (isTourAttraction
                    && (searchContextHelper.mSearchFilter.searchEntityType & SearchEntityType.TOUR_ATTRACTION.getValue()) == SearchEntityType.TOUR_ATTRACTION.getValue()) {
                        setTourAttractionMapMarker(poi, overlayItem, isSmallDotDrawn, resources);
            } else {
                // When none of the carried flags is in the filter, the order here is attraction,
                // shopping, nightlife, then tour.
                if (isAttraction) {
                    setAttractionMapMarker(poi, overlayItem, isSmallDotDrawn, resources);
                } else if (isShopping) {
                    setShoppingMapMarker(poi, overlayItem, isSmallDotDrawn, resources);
                } else if (isNightlife) {
                    setNightlifeMapMarker(poi, overlayItem, isSmallDotDrawn, resources);
                } else if (isTourAttraction) {
                    setTourAttractionMapMarker(poi, overlayItem, isSmallDotDrawn, resources);
                } else {
                    // This else covers a type that overlaps THINGS_TO_DO but carries none of the
                    // four flags; it falls back to the attraction marker.
                    setAttractionMapMarker(poi, overlayItem, isSmallDotDrawn, resources);
                }
            }
            // To show customized poi marker
        } else if ((poi.pointOfInterestType & 0x20000L) == 0x20000L) {
                    // The 0x20000 branch is reached only when no earlier type test matched. It
                    // never reads isSmallDotDrawn, so these POIs always show the full custom or
                    // custom-favorite icon, whatever their position.
                    overlayItem.setDrawableFocused(resources.getDrawable(R.drawable.map_marker_custom_selected));
                    if (poi.mIsBookmarked) {
                        overlayItem.setDrawable(resources.getDrawable(R.drawable.map_marker_custom_favorite));
                    } else {
                        overlayItem.setDrawable(resources.getDrawable(R.drawable.map_marker_custom));
                    }
        } else {
            // Any other type value, including zero, gets the attraction marker and still follows
            // the dot and favorite rules.
            setAttractionMapMarker(poi, overlayItem, isSmallDotDrawn, resources);
        }
    }

    /**
     * All four sub-type helpers share this shape: set the selected icon, then choose the dot,
     * favorite or plain icon in that order. The caller has already forced isSmallDotDrawn to false
     * for bookmarked POIs, so a favorite is never shown as a dot.
     */
    private static void setNightlifeMapMarker(MPointOfInterest poi, MapMarker overlayItem, boolean isSmallDotDrawn,
            Resources resources) {
        overlayItem.setDrawableFocused(resources.getDrawable(R.drawable.map_marker_nightlife_selected));
        if (isSmallDotDrawn) {
            setSmallDotMarker(overlayItem, resources.getDrawable(R.drawable.map_marker_nightlife_smalldot));
        } else if (poi.mIsBookmarked) {
            overlayItem.setDrawable(resources.getDrawable(R.drawable.map_marker_nightlife_favorite));
        } else {
            overlayItem.setDrawable(resources.getDrawable(R.drawable.map_marker_nightlife));
        }
    }

    /**
     * This follows the setNightlifeMapMarker pattern with the guided-tour drawables and is chosen
     * for the tour-attraction flag.
     */
    private static void setTourAttractionMapMarker(MPointOfInterest poi, MapMarker overlayItem, boolean isSmallDotDrawn,
            Resources resources) {
        overlayItem.setDrawableFocused(resources.getDrawable(R.drawable.map_marker_guided_tour_selected));
        if (isSmallDotDrawn) {
            setSmallDotMarker(overlayItem, resources.getDrawable(R.drawable.map_marker_guided_tour_smalldot));
        } else if (poi.mIsBookmarked) {
            overlayItem.setDrawable(resources.getDrawable(R.drawable.map_marker_guided_tour_favorite));
        } else {
            overlayItem.setDrawable(resources.getDrawable(R.drawable.map_marker_guided_tour));
        }
    }

    /**
     * This follows the setNightlifeMapMarker pattern with the attraction drawables; it is also the
     * fallback for any type value that no other test in setDrawableMarkerForPoi matches.
     */
    private static void setAttractionMapMarker(MPointOfInterest poi, MapMarker overlayItem, boolean isSmallDotDrawn,
            Resources resources) {
        overlayItem.setDrawableFocused(resources.getDrawable(R.drawable.map_marker_attraction_selected));
        if (isSmallDotDrawn) {
            setSmallDotMarker(overlayItem, resources.getDrawable(R.drawable.map_marker_attraction_smalldot));
        } else if (poi.mIsBookmarked) {
            overlayItem.setDrawable(resources.getDrawable(R.drawable.map_marker_attraction_favorite));
        } else {
            overlayItem.setDrawable(resources.getDrawable(R.drawable.map_marker_attraction));
        }
    }

    /**
     * This follows the setNightlifeMapMarker pattern with the shopping drawables.
     */
    private static void setShoppingMapMarker(MPointOfInterest poi, MapMarker overlayItem, boolean isSmallDotDrawn,
            Resources resources) {
        overlayItem.setDrawableFocused(resources.getDrawable(R.drawable.map_marker_shopping_selected));
        if (isSmallDotDrawn) {
            setSmallDotMarker(overlayItem, resources.getDrawable(R.drawable.map_marker_shopping_smalldot));
        } else if (poi.mIsBookmarked) {
            overlayItem.setDrawable(resources.getDrawable(R.drawable.map_marker_shopping_favorite));
        } else {
            overlayItem.setDrawable(resources.getDrawable(R.drawable.map_marker_shopping));
        }
    }

    /*
     * get the drawable of marker for the POIlist without shadow
     *
     * @param poi
     *            MPointOfInterest
     */
    public static Drawable getDrawableMarkerForPoiNoShadow(MPointOfInterest poi) {
        // Returns a Drawable for list rows instead of changing a marker, so marker position, dot
        // state and focused icons play no part here; only the type bits, the bookmark flag and the
        // search filter do.
        Resources resources = CGApplication.getInstance().getApplicationContext().getResources();
        SearchContextHelper searchContextHelper = SearchContextHelper.getInstance();

        Drawable image = null;
        // The type order matches setDrawableMarkerForPoi: restaurant, hotel, then THINGS_TO_DO,
        // then the 0x20000 bit, then the attraction fallback. There is no check-in case in this
        // method.
        if ((poi.pointOfInterestType & SearchEntityType.RESTAURANT.getValue()) == SearchEntityType.RESTAURANT.getValue()) {
                    if (poi.mIsBookmarked) {
                        image = resources.getDrawable(R.drawable.map_marker_restaurant_favorite_no_shadow);
                    } else {
                        image = resources.getDrawable(R.drawable.map_marker_restaurant_no_shadow);
                    }
        } else if ((poi.pointOfInterestType & SearchEntityType.HOTEL.getValue()) == SearchEntityType.HOTEL.getValue()) {
            if (poi.mIsBookmarked) {
                image = resources.getDrawable(R.drawable.map_marker_hotel_favorite_no_shadow);
            } else {
                image = resources.getDrawable(R.drawable.map_marker_hotel_no_shadow);
            }
        } else if ((poi.pointOfInterestType & SearchEntityType.THINGS_TO_DO.getValue()) != 0) {
            boolean isAttraction = false;
            boolean isShopping = false;
            boolean isNightlife = false;
            boolean isTourAttraction = false;
            if ((poi.pointOfInterestType & SearchEntityType.ATTRACTION.getValue()) == SearchEntityType.ATTRACTION.getValue()) {
                isAttraction = true;
            }
            if ((poi.pointOfInterestType & SearchEntityType.NIGHTLIFE.getValue()) == SearchEntityType.NIGHTLIFE.getValue()) {
                isNightlife = true;
            }
            if ((poi.pointOfInterestType & SearchEntityType.SHOPPING.getValue()) == SearchEntityType.SHOPPING.getValue()) {
                isShopping = true;
            }
            if ((poi.pointOfInterestType & SearchEntityType.TOUR_ATTRACTION.getValue()) == SearchEntityType.TOUR_ATTRACTION.getValue()) {
                isTourAttraction = true;
            }
            // As in the marker setter, a POI with exactly one thing-to-do flag ignores the search
            // filter.
            if (isAttraction && !isShopping && !isNightlife && !isTourAttraction) {
                if (poi.mIsBookmarked) {
                    image = resources.getDrawable(R.drawable.map_marker_attraction_favorite_no_shadow);
                } else {
                    image = resources.getDrawable(R.drawable.map_marker_attraction_no_shadow);
                }
            } else if (!isAttraction && !isShopping && isNightlife && !isTourAttraction) {
                if (poi.mIsBookmarked) {
                    image = resources.getDrawable(R.drawable.map_marker_nightlife_favorite_no_shadow);
                } else {
                    image = resources.getDrawable(R.drawable.map_marker_nightlife_no_shadow);
                }
            } else if (!isAttraction && isShopping && !isNightlife && !isTourAttraction) {
                if (poi.mIsBookmarked) {
                    image = resources.getDrawable(R.drawable.map_marker_shopping_favorite_no_shadow);
                } else {
                    image = resources.getDrawable(R.drawable.map_marker_shopping_no_shadow);
                }
            } else if (!isAttraction && !isShopping && !isNightlife && isTourAttraction) {
                if (poi.mIsBookmarked) {
                    image = resources.getDrawable(R.drawable.map_marker_guided_tour_favorite_no_shadow);
                } else {
                    image = resources.getDrawable(R.drawable.map_marker_guided_tour_no_shadow);
                }
            } else if (isAttraction
                    && (searchContextHelper.mSearchFilter.searchEntityType & SearchEntityType.ATTRACTION.getValue()) == SearchEntityType.ATTRACTION.getValue()) {
                        // With several flags, the tie is broken by the filter in the order
                        // attraction, nightlife, shopping, tour.
                        if (poi.mIsBookmarked) {
                            image = resources.getDrawable(R.drawable.map_marker_attraction_favorite_no_shadow);
                        } else {
                            image = resources.getDrawable(R.drawable.map_marker_attraction_no_shadow);
                        }
            } else if (isNightlife
                    && (searchContextHelper.mSearchFilter.searchEntityType & SearchEntityType.NIGHTLIFE.getValue()) == SearchEntityType.NIGHTLIFE.getValue()) {
                        if (poi.mIsBookmarked) {
                            image = resources.getDrawable(R.drawable.map_marker_nightlife_favorite_no_shadow);
                        } else {
                            image = resources.getDrawable(R.drawable.map_marker_nightlife_no_shadow);
                        }

            } else if (isShopping
                    && (searchContextHelper.mSearchFilter.searchEntityType & SearchEntityType.SHOPPING.getValue()) == SearchEntityType.SHOPPING.getValue()) {
                        if (poi.mIsBookmarked) {
                            image = resources.getDrawable(R.drawable.map_marker_shopping_favorite_no_shadow);
                        } else {
                            image = resources.getDrawable(R.drawable.map_marker_shopping_no_shadow);
                        }

            } else if (isTourAttraction
                    && (searchContextHelper.mSearchFilter.searchEntityType & SearchEntityType.TOUR_ATTRACTION.getValue()) == SearchEntityType.TOUR_ATTRACTION.getValue()) {
                        if (poi.mIsBookmarked) {
                            image = resources.getDrawable(R.drawable.map_marker_guided_tour_favorite_no_shadow);
                        } else {
                            image = resources.getDrawable(R.drawable.map_marker_guided_tour_no_shadow);
                        }
            } else {
                // Without a filter match, the order here is attraction, nightlife, shopping, then
                // tour, and attraction also covers a POI with none of the four flags.
                if (isAttraction) {
                    if (poi.mIsBookmarked) {
                        image = resources.getDrawable(R.drawable.map_marker_attraction_favorite_no_shadow);
                    } else {
                        image = resources.getDrawable(R.drawable.map_marker_attraction_no_shadow);
                    }
                } else if (isNightlife) {
                    if (poi.mIsBookmarked) {
                        image = resources.getDrawable(R.drawable.map_marker_nightlife_favorite_no_shadow);
                    } else {
                        image = resources.getDrawable(R.drawable.map_marker_nightlife_no_shadow);
                    }
                } else if (isShopping) {
                    if (poi.mIsBookmarked) {
                        image = resources.getDrawable(R.drawable.map_marker_shopping_favorite_no_shadow);
                    } else {
                        image = resources.getDrawable(R.drawable.map_marker_shopping_no_shadow);
                    }
                } else if (isTourAttraction) {
                    if (poi.mIsBookmarked) {
                        image = resources.getDrawable(R.drawable.map_marker_guided_tour_favorite_no_shadow);
                    } else {
                        image = resources.getDrawable(R.drawable.map_marker_guided_tour_no_shadow);
                    }
                } else {
                    if (poi.mIsBookmarked) {
                        image = resources.getDrawable(R.drawable.map_marker_attraction_favorite_no_shadow);
                    } else {
                        image = resources.getDrawable(R.drawable.map_marker_attraction_no_shadow);
                    }
                }
            }
            // To show customized POI marker
        } else if ((poi.pointOfInterestType & 0x20000L) == 0x20000L) {
                    // This uses the same custom drawables that setDrawableMarkerForPoi assigns to
                    // map markers.
                    if (poi.mIsBookmarked) {
                        image = resources.getDrawable(R.drawable.map_marker_custom_favorite);
                    } else {
                        image = resources.getDrawable(R.drawable.map_marker_custom);
                    }
        } else {
            // Catches type values that match none of the tests above, including zero.
            if (poi.mIsBookmarked) {
                image = resources.getDrawable(R.drawable.map_marker_attraction_favorite_no_shadow);
            } else {
                image = resources.getDrawable(R.drawable.map_marker_attraction_no_shadow);
            }
        }
        // Every branch assigns image, so the initial null is never returned; poi must be non-null,
        // because its fields are read without a check.
        return image;
    }

    /*
     * get the icon id of thingsToDo for type ahead lists.
     */
    public static int getDrawableIdForThingsToDo(MPointOfInterest poi) {
        // Zero is only a starting value; every branch overwrites it.
        int imageId = 0;
        if (poi == null) {
            // A null POI gets the attraction icon, and getDrawableIdForPOIType relies on this for
            // its own null case.
            imageId = R.drawable.icon_type_ahead_attraction;
        } else {
            // Read once, so all four filter checks below compare against the same value.
            long currentSearchFilterEntityType = SearchContextHelper.getInstance().mSearchFilter.searchEntityType;
            // The first four tests need the POI type ANDed with the filter to equal exactly one
            // value. For example, if the type holds bits 4 and 0x2000 and the filter holds both,
            // the result 0x2004 matches none of them, so the tests below that ignore the filter
            // decide.
            if ((poi.pointOfInterestType & currentSearchFilterEntityType) == 4L) {
                imageId = R.drawable.icon_type_ahead_attraction;
            } else if ((poi.pointOfInterestType & currentSearchFilterEntityType) == 0x2000L) {
                imageId = R.drawable.icon_type_ahead_nightlife;
            } else if ((poi.pointOfInterestType & currentSearchFilterEntityType) == 0x1000L) {
                imageId = R.drawable.icon_type_ahead_shopping;
            } else if ((poi.pointOfInterestType & currentSearchFilterEntityType) == 8L) {
                imageId = R.drawable.icon_type_ahead_guided_tour;
            } else if ((poi.pointOfInterestType & SearchEntityType.ATTRACTION.getValue()) == SearchEntityType.ATTRACTION.getValue()) {
                // These checks ignore the filter and pick the first flag present in the order
                // attraction, nightlife, shopping, tour, with the attraction icon for anything
                // else.
                imageId = R.drawable.icon_type_ahead_attraction;
            } else if ((poi.pointOfInterestType & SearchEntityType.NIGHTLIFE.getValue()) == SearchEntityType.NIGHTLIFE.getValue()) {
                imageId = R.drawable.icon_type_ahead_nightlife;
            } else if ((poi.pointOfInterestType & SearchEntityType.SHOPPING.getValue()) == SearchEntityType.SHOPPING.getValue()) {
                imageId = R.drawable.icon_type_ahead_shopping;
            } else if ((poi.pointOfInterestType & SearchEntityType.TOUR_ATTRACTION.getValue()) == SearchEntityType.TOUR_ATTRACTION.getValue()) {
                imageId = R.drawable.icon_type_ahead_guided_tour;
            } else {
                imageId = R.drawable.icon_type_ahead_attraction;
            }
        }
        return imageId;
    }

    /*
     * get the icon id of POI for type ahead lists.
     */
    public static int getDrawableIdForPOIType(MPointOfInterest poi) {
        int imageId = 0;
        // A null POI is handed on, and getDrawableIdForThingsToDo maps it to the attraction icon.
        if (null == poi) {
            imageId = getDrawableIdForThingsToDo(poi);
        } else if ((poi.pointOfInterestType & SearchEntityType.RESTAURANT.getValue()) == SearchEntityType.RESTAURANT.getValue()) {
                    // Restaurant and hotel take priority over thing-to-do bits.
                    imageId = R.drawable.icon_type_ahead_restaurant;
        } else if ((poi.pointOfInterestType & SearchEntityType.HOTEL.getValue()) == SearchEntityType.HOTEL.getValue()) {
            imageId = R.drawable.icon_type_ahead_hotel;
        } else if ((poi.pointOfInterestType & SearchEntityType.THINGS_TO_DO.getValue()) != 0) {
            imageId = getDrawableIdForThingsToDo(poi);
        } else if ((poi.pointOfInterestType & 0x20000L) == 0x20000L) {
                    // The custom icon is used only when the type shares no bit with THINGS_TO_DO.
                    imageId = R.drawable.icon_type_ahead_custom;
        } else {
            // Unmatched types go through the thing-to-do rules as well, so the result can still
            // depend on the current search filter.
            imageId = getDrawableIdForThingsToDo(poi);
        }
        return imageId;
    }

    /*
     * get the photo frame id of thingsToDo for no photo placeholder.
     */
    public static int getPhotoFrameDrawableIdForThingsToDo(MPointOfInterest poi) {
        int imageId = 0;
        if (poi == null) {
            imageId = R.drawable.poi_detail_thumb_no_image_attractions;
        } else {
            long currentSearchFilterEntityType = SearchContextHelper.getInstance().mSearchFilter.searchEntityType;
            // Same exact-match test against the filter as in getDrawableIdForThingsToDo, here
            // mapped to placeholder frames.
            if ((poi.pointOfInterestType & currentSearchFilterEntityType) == 4L) {
                imageId = R.drawable.poi_detail_thumb_no_image_attractions;
            } else if ((poi.pointOfInterestType & currentSearchFilterEntityType) == 0x2000L) {
                imageId = R.drawable.poi_detail_thumb_no_image_nightlife;
            } else if ((poi.pointOfInterestType & currentSearchFilterEntityType) == 0x1000L) {
                imageId = R.drawable.poi_detail_thumb_no_image_shopping;
            } else if ((poi.pointOfInterestType & currentSearchFilterEntityType) == 8L) {
                imageId = R.drawable.poi_detail_thumb_no_image_guided_tour;
            } else if ((poi.pointOfInterestType & SearchEntityType.ATTRACTION.getValue()) == SearchEntityType.ATTRACTION.getValue()) {
                imageId = R.drawable.poi_detail_thumb_no_image_attractions;
            } else if ((poi.pointOfInterestType & SearchEntityType.NIGHTLIFE.getValue()) == SearchEntityType.NIGHTLIFE.getValue()) {
                imageId = R.drawable.poi_detail_thumb_no_image_nightlife;
            } else if ((poi.pointOfInterestType & SearchEntityType.SHOPPING.getValue()) == SearchEntityType.SHOPPING.getValue()) {
                imageId = R.drawable.poi_detail_thumb_no_image_shopping;
            } else if ((poi.pointOfInterestType & SearchEntityType.TOUR_ATTRACTION.getValue()) == SearchEntityType.TOUR_ATTRACTION.getValue()) {
                imageId = R.drawable.poi_detail_thumb_no_image_guided_tour;
            } else if ((poi.pointOfInterestType & 0x20000L) == 0x20000L) {
                        // The 0x20000 test comes after all four flag tests here, so a POI with
                        // both a thing-to-do flag and that bit gets the thing-to-do placeholder;
                        // restaurant and hotel bits are not tested in this method.
                        imageId = R.drawable.no_image_placeholder_custom;
            } else {
                imageId = R.drawable.poi_detail_thumb_no_image_attractions;
            }
        }
        return imageId;
    }

    /**
     * get the drawable of start marker for the tour track
     */
    public static Drawable getStartDrawableMarkerForTourTrack() {
        Resources resources = CGApplication.getInstance().getApplicationContext().getResources();
        // The drawable is loaded from resources on every call.
        return resources.getDrawable(R.drawable.tourmap_marker_go);
    }

    /**
     * get the drawable of end marker for the tour track
     */
    public static Drawable getEndDrawableMarkerForTourTrack() {
        Resources resources = CGApplication.getInstance().getApplicationContext().getResources();
        return resources.getDrawable(R.drawable.tourmap_marker_end_before);
    }

    /**
     * These three calls define the dot look used by every POI sub-type, and
     * setDrawableMarkerForTour repeats them inline: dot drawable, minor flag on, and a centered
     * anchor instead of bottom-center. The focused drawable is left alone, so callers set it
     * separately.
     */
    private static void setSmallDotMarker(MapMarker overlayItem, Drawable drawable) {
        overlayItem.setDrawable(drawable);
        overlayItem.setMinor(true);
        overlayItem.setDrawableBound(MapMarker.BOUND_CENTER);
    }

    /**
     * isMoreThanOnePOISelected has the same effect here as for POIs and forces the dot; no focused
     * drawable is set for tours in either branch.
     */
    public static void setDrawableMarkerForTour(MTour mTour, MapMarker overlayItem, boolean isMoreThanOnePOISelected) {
        Resources resources = CGApplication.getInstance().getApplicationContext().getResources();
        // Minor is cleared and the bound set to bottom-center up front, so the full-size branch
        // needs no further setup; the dot branch overrides both.
        overlayItem.setMinor(false);
        overlayItem.setDrawableBound(MapMarker.BOUND_CENTER_BOTTOM);

        // Unlike POIs, a bookmarked tour still gets the plain dot when it is beyond the limit or
        // more than one POI type is selected.
        if ((overlayItem.getPosition() < MARKER_SMALL_DOT_LIMIT && !isMoreThanOnePOISelected)) {
            // Only the full-size branch reads mIsBookmarked, to choose between the favorite and
            // plain tour icons.
            if (mTour.mIsBookmarked) {
                overlayItem.setDrawable(resources.getDrawable(R.drawable.map_marker_tour_favorite));
            } else {
                overlayItem.setDrawable(resources.getDrawable(R.drawable.map_marker_tour));
            }
        } else {
            // Example: a tour at position 22 gets map_marker_tour_smalldot, and there is no
            // favorite version of the dot.
            overlayItem.setDrawable(resources.getDrawable(R.drawable.map_marker_tour_smalldot));
            overlayItem.setMinor(true);
            overlayItem.setDrawableBound(MapMarker.BOUND_CENTER);
        }
    }

    /**
     * The stop's marker is fetched with getMapMarker on every step, so the stop must already have
     * a marker.
     */
    public static void setTransitMarker(MTransitStop stop, int zoomLevel) {
        stop.getMapMarker().setDrawableBound(MapMarker.BOUND_CENTER);
        // Resources here come from the context stored in CGContext, not from the application
        // singleton that the other methods use.
        Context context = CGContext.getInstance().mContext;
        if (!stop.mIsBookmarked) {
            // Example: zoom 13 gives the small dot, zoom 14 the medium dot, and zoom 15 or more
            // the full metro marker; all three use the centered bound set above.
            if (zoomLevel < 14) {
                stop.getMapMarker().setDrawable(context.getResources().getDrawable(R.drawable.metro_small_dot_lighter_blue));
            } else if (zoomLevel >= 14 && zoomLevel < 15) {
                stop.getMapMarker().setDrawable(context.getResources().getDrawable(R.drawable.metro_medium_dot_lighter_blue));
            } else {
                stop.getMapMarker().setDrawable(context.getResources().getDrawable(R.drawable.map_marker_metro));
            }
        } else {
            // A bookmarked stop gets the large favorite marker at any zoom level.
            stop.getMapMarker().setDrawable(context.getResources().getDrawable(R.drawable.map_marker_metro_favorite_large));
        }
    }

    /**
     * Creates transit icons bitmap for all transit lines of the stop and stores it in the stop.
     *
     * @param context
     * @param transitStop
     * @param horizontalMargin
     *            : Unused.
     * @param preferredFixedWidth
     *            : Unused.
     * @param isTransitLinesSingleLine
     *            : To make transit lines single line
     * @return the count of more lines when the single line is cut off, otherwise 0
     */
    public static int setTransitLinesImage(Context context, MTransitStop transitStop, int horizontalMargin,
            int preferredFixedWidth, boolean isTransitLinesSingleLine) {

        // Any exception outside the per-icon drawing loop is printed and swallowed, and an
        // OutOfMemoryError returns 0. In both cases mLinesImage keeps its previous value if the
        // failure happened before the final assignment.
        try {
            // The available width is based on the full display width in pixels, not on the width
            // of any view.
            int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
            int widthAllLines = 0;
            int availableSpace;
            boolean isImageAvailable = false;

            // Constants
            float IMAGE_PADDING = 3;
            float IMAGE_DIP_FIXED_HEIGHT = 28;

            // Padding and row height are converted from dip once. For example, if 28 dip comes
            // back as 56 px and 3 dip as 6 px, every icon is scaled to 56 px high with 6 px gaps.
            int imagePaddingPixel = (int) DrawUtils.getPixelsFromDip(IMAGE_PADDING, context.getResources());
            int imagePixelFixedHeight = (int) Math.round(DrawUtils.getPixelsFromDip(IMAGE_DIP_FIXED_HEIGHT, context
                    .getResources()));
            // Multi-row mode reserves twice the row height from the screen width, while single-row
            // mode reserves 140 dip. For example, a 720 px screen with 140 dip at 280 px leaves
            // 440 px.
            if (!isTransitLinesSingleLine) {
                availableSpace = screenWidth
                        - Math.round(2 * DrawUtils.getPixelsFromDip(IMAGE_DIP_FIXED_HEIGHT, context.getResources()));
            } else {
                availableSpace = screenWidth
                        - (int) Math.round(DrawUtils.getPixelsFromDip(140, context.getResources()));
            }
            /**
             * To determine the dimensions of linesBitmap
             */
            int numOfLinesRequired = 1;
            double tentativeWidth = 0;
            int actualIconsChecked = 0;

            // The first pass only measures: each icon is decoded to learn its size, and its scaled
            // width plus padding is added to tentativeWidth.
            for(int i=0; i<transitStop.mTransitLines.size(); i++) {
                MTransitLine line = transitStop.mTransitLines.get(i);
                // Lines without icon bytes are skipped in both passes, but the index i still
                // counts them.
                if (line.icon == null) {
                    continue;
                }
                Bitmap decodedBitmap = BitmapFactory.decodeByteArray(line.icon, 0, line.icon.length);
                // The ratio scales each icon to the fixed row height and keeps its aspect ratio.
                // For example, an icon 80 px wide and 40 px high in a 56 px row gives a ratio of
                // 1.4 and adds floor(112 + 6) = 118.
                double heightRatio = imagePixelFixedHeight / (double) decodedBitmap.getHeight();
                tentativeWidth += Math.floor((decodedBitmap.getWidth() * heightRatio) + imagePaddingPixel);
                // widthAllLines records only the width of the first row plus one extra padding,
                // and actualIconsChecked becomes one less than the index of the last icon that
                // fits. With 62 px icons and 440 px available, indices 0 to 6 fit (434 px), so the
                // width is 440 and actualIconsChecked is 5.
                if (numOfLinesRequired == 1 && tentativeWidth <= availableSpace) {
                    widthAllLines = (int) tentativeWidth + imagePaddingPixel;
                    actualIconsChecked = i - 1;
                }
                // Once the running width reaches the available space, another row is counted and
                // the running width restarts at 0; later rows never change widthAllLines.
                if ((tentativeWidth >= availableSpace)) {
                    numOfLinesRequired++;
                    tentativeWidth = 0;
                }
                // Set once any icon has been decoded, so a stop whose lines all lack icons gets no
                // bitmap.
                if (!isImageAvailable) {
                    isImageAvailable = true;
                }
            }
            /*
             * Creates a Bitmap Image with width = widthAllLines, whereas height is (imagePixelFixedHeight + padding) * NoOfLines.
             */
            Bitmap linesBitmap = null;
            // In single-row mode the bitmap is one row high, whatever row count the measuring pass
            // reached.
            if (isTransitLinesSingleLine) {
                numOfLinesRequired = 1;
            }
            if (isImageAvailable) {
                // The height is the row count times (row height plus padding); for example, 2 rows
                // of 56 px with 6 px padding give 124 px. ARGB_8888 keeps the icons' alpha
                // channel.
                linesBitmap = Bitmap.createBitmap(widthAllLines, (int) Math.floor(numOfLinesRequired * (imagePixelFixedHeight + imagePaddingPixel)), Bitmap.Config.ARGB_8888);
            }

            // Current drawing position inside linesBitmap.
            int x = 0, y = 0;

            /** Copy each scaled icon pixel by pixel
             *  at the current x, y position.
             */
            if (linesBitmap != null) {
                // The second pass decodes each icon again, scales it to the row height and copies
                // it at (x, y), then moves x right by its width plus padding.
                for(int i=0; i<transitStop.mTransitLines.size(); i++) {
                    MTransitLine line =  transitStop.mTransitLines.get(i);
                    // A failure on one icon is printed and that icon is skipped without advancing
                    // x, so the next icon takes its place.
                    try {
                        if (line.icon == null) {
                            continue;
                        }
                        Bitmap decodedBitmap = BitmapFactory.decodeByteArray(line.icon, 0, line.icon.length);
                        double heightRatio = imagePixelFixedHeight / (double) decodedBitmap.getHeight();
                        decodedBitmap = Bitmap.createScaledBitmap(decodedBitmap,
                                (int) Math.floor(decodedBitmap.getWidth() * heightRatio), imagePixelFixedHeight, true);
                        // An icon that would reach the bitmap's right edge moves to the start of
                        // the next row. In the 440 px example, the icon at index 7 starts at x =
                        // 434 and would need 496, so it wraps.
                        if (x + decodedBitmap.getWidth() + imagePaddingPixel >= linesBitmap.getWidth()) {
                            y += (decodedBitmap.getHeight() + imagePaddingPixel);
                            x = 0;
                            // In single-row mode a wrap ends the drawing: the partly filled bitmap
                            // is stored, and actualIconsChecked + 2 is stored and returned, which
                            // is 5 + 2 = 7 in the example.
                            if (isTransitLinesSingleLine) {
                                transitStop.mLinesImage = linesBitmap;
                                transitStop.mMoreLinesCount = actualIconsChecked + 2;
                                return transitStop.mMoreLinesCount;
                            }
                        }
                        // Copies the icon with setPixel one pixel at a time; every scaled icon is
                        // exactly one row high, so icons in different rows never overlap.
                        for(int k=0; k<decodedBitmap.getWidth(); k++) {
                            for(int j=0; j<decodedBitmap.getHeight(); j++) {
                                linesBitmap.setPixel(x + k, y + j, decodedBitmap.getPixel(k, j));
                            }
                        }
                        x += (decodedBitmap.getWidth() + imagePaddingPixel);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Reached when every icon fit, or in multi-row mode; null is stored when no icon was
            // available, and the method then returns 0.
            transitStop.mLinesImage = linesBitmap;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return 0;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return 0;

    }
}
