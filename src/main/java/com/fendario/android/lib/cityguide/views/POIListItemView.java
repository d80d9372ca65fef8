/*
 * Binds one point of interest to a list row: its name, rating image, ranking line, review count,
 * bookmark and check-in markers, price and distance. The row's child views are looked up once by
 * initView into a ViewHolder, and setViewForPOI then fills them from an MPointOfInterest. The type
 * branch reads bit flags on pointOfInterestType to pick the icon and the "of N ..." total, using
 * city-wide counts from the CGContext singleton. setViewForPOI ends by calling
 * updateProximityAndPrice, which can also be called on its own to refresh only the price and
 * distance.
 */
package com.fendario.android.lib.cityguide.views;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fendario.android.lib.cityguide.CGContext;
import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.constants.PreferenceConst;
import com.fendario.android.lib.cityguide.helpers.CityLocationHelper;
import com.fendario.android.lib.cityguide.helpers.DrawableHelper;
import com.fendario.android.lib.cityguide.helpers.SegmentControllerHelper;
import com.fendario.android.lib.cityguide.models.MPointOfInterest;
import com.fendario.android.lib.common.helpers.DistanceHelper;
import com.fendario.android.lib.common.helpers.RatingHelper;
import com.fendario.android.lib.common.services.thrift.gen.SearchEntityType;

public class POIListItemView extends LinearLayout {
    /**
     * Singleton that supplies both the Android context for string lookups and mCityStats, whose
     * counts feed the ranking totals.
     */
    private CGContext mAppContext;

    private Activity mParentActivity;

    private DistanceHelper mDistanceHelper;

    /**
     * Each string field holds a localized word padded with one space on each side, so it can be
     * joined straight to numbers: mStringOf + 120 + mStringRestaurants gives " of 120 restaurants
     * ".
     */
    private String mStringOf;
    private String mStringIn;
    private String mStringReviews;
    private String mStringReview;
    private String mStringRestaurants;
    private String mStringHotels;
    private String mStringThingsToDo;
    private String mStringTours;
    private String mStringBookableTours;
    private String mStringCityName;

    /**
     * Both constructors call init, so the strings and distance helper exist whether the view is
     * built in code or inflated from XML.
     */
    public POIListItemView(Context context) {
        super(context);
        init();
    }

    public POIListItemView(Context context, AttributeSet attrSet) {
        super(context, attrSet);
        init();
    }

    public Activity getParentActivity() {
        return this.mParentActivity;
    }
    public void setParentActivity(Activity parentActivity) {
        this.mParentActivity = parentActivity;
    }

    private void init() {
        // init dereferences mAppContext.mContext at once, so CGContext must be set up before any
        // row is constructed.
        this.mAppContext = CGContext.getInstance();

        mStringOf = " " + this.mAppContext.mContext.getString(R.string.of) + " ";
        mStringIn = " " + this.mAppContext.mContext.getString(R.string.in) + " ";
        mStringCityName = " " + this.mAppContext.mContext.getString(R.string.app_name) + " ";
        mStringReviews = " " + this.mAppContext.mContext.getString(R.string.reviews) + " ";
        mStringReview = " " + this.mAppContext.mContext.getString(R.string.review) + " ";
        mStringRestaurants = " " + this.mAppContext.mContext.getString(R.string.restaurants) + " ";
        mStringHotels = " " + this.mAppContext.mContext.getString(R.string.hotels) + " ";
        mStringThingsToDo = " " + this.mAppContext.mContext.getString(R.string.things_to_do) + " ";
        mStringTours = " " + this.mAppContext.mContext.getString(R.string.tours) + " ";
        // Joins two resources into one phrase, giving " bookable tours " with the padding used by
        // the other strings.
        mStringBookableTours = " " + this.mAppContext.mContext.getString(R.string.bookable) + " " + this.mAppContext.mContext.getString(R.string.tours) + " ";

        // One helper per row is reused for every bind; updateProximityAndPrice overwrites its
        // distance before reading the formatted text.
        this.mDistanceHelper = new DistanceHelper(0.0);
    }

