/*
 * Drives a search's "near" location field by filling an autocomplete field and a companion list
 * with fixed header rows (current location, entire city, and optionally current map view),
 * followed by keyword matches. The user's pick is written into the shared search filter held by
 * SearchContextHelper. The constructor fixes which header rows exist, prefills the field and wires
 * the focus and click listeners. A background thread reads the field text through the UI handler,
 * searches keyword contexts and posts the filtered matches back to the UI thread, where
 * updateGeocoderSearchResults rebuilds the adapter. The click handler's row arithmetic relies on
 * the header layout built by showInitialNearList and updateGeocoderSearchResults, so the three
 * must change together.
 */
package com.fendario.android.lib.cityguide.helpers;

import android.content.Context;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.fendario.android.lib.cityguide.CGContext;
import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.activities.CGActivity;
import com.fendario.android.lib.cityguide.adapters.AddressGeocoderAdapter;
import com.fendario.android.lib.cityguide.io.SearchFilterIO;
import com.fendario.android.lib.cityguide.models.MKeywordContext;
import com.fendario.android.lib.cityguide.models.MNeighbourhood;
import com.fendario.android.lib.cityguide.models.MPointOfInterest;
import com.fendario.android.lib.common.helpers.KeyboardHelper;
import com.fendario.android.lib.common.helpers.OrientationHelper;
import com.fendario.android.lib.common.helpers.ScreenSizeHelper;
import com.fendario.android.lib.common.services.thrift.gen.Neighborhood;
import com.fendario.android.lib.common.services.thrift.gen.SearchEntityType;
import com.fendario.android.lib.common.services.thrift.gen.SortType;
import com.fendario.android.lib.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Helper class to handle entering a location of address and providing suggested results while typing, as well
 * as handling selecting a suggested item
 */
public class GeocoderHelper {
    /**
     * Set by the GeocoderSearchThread constructor to the most recently created instance; callers
     * wake that thread by notifying on it.
     */
    private GeocoderSearchThread mGeocoderSearchThread;
    /**
     * Replaced only on the UI thread by the runnable that doSearch posts; list rows after the
     * headers map onto it by index.
     */
    public List<MKeywordContext> mMatches;
    private SearchContextHelper mSearchContext;
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private AutoCompleteTextView mNearEditText;
    private Geocoder mGeocoder;
    private List<Address> mAddressMatches;
    private AddressGeocoderAdapter mGeocoderAdapter = null;
    private Handler mGeocoderHandler;
    private ListView mAddressListView;
    /**
     * Fixed at construction; when true, a "current location" row is placed first, which shifts
     * every later row by one.
     */
    private boolean mUserInCity = false;
    /**
     * True only when the filter already had a maximum longitude at construction; adds a "current
     * map view" row after the entire-city row.
     */
    private boolean mShowCurrentMapView = false;
    
    /**
     * Row positions when the user is in the city; without the current-location row the click
     * handler compares position + 1 against them instead.
     */
    private static final int CURRENT_LOCATION = 0;
    private static final int ENTIRE_CITY = 1;
    private static final int CURRENT_MAP_VIEW = 2;
    
    /** True, if it was called from SearchFilterActivity */
    public boolean isCalledFromSearchFilterActivity = false;
    /**
     * Used only to hide the soft keyboard after a pick made inside the search filter activity.
     */
    public CGActivity mParentActivity = null;
    
    /**
     * Header labels; they are also compared case-insensitively against the field text, so that
     * typing a label never shows "place not found".
     */
    public String mStringEntireCity  = "";
    public String mStringCurrentMapView  = "";
    public String mStringCurrentLocation  = "";
        
