/*
 * Lists transit stops near the user, sorted by distance, and offers buttons that open the map and
 * the instant search screens. onCreate takes the last known fix as the reference location.
 * initView then either adds a message header (user outside the city, or no GPS) or starts
 * SearchAndRefreshList. While resumed, the activity receives fixes. An in-city fix with accuracy
 * strictly between 0 and 100 that is more than 300 from the reference moves the shared search
 * filter's lat/lon and runs the search again. The task reads the SearchContextHelper filter in the
 * background, keeps stops within 8046.72 of the reference, and swaps in a new adapter when done.
 */
package com.fendario.android.lib.cityguide.activities;

import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.adapters.SearchListItemAdapter;
import com.fendario.android.lib.cityguide.helpers.AnalyticsHelper;
import com.fendario.android.lib.cityguide.helpers.CGDistanceHelper;
import com.fendario.android.lib.cityguide.helpers.CGLocationListenerHelper;
import com.fendario.android.lib.cityguide.helpers.CityLocationHelper;
import com.fendario.android.lib.cityguide.helpers.DrawableHelper;
import com.fendario.android.lib.cityguide.helpers.SearchContextHelper;
import com.fendario.android.lib.cityguide.models.ISortableModelObject;
import com.fendario.android.lib.cityguide.models.MTransitStop;
import com.fendario.android.lib.cityguide.views.HeaderActionBarView;
import com.fendario.android.lib.common.helpers.DistanceHelper;
import com.fendario.android.lib.common.helpers.LocationListenerHelper;

import java.util.ArrayList;
import java.util.List;

public class TransitListActivity extends CGListActivity implements LocationListenerHelper.IMyLocationListener {

    private static final String INTENT_TRANSIT_LIST_POSITION = "INTENT_TRANSIT_LIST_POSITION";
    /**
     * Request code used when opening the detail screen for a tapped stop.
     */
    private static final int REQUEST_CODE_TRANSIT_DETAIL = 99;
    private static final int MAX_NEARBY_TRANSIT_STOPS = 10;
    /**
     * Request code passed when starting TransitInstantSearchActivity.
     */
    private static final int RESULT_INSTANT_SEARCH = 1000;
    /**
     * Distance, as returned by DistanceHelper, that a new fix must exceed from mInitialLocation
     * before the list is searched again.
     */
    private static final float DISTANCE_LIST_REFRESH = 300;
    /**
     * Compared with CGDistanceHelper distances: 5 × 1609.344 m = 8046.72 m.
     */
    private static final float MAX_RADIUS_METERS = 8046.72F; // 5 miles radius

    private ListView mListView;
    private RelativeLayout mHeaderLayout;
    private SearchListItemAdapter mTransitStopListAdapter = null;
    private EditText mSearchEditText;
    private Location mInitialLocation;
    /**
     * Written by SearchAndRefreshList on its background thread and read in onPostExecute on the UI
     * thread.
     */
    private List<ISortableModelObject> mTransitStopList;
    /**
     * Set by initView when a message header is shown. initHeaderView reads it, so initView must
     * run first, as it does in onCreate.
     */
    private boolean mIsMapButtonDisabled = false;
    private SearchContextHelper mSearchContext;

    @Override
    public void onCreate(final Bundle savedInstancemState) {
        super.onCreate(savedInstancemState);
        setContentView(R.layout.transit_list);

        // Null when no last fix exists. The first accurate in-city fix in onNewLocation then sets it
        // and triggers a new search.
        mInitialLocation = mAppContext.mLocationListener.getLastKnownLocation();
        mSearchContext = SearchContextHelper.getInstance();
        initView();
        initHeaderView();
    }

    @Override
    protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
        super.onListItemClick(l, v, position, id);

