/*
 * Shows four selectable filter rows (indices 0 nearby, 1 in city, 2 neighborhood, 3 current map
 * view) and writes the chosen option into the shared SearchContextHelper search filter. Call init
 * before showFilterList, because showFilterList uses the lists and singletons that init sets.
 * showFilterList binds each row by id, installs its click handler and then checks one row based on
 * the filter's current state. Every row handler first calls uncheckList to clear all rows, then
 * marks its own row and updates sort type and neighborhood. A neighborhood is chosen through a
 * dialog that lists every MNeighbourhood.
 */
package com.fendario.android.lib.cityguide.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendario.android.lib.cityguide.CGContext;
import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.adapters.NeighborhoodListItemAdapter;
import com.fendario.android.lib.cityguide.helpers.CityLocationHelper;
import com.fendario.android.lib.cityguide.helpers.SearchContextHelper;
import com.fendario.android.lib.cityguide.models.MNeighbourhood;
import com.fendario.android.lib.common.services.thrift.gen.SearchEntityType;
import com.fendario.android.lib.common.services.thrift.gen.SortType;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.WordUtils;

public class LocationFilterSelectorView extends LinearLayout{
	private Context mContext;
	private CGContext mAppContext;
	private Activity mActivity;
	/**
	 * Parallel lists indexed by row (0 nearby, 1 in city, 2 neighborhood, 3 map view), filled only
	 * by showFilterList, so every get(n) below needs that call first.
	 */
	private List<ImageView> mCheckIconList;
	private List<TextView> mTextList;
	/**
	 * Mirrors the last value given to setEnableBestNearbyLayout; showFilterList reads it to choose
	 * row 0 or row 1 when the sort type is BEST_FIT.
	 */
	private boolean mNearNearbyLayoutEnable = false;
	private ViewGroup mBestNearbyLayout;
	private ViewGroup mNeighborhoodLayout;
	private SearchContextHelper mSearchContext;
	