    /**
     * Helper class constructor
     * 
     * @param context The context object used to create the GeocoderHelper object
     * @param searchContext The search context to determine the details of the search
     * @param nearEditText the textview to show the geocoder suggestion results
     * @param addressListView the listview to populate the suggested addresses 
     */
    public GeocoderHelper(Context context, LayoutInflater layoutInflater, AutoCompleteTextView nearEditText, ListView addressListView, SearchContextHelper searchContext) {
        mContext = context;
        mAddressListView = addressListView;
        
        mNearEditText = nearEditText;
        mGeocoder = new Geocoder(context);
        mAddressMatches = new ArrayList<Address>();
        mGeocoderHandler = new Handler();
        mSearchContext = searchContext;
       
        mLayoutInflater = layoutInflater;
        // Read once, so the user moving in or out of the city later does not change the header
        // rows of this helper.
        if (CityLocationHelper.isUserLocationInCity()) {
        	mUserInCity = true;
        } else {
        	mUserInCity = false;
        }
        
        if (mSearchContext.mSearchFilter.isSetMaxLon()) {
        	mShowCurrentMapView = true;
        } else {
        	mShowCurrentMapView = false;
        }
        
        // The entire-city label is built as the "all_of" string, a space, and the app name.
        mStringEntireCity = mContext.getResources().getString(R.string.all_of) + " " + mContext.getResources().getString(R.string.app_name);
        mStringCurrentLocation = mContext.getResources().getString(R.string.current_location);
    	mStringCurrentMapView = mContext.getResources().getString(R.string.current_mapview);
        
        // Runs after the flags and labels above are set, because it reads all of them.
        initNearEditText();
        mMatches = new ArrayList<MKeywordContext>();
    }  
    
