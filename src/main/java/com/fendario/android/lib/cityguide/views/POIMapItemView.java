/*
 * Binds one point of interest to a compact map callout: its name, rating, type icon, review count,
 * bookmark and check-in markers, price and distance. initView looks up the child views once into a
 * ViewHolder, and setViewForPOI fills them from an MPointOfInterest, then calls
 * updateProximityAndPrice. Unlike the list row it shows no ranking or "of N" totals, and only the
 * review strings are localized. When the review count is missing, the rating, reviews and logo are
 * made invisible rather than removed.
 */
package com.fendario.android.lib.cityguide.views;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;
import android.view.View;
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

public class POIMapItemView extends LinearLayout {
    /**
     * Used here only to reach the Android context for the two review strings.
     */
    private CGContext mAppContext;

    private Activity mParentActivity;

    private DistanceHelper mDistanceHelper;

    /**
     * Padded with a space on each side, so 12 + mStringReviews gives "12 reviews ".
     */
    private String mStringReviews;
    private String mStringReview;

    public POIMapItemView(Context context) {
        super(context);
        init();
    }

    public POIMapItemView(Context context, AttributeSet attrSet) {
        super(context, attrSet);
        init();
    }

    public Activity getParentActivity() {
        return this.mParentActivity;
    }
    public void setParentActivity(Activity parentActivity) {
        this.mParentActivity = parentActivity;
    }

    /**
     * init needs CGContext to be set up, because mContext is dereferenced immediately.
     */
    private void init() {
        this.mAppContext = CGContext.getInstance();

        mStringReviews = " " + this.mAppContext.mContext.getString(R.string.reviews) + " ";
        mStringReview = " " + this.mAppContext.mContext.getString(R.string.review) + " ";

        // One distance helper per view, overwritten on each call to updateProximityAndPrice before
        // it formats anything.
        this.mDistanceHelper = new DistanceHelper(0.0);
    }

    /**
     * Viewholder and InflateData
     */

    public ViewHolder initView() {
        // This must run after the layout is inflated. Any id the layout lacks leaves a null field
        // that a later bind would dereference.
        ViewHolder viewHolder = new ViewHolder();

        viewHolder.name = (TextView) findViewById(R.id.title);
        viewHolder.rating = (ImageView) findViewById(R.id.rating);
        viewHolder.price = (TextView) findViewById(R.id.price);
        viewHolder.bookmark = (ImageView) findViewById(R.id.poiBookmark);
        viewHolder.proximity = (TextView) findViewById(R.id.proximity);
        viewHolder.poiTypeIcon = (ImageView) findViewById(R.id.poiTypeIcon);
        viewHolder.reviews = (TextView) findViewById(R.id.reviews);
        viewHolder.subtitle1 = (RelativeLayout) findViewById(R.id.subtitle1);
        viewHolder.logo = (ImageView)findViewById(R.id.logoIcon);
        viewHolder.checkIn = (ImageView)findViewById(R.id.poiCheckIn);

        return viewHolder;
    }

