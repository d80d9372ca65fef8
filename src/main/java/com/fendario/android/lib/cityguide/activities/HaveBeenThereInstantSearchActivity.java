/*
 * Live search for places to review. Each text change hands the trimmed query to one background
 * SearchThread, through fields guarded by that thread's monitor. The thread wakes, searches for up
 * to 20 places, and posts the list to the UI thread, where the adapter and no-result view are
 * updated. mPending is a flag, not a queue, so edits made during one search collapse into a single
 * follow-up search for the latest text. The done action returns the listed ids and the query,
 * cancel returns RESULT_CANCELED, and onDestroy interrupts the thread.
 */
package com.fendario.android.lib.cityguide.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.adapters.POIAddressListItemAdapter;
import com.fendario.android.lib.cityguide.helpers.AnalyticsHelper;
import com.fendario.android.lib.cityguide.helpers.CGDistanceHelper;
import com.fendario.android.lib.cityguide.models.MPointOfInterest;
import com.fendario.android.lib.cityguide.views.HeaderView;

import java.util.ArrayList;
import java.util.List;

/**
 * This activity displays a list of POI when the user searches from HaveBeenThereActivity.
 * Selecting an item opens the review form for that POI; the done action returns
 * the ids of the listed POIs and the query to the caller.
 *
 */
public class HaveBeenThereInstantSearchActivity extends CGListActivity {

