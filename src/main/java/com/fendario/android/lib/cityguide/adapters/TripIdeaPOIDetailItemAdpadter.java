/*
 * Builds a detail card for each point of interest in a trip idea: photo, rating, type icon, name,
 * description and a type line chosen from the POI's category bits. getView inflates a new card on
 * every call and hides each section whose data is missing. Clicking either the info area or the
 * photo opens POIDetailActivity with that POI's server id. The photo height is computed once in
 * the constructor from the screen width, and getHotelStars supplies the star text for hotels.
 */
package com.fendario.android.lib.cityguide.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.activities.POIDetailActivity;
import com.fendario.android.lib.cityguide.helpers.DrawableHelper;
import com.fendario.android.lib.cityguide.helpers.ImageManagerHelper;
import com.fendario.android.lib.cityguide.helpers.SearchContextHelper;
import com.fendario.android.lib.cityguide.models.MAttractionType;
import com.fendario.android.lib.cityguide.models.MCuisine;
import com.fendario.android.lib.cityguide.models.MPointOfInterest;
import com.fendario.android.lib.common.helpers.RatingHelper;
import com.fendario.android.lib.common.helpers.ScreenSizeHelper;
import com.fendario.android.lib.common.services.thrift.gen.SearchEntityType;
import com.fendario.android.lib.common.utils.DrawUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class TripIdeaPOIDetailItemAdpadter extends BaseAdapter {

    private Activity mActivity;
    private List<MPointOfInterest> mItems;
    private ImageManagerHelper mImageManagerHelper;
    private int mPhotoHeight;
    private SearchContextHelper mSearchContextHelper;

    public TripIdeaPOIDetailItemAdpadter(Activity activity, List<MPointOfInterest> poi) {
        mActivity = activity;
        mItems = poi;
        mImageManagerHelper = new ImageManagerHelper();
        // Photo height is 70% of the screen width minus 20dp; e.g. with a 720px screen and 20dp
        // equal to 40px, (720 - 40) * 0.7 = 476px.
        mPhotoHeight = (int) ((ScreenSizeHelper.getWidth(activity) - DrawUtils.getPixelsFromDip(20, activity.getResources())) * 0.7f);
        mSearchContextHelper = SearchContextHelper.getInstance();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public MPointOfInterest getItem(int index) {
        return mItems.get(index);
    }

    @Override
    public long getItemId(int index) {
        return index;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final MPointOfInterest poi = getItem(position);

        // A new card is inflated for every position and convertView is ignored, so nothing carries
        // over between rows.
        ViewGroup contentView = (ViewGroup) mActivity.getLayoutInflater().inflate(R.layout.trip_idea_poi_detail_item, null);

        TextView overviewText = (TextView) contentView.findViewById(R.id.overview);
        ImageView photo = (ImageView) contentView.findViewById(R.id.photo);
        ImageView ratingImage = (ImageView) contentView.findViewById(R.id.poiRating);
        ImageView poiTypeImage = (ImageView) contentView.findViewById(R.id.poiTypeIcon);
        TextView poiTitle = (TextView) contentView.findViewById(R.id.poiTitle);
        ViewGroup ratingLayout = (ViewGroup) contentView.findViewById(R.id.ratingLayout);
        ViewGroup poiInfoLayout = (ViewGroup) contentView.findViewById(R.id.poiInfoLayout);
        ViewGroup overviewLayout = (ViewGroup) contentView.findViewById(R.id.overviewLayout);
        ViewGroup photoLayout = (ViewGroup) contentView.findViewById(R.id.photoLayout);
        TextView poiTypeText = (TextView) contentView.findViewById(R.id.poiType);

        // photo
        if (poi.mPictures.size() > 0) {
            // The height is set only when a picture exists; only the first picture's large version
            // from getLocally is shown, and the photo section is hidden when that returns null.
            photo.getLayoutParams().height = mPhotoHeight;
            Bitmap poiPicture = mImageManagerHelper.getLocally(poi.mPictures.get(0).largePicture);
            if (poiPicture != null) {
                photo.setImageBitmap(poiPicture);
            } else {
                photoLayout.setVisibility(View.GONE);
            }
        } else {
            photoLayout.setVisibility(View.GONE);
        }

        // rating
        if (poi.rating != null && poi.rating > 0) {
            // A null or non-positive rating hides the whole rating row.
            int imageId = RatingHelper.getResourceIdForRating(poi.rating, true);
            ratingImage.setImageResource(imageId);
        } else {
            ratingLayout.setVisibility(View.GONE);
        }

        // poi type icon
        int poiTypeIconId = DrawableHelper.getDrawableIdForPOIType(poi);
        poiTypeImage.setImageResource(poiTypeIconId);

        // poi name
        poiTitle.setText(poi.name);

        // poi overview
        if (poi.description != null && poi.description.length() > 0) {
            overviewText.setText(poi.description);
        } else {
            overviewLayout.setVisibility(View.GONE);
        }

        // poi type
        if ((poi.pointOfInterestType & SearchEntityType.RESTAURANT.getValue()) == SearchEntityType.RESTAURANT.getValue()) {
            // The type line is picked by category bits in the order restaurant, hotel, things to
            // do; restaurant and hotel need all of their bits set, things to do matches on any
            // shared bit, and a POI matching none keeps the layout's default text.
            List<String> cuisineTypes = new ArrayList<String>();
            if (poi.mCuisines != null && poi.mCuisines.size() > 0) {
                for (MCuisine cuisine : poi.mCuisines) {
                    cuisineTypes.add(cuisine.name);
                }
                // E.g. cuisines Thai and Vegan produce the cuisines label followed by ": Thai,
                // Vegan".
                poiTypeText.setText(mActivity.getString(R.string.cuisines) + ": " + StringUtils.join(cuisineTypes, ", "));
            } else {
                poiTypeText.setVisibility(View.GONE);
            }
        } else if ((poi.pointOfInterestType & SearchEntityType.HOTEL.getValue()) == SearchEntityType.HOTEL.getValue()) {
            if (poi.hotelClass != null && poi.hotelClass > 0) {
                String hotelClass = mActivity.getString(R.string.hotel_class, poi.hotelClass);
                // The class text is followed by the stars inside a green font tag, and the whole
                // string is parsed as HTML so the star entities render as characters.
                poiTypeText.setText(Html.fromHtml(hotelClass + " <font color='#7BA46A'>" + getHotelStars(poi) + "</font>"));
            } else {
                poiTypeText.setVisibility(View.GONE);
            }

        } else if ((poi.pointOfInterestType & SearchEntityType.THINGS_TO_DO.getValue()) != 0) {
            List<String> attractionTypes = new ArrayList<String>();
            if (poi.mAttractionTypes != null && poi.mAttractionTypes.size() > 0) {
                for (MAttractionType attractionType : poi.mAttractionTypes) {
                    attractionTypes.add(attractionType.name);
                }
                poiTypeText.setText(mActivity.getString(R.string.type) + ": " + StringUtils.join(attractionTypes, ", "));
            } else {
                poiTypeText.setVisibility(View.GONE);
            }
        }

        // the poi info layout onclick listener
        poiInfoLayout.setTag(poi);
        // The POI is stored in the view tag and read back on click, so the listener always opens
        // the item this card was built for.
        poiInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MPointOfInterest poi = (MPointOfInterest) v.getTag();
                Intent intent = new Intent(mActivity, POIDetailActivity.class);
                intent.putExtra("poi_id", poi.pointOfInterestServerId);
                mActivity.startActivity(intent);
            }
        });

        // the photo layout onclick listener
        photoLayout.setTag(poi);
        // Same navigation as the info area, so tapping the photo also opens the detail screen.
        photoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MPointOfInterest poi = (MPointOfInterest) v.getTag();
                Intent intent = new Intent(mActivity, POIDetailActivity.class);
                intent.putExtra("poi_id", poi.pointOfInterestServerId);
                mActivity.startActivity(intent);
            }
        });

        return contentView;
    }

    private String getHotelStars(MPointOfInterest poi) {
        // Returns an empty string for a null class; otherwise one HTML star entity per class
        // point, e.g. class 3 gives three entities.
        String hotelStars = new String();
        if (poi.hotelClass == null) {
            return hotelStars;
        }
        for (short i = 0; i < poi.hotelClass; ++i) {
            hotelStars += "&#9733;";
        }
        return hotelStars;
    }
}