        try {
            final ISortableModelObject item = mTransitStopListAdapter.getItem(position);

            final Intent intent = new Intent(TransitListActivity.this, TransitDetailActivity.class);
            // Uses the item's primary key, so any ISortableModelObject in the list can be opened,
            // not only MTransitStop.
            intent.putExtra("INTENT_TRANSIT_ID", item.getPrimaryKeyValue());
            startActivityForResult(intent, REQUEST_CODE_TRANSIT_DETAIL);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void initView() {
        mListView = getListView();
        TextView mHeaderView = (TextView) findViewById(R.id.detailHeader);
        mHeaderView.setText(R.string.nearby_stations);

        mTransitStopListAdapter = new SearchListItemAdapter(getApplicationContext(), 0, new ArrayList<ISortableModelObject>(), mListView);

        // The checks run in order. Outside the city with GPS available shows the "not inside city"
        // message. No GPS shows the GPS message, whether or not the user is in the city. Only GPS
        // plus an in-city user starts a search here.
        if (!CityLocationHelper.isUserLocationInCity() && CGLocationListenerHelper.isGPSProvidersAvailable(this)) { 
            mIsMapButtonDisabled = true;
            showMessageListItem(R.string.transit_message_not_inside_city);
        } else if (!CGLocationListenerHelper.isGPSProvidersAvailable(this)) {
            mIsMapButtonDisabled = true;
            showMessageListItem(R.string.transit_message_no_gps);
        } else {
            // In both message cases no search starts now, but a later accurate in-city fix in
            // onNewLocation can still start one.
            new SearchAndRefreshList().execute();
        }

        // The empty adapter is set first, and onPostExecute replaces it with the search results.
        mListView.setAdapter(mTransitStopListAdapter);
    }

    private void initHeaderView() {
        HeaderActionBarView headerView = (HeaderActionBarView) findViewById(R.id.header);
        headerView.showHomeButton(this);

        mSearchEditText = headerView.getEditText();
        mSearchEditText.setVisibility(View.VISIBLE);
        mSearchEditText.setHint(getString(R.string.search) + " " + getString(R.string.metro_stations));
        // Not focusable, so a tap reaches the click listener and opens the instant search screen
        // instead of typing here.
        mSearchEditText.setFocusable(false);
        mSearchEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Intent intent = new Intent(TransitListActivity.this, TransitInstantSearchActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivityForResult(intent, RESULT_INSTANT_SEARCH);
            }
        });

