/*
 * Binds one tour to a row view. initView collects the title, rating, vote count, proximity,
 * thumbnail, bookmark and duration layout into a ViewHolder, and setView fills them from an MTour.
 * Each optional widget is hidden or cleared before it is shown again, so a reused view drops the
 * previous tour's values. No ranking or duration text is shown. When no bitmap is found, the
 * thumbnail is left empty with no placeholder.
 */
package com.fendario.android.lib.cityguide.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.Location;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fendario.android.lib.cityguide.CGContext;
import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.helpers.CityLocationHelper;
import com.fendario.android.lib.cityguide.helpers.ImageManagerHelper;
import com.fendario.android.lib.cityguide.models.MTour;
import com.fendario.android.lib.common.helpers.DistanceHelper;
import com.fendario.android.lib.common.helpers.RatingHelper;

/***
 * 
 * TourMapItemView is criteria for what tour looks like on a map
 *
 */
public class TourMapItemView extends RelativeLayout {

	private CGContext mAppContext;
	private DistanceHelper mDistanceHelper;

	/**
	 * Thumbnail loading is skipped until setListView supplies a non-null group.
	 */
	private ViewGroup mListView;

	private String mStringOf;
	private String mStringSelfGuidedTour;
	private String[] mTourDuration;
	private String mStringRating;
	private String mStringRatings;

	public TourMapItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public TourMapItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TourMapItemView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		mAppContext = CGContext.getInstance();

		Resources res = getResources();
		
		mStringOf = new StringBuilder()
			.append(" ")
			.append(mAppContext.mContext.getResources().getString(R.string.of))
			.append(" ")
			.toString();
		mStringSelfGuidedTour = new StringBuilder()
			.append(" ")
			.append(mAppContext.mContext.getResources().getString(R.string.self_guided_tour))
			.toString();

		mTourDuration = res.getStringArray(R.array.tour_duration);
		mDistanceHelper = new DistanceHelper();
		
		mStringRating = context.getString(R.string.rating);
		mStringRatings = context.getString(R.string.ratings);
	}

	public void setListView(ViewGroup listView) {
		mListView = listView;
	}

	/**
	 * 
	 * initialize the row view once, get ids for each item
	 */
	public ViewHolder initView() {
		// Must run after the row layout is inflated into this view, since each lookup searches
		// this view's children.
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.name = (TextView) findViewById(R.id.title);
		viewHolder.rating = (ImageView) findViewById(R.id.rating);
		viewHolder.proximity = (TextView) findViewById(R.id.proximity);
		viewHolder.thumbnail = (ImageView) findViewById(R.id.thumbnail);
		viewHolder.bookmark = (ImageView) findViewById(R.id.bookmark);
		viewHolder.ratingVotes = (TextView) findViewById(R.id.ratingVotes);
		viewHolder.durationLayout = (LinearLayout) findViewById(R.id.durationLayout);
		return viewHolder;
	}

	/**
	 * 
	 * set data in the row
	 * 
	 * @param viewHolder
	 */
	public void setView(MTour tour, ViewHolder viewHolder, Location currentLocation, ImageManagerHelper imageLoader) {
		viewHolder.name.setText(tour.title);
		// The rating drawable appears only for a non-null rating of zero or more.
		viewHolder.rating.setVisibility(View.GONE);
		if(tour.rating != null) {
			if (tour.rating >=0.0) {
				viewHolder.rating.setVisibility(View.VISIBLE);
				viewHolder.rating.setBackgroundResource(RatingHelper.getResourceIdForRating(tour.rating,true));
			}
		}
		
		viewHolder.ratingVotes.setVisibility(View.GONE);
		if (tour.ratingVotes != null && tour.ratingVotes >= 0) {
			viewHolder.ratingVotes.setVisibility(View.VISIBLE);
			// One vote uses the singular string; 0 and every other count use the plural.
			if (tour.ratingVotes == 1) {
				viewHolder.ratingVotes.setText(tour.ratingVotes + " " + mStringRating);
			} else {
				viewHolder.ratingVotes.setText(tour.ratingVotes + " " + mStringRatings);
			}
		}

		// Outside the city or without a location, the distance line is hidden rather than left
		// stale.
		if (currentLocation != null && CityLocationHelper.isUserLocationInCity()) {
			viewHolder.proximity.setVisibility(View.VISIBLE);
			float distance = DistanceHelper.getDistanceBetween(
					currentLocation.getLatitude(),
					currentLocation.getLongitude(), tour.latitude,
					tour.longitude);
			// The distance is stored in the shared helper and formatted at once, before the next
			// setDistance overwrites it.
			mDistanceHelper.setDistance(distance);
			viewHolder.proximity.setText(mDistanceHelper.getFormattedDistance() + " ");
		} else {
			viewHolder.proximity.setVisibility(View.GONE);
		}
		
		if(tour.length!=null) {
			mDistanceHelper.setDistance(tour.length);
		}

		if(tour.mIsBookmarked) {
			viewHolder.bookmark.setVisibility(View.VISIBLE);
			// A right padding of 50 pixels keeps the title off the bookmark icon; without the
			// icon, 12 is used.
			viewHolder.name.setPadding(0, 0, 50, 0);
		} else {
			viewHolder.name.setPadding(0, 0, 12, 0);
			viewHolder.bookmark.setVisibility(View.GONE);
		}

		// Cleared before loading; if no local bitmap is found, the thumbnail stays empty.
		viewHolder.thumbnail.setImageDrawable(null);
		if (tour.mPictureOverview != null 
				&& tour.mPictureOverview.smallPicture != null 
				&& mListView != null) {

			loadThumbnailForListView(tour, viewHolder, imageLoader);
		}
	}

	/**
	 * 
	 * set image for tour
	 * 
	 */
	private void loadThumbnailForListView(MTour tour, ViewHolder viewHolder, ImageManagerHelper imageLoader) {
		// only a locally available thumbnail is used
		viewHolder.thumbnail.setTag(Integer.valueOf(tour.hashCode()));

		// The tag set just above holds the tour's hash code and stays set even when no bitmap is
		// found.
		Bitmap b = imageLoader.getThumbnailLocallyForListView(tour.mPictureOverview.smallPicture);
		if (b != null) {
			viewHolder.thumbnail.setImageBitmap(b);
		}
	}

	/**
	 * Filled once per row by initView and reused on each setView call.
	 */
	public static class ViewHolder {
		TextView name;
		TextView proximity;
		ImageView thumbnail;
		LinearLayout durationLayout;
		ImageView rating;
		TextView ratingVotes;
		ImageView bookmark;
	}
}
