/*
 * Shows the reviews of one point of interest chosen by the "poi_id" extra, with at most
 * MAX_REVIEWS fetched reviews and their authors. A header holds the user's own review and a count
 * line. Below it come buttons to write a review or to book. onCreate fetches all data before
 * building any views, and it sets up the distance helper first, because the booking button's click
 * handler reads it later. When WriteReviewActivity returns, onActivityResult fetches the user's
 * review again and rebuilds only that header entry.
 */
package com.fendario.android.lib.cityguide.activities;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.adapters.ReviewListItemAdapter;
import com.fendario.android.lib.cityguide.helpers.AnalyticsHelper;
import com.fendario.android.lib.cityguide.helpers.BookPOIHelper;
import com.fendario.android.lib.cityguide.helpers.CGDistanceHelper;
import com.fendario.android.lib.cityguide.models.MPointOfInterest;
import com.fendario.android.lib.cityguide.models.MReview;
import com.fendario.android.lib.cityguide.views.HeaderActionBarView;
import com.fendario.android.lib.cityguide.views.ReviewListItemView;
import com.fendario.android.lib.common.helpers.DistanceHelper;
import com.fendario.android.lib.common.services.thrift.gen.ReviewStatusType;

public class ReviewListActivity extends CGListActivity {
	/**
	 * Caps fetchReviews and also picks the title wording: once numReviews reaches this cap, the
	 * header says "most recent".
	 */
	private static final int MAX_REVIEWS = 20;
	public static final String INTENT_POI_ID = "poi_id";
	/**
	 * Id of a review to scroll to; an absent extra or 0 means no selection.
	 */
	public static final String INTENT_SELECTED_REVIEW_ID = "review_id";