	/**
	 * Result extras read by HaveBeenThereActivity.onActivityResult; the hint and query extras come
	 * in from the caller.
	 */
	public static final String INTENT_RESULT_POI_IDS = "intent_result_poi_ids";
	public static final String INTENT_QUERY_TEXT_HINT = "intent_query_hint";
	public static final String INTENT_QUERY = "intent_query";
	public static final String INTENT_RESULT_TEXT_QUERY = "intent_result_text_query";
	private POIAddressListItemAdapter mAdapter;
	private AutoCompleteTextView mEditText;
	private ViewGroup mNoResultLayout;
	/**
	 * Maximum number of places requested per search.
	 */
	private static final int LIMIT_SEARCH = 20;
	private SearchThread mSearchThread;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.instant_search_list);
		// The thread starts before any query exists and blocks in wait until the first notify.
		mSearchThread = new SearchThread();
		mSearchThread.start();
		initHeader();
	}

	@Override
	protected void onStart(){
		super.onStart();
		// Listeners are attached before initView sets the stored text, so that setText also
		// reaches afterTextChanged.
		initSearchEditText();
		initView();
	}

	@Override
	protected void onDestroy(){
		if(mSearchThread != null){
			mSearchThread.interrupt();
		}
		super.onDestroy();
	}

	private void initHeader(){
		String hint = this.getIntent().getStringExtra(INTENT_QUERY_TEXT_HINT);
		if(hint == null){
			// A missing hint extra becomes an empty hint.
			hint = new String();
		}
		HeaderView header = (HeaderView)this.findViewById(R.id.headerLayout_ref);
		mEditText = header.getEditText();
		mEditText.setVisibility(View.VISIBLE);
		mEditText.setFocusable(true);
		mEditText.setSelectAllOnFocus(true);
		mEditText.setHint(hint);
		mEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		Button mButtonCancel = header.getLeftButton();
		mButtonCancel.setText(getString(R.string.cancel));
		mButtonCancel.setVisibility(View.VISIBLE);
		mButtonCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				HaveBeenThereInstantSearchActivity.this.setResult(RESULT_CANCELED);
				HaveBeenThereInstantSearchActivity.this.finish();
			}
		});
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		try{
			MPointOfInterest poi = mAdapter.getItem(position);
			Intent intent = new Intent(this,WriteReviewActivity.class);
			intent.putExtra("INTENT_POI_ID", poi.pointOfInterestServerId);
			// Started without a result, so this screen stays underneath the review form.
			startActivity(intent);
			AnalyticsHelper.trackEvent("WriteReviewEvent", "ReviewButtonClick", "WriteReviewPageSearch" , "", CGDistanceHelper.getDistanceBetweenCurrentLocationAndPOI(poi));
		}catch(Exception e){
			e.printStackTrace();
		}
	}


	
	private void initView(){
		mNoResultLayout = (ViewGroup)this.findViewById(R.id.noResultLayout);
		mAdapter = new POIAddressListItemAdapter(getApplicationContext(),0,new ArrayList<MPointOfInterest>());
		mAdapter.setItemsBackgroundResourceId(R.drawable.instant_search_clickable_layout);
		setListAdapter(mAdapter);
		// afterTextChanged rewrites INTENT_QUERY on every edit, so when the activity starts again
		// the latest typed query is restored and searched again.
		String query = this.getIntent().getStringExtra(INTENT_QUERY);
		if(query != null && query.length() > 0){
			mEditText.setText(query);
			// Query and flag are set under the thread's monitor so the waiting loop sees both
			// together.
			synchronized(mSearchThread){
				mSearchThread.mQuery = mEditText.getText().toString().trim();
				mSearchThread.mPending = true;
				mSearchThread.notify();
			}
		}
	}


	private void initSearchEditText(){
		mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
				boolean handled = false;
				// The OR short-circuits, so event is only read when the action is not DONE.
				if (actionId == EditorInfo.IME_ACTION_DONE || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					// A non-empty query with no rows consumes the key but keeps the screen open;
					// an empty query with no rows still finishes with an empty id list, and the
					// caller then reloads its full list.
					if(!doesSearchResultIsEmpty(mAdapter.getCount())){
						ArrayList<Integer> poiIds = new ArrayList<Integer>();
						// Null items are skipped, so the id list can be shorter than the adapter
						// count.
						for(int i=0; i<mAdapter.getCount();i++){
							MPointOfInterest poi = mAdapter.getItem(i);
							if(poi != null){
								poiIds.add(poi.pointOfInterestServerId);
							}
						}
						Intent intent = new Intent();
						intent.putIntegerArrayListExtra(INTENT_RESULT_POI_IDS, poiIds);
						intent.putExtra(INTENT_RESULT_TEXT_QUERY, mEditText.getText().toString().trim());
						HaveBeenThereInstantSearchActivity.this.setResult(RESULT_OK,intent);
						HaveBeenThereInstantSearchActivity.this.finish();
					}
					handled = true;
				}
				return handled;
			}
		});

		mEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				try{
					// Publishing the newest text wakes the thread, or sets the flag for it to see
					// once its current search ends.
					synchronized(mSearchThread){
						mSearchThread.mQuery = mEditText.getText().toString().trim();
						mSearchThread.mPending = true;
						mSearchThread.notify();
					}
					// Store current query in this intent. 
					HaveBeenThereInstantSearchActivity.this.getIntent().putExtra(INTENT_QUERY, mEditText.getText().toString().trim());
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Returns true only when count is zero and the trimmed query is non-empty; for example count 0
	 * with query "" gives false.
	 */
	private boolean doesSearchResultIsEmpty(int count){
		try{
			String currentSearchQuery = mEditText.getText().toString().trim();
			if(count==0 && currentSearchQuery != null && currentSearchQuery.length() > 0){
				return true;
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private void updateList(final List<MPointOfInterest> pois) {

		// updateList is called from the search thread, so adapter and view changes are posted to
		// the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				try{
					if(doesSearchResultIsEmpty(pois.size())){
						mNoResultLayout.setVisibility(View.VISIBLE);
					}
					else{
						mNoResultLayout.setVisibility(View.GONE);
					}
					mAdapter.update(pois);
				}catch(Exception e){
					e.printStackTrace();
				}
			}});
	}

	/**
	 * Waits on its own monitor and runs one search for the latest pending query until it is interrupted.
	 */
	private class SearchThread extends Thread{

		// Guarded by this thread's monitor; set on the UI thread before notify.
		private boolean mPending;
		/**
		 * Latest trimmed query, written by the UI thread and read by doSearch under the same
		 * monitor.
		 */
		private String mQuery;

		@Override
		public void run(){
			// An interrupt ends the loop at the next wait, which throws InterruptedException; a
			// search already running completes first.
			try {
				while(true){
					// The loop re-checks the flag after every wake-up, clears it under the lock,
					// then searches outside the lock so the UI thread is not blocked meanwhile.
					synchronized(this){
						while(!mPending){
							wait();
						}
						mPending = false;
					}
					doSearch();
				}
			} catch (InterruptedException e) {
			}
		}

		private void doSearch(){
			try{
				String query;
				synchronized(this){
					// The query is copied under the lock, since the UI thread can replace it
					// during the search.
					query = mQuery;
				}
				if(query == null || query.length() == 0){
					// An empty query posts an empty list, clearing the rows without running a
					// search.
					updateList(new ArrayList<MPointOfInterest>());
				}else{
					List<MPointOfInterest> pois = MPointOfInterest.search(query, LIMIT_SEARCH, true);
					MPointOfInterest.fetchLocationDetailForPOIs(pois);
					updateList(pois);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
}