    /**
     * Viewholder and InflateData
     */

    public ViewHolder initView() {
        // findViewById searches this view's own children, so this must run after the row layout is
        // inflated; an id the layout lacks leaves that field null, and setViewForPOI would then
        // throw on it.
        ViewHolder viewHolder = new ViewHolder();

        viewHolder.name = (TextView) findViewById(R.id.title);
        viewHolder.rating = (ImageView) findViewById(R.id.rating);
        viewHolder.ranking = (TextView) findViewById(R.id.ranking);
        viewHolder.rankingTotal = (TextView) findViewById(R.id.rankingTotal);
        viewHolder.price = (TextView) findViewById(R.id.price);
        viewHolder.bookmark = (ImageView) findViewById(R.id.poiBookmark);
        viewHolder.checkIn = (ImageView)findViewById(R.id.poiCheckIn);
        viewHolder.proximity = (TextView) findViewById(R.id.proximity);
        viewHolder.poiTypeIcon = (ImageView) findViewById(R.id.poiTypeIcon);
        viewHolder.reviews = (TextView) findViewById(R.id.reviews);
        viewHolder.cityName = (TextView) findViewById(R.id.cityName);
        viewHolder.subtitle1 = (RelativeLayout) findViewById(R.id.subtitle1);
        viewHolder.subtitle2 = (RelativeLayout) findViewById(R.id.subtitle2);
        viewHolder.bookableButton = (Button)findViewById(R.id.bookableButton);
        viewHolder.logo = (ImageView)findViewById(R.id.logoIcon);
        viewHolder.customPOIAddress = (TextView)findViewById(R.id.customPOIAddress);

        return viewHolder;
    }

