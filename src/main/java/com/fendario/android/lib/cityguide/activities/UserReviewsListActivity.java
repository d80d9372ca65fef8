/*
 * Lists the user's draft reviews and rebuilds the list each time the screen starts. A long press
 * offers a single delete action, which removes a point-of-interest draft from storage and from the
 * list. A tap opens the review editor for a draft, or the detail screen for a point whose review
 * is not a draft. Before that it saves the scroll offset, which is restored when the opened screen
 * returns RESULT_OK. When there are no rows, a no-result layout takes the list's place.
 */
package com.fendario.android.lib.cityguide.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.adapters.UserReviewListItemAdapter;
import com.fendario.android.lib.cityguide.helpers.AnalyticsHelper;
import com.fendario.android.lib.cityguide.helpers.CGDistanceHelper;
import com.fendario.android.lib.cityguide.models.ISortableModelObject;
import com.fendario.android.lib.cityguide.models.MPointOfInterest;
import com.fendario.android.lib.cityguide.models.MTour;
import com.fendario.android.lib.cityguide.models.MUserReview;
import com.fendario.android.lib.cityguide.views.HeaderActionBarView;
import com.fendario.android.lib.common.services.thrift.gen.ReviewStatusType;
import com.fendario.android.lib.common.services.thrift.gen.SearchEntityType;

import java.util.ArrayList;
import java.util.List;

public class UserReviewsListActivity extends CGListActivity {
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	private static final int RESULT_SHOW_POI_DETAILS = 1001;
	private static final int RESULT_SHOW_TOUR_DETAILS = 1002;

	private UserReviewListItemAdapter mUserReviewsAdapter;

	/**
	 * Extra key that carries the tapped row position to the screen being opened.
	 */
	private static final String INTENT_LIST_POSITION = "POI_LIST_POSITION";
	
	/**
	 * Saved in onListItemClick and reapplied in onActivityResult so the list returns to where the
	 * user was.
	 */
	private int mListScrollYPosition;

	public void onCreate(Bundle savedInstancemState) {
		super.onCreate(savedInstancemState);
		setContentView(R.layout.user_reviews_list);
		
		initHeaderView();
	}
	
	/**
	 * Building the list in onStart reloads the drafts every time the screen becomes visible again,
	 * so changes made on other screens show up.
	 */
	public void onStart() {
		super.onStart();
		initList();
	}
	
	public void initHeaderView() {
		HeaderActionBarView header = (HeaderActionBarView) findViewById(R.id.header);

		header.showHomeButton(this);
		header.setTitle(getString(R.string.draft_reviews));
	}
	
