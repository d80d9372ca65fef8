/*
 * Shows up to 20 places from recent history with a score of at least 3, and lets the user open a
 * review form, remove entries or search. A background task loads the places and replaces the list
 * adapter. The header field is not editable here: a tap opens the instant-search screen, and the
 * ids it returns replace the adapter contents. A returned empty query or a submitted review
 * reloads the whole list by running initView again. Position 0 is never offered for removal, and a
 * count of one or less is handled as an empty list.
 */
package com.fendario.android.lib.cityguide.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.adapters.POIAddressListItemAdapter;
import com.fendario.android.lib.cityguide.helpers.AnalyticsHelper;
import com.fendario.android.lib.cityguide.helpers.CGDistanceHelper;
import com.fendario.android.lib.cityguide.models.MPointOfInterest;
import com.fendario.android.lib.cityguide.models.MRecent;
import com.fendario.android.lib.cityguide.views.HeaderActionBarView;

import java.util.ArrayList;
import java.util.List;

/**
 * This Activity displays HaveBeenThere list 
 *
 */
public class HaveBeenThereActivity extends CGListActivity {

	/**
	 * Row limit passed to MRecent.getHaveBeenThere by the load task.
	 */
	public static final int MAX_ROWS = 20;
	/**
	 * Minimum score passed to MRecent.getHaveBeenThere, so only places scoring 3 or more are
	 * listed.
	 */
	public static final int HAVE_BEEN_THERE_MIN_SCORE =3 ;

	/**
	 * Request codes that onActivityResult uses to tell the two child screens apart.
	 */
	private static final int RESULT_INSTANT_SEARCH = 1;
	private static final int RESULT_WRITE_REVIEW = 2;