	public LocationFilterSelectorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}
	
	public LocationFilterSelectorView(Context context) {
		super(context);
		mContext = context;
	}

	public void init(Activity activity){	
		mActivity = activity;
		mAppContext = CGContext.getInstance();
		// The capacity of 3 is only a starting size; showFilterList adds four entries and the list
		// grows.
		mCheckIconList = new ArrayList<ImageView>(3);
		mTextList = new ArrayList<TextView>(3);
		mSearchContext = SearchContextHelper.getInstance();
	}
	
	public void showFilterList(){
		mBestNearbyLayout = (ViewGroup) findViewById(R.id.bestNearbyLayout);
		// Rows are inserted at 0, 1, 2 and 3 in order. A second call would insert the new views
		// ahead of the old ones and leave eight entries.
		mCheckIconList.add(0, (ImageView) findViewById(R.id.bestNearbyCheckIcon));
		mTextList.add(0, (TextView) findViewById(R.id.bestNearbyText));
		mBestNearbyLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Double check that the action did happen at a moment that the user moved inside the city.
				if(CityLocationHelper.isUserLocationInCity()){
					bestNearbyLayoutClicked();
				}
			}
		});
		
		ViewGroup bestInCityLayout = (ViewGroup) findViewById(R.id.bestInCityLayout);
		mCheckIconList.add(1, (ImageView) findViewById(R.id.bestInCityCheckIcon));
		mTextList.add(1, (TextView) findViewById(R.id.bestInCityText));
		mTextList.get(1).setText(mContext.getString(R.string.best) + " " + mContext.getString(R.string.in) + " " +mAppContext.mCityName);
		bestInCityLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				bestInCityLayoutClicked();
			}
		});
		
		mNeighborhoodLayout = (ViewGroup) findViewById(R.id.neighborhoodLayout);
		mCheckIconList.add(2, (ImageView) findViewById(R.id.neighborhoodCheckIcon));
		mTextList.add(2, (TextView) findViewById(R.id.neighborhoodText));
		mTextList.get(2).setText(WordUtils.capitalize(mContext.getString(R.string.by)) + " " +mContext.getString(R.string.neighborhood) + "...");
		// The row is hidden when the city has no neighborhoods. Its listener is still set, but it
		// cannot be tapped while the row is GONE.
		if(CGContext.getInstance().mCityStats.numNeighbourhoods == 0){
			mNeighborhoodLayout.setVisibility(View.GONE);
		}
		mNeighborhoodLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				neighborhoodClicked();
			}
		});
		
		ViewGroup mapViewLayout = (ViewGroup) findViewById(R.id.currentMapView);
		mCheckIconList.add(3, (ImageView) findViewById(R.id.currentMapViewCheckIcon));
		mTextList.add(3, (TextView) findViewById(R.id.currentMapViewText));
				
		mapViewLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				currentMapViewClicked();
			}
		});
		
		// Initial setup and filter active.
		if(CityLocationHelper.isUserLocationInCity()){
			// This must run before the selection below, because it sets mNearNearbyLayoutEnable,
			// which decides the BEST_FIT case.
			setEnableBestNearbyLayout(true);
		}
		else{
			setEnableBestNearbyLayout(false);
		}
		
		// The neighborhood is cleared for tour searches before the check below, so the
		// neighborhood row never starts out checked for tours.
		if(mSearchContext.mSearchFilter.searchEntityType == SearchEntityType.TOUR.getValue()){
			mSearchContext.mSearchFilter.mNeighbourhood = null;
			setEnableNeighborhoodLayout(false);
		}
		
		// Precedence is neighborhood, then map bounds, then sort type. If none of these matches,
		// for example a sort type other than BEST_FIT or RANKING, no row is checked.
		if(mSearchContext.mSearchFilter.mNeighbourhood != null){
			neighborhoodClickedStyle(true);
		}
		else{
		    if(mSearchContext.mSearchFilter.isSetMaxLat() && mSearchContext.mSearchFilter.isSetMaxLon()){
		    	// The map-view row and its separator are made visible only when bounds are set;
		    	// otherwise they keep their layout visibility.
		    	mapViewLayout.setVisibility(View.VISIBLE);
		    	View currentMapViewSeparator = findViewById(R.id.currentMapViewSeparator);
		    	currentMapViewSeparator.setVisibility(View.VISIBLE);
		    	currentMapViewClicked();
		    }else if(mSearchContext.mSearchFilter.sortDescriptor.type == SortType.BEST_FIT){
				if(mNearNearbyLayoutEnable){
					bestNearbyLayoutClicked();
				}
				else{
					bestInCityLayoutClicked();
				}
			}
			else if(mSearchContext.mSearchFilter.sortDescriptor.type == SortType.RANKING){
				bestInCityLayoutClicked();
			}
		}		
	}
	
	/**
	 * Stores BEST_FIT in both the live filter and the user-selected field, and clears the
	 * neighborhood in both, so LocationFilterView restores this choice next time.
	 */
	private void bestNearbyLayoutClicked(){
		uncheckList();
		mCheckIconList.get(0).setVisibility(View.VISIBLE);
		mTextList.get(0).setTextColor(getResources().getColor(R.color.dark_green));
		mSearchContext.mSearchFilter.sortDescriptor.type = SortType.BEST_FIT;
		mSearchContext.mUserSelectedSortTypeLocation = SortType.BEST_FIT;
		mSearchContext.mSearchFilter.mNeighbourhood = null;
		mSearchContext.mUserSelectedNeighbourhood = null;		
	}
	
	private void bestInCityLayoutClicked(){
		uncheckList();
		mCheckIconList.get(1).setVisibility(View.VISIBLE);
		mTextList.get(1).setTextColor(getResources().getColor(R.color.dark_green));
		mSearchContext.mSearchFilter.sortDescriptor.type = SortType.RANKING;
		mSearchContext.mUserSelectedSortTypeLocation = SortType.RANKING;
		mSearchContext.mSearchFilter.mNeighbourhood = null;
		mSearchContext.mUserSelectedNeighbourhood = null;
	}
	
	/**
	 * Unlike the other rows, this sets RANKING only on the live filter and leaves
	 * mUserSelectedSortTypeLocation as it was.
	 */
	private void currentMapViewClicked(){
		uncheckList();
		mCheckIconList.get(3).setVisibility(View.VISIBLE);
		mTextList.get(3).setTextColor(getResources().getColor(R.color.dark_green));
		mSearchContext.mSearchFilter.sortDescriptor.type = SortType.RANKING;
		mSearchContext.mSearchFilter.mNeighbourhood = null;
		mSearchContext.mUserSelectedNeighbourhood = null;
	}
	
	private void neighborhoodClicked(){
		showNeighborhoodsPopUp();
	}
	
	private void showNeighborhoodsPopUp(){				
		// The dialog's which index maps into this same list, because the adapter is built from it.
		final List<MNeighbourhood> neighborgoods = MNeighbourhood.getAll();
		final NeighborhoodListItemAdapter adapter = new NeighborhoodListItemAdapter(mActivity, R.layout.neighborhood_list_item, neighborgoods);
		// The adapter is given the current neighborhood only when one is already set.
		if(mSearchContext.mSearchFilter.mNeighbourhood != null){
			adapter.selectedNeighborhood(mSearchContext.mSearchFilter.mNeighbourhood);
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(R.string.neighborhoods);
		builder.setAdapter(adapter,new DialogInterface.OnClickListener() {           
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	try{
			    	// If anything here throws, the stack trace is printed and the dialog stays
			    	// open with the filter possibly partly updated.
			    	MNeighbourhood neighbourhood = neighborgoods.get(which);
			    	mSearchContext.mSearchFilter.mNeighbourhood = neighbourhood;
			    	mSearchContext.mUserSelectedNeighbourhood = neighbourhood;
			    	mSearchContext.mSearchFilter.sortDescriptor.type = SortType.RANKING;
			    	// Calls uncheckList, which resets the neighborhood label first; the label is
			    	// then set to the chosen neighborhood name.
			    	neighborhoodClickedStyle(true);
			    	dialog.dismiss();
		    	}catch(Exception e){
		    		e.printStackTrace();
		    	}
		    }
		});
		builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {           
		    @Override
		    public void onClick(DialogInterface dialog, int whichButton) {
		    	dialog.dismiss();
		    }
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * With true, row 2 is marked and shows the neighborhood name. With false, the default label is
	 * restored and the subtext is hidden, except for tour searches, where the not-available
	 * message from setEnableNeighborhoodLayout stays visible.
	 */
	private void neighborhoodClickedStyle(boolean clicked){
		TextView subText = (TextView) findViewById(R.id.neighborhoodSubText);
		
		if(clicked){
			uncheckList();
			mCheckIconList.get(2).setVisibility(View.VISIBLE);
			mTextList.get(2).setTextColor(getResources().getColor(R.color.dark_green));
			// If we have information to show then lets used subText to show this information.
			if(mSearchContext.mSearchFilter.mNeighbourhood != null){
				mTextList.get(2).setText(mSearchContext.mSearchFilter.mNeighbourhood.name);
				// Only visibility changes here; the subtext keeps whatever text it already had.
				subText.setVisibility(View.VISIBLE);
			}
		}else{
			mCheckIconList.get(2).setVisibility(View.INVISIBLE);
			mTextList.get(2).setTextColor(Color.BLACK);
			mTextList.get(2).setText(WordUtils.capitalize(mContext.getString(R.string.by)) + " " + mContext.getString(R.string.neighborhood) + "...");
			
			// Hide subText if(!tours) 
			if(mSearchContext.mSearchFilter.searchEntityType != SearchEntityType.TOUR.getValue()){
				subText.setVisibility(View.GONE);
			}
		}
	}
	
	private void setEnableNeighborhoodLayout(boolean enable){
		ViewGroup disableNeighborhood = (ViewGroup) findViewById(R.id.disableNeighborhood);
		if(enable){
			disableNeighborhood.setVisibility(View.GONE);
			mNeighborhoodLayout.setClickable(true);
			mNeighborhoodLayout.setEnabled(true);
		}
		else{
			// The overlay is shown and the row stops taking clicks; the subtext explains that
			// neighborhoods are unavailable for tours.
			disableNeighborhood.setVisibility(View.VISIBLE);
			mNeighborhoodLayout.setClickable(false);
			mNeighborhoodLayout.setEnabled(false);
			TextView subText = (TextView) findViewById(R.id.neighborhoodSubText);
			subText.setText(mContext.getString(R.string.neighborhoods_not_available_for_tours));
			subText.setVisibility(View.VISIBLE);
		}
	}
	
	private void setEnableBestNearbyLayout(boolean enable){
		mNearNearbyLayoutEnable = enable;
		ViewGroup disableBestNearBy = (ViewGroup) findViewById(R.id.disableBestNearBy);
		TextView bestNearbySubText = (TextView) findViewById(R.id.bestNearBySubText);
		if(enable){
			disableBestNearBy.setVisibility(View.GONE);
			mBestNearbyLayout.setClickable(true);
			mBestNearbyLayout.setEnabled(true);
			bestNearbySubText.setVisibility(View.GONE);
		}
		else{
			disableBestNearBy.setVisibility(View.VISIBLE);
			mBestNearbyLayout.setClickable(false);
			mBestNearbyLayout.setEnabled(false);
			bestNearbySubText.setVisibility(View.VISIBLE);
			// With no last known location the subtext shows the no-GPS message; otherwise it names
			// the city where the option becomes available.
			if(this.mAppContext.mLocationListener.getLastKnownLocation() == null){
				bestNearbySubText.setText(mContext.getString(R.string.no_gps));
			}else{
				bestNearbySubText.setText(mContext.getString(R.string.available_when_in) + " " + mAppContext.mCityName);
			}
		}	
	}
	
	/**
	 * Clears every row, then resets the neighborhood label. This reads mCheckIconList.get(2), so
	 * it needs at least three entries.
	 */
	private void uncheckList(){
		for(ImageView image : mCheckIconList){
			image.setVisibility(View.INVISIBLE);
		}
		for(TextView text : mTextList){
			text.setTextColor(Color.BLACK);
		}
		neighborhoodClickedStyle(false);
	}
	
	/**
	 * Returns true only while row 3's check icon is visible. Before init or showFilterList the
	 * lookup throws, the exception is printed and the result is false.
	 */
	public boolean isCurrentMapViewSelected(){
		try{
			View currentMapView = mCheckIconList.get(3);
			if (currentMapView.getVisibility() == View.VISIBLE){
				return true;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
}