	private void initList() {
		List<ISortableModelObject> list = new ArrayList<ISortableModelObject>();
		List<ISortableModelObject> userReviewsList = MUserReview.getUserReviewsDrafts();
		
		// With no drafts the list is hidden and no adapter is created here.
		if (userReviewsList.size() == 0) {
			noResult();
		} else {
			mUserReviewsAdapter = new UserReviewListItemAdapter(getApplicationContext(), 0, userReviewsList,getListView());
			setListAdapter(mUserReviewsAdapter);
			getListView().setVisibility(View.VISIBLE);
			findViewById(R.id.noResultLayout).setVisibility(View.GONE);
		}

		// Returning true consumes the long press, so the normal item click does not also fire.
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, final long id) {
				try {
					final CharSequence[] items = { getString(R.string.delete) };

					AlertDialog.Builder builder = new AlertDialog.Builder(UserReviewsListActivity.this);
					builder.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							// Uses the position captured from the long press, not the dialog's
							// item index, since the dialog has only the delete entry.
							deleteItemFromList(position);
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			}
		});
	}
	
	private void noResult() {
		this.getListView().setVisibility(View.GONE);

		LinearLayout noResultLayout = (LinearLayout) findViewById(R.id.noResultLayout);
		noResultLayout.setVisibility(View.VISIBLE);
	}
	
	private void deleteItemFromList(int position) {
		try {
			// Only point-of-interest rows with an attached review are deleted; other rows are left
			// unchanged.
			ISortableModelObject object = mUserReviewsAdapter.getItem(position);
			
			if (object.getSearchEntityType() == SearchEntityType.POI.getValue()) {
				MPointOfInterest poi = (MPointOfInterest)object;
				
				if (poi.mUserReview != null) {
					poi.mUserReview.delete();
					mUserReviewsAdapter.remove(object);
					mUserReviewsAdapter.notifyDataSetChanged();
					// After the last row is removed, the empty layout replaces the list.
					if (mUserReviewsAdapter.getCount() == 0) {
						noResult();
					}

					// The event value is the number of drafts left after this deletion.
					AnalyticsHelper.trackEvent("WriteReviewEvent", "ReviewDeleted", "DraftDeleted", "", (int) MUserReview.countOf(ReviewStatusType.DRAFT.getValue()));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    protected void onListItemClick(ListView listView, View view, int position, long id) {
		try {
			mListScrollYPosition = getListView().getScrollY();
			
			ISortableModelObject object = mUserReviewsAdapter.getItem(position);
			
			if (object.getSearchEntityType() == SearchEntityType.POI.getValue()) {
				MPointOfInterest poi = (MPointOfInterest)object;
				
				// Draft reviews reopen in the editor with their review id; any other status goes
				// to the point's detail screen.
				if (poi.mUserReview.status == ReviewStatusType.DRAFT.getValue()) {
					Intent intent = new Intent(this, WriteReviewActivity.class);
					intent.putExtra("INTENT_POI_ID", poi.pointOfInterestServerId);
					intent.putExtra(INTENT_LIST_POSITION, position);
					
					intent.putExtra("INTENT_REVIEW_ID", poi.mUserReview.userReviewId);
					startActivityForResult(intent, RESULT_SHOW_POI_DETAILS);
				} else {
					Intent intent = new Intent(this, POIDetailActivity.class);
					intent.putExtra("poi_id", poi.pointOfInterestServerId);
					intent.putExtra(INTENT_LIST_POSITION, position);
					
					startActivityForResult(intent, UserReviewsListActivity.RESULT_SHOW_POI_DETAILS);		    		
				}
				
	    		// Both point-of-interest branches log the same event, with the distance to the
	    		// point as its value.
	    		AnalyticsHelper.trackEvent("WriteReviewEvent", "ReviewButtonClick", "DraftReviewList", "", CGDistanceHelper.getDistanceBetweenCurrentLocationAndPOI(poi));
			} else {
				// Any row that is not a point of interest is treated as a tour and always opens
				// the editor.
				MTour tour = (MTour)object;
				Intent intent = new Intent(this, WriteReviewActivity.class);
				intent.putExtra("INTENT_TOUR_ID", tour.tourId);
				intent.putExtra(INTENT_LIST_POSITION, position);
				
				intent.putExtra("INTENT_REVIEW_ID", tour.mUserReview.userReviewId);
				startActivityForResult(intent, RESULT_SHOW_TOUR_DETAILS);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both request codes get the same redraw and scroll restore; results other than RESULT_OK
		// leave the list untouched.
		switch (requestCode) {
			case RESULT_SHOW_POI_DETAILS:
				if (resultCode == Activity.RESULT_OK) {
					try {
						// re-draw the list and restore the scroll position
						mUserReviewsAdapter.notifyDataSetChanged();
						getListView().scrollTo(0, mListScrollYPosition);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
				
			case RESULT_SHOW_TOUR_DETAILS:
				if (resultCode == Activity.RESULT_OK) {
					try {
						// re-draw the list and restore the scroll position
						mUserReviewsAdapter.notifyDataSetChanged();
						getListView().scrollTo(0, mListScrollYPosition);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
		}
	}
}