    /**
     * Visibility of the ranking, logo, subtitle, rating and review views is reset at the start of
     * each call, so a reused row does not carry hidden or shown parts over from the previous POI.
     */
    public void setViewForPOI(final MPointOfInterest poi, ViewHolder viewHolder, Location currentLocation, boolean showBookableButton) {

        // Name
        viewHolder.name.setText(poi.name);

        // Rating
        if (poi.rating != null) {
            // The rating image always gets a background, and a null rating is drawn as a rating of
            // 0.
            viewHolder.rating.setBackgroundResource(RatingHelper.getResourceIdForRating(poi.rating,true));
        } else {
            viewHolder.rating.setBackgroundResource(RatingHelper.getResourceIdForRating(0d,true));
        }

        // Rankings
        viewHolder.ranking.setVisibility(View.VISIBLE);
        viewHolder.logo.setVisibility(View.VISIBLE);
        viewHolder.subtitle1.setVisibility(View.VISIBLE);
        viewHolder.rating.setVisibility(View.VISIBLE);
        viewHolder.reviews.setVisibility(View.VISIBLE);

        // A null, zero or negative ranking hides the whole subtitle1 row; ranking 3 shows "#3".
        if (poi.ranking != null && poi.ranking > 0) {
            viewHolder.ranking.setText("#" + poi.ranking);
        } else {
            viewHolder.subtitle1.setVisibility(View.GONE);
        }

        // The city name text is fixed, but it stays hidden unless a ranked type branch below shows
        // it.
        viewHolder.cityName.setText(mStringIn + mStringCityName);
        viewHolder.rankingTotal.setVisibility(View.GONE);
        viewHolder.cityName.setVisibility(View.GONE);
        viewHolder.customPOIAddress.setVisibility(View.GONE);

        // Type flags: 2 restaurant, 1 hotel, 0x20000 custom, 8 attraction, 0x388c things to do
        if ((poi.pointOfInterestType & SearchEntityType.RESTAURANT.getValue()) == SearchEntityType.RESTAURANT.getValue()) {
            // The branches are tested in order, so a type with both the restaurant and hotel bits
            // is shown as a restaurant. The first four tests need every bit of their mask, while
            // the last one accepts any single things-to-do bit.
            viewHolder.rankingTotal.setText(mStringOf + mAppContext.mCityStats.numRestaurants + mStringRestaurants);
            viewHolder.rankingTotal.setVisibility(View.VISIBLE);
            viewHolder.poiTypeIcon.setImageResource(R.drawable.icon_type_ahead_restaurant);
            viewHolder.cityName.setVisibility(View.VISIBLE);
        } else if ((poi.pointOfInterestType & SearchEntityType.HOTEL.getValue()) == SearchEntityType.HOTEL.getValue()) {
            viewHolder.rankingTotal.setText(mStringOf + mAppContext.mCityStats.numHotels + mStringHotels);
            viewHolder.rankingTotal.setVisibility(View.VISIBLE);
            viewHolder.poiTypeIcon.setImageResource(R.drawable.icon_type_ahead_hotel);
            viewHolder.cityName.setVisibility(View.VISIBLE);
        } else if ((poi.pointOfInterestType & 0x20000) == 0x20000) {
            // This branch hides the rating, ranking, total and review count, and shows an address
            // line only when mLocationDetail is present.
            viewHolder.poiTypeIcon.setImageResource(R.drawable.icon_type_ahead_custom);
            viewHolder.ranking.setVisibility(View.GONE);
            viewHolder.reviews.setVisibility(View.GONE);
            viewHolder.rankingTotal.setVisibility(View.GONE);
            viewHolder.rating.setVisibility(View.GONE);
            if (poi.mLocationDetail != null) {
                viewHolder.customPOIAddress.setText(poi.mLocationDetail.address);
                viewHolder.customPOIAddress.setVisibility(View.VISIBLE);
            }
        } else if ((poi.pointOfInterestType & SearchEntityType.TOUR_ATTRACTION.getValue()) == SearchEntityType.TOUR_ATTRACTION.getValue()) {
            // A tour counts as bookable only when mBookableId is non-null and non-zero, and its
            // total then comes from numBookableGuidedTours rather than numAttractions.
            if ((poi.mBookableId != null) && (poi.mBookableId != 0)) {
                viewHolder.rankingTotal.setText(mStringOf + mAppContext.mCityStats.numBookableGuidedTours + mStringBookableTours);
                viewHolder.poiTypeIcon.setImageResource(R.drawable.icon_type_ahead_guided_tour);
            } else {
                viewHolder.rankingTotal.setText(mStringOf + mAppContext.mCityStats.numAttractions + mStringThingsToDo);
                viewHolder.poiTypeIcon.setImageResource(R.drawable.icon_type_ahead_attraction);
            }

            viewHolder.rankingTotal.setVisibility(View.VISIBLE);
            viewHolder.cityName.setVisibility(View.VISIBLE);
        } else if ((poi.pointOfInterestType & SearchEntityType.THINGS_TO_DO.getValue()) != 0) {
            viewHolder.rankingTotal.setText(mStringOf + mAppContext.mCityStats.numAttractions + mStringThingsToDo);
            viewHolder.rankingTotal.setVisibility(View.VISIBLE);
            // The icon depends on the poi itself, so DrawableHelper picks it rather than a fixed
            // drawable.
            int drawableId = DrawableHelper.getDrawableIdForThingsToDo(poi);
            viewHolder.poiTypeIcon.setImageResource(drawableId);
            viewHolder.cityName.setVisibility(View.VISIBLE);
        }

        // Reviews //
        viewHolder.reviews.setText("0 " + mStringReviews);
        // Starts from the "0" default: a count of 1 gives "1 review ", 25 gives "25 reviews ", and
        // null, zero or negative counts keep the default.
        if (poi.numReviews != null) {
            if (poi.numReviews == 1) {
                viewHolder.reviews.setText(poi.numReviews + mStringReview);
            } else if (poi.numReviews > 0) {
                viewHolder.reviews.setText(poi.numReviews + mStringReviews);
            }
        }

        //// Show favorite button ////
        if (poi.mIsBookmarked) {
            // Both markers are set explicitly in each state, so a reused row never keeps the
            // previous POI's bookmark or check-in icon.
            viewHolder.bookmark.setVisibility(View.VISIBLE);
        } else {
            viewHolder.bookmark.setVisibility(View.GONE);
        }

        //// Show checkin button ////
        if (poi.mRecentCheckIn!=null) {
            viewHolder.checkIn.setVisibility(View.VISIBLE);
        } else {
            viewHolder.checkIn.setVisibility(View.GONE);
        }

        //// Prices && Proximity ////
        updateProximityAndPrice(viewHolder, currentLocation, poi);
    }