    /**
     * The showBookableButton flag is taken for the same signature as the list row.
     */
    public void setViewForPOI(final MPointOfInterest poi, ViewHolder viewHolder, Location currentLocation, boolean showBookableButton) {

        // Title
        viewHolder.name.setText(poi.name);

        // Rating
        if (poi.rating != null) {
            viewHolder.rating.setBackgroundResource(RatingHelper.getResourceIdForRating(poi.rating,true));
        } else {
            viewHolder.rating.setBackgroundResource(RatingHelper.getResourceIdForRating(0d,true));
        }

        // Type icon
        viewHolder.logo.setVisibility(View.VISIBLE);
        // The order decides which icon wins when several flags are set. No branch here handles
        // tour attractions separately, and a type matching none of the tests leaves the icon as it
        // was.
        if ((poi.pointOfInterestType & SearchEntityType.RESTAURANT.getValue()) == SearchEntityType.RESTAURANT.getValue()) {
            viewHolder.poiTypeIcon.setImageResource(R.drawable.icon_type_ahead_restaurant);
        } else if ((poi.pointOfInterestType & SearchEntityType.HOTEL.getValue())== SearchEntityType.HOTEL.getValue()) {
            viewHolder.poiTypeIcon.setImageResource(R.drawable.icon_type_ahead_hotel);
        } else if ((poi.pointOfInterestType & 0x20000) == 0x20000) {
            // custom point of interest
            viewHolder.poiTypeIcon.setImageResource(R.drawable.icon_type_ahead_custom);
        } else if ((poi.pointOfInterestType & SearchEntityType.THINGS_TO_DO.getValue()) != 0) {
            int drawableId = DrawableHelper.getDrawableIdForThingsToDo(poi);
            viewHolder.poiTypeIcon.setImageResource(drawableId);
        }

        // Reviews //
        viewHolder.reviews.setText("0 " + mStringReviews);
        // This is an equality test, so only a type equal to 0x20000 alone hides the reviews. A
        // type with that bit plus others still shows them when numReviews is non-null.
        if ((poi.numReviews != null) && (poi.pointOfInterestType != 0x20000)) {
            // The rating and reviews are set visible again here because the else branch hides
            // them, and the same view can be bound to another POI.
            viewHolder.rating.setVisibility(View.VISIBLE);
            viewHolder.reviews.setVisibility(View.VISIBLE);
            if (poi.numReviews == 1) {
                viewHolder.reviews.setText(poi.numReviews + mStringReview);
            } else if (poi.numReviews > 0) {
                viewHolder.reviews.setText(poi.numReviews + mStringReviews);
            }
        } else {
            // INVISIBLE keeps the space of the logo, rating and reviews, so the callout keeps its
            // size when they are hidden.
            viewHolder.logo.setVisibility(View.INVISIBLE);
            viewHolder.rating.setVisibility(View.INVISIBLE);
            viewHolder.reviews.setVisibility(View.INVISIBLE);
        }

        //// Show favorite button ////
        if (poi.mIsBookmarked) {
            // Each state is set explicitly so a rebound view drops the previous POI's markers.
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
     * The logic matches the list row: price from the type, then the distance text depends on
     * whether a location exists and whether the user is in the city.
     */
    public void updateProximityAndPrice(ViewHolder viewHolder, Location currentLocation, final MPointOfInterest poi) {
        String priceResult = "";
        if ((poi.pointOfInterestType & SearchEntityType.RESTAURANT.getValue()) == SearchEntityType.RESTAURANT.getValue()) {
            priceResult = SegmentControllerHelper.getCurrencySymbols(poi.minPrice, poi.maxPrice, PreferenceConst.RESTAURANT_PRICE_RANGE);
        } else if ((poi.pointOfInterestType & SearchEntityType.HOTEL.getValue()) == SearchEntityType.HOTEL.getValue()) {
            if ((poi.minPrice != null) && (poi.minPrice != 0d)) {
                // A minPrice of 120.75 becomes "$120+" because intValue truncates. A null or 0
                // price shows nothing.
                priceResult = "$" + poi.minPrice.intValue() + "+";
            }
        }

        if (priceResult.length() >0) {
            viewHolder.price.setText(priceResult);
        } else {
            viewHolder.price.setText("");
        }

        // Without a location, the distance shows "--", and a comma follows any price.
        if (currentLocation == null) {
            // if no currentlocation, just show price and no proximity
            if (priceResult.length() > 0) {
                viewHolder.price.setText(priceResult + ",");
                viewHolder.proximity.setText("--");
            } else {
                viewHolder.proximity.setText("--");
            }
        } else if (currentLocation!= null && !CityLocationHelper.isUserLocationInCity()) {
            // Outside the city, the distance is left blank and the price has no comma.
            viewHolder.price.setText(priceResult);
            viewHolder.proximity.setText("");
        } else {
            // The distance is computed from the device to the POI coordinates, stored in the
            // helper, then read back formatted, in that order.
            float distance = DistanceHelper.getDistanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(), poi.latitude, poi.longitude);
            mDistanceHelper.setDistance(distance);

            // if both currentlocation and price, show comma
            if (priceResult.length() > 0) {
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
         * Package-private view slots filled by initView. There are no ranking or address fields.
         */
        TextView name;
        ImageView rating;
        TextView reviews;
        TextView price;
        ImageView bookmark;
        ImageView checkIn;
        ImageView poiTypeIcon;
        TextView proximity;
        RelativeLayout subtitle1;
        ImageView logo;
    }
}
