/*
 * Hosts the header, a go button and a LocationFilterSelectorView, all working on the shared
 * SearchContextHelper filter. Construction copies the user's earlier neighborhood and sort choices
 * back into the live filter. initView titles the header by entity type, wires the go button to
 * open SearchListActivity and log an analytics event, and then sets up the selector. onNewLocation
 * runs initView only on its first call.
 */
package com.fendario.android.lib.cityguide.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.activities.SearchListActivity;
import com.fendario.android.lib.cityguide.helpers.AnalyticsHelper;
import com.fendario.android.lib.cityguide.helpers.SearchContextHelper;
import com.fendario.android.lib.common.services.thrift.gen.SearchEntityType;
import com.fendario.android.lib.common.services.thrift.gen.SortType;

public class LocationFilterView extends LinearLayout {
	private Activity mActivity;
	private Context mContext;
	private SearchContextHelper mSearchContext;
	private boolean mLocationUpdated = false; // Keep track if the location updated once
	
	public LocationFilterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public LocationFilterView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context){
		mContext = context;		
		mSearchContext = SearchContextHelper.getInstance();
		// This runs at construction, before the selector reads the filter in showFilterList, so
		// restored choices decide which row starts checked.
		initUserFilterPreferences();
	}
	
	public void initView(Activity activity){
		mActivity = activity;	
		HeaderActionBarView header = (HeaderActionBarView) findViewById(R.id.header);
		
		// Tours and bookable attractions share one title, and any entity type not listed falls
		// through to the generic places title.
		if(mSearchContext.mSearchFilter.searchEntityType == SearchEntityType.ATTRACTION.getValue()){
			header.setTitle(mContext.getString(R.string.attractions));
		}
		else if(mSearchContext.mSearchFilter.searchEntityType == SearchEntityType.NIGHTLIFE.getValue()){
			header.setTitle(mContext.getString(R.string.nightlife));
		}
		else if(mSearchContext.mSearchFilter.searchEntityType == SearchEntityType.SHOPPING.getValue()){
			header.setTitle(mContext.getString(R.string.shopping));
		}
		else if(mSearchContext.mSearchFilter.searchEntityType == SearchEntityType.TOUR.getValue() || mSearchContext.mSearchFilter.searchEntityType == SearchEntityType.BOOKABLE_ATTRACTION.getValue()){
			header.setTitle(mContext.getString(R.string.tours));
		}
		else if(mSearchContext.mSearchFilter.searchEntityType == SearchEntityType.HOTEL.getValue()){
			header.setTitle(mContext.getString(R.string.hotels));
		}
		else if(mSearchContext.mSearchFilter.searchEntityType == SearchEntityType.RESTAURANT.getValue()){
			header.setTitle(mContext.getString(R.string.restaurants));
		}
		else{
			header.setTitle(mContext.getString(R.string.places));
		}
		
		Button goButton = (Button) findViewById(R.id.goButton);
		goButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity,SearchListActivity.class);
				// This tells SearchListActivity not to show the location filter view.
				intent.putExtra("show_location_filter_view", false);
				mActivity.startActivity(intent);
				// Analytics runs after the activity starts, and any exception is caught so the
				// click still completes. A neighborhood takes precedence; a map-view selection
				// sets RANKING, so it is logged as Best in City.
				try{
					if(mSearchContext.mSearchFilter.mNeighbourhood != null){
						AnalyticsHelper.trackEvent("LocationFilterView", "Neighborhood Search", mSearchContext.mSearchFilter.mNeighbourhood.name,"", 0);
					}
					else if(mSearchContext.mSearchFilter.sortDescriptor.type.getValue() == SortType.BEST_FIT.getValue()){
						AnalyticsHelper.trackEvent("LocationFilterView", "Best NearBy", "", "", 0);
					}					
					else if(mSearchContext.mSearchFilter.sortDescriptor.type.getValue() == SortType.RANKING.getValue()){
						AnalyticsHelper.trackEvent("LocationFilterView", "Best in City", "", "", 0);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});
		initFilterList();
	}
	
	private void initFilterList(){
		LocationFilterSelectorView locationFilterView = (LocationFilterSelectorView) findViewById(R.id.locationFilterLayout);
		// init must come first, because showFilterList uses the lists and singletons that it
		// creates.
		locationFilterView.init(mActivity);
		locationFilterView.showFilterList();
	}
	
	/**
	 * Only non-null saved values override the filter; a null saved value leaves the current
	 * setting as it is.
	 */
	private void initUserFilterPreferences(){
		if(mSearchContext.mUserSelectedNeighbourhood != null){
			mSearchContext.mSearchFilter.mNeighbourhood = mSearchContext.mUserSelectedNeighbourhood;
		}
		if(mSearchContext.mUserSelectedSortTypeLocation != null){
			mSearchContext.mSearchFilter.sortDescriptor.type = mSearchContext.mUserSelectedSortTypeLocation;
		}
	}
	
	public void onNewLocation(Activity activity){
		if(!mLocationUpdated){ // Lets populate the location once
			// Only the first call reaches here; calling initView directly skips this flag.
			initView(activity);
			mLocationUpdated = true;
		}
	}
}