    /**
     * Restaurant price text comes from the helper. Hotels show only a lower bound, and other types
     * get no price. The distance column then takes one of three forms.
     */
    public void updateProximityAndPrice(ViewHolder viewHolder, Location currentLocation, final MPointOfInterest poi) {
        String priceResult = "";
        if ((poi.pointOfInterestType & SearchEntityType.RESTAURANT.getValue()) == SearchEntityType.RESTAURANT.getValue()) {
            // The currency symbols are derived from minPrice and maxPrice against the restaurant
            // price range constant.
            priceResult = SegmentControllerHelper.getCurrencySymbols(poi.minPrice, poi.maxPrice, PreferenceConst.RESTAURANT_PRICE_RANGE);
        } else if ((poi.pointOfInterestType & SearchEntityType.HOTEL.getValue()) == SearchEntityType.HOTEL.getValue()) {
            if ((poi.minPrice != null) && (poi.minPrice != 0d)) {
                // intValue drops the fraction, so a minPrice of 89.9 shows "$89+". A null or zero
                // minPrice leaves the price empty.
                priceResult = "$" + poi.minPrice.intValue() + "+";
            }
        }

        if (priceResult.length() >0) {
            viewHolder.price.setText(priceResult);
        } else {
            // The text is set even when it is empty, so the previous row's price is cleared.
            viewHolder.price.setText("");
        }

        // When there is no location, proximity shows "--", and a non-empty price gets a trailing
        // comma so it reads as "$89+, --".
        if (currentLocation == null) {
            // if no currentlocation, just show price and no proximity
            if (priceResult.length() > 0) {
                viewHolder.price.setText(priceResult + ",");
                viewHolder.proximity.setText("--");
            } else {
                viewHolder.proximity.setText("--");
            }
        } else if (currentLocation!= null && !CityLocationHelper.isUserLocationInCity()) {
            // When the user is outside the city, no distance is computed; the price shows without
            // a comma and proximity is blank.
            viewHolder.price.setText(priceResult);
            viewHolder.proximity.setText("");
        } else {
            // setDistance must come before getFormattedDistance, because the helper is shared
            // across binds and would otherwise format the last POI's distance.
            float distance = DistanceHelper.getDistanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(), poi.latitude, poi.longitude);
            mDistanceHelper.setDistance(distance);

            // if both currentlocation and price, show comma
            if (priceResult.length() > 0) {
                // The comma is added only when a price exists, so the price and distance read as
                // one phrase.
                viewHolder.price.setText(priceResult + ",");
                viewHolder.proximity.setText(mDistanceHelper.getFormattedDistance() + " ");
            } else {
                viewHolder.proximity.setText(mDistanceHelper.getFormattedDistance() + " ");
            }
        }
    }


    /**
     * Sub Classes
     */
    public static class ViewHolder {
        /**
         * Package-private slots filled by initView and read by setViewForPOI; each field is null
         * if its id was not found in the layout.
         */
        TextView name;
        ImageView rating;
        TextView ranking;
        TextView rankingTotal;
        TextView reviews;
        TextView cityName;
        TextView price;
        ImageView bookmark;
        ImageView checkIn;
        ImageView poiTypeIcon;
        TextView proximity;

        RelativeLayout subtitle1;
        RelativeLayout subtitle2;
        Button bookableButton;
        ImageView logo;

        TextView customPOIAddress;

    }
}