	private ViewGroup mNoResultLayout;
	private ViewGroup mLoadingLayout;
	private POIAddressListItemAdapter mAdapter;
	private EditText mEditText;
	/**
	 * Last query returned by the instant search; it is sent back as INTENT_QUERY so the search
	 * screen opens with it already filled in.
	 */
	private String mQuery;
	private HeaderActionBarView mHeader;
	// Counts long clicks on the list header; the debug rows appear after three
	private int mShowDebugMode = 0;
	private LinearLayout mListHeaderView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.have_been_there_list);
		initHeaderView();
		initView();
		// Opening this list counts as entering the "Write Review" flow, so the prompt is disabled.
		mAppContext.mWriteReviewPromptHelper.disablePrompt(this);
	}

	public void initHeaderView(){
		mHeader = (HeaderActionBarView) this.findViewById(R.id.header);
		mHeader.showHomeButton(this);
		mNoResultLayout = (ViewGroup) this.findViewById(R.id.noResultLayout);
		mEditText = mHeader.getEditText();
		mEditText.setVisibility(View.VISIBLE);
		// Because the field cannot take focus, a tap goes to the click listener below, and typing
		// only happens in the instant-search screen.
		mEditText.setFocusable(false);
		mEditText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HaveBeenThereActivity.this,HaveBeenThereInstantSearchActivity.class);
				intent.putExtra(HaveBeenThereInstantSearchActivity.INTENT_QUERY, mQuery);
				// The current hint is forwarded; the search screen falls back to an empty hint
				// when this extra is missing.
				intent.putExtra(HaveBeenThereInstantSearchActivity.INTENT_QUERY_TEXT_HINT, mEditText.getHint());
				HaveBeenThereActivity.this.startActivityForResult(intent, RESULT_INSTANT_SEARCH);
			}
		});
	}

	private void initView(){
		mLoadingLayout = (ViewGroup) this.findViewById(R.id.loading);
		// Each call starts a fresh load, whose onPostExecute installs a new adapter, so calling
		// initView again fully rebuilds the list.
		new ShowHaveBeenThere().execute();
		this.getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					// Removal is off while a query is shown, because the list then holds search
					// results rather than the stored list.
					if(mEditText != null && mEditText.length() > 0){
						return false;
					}
					// Position 0 is not offered for removal.
					if(position == 0){
						return false;
					}
					CharSequence[] items = {getString(R.string.remove)};
					AlertDialog.Builder builder = new AlertDialog.Builder(HaveBeenThereActivity.this);
					builder.setItems(items, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int item) {
					       removeItemFromList(position);
					    }
					});
					AlertDialog alert = builder.create();
					alert.show();
					return true;
				} catch (Exception e) {
					e.printStackTrace();
				}
				return false;
			}
		});
	}

	/**
	 * Switches to the empty state: removes the list header, shows the no-result layout and swaps
	 * the hint text.
	 */
	private void noResult(){
		mAdapter.setHeaderView(null);
		mNoResultLayout.setVisibility(View.VISIBLE);
		mEditText.setHint(getString(R.string.have_been_there_no_result_hint));
	}

	private void removeItemFromList(int position){
		try{
			MPointOfInterest poiSelected = mAdapter.getItem(position);
			// Clears the stored recent-action indicator for this place, then drops it from the
			// adapter.
			MRecent.resetRecentActionIndicatorForPOI(poiSelected.pointOfInterestServerId);
			mAdapter.remove(poiSelected);
			mAdapter.notifyDataSetChanged();
			// With two rows counted, removing one leaves 1, which is treated as empty and switches
			// to the no-result state.
			if(mAdapter.getCount() <=1){
				noResult();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	
	/**
	 * Inflated on the first load and reused on later reloads; showFooter only refreshes its text
	 * and listener.
	 */
	private ViewGroup mFooter = null;
	private void showFooter(){
		if(mFooter == null){
			mFooter = (ViewGroup) getLayoutInflater().inflate(R.layout.have_been_there_list_footer, null);
		}

		// The underline covers the whole string, including the trailing period.
		SpannableString text = new SpannableString(getString(R.string.learn_more_about_this_list) + ".");
		text.setSpan(new UnderlineSpan(), 0, text.length(), 0);

		TextView footerText = (TextView) mFooter.findViewById(R.id.footerText);
		footerText.setText(text);
		footerText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HaveBeenThereActivity.this,TextActivity.class);
				intent.putExtra("INTENT_HEADER_TITLE", getString(R.string.learn_more));
				intent.putExtra("INTENT_TITLE", getString(R.string.learn_more_about_this_list_title));
				intent.putExtra("INTENT_TEXT", getString(R.string.learn_more_about_this_list_text));
				startActivity(intent);
			}
		});
		mFooter.setVisibility(View.VISIBLE);

		// We need to make sure that we add the footer only once
		if( this.getListView().getFooterViewsCount() <= 0 ){
			this.getListView().addFooterView(mFooter);
			this.getListView().setFooterDividersEnabled(false);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		try{
			MPointOfInterest poiSelected = mAdapter.getItem(position);
			Intent intent = new Intent(this,WriteReviewActivity.class);
			intent.putExtra("INTENT_POI_ID", poiSelected.pointOfInterestServerId);
			startActivityForResult(intent, RESULT_WRITE_REVIEW);
			// The analytics event records the distance from the current location to the chosen
			// place.
			AnalyticsHelper.trackEvent("WriteReviewEvent", "ReviewButtonClick", "IveBeenThereList" , "", CGDistanceHelper.getDistanceBetweenCurrentLocationAndPOI(poiSelected));
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
		case RESULT_INSTANT_SEARCH: // Display the result of the instant search
			if(resultCode == RESULT_OK && data != null){
				try{
					// Search results are shown without the footer and list header.
					mFooter.setVisibility(View.GONE);
					mAdapter.setHeaderView(null);
					ArrayList<Integer> poiIds = data.getIntegerArrayListExtra(HaveBeenThereInstantSearchActivity.INTENT_RESULT_POI_IDS);
					mQuery = data.getStringExtra(HaveBeenThereInstantSearchActivity.INTENT_RESULT_TEXT_QUERY);
					mEditText.setText(mQuery);
					// An empty returned query (null becomes empty through setText) means the
					// search was cleared, so the full list is reloaded and the break skips showing
					// results.
					if(mEditText == null || mEditText.length() == 0){
						initView();
						break;
					}
					// Loads places by the returned ids and fills in type and location details, the
					// same steps the load task runs.
					List<MPointOfInterest> pois = MPointOfInterest.getPointOfInterests(poiIds);
					MPointOfInterest.fetchPOIType(pois);
					MPointOfInterest.fetchLocationDetailForPOIs(pois);
					if(pois.size() >0){
						mNoResultLayout.setVisibility(View.GONE);
					}
					else{
						mNoResultLayout.setVisibility(View.VISIBLE);
					}
					mAdapter.update(pois);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			break;
		case RESULT_WRITE_REVIEW:
			if(resultCode == RESULT_OK && data != null){
				// The list reloads only when the review form reports a submitted review; any other
				// return leaves it as it is.
				boolean reviewSubmitted = data.getBooleanExtra("RESULT_INTENT_REVIEW_SUBMITTED", false);
				if(reviewSubmitted) {
					initView();
				}
			}
			break;
		}		
	}

	/**
	 * Shows the loading view, queries the stored list off the UI thread, then builds the adapter
	 * and the header or empty state on the UI thread.
	 */
	private class ShowHaveBeenThere extends AsyncTask<Void, Void, List<MPointOfInterest>>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mLoadingLayout.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected List<MPointOfInterest> doInBackground(Void... params) {
			List<MPointOfInterest> pois = MRecent.getHaveBeenThere(HAVE_BEEN_THERE_MIN_SCORE, MAX_ROWS);
			MPointOfInterest.fetchPOIType(pois);
			MPointOfInterest.fetchLocationDetailForPOIs(pois);
			return pois;
		}

		@Override
		protected void onPostExecute(List<MPointOfInterest> pois) {
			super.onPostExecute(pois);
			// The footer is added before the adapter is set; showFooter attaches it to the list
			// only once.
			showFooter();
			// A new, empty adapter replaces any earlier one on every load; rows are added only in
			// the non-empty branch below.
			mAdapter = new POIAddressListItemAdapter(getApplicationContext(),0,new ArrayList<MPointOfInterest>());
			setListAdapter(mAdapter);
			if(pois != null && pois.size() > 0){
				mEditText.setHint(getString(R.string.search_for_a_place_to_write_review));
				mNoResultLayout.setVisibility(View.GONE);
				mAdapter.update(pois);
				mListHeaderView = (LinearLayout) getLayoutInflater().inflate(R.layout.have_been_there_list_header, null);
				mAdapter.setHeaderView(mListHeaderView);
				// mShowDebugMode is never reset on reload, so once three long clicks have been
				// counted, one long click on a new header shows the debug rows again.
				mListHeaderView.setOnLongClickListener(new View.OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View v) {
						try{
							mShowDebugMode++;
							if(mShowDebugMode >=3){
								mAdapter.showDebugRow(true);
								mAdapter.notifyDataSetChanged();
							}
						}catch(Exception e){
							e.printStackTrace();
						}
						// Returning false leaves the long click unconsumed.
						return false;
					}
				});
			} else{
				noResult();
			}
			// The loading view is hidden in both branches.
			mLoadingLayout.setVisibility(View.GONE);
		}
	}
}
