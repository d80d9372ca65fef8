/*
 * Loads up to MAX_ROWS suggestions off the UI thread and fills the list with them. onCreate finds
 * the views and then starts ShowSuggestions. That task picks the source and analytics label on the
 * UI thread, loads the places in the background, and then installs the adapter and header text.
 * The label it sets is the one a later row click reports.
 */
package com.fendario.android.lib.cityguide.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.adapters.POIAddressListItemAdapter;
import com.fendario.android.lib.cityguide.constants.AnalyticsConst;
import com.fendario.android.lib.cityguide.helpers.AnalyticsHelper;
import com.fendario.android.lib.cityguide.helpers.CityLocationHelper;
import com.fendario.android.lib.cityguide.models.MPointOfInterest;
import com.fendario.android.lib.cityguide.models.MRecent;
import com.fendario.android.lib.cityguide.views.HeaderActionBarView;

import java.util.ArrayList;
import java.util.List;

/**
 * Places to check in at: the nearest ones when the user is in the city, otherwise the places the
 * user has been to. The search box opens CheckInInstantSearchActivity; a row opens the check-in.
 */
public class CheckInSuggestionListActivity extends CGListActivity {

	private static final int MAX_ROWS = 20;

	/**
	 * Set only in onPostExecute; until then the list has no adapter and so no rows to click.
	 */
	private POIAddressListItemAdapter mAdapter;
	private ViewGroup mLoadingLayout;
	private TextView mHeaderMessage;
	// Analytics label of the list shown: NearbyList or IveBeenThereList
	private String mSuggestionState;

	@Override
	public void onCreate(Bundle savedInstancemState) {
		super.onCreate(savedInstancemState);
		setContentView(R.layout.check_in_search_list);
		initHeader();
		mHeaderMessage = (TextView) findViewById(R.id.checkInHeaderMsg);
		mLoadingLayout = (ViewGroup) findViewById(R.id.loading);
		// Must come after the findViewById calls: execute runs onPreExecute at once, and
		// onPreExecute shows mLoadingLayout.
		new ShowSuggestions().execute();
	}

	private void initHeader() {
		HeaderActionBarView header = (HeaderActionBarView) findViewById(R.id.header);
		header.showHomeButton(this);
		EditText editText = header.getEditText();
		editText.setVisibility(View.VISIBLE);
		// Not focusable: a tap opens the search screen instead of the keyboard
		editText.setFocusable(false);
		editText.setHint(getString(R.string.search_to_check_in));
		editText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(CheckInSuggestionListActivity.this, CheckInInstantSearchActivity.class));
				AnalyticsHelper.trackEvent(CheckInSuggestionListActivity.this, AnalyticsConst.CHECK_IN, AnalyticsConst.CHECK_IN_SUGGESTION_SEARCH_BOX);
			}
		});
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// A failure while opening the check-in is printed and the tap is otherwise ignored.
		try {
			MPointOfInterest poi = mAdapter.getItem(position);
			// Once submitted, the check-in goes back Home, closing this list
			Intent intent = new Intent(this, CheckInActivity.class);
			intent.putExtra(CheckInActivity.INTENT_GO_HOME_ON_FINISH, true);
			intent.putExtra(CheckInActivity.INTENT_POI_ID, poi.pointOfInterestServerId);
			startActivity(intent);
			AnalyticsHelper.trackEvent(this, AnalyticsConst.CHECK_IN, mSuggestionState);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class ShowSuggestions extends AsyncTask<Void, Void, List<MPointOfInterest>> {

		/**
		 * Decided once, before loading, so the background query, the header message and the
		 * analytics label all follow the same choice.
		 */
		private boolean mNearby;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mLoadingLayout.setVisibility(View.VISIBLE);
			mNearby = CityLocationHelper.isUserLocationInCity();
			// Stored on the activity because onListItemClick reports it for whichever row is
			// tapped.
			mSuggestionState = mNearby ? AnalyticsConst.CHECK_IN_SUGGESTION_NEARBY_LIST : AnalyticsConst.CHECK_IN_SUGGESTION_BEEN_THERE;
		}

		@Override
		protected List<MPointOfInterest> doInBackground(Void... params) {
			List<MPointOfInterest> pois;
			if (mNearby) {
				// Sorted by distance from the user
				pois = MPointOfInterest.search(null, MAX_ROWS, true);
			} else {
				pois = MRecent.getHaveBeenThere(HaveBeenThereActivity.HAVE_BEEN_THERE_MIN_SCORE, MAX_ROWS);
				// Only the have-been-there branch calls fetchPOIType here.
				MPointOfInterest.fetchPOIType(pois);
			}
			// Both branches end here, so rows from either source get their location details before
			// they are shown.
			MPointOfInterest.fetchLocationDetailForPOIs(pois);
			return pois;
		}

		@Override
		protected void onPostExecute(List<MPointOfInterest> pois) {
			super.onPostExecute(pois);
			// A fresh empty adapter is set even when nothing came back, so the list is emptied
			// rather than left without an adapter.
			mAdapter = new POIAddressListItemAdapter(getApplicationContext(), 0, new ArrayList<MPointOfInterest>());
			setListAdapter(mAdapter);
			if (pois != null && pois.size() > 0) {
				mAdapter.update(pois);
				mHeaderMessage.setText(getString(mNearby ? R.string.check_in_near_by_place_msg : R.string.have_been_there_header_msg));
			} else {
				// A null or empty result shows the generic header message instead of the nearby or
				// have-been-there one.
				mHeaderMessage.setText(getString(R.string.check_in_header_mesg));
			}
			// Hidden in both cases, once the list and header are set.
			mLoadingLayout.setVisibility(View.GONE);
		}
	}
}