    /**
     * Initialize the autocompletetextview and geocoder listiview adapter
     */
    private void initNearEditText() {
        // Prepopulate the NEAR editText if user has configured a location
        if (mSearchContext.mSearchFilter.mNeighbourhood != null) {
            // Prefill priority: a configured neighbourhood name first, then current location (only
            // when in the city, no map-view bounds and best-fit sort), then current map view,
            // otherwise entire city.
            mNearEditText.setText(mSearchContext.mSearchFilter.mNeighbourhood.name);
        } else if (mUserInCity && 
        		!mShowCurrentMapView && mSearchContext.mSearchFilter.sortDescriptor.type == SortType.BEST_FIT) {
            mNearEditText.setText(R.string.current_location);
            // check to see if user's gps is available
            CGContext appContext = CGContext.getInstance();
            // Seeds the filter coordinates from the last known fix; with no listener or no fix,
            // the filter keeps its previous coordinates.
            if (appContext.mLocationListener != null) {
                Location location = appContext.mLocationListener.getLastKnownLocation();
                if (location != null ) {
                    mSearchContext.mSearchFilter.setLon(location.getLongitude());
                    mSearchContext.mSearchFilter.setLat(location.getLatitude());
                }
            }
        } else if (mShowCurrentMapView && mSearchContext.mSearchFilter.isSetMaxLat()) {
        	// show current map view
        	mNearEditText.setHint(R.string.current_mapview);
        	mNearEditText.setText(R.string.current_mapview);
        } else {
            mNearEditText.setHint(mStringEntireCity);
            mNearEditText.setText(mStringEntireCity); 
            
        }
        
        // Gaining focus resets the list to headers only and selects all text so that typing
        // replaces the prefilled label; losing focus hides the list with INVISIBLE, which keeps
        // its layout space.
        mNearEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                	showInitialNearList();
                    mAddressListView.setVisibility(View.VISIBLE);
                    mNearEditText.selectAll();
                } else {
                    mAddressListView.setVisibility(View.INVISIBLE);
                }
            }
        });
        
        
        mAddressListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                try {
                    TextView addressTextView = (TextView)v.findViewById(R.id.title);

                    // A tapped "place not found" row is ignored entirely, leaving both the text
                    // and the filter unchanged.
                    if (!addressTextView.getText().toString().equalsIgnoreCase(mContext.getResources().getString(R.string.place_not_found))) {
                        //"Current location" was selected
                        if (position == CURRENT_LOCATION && mUserInCity) {
                            //see if we can get user's gps
                            CGContext appContext = CGContext.getInstance();
                            if (appContext.mLocationListener != null) {
                                Location location = appContext.mLocationListener.getLastKnownLocation();
                                // With no last known fix the filter is left as it was, but the
                                // field text and refresh below still happen.
                                if (location != null ) {
                                	// Set the lon and lat
                                    mSearchContext.mSearchFilter.setLat(location.getLatitude());
                                    mSearchContext.mSearchFilter.setLon(location.getLongitude());
                                    
                                    mSearchContext.mSearchFilter.sortDescriptor.setType(SortType.BEST_FIT);
                                    // clear maxlon maxlat minlat and minlon
    								mSearchContext.mSearchFilter.clearBounds();
                                }
                            }
                        } else if (position == ENTIRE_CITY && mUserInCity) {// entire city was selected
                        	// Entire city switches to ranking sort and drops the bounds; any
                        	// neighbourhood or coordinates already in the filter are not touched
                        	// here.
                        	mSearchContext.mSearchFilter.sortDescriptor.setType(SortType.RANKING);
                        	// clear maxlon maxlat minlat and minlon
        					mSearchContext.mSearchFilter.clearBounds();
                        } else if (position + 1 == ENTIRE_CITY && !mUserInCity) {// entire city was selected
                            	mSearchContext.mSearchFilter.sortDescriptor.setType(SortType.RANKING);
                            	// clear maxlon maxlat minlat and minlon
            					mSearchContext.mSearchFilter.clearBounds();
                        } else if (!(position + 1 == CURRENT_MAP_VIEW && !mUserInCity && mShowCurrentMapView) && 
                        		!(position == CURRENT_MAP_VIEW && mUserInCity && mShowCurrentMapView) &&
                        		mMatches.size() > 0) {
                            // Number of header rows before the first match, minus one. For
                            // example, in the city with map view the rows are 0 current, 1 entire,
                            // 2 map view, so position 3 gives 3 - 2 - 1 = 0. Out of the city
                            // without map view, position 1 maps to match 0.
                            int positionCompensation = 0;
                           
                            if (mUserInCity && !mShowCurrentMapView) {
                            	positionCompensation = 1;
                            } else if (mUserInCity && mShowCurrentMapView) {
                            	positionCompensation = 2;
                            } else if (!mUserInCity && mShowCurrentMapView) {
                            	positionCompensation = 1;
                            }
                            
                            // a suggested neighbourhood or POI was selected
                        	if (position > positionCompensation) {
                                MKeywordContext keywordContext = mMatches.get(position - positionCompensation - 1);
                                // clear maxlon maxlat minlat and minlon
								mSearchContext.mSearchFilter.clearBounds();
                                setLocationFilter(keywordContext);
                            }
                        } 
                        
                        // The non-greedy pattern strips each tag on its own, so "<b>Current
                        // location</b>" becomes "Current location".
                        mNearEditText.setText(addressTextView.getText().toString().replaceAll("\\<.*?>", ""));
                        
                        // Runs after every filter change above, so the refresh sees the new
                        // location.
                        mSearchContext.refreshViewData(true);
                        
                        // Outside the search filter activity, a simulated Enter key-down lets the
                        // field's key handling submit the search. Inside it, the list is removed
                        // from the layout and focus and keyboard are dropped instead.
                        if (!isCalledFromSearchFilterActivity) {
	                        // simulate an ENTER key
	                        KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
	                        mNearEditText.dispatchKeyEvent(keyEvent);
                        } else {
                        	mAddressListView.setVisibility(View.GONE);
                        	mNearEditText.clearFocus();

                        	if (mParentActivity != null) {
                        		KeyboardHelper.hide(mParentActivity, mNearEditText);
                        	}
                        }
                    }
                } catch(Exception ex) {
                    // Exceptions are swallowed, so any filter changes made before the failure
                    // remain in place.
                    ex.printStackTrace();
                }
            }
        });
        
        
    }
    
    /**
     * Builds only the header rows. headerCount ends at the index of the last header, so
     * headerCount + 1 is the header total passed to the adapter; for example, in the city with map
     * view that is index 2 plus one, giving 3.
     */
    public void showInitialNearList() {
    	ArrayList<Spanned> addressMatchesList= new ArrayList<Spanned>();
        int headerCount = 0;
        
        if (mUserInCity) {
        	addressMatchesList.add(headerCount, Html.fromHtml("<b>" + mStringCurrentLocation + "</b>"));
            headerCount++;
            addressMatchesList.add(headerCount, Html.fromHtml("<b>" + mStringEntireCity + "</b>"));
            if (mShowCurrentMapView) {
            	headerCount++;
            	addressMatchesList.add(headerCount, Html.fromHtml("<b>" + mStringCurrentMapView + "</b>"));
            }
        } else {
        	addressMatchesList.add(headerCount, Html.fromHtml("<b>" + mStringEntireCity + "</b>"));
            if (mShowCurrentMapView) {
            	headerCount++;
            	addressMatchesList.add(headerCount, Html.fromHtml("<b>" + mStringCurrentMapView + "</b>"));
            }
        }
        
        mGeocoderAdapter = new AddressGeocoderAdapter(mContext, R.layout.instant_search_list_item, addressMatchesList, mMatches, headerCount + 1);
        
        // Phones in landscape without a hardware keyboard show suggestions in the field's own
        // dropdown; every other case uses the separate list view.
        if (!ScreenSizeHelper.isTablet(mContext) && OrientationHelper.isLandscape(mContext)
        		&& !KeyboardHelper.isHardwareKeyboardOpen(mContext)) {
            mNearEditText.setAdapter(mGeocoderAdapter);
        } else {
            mAddressListView.setAdapter(mGeocoderAdapter);
        }
    } 
    
    /**
     * Set the given keyword context as the location filter to use for the search
     * @param keywordContext The keyword context that is used to set the location filter
     */
    public void setLocationFilter(MKeywordContext keywordContext) {    	
        
      //if the item is neighborhood
        if ((keywordContext.entityType.intValue() & SearchEntityType.NEIGHBORHOOD.getValue()) == SearchEntityType.NEIGHBORHOOD.getValue()) {
        	// If the id is not found, the filter is left unchanged.
        	MNeighbourhood neighbourhood = MNeighbourhood.getById(keywordContext.entityTypeId);
        	if (neighbourhood != null) {
        		Neighborhood neighborhood = new Neighborhood();
            	
        		neighborhood.setObjId(neighbourhood.neighbourhoodId);
        		neighborhood.setName(neighbourhood.name);
            	
            	// Stores the neighbourhood both as an id in the location filter and as an object,
            	// then removes the coordinates so that only the neighbourhood locates the search.
            	mSearchContext.mSearchFilter.locationFilter.setNeighborhoodId(keywordContext.entityTypeId);
            	mSearchContext.mSearchFilter.setNeighborhood(neighborhood);
            	mSearchContext.mSearchFilter.unsetLon();
            	mSearchContext.mSearchFilter.unsetLat();
            	mSearchContext.mSearchFilter.sortDescriptor.setType(SortType.BEST_FIT);
        	}
        } else {  //if the item is poi
        	MPointOfInterest poi = MPointOfInterest.getById(keywordContext.entityTypeId);
        	if (poi != null) {
        		// The point-of-interest path removes the neighbourhood and uses the point's
        		// coordinates with best-fit sort.
        		mSearchContext.mSearchFilter.unsetNeighborhood();
            	mSearchContext.mSearchFilter.setLat(poi.latitude);
            	mSearchContext.mSearchFilter.setLon(poi.longitude);
            	mSearchContext.mSearchFilter.sortDescriptor.setType(SortType.BEST_FIT);
            	poi.fetchBookmark();
        	}
        } 
        	
    }
    
  //Thread to execute the geocoder search
    public class GeocoderSearchThread extends Thread {
        public GeocoderSearchThread() {
            mGeocoderSearchThread = this;
        }
        
        public void run() {
            try {
                // Each wake-up runs one search; wait is entered again only after doSearch returns.
                // An interrupt ends the loop.
                while (true) {
                    synchronized (this) {
                        wait();
                    }
                    doSearch();
                }
            } catch (InterruptedException ex) {
                // possible exit state
            }
        }

        /**
         * Filters rather than sorts: it keeps, in their original order, only matches with none of
         * the cuisine, amenity, attraction type, tour or keyword bits set. A neighbourhood-only
         * match is kept; one carrying the cuisine bit is dropped.
         */
        private List<MKeywordContext> sortKeywordMatches(List<MKeywordContext> matches) {
            List<MKeywordContext> localMatches = new ArrayList<MKeywordContext>();
            for (MKeywordContext match : matches) {
                if ((match.entityType & (SearchEntityType.CUISINE.getValue() | SearchEntityType.AMENITY.getValue() |
                        SearchEntityType.ATTRACTION_TYPE.getValue() | SearchEntityType.TOUR.getValue() | 
                        SearchEntityType.KEYWORD_ENTITY.getValue())) == 0) {
                    localMatches.add(match);
                }
            }
            return localMatches;
        }
        
        private void doSearch() {
            List<MKeywordContext> matches = new ArrayList<MKeywordContext>();
            try {
                SearchFilterIO localSearchFilter = new SearchFilterIO();
                // The field must be read on the UI thread, so the read is posted to the handler,
                // and get() blocks this thread until it has run.
                FutureTask<String> textTask = new FutureTask<String>(new Callable<String>() {
                    public String call() {
                        return mNearEditText.getText().toString();
                    }
                });
                mGeocoderHandler.post(textTask);
                localSearchFilter.text = textTask.get();
                // The limit of 20 applies before filtering, so fewer matches may remain.
                localSearchFilter.setLimit(20);
                localSearchFilter.setSearchEntityType(SearchEntityType.ALL.getValue());
                matches = sortKeywordMatches(MKeywordContext.search(localSearchFilter));
            } catch (InterruptedException ex) {
                // Restoring the flag makes the next wait() in run throw at once, which ends the
                // thread.
                Thread.currentThread().interrupt();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                // Posted even when the search throws, in which case the list is rebuilt with no
                // matches.
                final List<MKeywordContext> results = matches;
                // Handing mMatches over on the UI thread keeps it from changing while the adapter
                // or the click handler reads it.
                mGeocoderHandler.post(new Runnable() {
                    public void run() {
                        mMatches = results;
                        updateGeocoderSearchResults.run();
                    }
                });
            }
        }
    }
    
    /**
     * Runnable method to update the listview
     */
    final Runnable updateGeocoderSearchResults = new Runnable() {
        // Rebuilds the rows as headers followed by one row per match. Each match's fulltext is
        // passed with the current field text through StringUtils.replaceQueryText and parsed as
        // HTML.
        public void run() {
            try  {
                ArrayList<Spanned> addressMatchesList = new ArrayList<Spanned>();
                int headerCount = 0;
                
                if (mMatches.size() > 0) {
                    addressMatchesList.clear();
                    // Resets the colour that an earlier no-match result may have turned red.
                    mNearEditText.setTextColor(mContext.getResources().getColor(R.color.default_text));
                    
                    if (mUserInCity) {
                    	addressMatchesList.add(headerCount, Html.fromHtml("<b>" + mStringCurrentLocation + "</b>"));
                        headerCount++;
                        addressMatchesList.add(headerCount, Html.fromHtml("<b>" + mStringEntireCity + "</b>"));
                        if (mShowCurrentMapView) {
                        	headerCount++;
                        	addressMatchesList.add(headerCount, Html.fromHtml("<b>" + mStringCurrentMapView + "</b>"));
                        }
                        
                    } else {
                    	addressMatchesList.add(headerCount, Html.fromHtml("<b>" + mStringEntireCity + "</b>"));
                        if (mShowCurrentMapView) {
                        	headerCount++;
                        	addressMatchesList.add(headerCount, Html.fromHtml("<b>" + mStringCurrentMapView + "</b>"));
                        }
                        
                    }
                    
                    for (int count = 0; count < mMatches.size(); count++) {
                        addressMatchesList.add(Html.fromHtml(StringUtils.replaceQueryText(mMatches.get(count).fulltext, mNearEditText.getText().toString())));
                    }
                } else  {
                	try {
	                	// With no matches, the red "place not found" row appears only for text
	                	// longer than one character that is not a header label. Otherwise the list
	                	// stays empty and the previous adapter is kept.
	                	if (mNearEditText.getText().toString().length() > 1 
	                			&& !mNearEditText.getText().toString().equalsIgnoreCase(mStringEntireCity)
	                			&& !mNearEditText.getText().toString().equalsIgnoreCase(mStringCurrentLocation)
	                			&& !mNearEditText.getText().toString().equalsIgnoreCase(mStringCurrentMapView)) {
	                	    mNearEditText.setTextColor(Color.RED);
	                        addressMatchesList.add(Html.fromHtml(mContext.getString(R.string.place_not_found)));
	                	}
                	} catch (Exception ex) {
                	    // If the check itself throws, a bold "place not found" row is added
                	    // instead.
                	    addressMatchesList.add(Html.fromHtml("<b>" + mContext.getString(R.string.place_not_found) + "</b>"));
                	}
                }
                
                if (addressMatchesList.size() > 0) {
                    // When there are no matches headerCount stays 0, so the adapter is told there
                    // is one header row.
                    mGeocoderAdapter = new AddressGeocoderAdapter(mContext, R.layout.instant_search_list_item, 
                    		addressMatchesList, mMatches, headerCount + 1);
                    
                    if (!ScreenSizeHelper.isTablet(mContext) && OrientationHelper.isLandscape(mContext)
                    		&& !KeyboardHelper.isHardwareKeyboardOpen(mContext)) {
                        mNearEditText.setAdapter(mGeocoderAdapter);
                    } else {
                        mAddressListView.setAdapter(mGeocoderAdapter);
                    }
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    };
    
}