        // The map button is left hidden whenever initView showed a message header.
        if (!mIsMapButtonDisabled) {
            headerView.showRightButton();
            Button buttonRight = headerView.getRightButton();
            buttonRight.setText(R.string.map);
            buttonRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(TransitListActivity.this, TransitMapActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                    AnalyticsHelper.trackEvent(TransitListActivity.this, "Map", "", "", 0);
                }
            });
        }

        TextView mHeaderView = (TextView) findViewById(R.id.detailHeader);
        mHeaderView.setText(R.string.nearby_stations);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fixes arrive only between onResume and onPause, and each one is delivered through
        // onNewLocation.
        mAppContext.mLocationListener.startListeningLocation(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mAppContext.mLocationListener.stopListeningLocation();
    }

    @Override
    public void onNewLocation(Location location) {
        // Ignores fixes that arrive before initView has set the adapter.
        if (mTransitStopListAdapter != null) {
            if (CityLocationHelper.isLocationInCity(location)) {
                // Accuracy must be strictly between 0 and 100. A reported 0 and a value of 150 are
                // both rejected for searching.
                if (location.getAccuracy() > 0 && location.getAccuracy() < 100) {
                    // Example: with a reference set, a fix 250 away does not search and a fix 350
                    // away does. With no reference yet, any accepted fix searches.
                    if (mInitialLocation == null || DistanceHelper.getDistanceBetween(location.getLatitude(), location.getLongitude(), mInitialLocation.getLatitude(), mInitialLocation.getLongitude()) > DISTANCE_LIST_REFRESH) {
                        // Updates the shared filter that the search and the distance sort read.
                        // mInitialLocation becomes the new reference for the next distance
                        // check and, set before the search starts, for its radius.
                        mSearchContext.mSearchFilter.setLat(location.getLatitude());
                        mSearchContext.mSearchFilter.setLon(location.getLongitude());
                        mInitialLocation = location;
                        new SearchAndRefreshList().execute();
                    }
                }
            }

            // Every fix that reaches this point is forwarded to the current adapter, including
            // fixes rejected above for searching.
            mTransitStopListAdapter.onNewLocation(location);
        }
    }

    private void showMessageListItem(int messageId) {
        // Inflated without a parent and added as a list header. initView calls this before
        // setAdapter, which older ListView versions require for headers.
        mHeaderLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.transit_message_list_item, null);
        TextView message = (TextView) mHeaderLayout.findViewById(R.id.message);
        message.setText(messageId);

        mHeaderLayout.setFocusable(true);
        mHeaderLayout.setClickable(true);
        mHeaderLayout.setEnabled(false);
        mListView.addHeaderView(mHeaderLayout);
    }

    private class SearchAndRefreshList extends AsyncTask<Void, Void, Void> {
        RelativeLayout mLoadingSpinner = null;

        @Override
        protected void onPreExecute() {
            // The spinner lives in the activity layout, so it must be looked up on the UI thread
            // before the background work starts.
            mLoadingSpinner = (RelativeLayout) findViewById(R.id.loading);
            mLoadingSpinner.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Double[] bound = null;
                MTransitStop stop;
                // A bounding box is passed only when the filter has a max latitude. The order is
                // max lat, max lon, min lat, min lon.
                if (mSearchContext.mSearchFilter.isSetMaxLat()) {
                    bound = new Double[4];
                    bound[0] = mSearchContext.mSearchFilter.maxLat;
                    bound[1] = mSearchContext.mSearchFilter.maxLon;
                    bound[2] = mSearchContext.mSearchFilter.minLat;
                    bound[3] = mSearchContext.mSearchFilter.minLon;
                }
                mTransitStopList = MTransitStop.search(mSearchContext.mSearchFilter, true, MAX_NEARBY_TRANSIT_STOPS, bound);
                List<ISortableModelObject> mTransitStopListInRange = new ArrayList<ISortableModelObject>();
                for (int i = 0; i < mTransitStopList.size(); i++) {
                    stop = (MTransitStop) mTransitStopList.get(i);
                    // Needs mInitialLocation. When it is null, this dereference throws and the
                    // catch leaves an empty list.
                    if (CGDistanceHelper.getDistanceBetween(stop.latitude, stop.longitude, mInitialLocation.getLatitude(), mInitialLocation.getLongitude()) <= MAX_RADIUS_METERS) {
                        // Line icons are prepared at 25×25, and only for the stops that are kept.
                        DrawableHelper.setTransitLinesImage(getApplicationContext(), stop, 25, 25, false);
                        mTransitStopListInRange.add(stop);
                    }
                }
                // Sorted by distance from the filter's lat/lon, which onNewLocation sets to the
                // same fix it stores in mInitialLocation.
                SearchContextHelper.sortSortableModelObjectByDistance(mTransitStopListInRange, mSearchContext.mSearchFilter.lat, mSearchContext.mSearchFilter.lon);
                // If anything throws, mTransitStopList is set to an empty list below.
                mTransitStopList = mTransitStopListInRange;
            } catch (Exception e) {
                e.printStackTrace();
                mTransitStopList = new ArrayList<ISortableModelObject>();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            mLoadingSpinner.setVisibility(View.GONE);
            // Each run builds a new adapter, and onNewLocation forwards later fixes to this new
            // one.
            mTransitStopListAdapter = new SearchListItemAdapter(getApplicationContext(), 0, mTransitStopList, mListView);
            mListView.setAdapter(mTransitStopListAdapter);
        }
    }
}
