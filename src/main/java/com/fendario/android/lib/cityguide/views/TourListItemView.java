/*
 * Binds one tour to a list row. init caches localized strings and the tour_duration array once per
 * view, initView gathers the row's child widgets into a ViewHolder, and setView copies an MTour's
 * title, rating, votes, distance, ranking, duration, bookmark state and thumbnail into them. Each
 * optional widget is first hidden or cleared and is shown again only when its tour field
 * qualifies, so a reused row keeps nothing from the tour it showed before.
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

public class TourListItemView extends RelativeLayout {

	private CGContext mAppContext;
	private DistanceHelper mDistanceHelper;

	/**
	 * Only checked for null: setView loads a thumbnail only after setListView has been given a
	 * non-null group.
	 */
	private ViewGroup mListView;

	/**
	 * Spaces on both sides let setView put it straight between the ranking number and the city's
	 * tour count.
	 */
	private String mStringOf;
	private String mStringSelfGuidedTour;
	private String[] mTourDuration;
	private String mStringRating;
	private String mStringRatings;

	public TourListItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public TourListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TourListItemView(Context context) {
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

		// Indexed directly by tour.duration, so entry 0 is never shown and each positive duration
		// needs an entry at that position.
		mTourDuration = res.getStringArray(R.array.tour_duration);
		// One helper per view, reused on every bind, so each setDistance must come right before
		// its getFormattedDistance.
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
		// Looks up children of this view, so the row layout must already be inflated into it;
		// setView uses each of these fields without a null check.
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.name = (TextView) findViewById(R.id.title);
		viewHolder.rating = (ImageView) findViewById(R.id.rating);
		viewHolder.proximity = (TextView) findViewById(R.id.proximity);
		viewHolder.thumbnail = (ImageView) findViewById(R.id.thumbnail);
		viewHolder.ranking = (TextView) findViewById(R.id.ranking);
		viewHolder.rankingTotal = (TextView) findViewById(R.id.rankingTotal);
		viewHolder.duration = (TextView) findViewById(R.id.duration);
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
		// Hidden first, then shown with a RatingHelper drawable only for a rating of zero or more.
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
			// Exactly one vote takes the singular string; any other count, 0 included, takes the
			// plural, e.g. 0 gives "0 " plus the plural string.
			if (tour.ratingVotes == 1) {
				viewHolder.ratingVotes.setText(tour.ratingVotes + " " + mStringRating);
			} else {
				viewHolder.ratingVotes.setText(tour.ratingVotes + " " + mStringRatings);
			}
		}

		// Distance from the user shows only when a location is known and the user is inside the
		// city.
		if (currentLocation != null && CityLocationHelper.isUserLocationInCity()) {
			viewHolder.proximity.setVisibility(View.VISIBLE);
			float distance = DistanceHelper.getDistanceBetween(
					currentLocation.getLatitude(), currentLocation.getLongitude(),
					tour.latitude, tour.longitude);
			mDistanceHelper.setDistance(distance);
			viewHolder.proximity.setText(mDistanceHelper.getFormattedDistance() + " ");
		} else {
			viewHolder.proximity.setVisibility(View.GONE);
		}

		viewHolder.ranking.setVisibility(View.GONE);
		viewHolder.rankingTotal.setVisibility(View.GONE);
		// A ranking of 3 with 12 self-guided tours in the city stats shows "#3", then the padded
		// of-string, 12 and the self-guided tour string.
		if (tour.ranking != null && tour.ranking > 0) {
			viewHolder.ranking.setVisibility(View.VISIBLE);
			viewHolder.rankingTotal.setVisibility(View.VISIBLE);
			viewHolder.ranking.setText("#" + tour.ranking);
			viewHolder.rankingTotal.setText(mStringOf
					+ mAppContext.mCityStats.numSelfGuidedTours
					+ mStringSelfGuidedTour);
		}

		try {
			// Null, zero or negative durations clear the text and hide the whole duration layout.
			if (tour.duration != null && tour.duration > 0) {
				viewHolder.durationLayout.setVisibility(View.VISIBLE);
				// tour.duration must be a valid index into the tour_duration array. A larger value
				// throws, and the catch logs it, clears the duration text and hides the layout.
				viewHolder.duration.setText(mTourDuration[tour.duration]);
			} else {
				viewHolder.duration.setText("");
				viewHolder.durationLayout.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
			viewHolder.duration.setText("");
			viewHolder.durationLayout.setVisibility(View.GONE);
		}
		
		if(tour.length!=null) {
			mDistanceHelper.setDistance(tour.length);
		}

		if(tour.mIsBookmarked) {
			viewHolder.bookmark.setVisibility(View.VISIBLE);
			// A right padding of 50 pixels keeps the title clear of the bookmark icon; 12 is used
			// when the icon is hidden.
			viewHolder.name.setPadding(0, 0, 50, 0);
		} else {
			viewHolder.name.setPadding(0, 0, 12, 0);
			viewHolder.bookmark.setVisibility(View.GONE);
		}

		// Cleared first so a recycled row never keeps the previous tour's picture.
		viewHolder.thumbnail.setImageDrawable(null);
		if (tour.mPictureOverview != null &&
				tour.mPictureOverview.smallPicture != null && mListView != null) {
			loadThumbnailForListView(tour, viewHolder, imageLoader);
		}
		
		// Reached when no local bitmap was found, when the tour has no small picture, or when no
		// list view is set.
		if (viewHolder.thumbnail.getDrawable() == null) {
			viewHolder.thumbnail.setBackgroundResource(R.drawable.tour_stop_placeholder);
		}
	}

	/**
	 * 
	 * set image for tour
	 * 
	 */
	private void loadThumbnailForListView(MTour tour, ViewHolder viewHolder, ImageManagerHelper imageLoader) {
		// only a locally available thumbnail is used

		Bitmap b = imageLoader
				.getThumbnailLocallyForListView(tour.mPictureOverview.smallPicture);
		if (b != null) {
			viewHolder.thumbnail.setImageBitmap(b);
		}
	}

	/**
	 * Holds the row's widgets so the findViewById lookups run once per row in initView instead of
	 * on every bind.
	 */
	public static class ViewHolder {
		TextView name;
		TextView proximity;
		ImageView thumbnail;
		TextView ranking;
		TextView rankingTotal;
		TextView duration;
		LinearLayout durationLayout;
		ImageView rating;
		TextView ratingVotes;
		ImageView bookmark;
	}
}