	private MPointOfInterest mPoi;
	private View mBookableButtonLayout;
	private View mWriteReviewButtonLayout;
	private DistanceHelper mDistanceHelper;
	private LinearLayout mListHeader;
	/**
	 * Kept so that a later refresh can remove the old view before inflating a new one.
	 */
	private ReviewListItemView mUserReviewListItemView;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);
		final int poiId = this.getIntent().getIntExtra(INTENT_POI_ID, 0);
		this.mPoi = MPointOfInterest.getById(poiId);
		if (this.mPoi == null) {
			this.finish();
		} else {

			// get additional data after checking poi is still valid
			this.mPoi.fetchUserReview();
			this.mPoi.fetchBookableExperience();
			this.mPoi.fetchReviews(MAX_REVIEWS);
			// Loads each fetched review's author before the adapter renders the list.
			for (final MReview review : this.mPoi.mReviews) {
				review.fetchUser();
			}

			initDistanceHelper();
			initView();
		}
	}

	@Override
	protected String getAnalyticsString() {
		return AnalyticsHelper.getEntityString(this.mPoi);
	}

	/**
	 * Needs mListHeader to be set first. It runs from initView and again after a write-review
	 * result, so it must be safe to repeat.
	 */
	private void addUserReviewToHeaderIfExists() {
		if (mUserReviewListItemView != null) {
			// Without this removal, returning from WriteReviewActivity would stack a second copy.
			// If the review has since become null, the old view is simply dropped.
			mListHeader.removeView(mUserReviewListItemView);
		}
		if (mPoi.mUserReview != null) {
			// add user review to the beginning of the list
			this.mUserReviewListItemView = (ReviewListItemView) getLayoutInflater().inflate(
					R.layout.review_list_item, null);
			this.mUserReviewListItemView.setParentActivity(this);

			this.mUserReviewListItemView.setVisibility(View.VISIBLE);
			this.mUserReviewListItemView.setBackgroundResource(R.drawable.review_drafts_clickable_layout);
			final ReviewListItemView.ViewHolder userReviewHolder = this.mUserReviewListItemView.initView();
			this.mUserReviewListItemView.setViewForReviewItem(this.mPoi.mUserReview, userReviewHolder,
					this.mPoi.pointOfInterestServerId);

			this.mUserReviewListItemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					final Intent intent = new Intent(ReviewListActivity.this, WriteReviewActivity.class);
					intent.putExtra("INTENT_POI_ID", ReviewListActivity.this.mPoi.pointOfInterestServerId);
					intent.putExtra("INTENT_REVIEW_ID",
							ReviewListActivity.this.mPoi.mUserReview.userReviewId);
					// The request code must match the check in onActivityResult.
					startActivityForResult(intent, POIDetailActivity.WRITE_REVIEWS_REQUEST_CODE);
				}
			});
			// Index 0 puts the user's own review above the count text and any other header
			// children.
			this.mListHeader.addView(this.mUserReviewListItemView, 0); // add in front of other reviews
		}
	}


	private void initView() {

		HeaderActionBarView header = (HeaderActionBarView) findViewById(R.id.header);
		header.showHomeButton(this);
		header.setTitle(this.getString(R.string.travelers_reviews));

		this.mListHeader = (LinearLayout) getLayoutInflater().inflate(R.layout.review_list_header, null);
		addUserReviewToHeaderIfExists();

		final TextView titleTextView = (TextView) this.mListHeader
				.findViewById(R.id.reviewListHeaderText);

		// The wording follows the server total numReviews, but the number shown is the fetched
		// count. For example, numReviews 35 gives "20 most recent reviews", numReviews 1 gives "1
		// review", and 5 gives "5 reviews".
		if (this.mPoi.numReviews >= MAX_REVIEWS) {
			titleTextView.setText(this.mPoi.mReviews.size() + " " + this.getString(R.string.most_recent_reviews));
		}
		else if (this.mPoi.numReviews <= 1)
			titleTextView.setText(this.mPoi.mReviews.size() + " " + this.getString(R.string.review));
		else
			titleTextView.setText(this.mPoi.mReviews.size() + " " + this.getString(R.string.reviews));

		// The header is added before setListAdapter, which older ListView versions require.
		getListView().addHeaderView(this.mListHeader);

		final ReviewListItemAdapter reviewAdapter = new ReviewListItemAdapter(this, R.layout.review_list_item,
				this.mPoi.mReviews);
		reviewAdapter.setParentActivity(this);

		setListAdapter(reviewAdapter);

		try {
			// Any exception here is only printed, and the list stays at the top.
			final int selectedReviewId = this.getIntent().getIntExtra(INTENT_SELECTED_REVIEW_ID, 0);
			if (selectedReviewId > 0) {
				for (MReview review : mPoi.mReviews) {
					// For example, a matching review at index 2 of mReviews is selected at list
					// position 3, because the header occupies position 0.
					if (review.reviewId == selectedReviewId) {
						// need to offset reviews for the header by 1
						getListView().setSelection(mPoi.mReviews.indexOf(review) + 1);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		initWriteReviewButton();
		initBookNowButton();
		// Depends on both init methods having assigned their layout fields. When neither button is
		// shown, the whole button row and its separator are hidden as well.
		if (mWriteReviewButtonLayout.getVisibility() == View.GONE
				&& mBookableButtonLayout.getVisibility() == View.GONE) {
			View headerButtonsLayout = findViewById(R.id.headerButtonsLayout);
			View headerButtonsLayoutSeparator = findViewById(R.id.headerButtonsLayoutSeparator);
			headerButtonsLayout.setVisibility(View.GONE);
			headerButtonsLayoutSeparator.setVisibility(View.GONE);
		}
	}

	private void initWriteReviewButton() {
		final Button writeReviewButton = (Button) findViewById(R.id.writeReviewButton);
		this.mWriteReviewButtonLayout = findViewById(R.id.writeReviewButtonLayout);


		// the write review button is only offered when the user has no review for this poi yet
		if (this.mPoi.mUserReview == null) {
			mWriteReviewButtonLayout.setVisibility(View.VISIBLE);

			writeReviewButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					final Intent intent = new Intent(ReviewListActivity.this, WriteReviewActivity.class);
					intent.putExtra("INTENT_POI_ID", ReviewListActivity.this.mPoi.pointOfInterestServerId);
					if (ReviewListActivity.this.mPoi.mUserReview != null
							&& ReviewListActivity.this.mPoi.mUserReview.status == ReviewStatusType.DRAFT.getValue()) {
						intent.putExtra("INTENT_REVIEW_ID", ReviewListActivity.this.mPoi.mUserReview.userReviewId);
					}
					startActivity(intent);
					// Logs the click together with the user's current distance to the point.
					AnalyticsHelper.trackEvent(ReviewListActivity.this, "ReviewButtonClick", "",
							"", CGDistanceHelper.getDistanceBetweenCurrentLocationAndPOI(ReviewListActivity.this.mPoi));
				}
			});
		} else {
			mWriteReviewButtonLayout.setVisibility(View.GONE);
		}
	}

	private void initBookNowButton() {
		this.mBookableButtonLayout = findViewById(R.id.bookableButtonLayout);
		final Button bookableButton = (Button) findViewById(R.id.bookableButton);
		// Shown only when there is at least one bookable experience. The click always books the
		// first one.
		if (this.mPoi.mBookableExperiences != null && this.mPoi.mBookableExperiences.size() > 0) {
			this.mBookableButtonLayout.setVisibility(View.VISIBLE);
			BookPOIHelper bookPOIHelper;

			// If building the helper or setting the button text throws, the catch hides the
			// booking row again.
			try {
				bookPOIHelper = new BookPOIHelper(this, this.mPoi, bookableButton);
				bookPOIHelper.setTextForBookButton();
				this.mBookableButtonLayout.setVisibility(View.VISIBLE);
				bookableButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						try {
							// The distance is stored in meters and truncated to an int before it
							// is passed on.
							final int distanceBetweenUserAndPOI = (int) ReviewListActivity.this.mDistanceHelper
									.get(DistanceHelper.Unit.METER);
							bookPOIHelper.onBookButtonclicked(v, distanceBetweenUserAndPOI,
									ReviewListActivity.this.mPoi.mBookableExperiences.get(0));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			} catch (Exception e) {
				this.mBookableButtonLayout.setVisibility(View.GONE);
				e.printStackTrace();
			}
		} else {
			this.mBookableButtonLayout.setVisibility(View.GONE);

		}
	}

	/**
	 * Always creates the helper, but sets a distance only when a last known location exists.
	 * Failures are printed, and the helper is left without a distance.
	 */
	private void initDistanceHelper() {
		this.mDistanceHelper = new DistanceHelper();
		try {
			final Location currentLocation = this.mAppContext.mLocationListener.getLastKnownLocation();
			if (currentLocation != null) {
				final float distance = DistanceHelper.getDistanceBetween(currentLocation.getLatitude(),
						currentLocation.getLongitude(), this.mPoi.latitude, this.mPoi.longitude);
				this.mDistanceHelper.setDistance(distance);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the write-review request code triggers a refresh. The result code is not checked,
		// so a cancelled edit still fetches the review again.
		if (requestCode == POIDetailActivity.WRITE_REVIEWS_REQUEST_CODE) {
			try {
				this.mPoi.fetchUserReview();
				addUserReviewToHeaderIfExists();
			} catch (Exception e) {
				e.printStackTrace();

			}
		}
	}
}
