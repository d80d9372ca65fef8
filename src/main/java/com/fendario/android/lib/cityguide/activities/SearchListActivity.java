/*
 * Shows search results as a list, built from places, transit stations, saved items and check-ins
 * kept in a shared SearchContextHelper. When the context asks for a new search, SearchAsync runs
 * it on a worker thread and posts OnSearchAsyncFinished back through mHandler, which rebuilds the
 * adapter through refreshList and loadListAdapter. Location fixes arrive while the activity is
 * resumed; a fix more than 300 meters from the reference point moves the filter there and searches
 * again. An intent flag can show a location filter panel in place of the list. Results from the
 * detail, filter and instant-search screens update the list in onActivityResult.
 */
package com.fendario.android.lib.cityguide.activities;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.adapters.SearchListItemAdapter;
import com.fendario.android.lib.cityguide.helpers.AnalyticsHelper;
import com.fendario.android.lib.cityguide.helpers.CityLocationHelper;
import com.fendario.android.lib.cityguide.helpers.GoogleAnalyticsHelper;
import com.fendario.android.lib.cityguide.helpers.MarketHelper;
import com.fendario.android.lib.cityguide.helpers.SearchContextHelper;
import com.fendario.android.lib.cityguide.helpers.SearchListHelper;
import com.fendario.android.lib.cityguide.models.ISortableModelObject;
import com.fendario.android.lib.cityguide.models.MPointOfInterest;
import com.fendario.android.lib.cityguide.models.MTour;
import com.fendario.android.lib.cityguide.views.HeaderActionBarView;
import com.fendario.android.lib.cityguide.views.LocationFilterView;
import com.fendario.android.lib.cityguide.views.SearchFilterView;
import com.fendario.android.lib.common.helpers.DistanceHelper;
import com.fendario.android.lib.common.helpers.LocationListenerHelper;
import com.fendario.android.lib.common.helpers.PreferenceHelper;
import com.fendario.android.lib.common.services.thrift.gen.SearchEntityType;
import com.fendario.android.lib.common.utils.TAAnimationUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as the location listener in onResume and unregisters in onPause, so
 * onNewLocation only runs while the activity is in the foreground.
 */
public class SearchListActivity extends CGListActivity implements LocationListenerHelper.IMyLocationListener {

    /**
     * When true, onStart shows the location filter panel instead of searching; onNewIntent writes
     * it back to false on the stored intent.
     */
    public static final String INTENT_SHOW_LOCATION_FILTER_VIEW = "show_location_filter_view";
    /**
     * Key for the list position passed to detail screens and read back from their result, so the
     * same adapter item can be updated.
     */
    private static final String INTENT_POI_LIST_POSITION = "POI_LIST_POSITION";
    public static final String INTENT_SEARCH_MODE = "search_mode";

    /**
     * Mode values stored in mSearchMode; SearchListHelper uses them to decide which result groups
     * loadListAdapter merges. NONE is also the default when the intent has no mode extra.
     */
    public static final short SEARCH_MODE_NONE = 0;
    public static final short SEARCH_MODE_TRANSIT = 1;
    public static final short SEARCH_MODE_SAVES = 2;

    /**
     * Read from the intent in onCreate; clearSearchMode resets it and the intent extra together.
     */
    private short mSearchMode;

    /**
     * Request codes for startActivityForResult; onActivityResult switches on them.
     * RESULT_SEARCH_FILTER falls to the default branch.
     */
    private static final int RESULT_SHOW_POI_DETAILS = 1001;
    private static final int RESULT_SHOW_TOUR_DETAILS = 1002;
    private static final int RESULT_SEARCH_FILTER = 2;
    private static final int RESULT_INSTANT_SEARCH = 3;

    /**
     * Minimum distance between mInitialLocation and a new fix before onNewLocation starts a new
     * search.
     */
    private static final float DISTANCE_LIST_REFRESH = 300f; // meters

    private LinearLayout mNoResultLayout;
    private ViewGroup mNoResultLayoutSaves;
    private ViewGroup mLoadingSpinner;
    /**
     * Created when the activity is built on the main thread, so posts from SearchAsync run on the
     * UI thread where views may be changed.
     */
    private final Handler mHandler = new Handler();

    private SearchListItemAdapter mSearchAdapter;

    private SearchFilterView mSearchFilterView;
    private EditText mSearchEditText;
    private Button mFilterButton;
    private RelativeLayout mLocationFilterViewLayout;
    private LocationFilterView mLocationFilterView;

    /**
     * Shared search state: either the instance carried over a configuration change or the one from
     * SearchContextHelper.getInstance.
     */
    private SearchContextHelper mSearchContext;
    private Location mInitialLocation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.search_list);

        // Returns whatever onRetainNonConfigurationInstance handed over before a configuration
        // change, and null on a fresh start.
        mSearchContext = (SearchContextHelper) getLastNonConfigurationInstance();
        if (mSearchContext == null) {
            mSearchContext = SearchContextHelper.getInstance();
        }

        mSearchMode = getIntent().getShortExtra(INTENT_SEARCH_MODE, SEARCH_MODE_NONE);

        // Starting point for the movement check in onNewLocation. If this is null, the first fix
        // received in onNewLocation becomes the starting point.
        mInitialLocation = mAppContext.mLocationListener.getLastKnownLocation();

        // Must run before onStart, which uses the layouts and views assigned in initView.
        initView();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks the context's view data for refresh before it is handed to the recreated activity.
        mSearchContext.refreshViewData(true);
        return mSearchContext;
    }

    @Override
    protected String getAnalyticsString() {
        return GoogleAnalyticsHelper.getSearchFilterString();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The panel is inflated once and kept in mLocationFilterView; later starts only make its
        // container visible again.
        if (getIntent().getBooleanExtra(INTENT_SHOW_LOCATION_FILTER_VIEW, false)) {
            mLocationFilterViewLayout.setVisibility(View.VISIBLE);
            if (mLocationFilterView == null) {
                mLocationFilterView = (LocationFilterView) getLayoutInflater().inflate(R.layout.location_filter, null);
                mLocationFilterView.initView(this);
                mLocationFilterViewLayout.addView(mLocationFilterView, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            }
        } else {
            // Runs on every start, so returning from the filter screen also re-runs the
            // search-or-refresh decision.
            showSearchListContent();

            SearchListHelper.showMetroStaticMapButtonIfEnabled(this, mSearchMode);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        //start listen to location
        mAppContext.mLocationListener.startListeningLocation(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        //stop listening to location
        mAppContext.mLocationListener.stopListeningLocation();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A new intent that does not ask for the panel closes it, if open, and loads the list.
        if (!intent.getBooleanExtra(INTENT_SHOW_LOCATION_FILTER_VIEW, false)) {
            hideLocationFilterViewAndShowListContent();
        }

        // getIntent still returns the original intent here, so clearing its flag keeps the next
        // onStart from reopening the panel.
        getIntent().putExtra(INTENT_SHOW_LOCATION_FILTER_VIEW, false);
    }

    private void showSearchListContent() {
        searchAndRefreshList();
        showMapDiscoveryPopup();
    }

    /**
     * A pending new search clears the old rows and runs in the background; otherwise the list is
     * rebuilt at once from cached results.
     */
    private void searchAndRefreshList() {
        if (mSearchContext.mNeedNewSearch) {
            if (mSearchAdapter != null) {
                mSearchAdapter.clear();
            }
            new SearchAsync().start();
        } else {
            refreshList();
        }
    }

    /**
     * Saves mode has its own empty layout. In the other modes the wording depends on whether the
     * filter carries latitude bounds, which marks a map-area search rather than a search near the
     * user.
     */
    private void showNoResultFound() {
        if (mSearchMode == SEARCH_MODE_SAVES) {
            mNoResultLayoutSaves.setVisibility(View.VISIBLE);
        } else {
            mNoResultLayout.setVisibility(View.VISIBLE);

            TextView noResultText1 = (TextView) mNoResultLayout.findViewById(R.id.noResultText1);
            TextView noResultText2 = (TextView) mNoResultLayout.findViewById(R.id.noResultText2);

            if (mSearchContext.mSearchFilter.isSetMaxLat() || mSearchContext.mSearchFilter.isSetMinLat()) {
                noResultText1.setText(R.string.no_result_found_map_area_msg1);
                noResultText2.setText(R.string.no_result_found_map_area_msg2);
            } else {
                noResultText1.setText(R.string.no_result_found_near_msg1);
                noResultText2.setText(R.string.no_result_found_near_msg2);
            }
        }
    }

    /**
     * Both empty layouts are hidden first, so refreshList can choose which one to show, if any.
     */
    private void hideNoResultLayouts() {
        mNoResultLayout.setVisibility(View.GONE);
        mNoResultLayoutSaves.setVisibility(View.GONE);
    }

    /**
     * Posted to the UI thread when a search ends, whether it succeeded or threw, so the spinner is
     * always hidden. Exceptions are only printed.
     */
    private class OnSearchAsyncFinished implements Runnable {
        @Override
        public void run() {
            try {
                refreshList();
                mLoadingSpinner.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The constructor runs on the caller's thread, the UI thread, so the spinner becomes visible
     * before start; run then does the searches off the UI thread.
     */
    private class SearchAsync extends Thread {
        public SearchAsync() {
            try {
                mLoadingSpinner.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            super.run();

            try {
                // Utilities is a bit mask. The transit search runs only when every bit of the
                // TRANSIT value is set; other bits set alongside it do not change the test.
                int utilities = mSearchContext.mSearchFilter.getSearchEntityTypeUtilities();
                if ((utilities & SearchEntityType.TRANSIT.getValue()) == SearchEntityType.TRANSIT.getValue()) {
                    Double[] boundingBox = null;

                    // The box is built only when a maximum latitude is set, and the other three
                    // bounds are then read without a check. Order is max lat, max lon, min lat,
                    // min lon; with no bounds, null is passed.
                    if (mSearchContext.mSearchFilter.isSetMaxLat()) {
                        boundingBox = new Double[4];
                        boundingBox[2] = mSearchContext.mSearchFilter.getMinLat();
                        boundingBox[0] = mSearchContext.mSearchFilter.getMaxLat();
                        boundingBox[3] = mSearchContext.mSearchFilter.getMinLon();
                        boundingBox[1] = mSearchContext.mSearchFilter.getMaxLon();
                    }

                    mSearchContext.searchTransit(true, 100, boundingBox);
                }
                // The places search runs on every pass, after the transit search when there is
                // one.
                mSearchContext.searchPlaces();

                // Reached only if both searches completed without throwing. If they throw, the
                // catch below posts the same callback so the spinner is hidden.
                mHandler.post(new OnSearchAsyncFinished());
            } catch (Exception e) {
                e.printStackTrace();
                mHandler.post(new OnSearchAsyncFinished());
            }
        }
    }

    /**
     * Rebuilds the adapter from the context's current results. The empty message is shown when
     * there is no adapter, or when the list is empty and mIsSearching is false, so an empty list
     * shows no message while a search is still running.
     */
    private void refreshList() {
        mSearchFilterView.updateFilterBarContent(false, mSearchMode);

        loadListAdapter();

        hideNoResultLayouts();

        if (mSearchAdapter == null || ((mSearchAdapter.getCount() == 0) && !mSearchContext.mIsSearching)) {
            showNoResultFound();
        }

        // Mirrors the filter text in the header field, which only displays it; tapping the field
        // opens InstantSearchActivity.
        mSearchEditText.setText(mSearchContext.mSearchFilter.getText());
    }

    private void initView() {
        HeaderActionBarView header = (HeaderActionBarView) findViewById(R.id.header);

        header.showHomeButton(this);

        ///////////////////////////////
        // Right button: Map
        Button mapButton = header.getRightButton();
        header.showRightButton();
        mapButton.setText(getString(R.string.map));
        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(SearchListActivity.this, SearchMapActivity.class);
                // Must run before clearSearchMode, because it tests mSearchMode for transit mode
                // and clearSearchMode resets it to NONE.
                resetMapToEntireCityIfInTransitMode(myIntent);

                clearSearchMode();

                hideMapDiscoveryPopup();

                myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(myIntent);
                overridePendingTransition(0, 0);
                // Storing 3 stops the discovery pop-up, since showMapDiscoveryPopup shows it only
                // when the count is 2.
                PreferenceHelper.set(LIST_VIEW_VIEWS_COUNT, 3);
                PreferenceHelper.set(MAP_VIEW_VIEWS_COUNT, 1);

                AnalyticsHelper.trackEvent(SearchListActivity.this, "Map", "", "", 0);
            }
        });

        ///////////////////////////////
        // Center button: Search
        mSearchEditText = header.getEditText();
        mSearchEditText.setVisibility(View.VISIBLE);
        // Not focusable, so a tap runs the click listener rather than opening the keyboard.
        mSearchEditText.setFocusable(false);
        mSearchEditText.setHint(getString(R.string.search));
        mSearchEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMapDiscoveryPopup();
                Intent myIntent = new Intent(SearchListActivity.this, InstantSearchActivity.class);
                myIntent.putExtra("activity_started_by_search", true);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // Handled in the RESULT_INSTANT_SEARCH branch of onActivityResult.
                startActivityForResult(myIntent, RESULT_INSTANT_SEARCH);
            }
        });

        ///////////////////////////////
        mSearchFilterView = (SearchFilterView) findViewById(R.id.searchfilterLayout);

        ///////////////////////////////
        // Left button: Filter
        mFilterButton = header.getLeftButton();
        header.showLeftButton();

        mFilterButton.setText(getString(R.string.filter));
        mFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMapDiscoveryPopup();

                Intent myIntent = new Intent(SearchListActivity.this, SearchFilterActivity.class);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // The filter result has no branch of its own; when this activity returns to the
                // foreground, onStart runs the search-or-refresh step.
                startActivityForResult(myIntent, RESULT_SEARCH_FILTER);

                AnalyticsHelper.trackEvent(SearchListActivity.this, "Filter", "", "", 0);
            }
        });

        ///////////////////////////////
        mNoResultLayout = (LinearLayout) findViewById(R.id.noResultLayout);
        mNoResultLayoutSaves = (ViewGroup) findViewById(R.id.noResultLayoutSaves);
        mLoadingSpinner = (ViewGroup) findViewById(R.id.loading);

        mLocationFilterViewLayout = (RelativeLayout) findViewById(R.id.locationFilterView);
        // Hidden by default; onStart makes it visible when the intent asks for it.
        mLocationFilterViewLayout.setVisibility(View.GONE);

        // Adds the footer before loadListAdapter sets the adapter; older ListView versions accept
        // footer views only before setAdapter.
        showFooter();
    }

    /**
     * Clears the field and the intent extra together, so later reads of the extra through
     * getIntent also see NONE.
     */
    private void clearSearchMode() {
        mSearchMode = SEARCH_MODE_NONE;
        getIntent().putExtra(INTENT_SEARCH_MODE, SEARCH_MODE_NONE);
    }

    private void resetMapToEntireCityIfInTransitMode(Intent myIntent) {
        // reset map view to entire city bounds in case the user was on transit mode
        if (mSearchMode == SEARCH_MODE_TRANSIT) {
            // Transit mode narrows the map, so these extras ask SearchMapActivity to show the
            // whole city instead.
            myIntent.putExtra(SearchMapActivity.INTENT_CENTER_MAP_ON_CITY, true);
            myIntent.putExtra(SearchMapActivity.INTENT_IS_USED_AS_CITY_MAP_CITY, true);

            // Set on the shared context so the map screen can tell that it should reload.
            mSearchContext.mMapViewNeedToBeRefreshed = true;
        }
    }

    private void showFooter() {
        // Skipped for the THIRDPARTY market. Otherwise the footer opens the publisher page and
        // shows a toast if starting the activity throws, for example when no app can open the
        // link.
        if (!"THIRDPARTY".equals(mAppContext.mMarket)) {
            ViewGroup footerLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.search_list_footer, null);
            TextView footerText = (TextView) footerLayout.findViewById(R.id.footerText);
            footerText.setText(getString(R.string.looking_for_travel_advice_outside) + " " + getString(R.string.app_name) + "?");
            footerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(MarketHelper.getPublisherLink()));
                        // NO_HISTORY keeps the opened store page off the back stack once the user
                        // leaves it.
                        myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        startActivity(myIntent);
                    } catch (Exception e) {
                        Toast.makeText(
                                SearchListActivity.this,
                                SearchListActivity.this.getString(R.string.no_app_can_perform_this_action),
                                Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                }
            });

            getListView().addFooterView(footerLayout);
        }
    }

    /**
     * Preference key for the list-view counter that drives the pop-up: null, then 1, 2 and 3. Once
     * 3 is stored the pop-up stays hidden.
     */
    private static final String LIST_VIEW_VIEWS_COUNT = "LIST_VIEW_VIEWS_COUNT";
    private static final String MAP_VIEW_VIEWS_COUNT = "MAP_VIEW_VIEWS_COUNT";
    private TextView mMapDiscoveryPopupText;

    private void showMapDiscoveryPopup() {
        // The starting value is overwritten at once by the stored preference.
        Integer count = 1;
        count = (Integer) PreferenceHelper.get(LIST_VIEW_VIEWS_COUNT);
        // Trace: the first showing stores 1 and shows no pop-up; the second raises 1 to 2 and
        // shows it; the pop-up then stores 3, so any later showing keeps it hidden.
        if (count == null) {
            count = 1;
            PreferenceHelper.set(LIST_VIEW_VIEWS_COUNT, count);
        } else if (count == 1) {
            count++;
            PreferenceHelper.set(LIST_VIEW_VIEWS_COUNT, count);
        }

        mMapDiscoveryPopupText = (TextView) findViewById(R.id.mapDiscoveryCallout);
        mMapDiscoveryPopupText.bringToFront();

        // the pop-up is shown once, on the second list view
        if (count == 2) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mMapDiscoveryPopupText.getLayoutParams();
            // Puts the callout under the header bar before it becomes visible.
            params.addRule(RelativeLayout.BELOW, R.id.header);
            mMapDiscoveryPopupText.setVisibility(View.VISIBLE);
            count++;
            PreferenceHelper.set(LIST_VIEW_VIEWS_COUNT, count);

            mMapDiscoveryPopupText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideMapDiscoveryPopup();
                }
            });
        } else {
            mMapDiscoveryPopupText.setVisibility(View.GONE);
        }
    }

    /**
     * Works only while the callout is on screen. The fade-out starts and the view is set GONE
     * right after, and storing 3 keeps it from appearing again.
     */
    private void hideMapDiscoveryPopup() {
        try {
            if ((mMapDiscoveryPopupText != null) && mMapDiscoveryPopupText.isShown()) {
                TAAnimationUtil.fadeout(mMapDiscoveryPopupText, 500);
                mMapDiscoveryPopupText.setVisibility(View.GONE);
                PreferenceHelper.set(LIST_VIEW_VIEWS_COUNT, 3);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses the detail screen by entity type. Custom points of interest are opened by their
     * local id, server points of interest by their server id, and any other type is cast to MTour.
     * Each screen gets the row position so its result can be matched to the same row.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        try {
            hideMapDiscoveryPopup();

            ISortableModelObject object = mSearchAdapter.getItem(position);
            if (object.getSearchEntityType() == 131072L) { // custom (locally created) point of interest
                MPointOfInterest poi = (MPointOfInterest) object;

                Intent myIntent = new Intent(this, CustomPOIDetailActivity.class);
                myIntent.putExtra("poi_id", poi.pointOfInterestId);
                myIntent.putExtra(INTENT_POI_LIST_POSITION, position);
                startActivityForResult(myIntent, RESULT_SHOW_POI_DETAILS);
            } else if (object.getSearchEntityType() == SearchEntityType.POI.getValue()) {
                MPointOfInterest poi = (MPointOfInterest) object;

                Intent myIntent = new Intent(this, POIDetailActivity.class);
                myIntent.putExtra("poi_id", poi.pointOfInterestServerId);
                myIntent.putExtra(INTENT_POI_LIST_POSITION, position);
                startActivityForResult(myIntent, RESULT_SHOW_POI_DETAILS);
            } else {
                // Any type other than the two point-of-interest kinds is treated as a tour; a
                // failed cast is caught below and only printed.
                MTour tour = (MTour) object;

                Intent myIntent = new Intent(this, TourMapActivity.class);
                myIntent.putExtra("tour_id", tour.tourId);
                myIntent.putExtra(INTENT_POI_LIST_POSITION, position);
                startActivityForResult(myIntent, RESULT_SHOW_TOUR_DETAILS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Same as searchAndRefreshList, except that a new search also clears the search mode,
            // so the merged list no longer follows a transit or saves mode.
            case RESULT_INSTANT_SEARCH:
                if (mSearchContext.mNeedNewSearch) {
                    if (mSearchAdapter != null) {
                        mSearchAdapter.clear();
                    }

                    clearSearchMode();
                    new SearchAsync().start();
                } else {
                    refreshList();
                }
                break;
            case RESULT_SHOW_POI_DETAILS:
                try {
                    // On RESULT_OK only the opened row is updated, with its bookmark flag and
                    // recent check-in. Any other result starts a background places and saves
                    // search and refreshes at once from the cached results.
                    if (resultCode == RESULT_OK) {
                        int position = data.getExtras().getInt(INTENT_POI_LIST_POSITION);

                        MPointOfInterest mPoi = (MPointOfInterest) mSearchAdapter.getItem(position);

                        mPoi.mIsBookmarked = data.getExtras().getBoolean("bookmark_flag", false);
                        mPoi.fetchRecentCheckIn();

                        mSearchAdapter.notifyDataSetChanged();
                    } else {
                        mSearchContext.searchPlacesAndSavesAsync(null);
                        refreshList();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case RESULT_SHOW_TOUR_DETAILS:
                // Tours are updated only on RESULT_OK; any other result leaves the list as it is.
                if (resultCode == RESULT_OK) {
                    try {
                        int position = data.getExtras().getInt(INTENT_POI_LIST_POSITION);

                        MTour tour = (MTour) mSearchAdapter.getItem(position);

                        tour.mIsBookmarked = data.getExtras().getBoolean("bookmark_flag", false);

                        mSearchAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                break;

            default:
                break;
        }
    }

    /**
     * The first fix becomes the reference point if onCreate had none. A new search needs an
     * adapter, a fix inside the city, accuracy above 0 and below 100 meters, and more than 300
     * meters of movement. Example: reference A, fix 250 meters away with accuracy 30, so no
     * search; fix 320 meters away, so the filter moves there, a search runs and that fix becomes
     * the new reference.
     */
    @Override
    public void onNewLocation(Location location) {
        try {
            if (mInitialLocation == null) {
                mInitialLocation = location;
            }
            if (mSearchAdapter != null) {
                if (CityLocationHelper.isLocationInCity(location) &&
                        (mInitialLocation != null) &&
                        ((location.getAccuracy() > 0) && (location.getAccuracy() < 100)) &&
                        DistanceHelper.getDistanceBetween(location.getLatitude(), location.getLongitude(),
                                mInitialLocation.getLatitude(), mInitialLocation.getLongitude()) > DISTANCE_LIST_REFRESH) {
                    mSearchContext.mSearchFilter.setLat(location.getLatitude());
                    mSearchContext.mSearchFilter.setLon(location.getLongitude());
                    mSearchContext.doNewSearch(true);
                    mSearchContext.refreshViewData(true);
                    searchAndRefreshList();
                    // Moving the reference to this fix means the next search needs another 300
                    // meters from here, not from the first position.
                    mInitialLocation = location;
                }
                // The adapter gets every fix, including those that do not start a search.
                mSearchAdapter.onNewLocation(location);
            }
            // The filter panel is told of the fix only after onStart has created it.
            if (mLocationFilterView != null) {
                mLocationFilterView.onNewLocation(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Places are always included. Metro mode adds transit stations only; other modes may add saves
     * and check-ins, and the merged list is sorted by the filter only when check-ins are added.
     */
    private void loadListAdapter() {
        List<ISortableModelObject> searchResult = new ArrayList<ISortableModelObject>();
        searchResult.addAll(mSearchContext.mPlaceResult);

        if (SearchListHelper.isMetroStationsNeedToBeShown(mSearchMode)) {
            searchResult.addAll(mSearchContext.mTransitResult);
        } else {
            if (SearchListHelper.isSavesNeedToBeShown(mSearchMode)) {
                searchResult.addAll(mSearchContext.mSavedResult);
            }
            if (SearchListHelper.isCheckInsNeedToBeShown(mSearchMode)) {
                searchResult.addAll(mSearchContext.mCheckInResult);

                searchResult = SearchContextHelper.sortAccordingToSearchFilter(searchResult, mSearchContext.mSearchFilter);
            }
        }

        // The adapter is created and attached once; later calls hand the new list to update.
        if (mSearchAdapter == null) {
            mSearchAdapter = new SearchListItemAdapter(getApplicationContext(), 0, searchResult, getListView());
            mSearchAdapter.setParentActivity(this);
            setListAdapter(mSearchAdapter);
        } else {
            mSearchAdapter.update(searchResult);
        }
    }

    /**
     * Acts only while the panel is visible; it slides the panel out, hides it and loads the list.
     */
    private void hideLocationFilterViewAndShowListContent() {
        if (mLocationFilterViewLayout.getVisibility() == View.VISIBLE) {
            TAAnimationUtil.pushBottomOut(mLocationFilterViewLayout, 200);
            mLocationFilterViewLayout.setVisibility(View.GONE);

            showSearchListContent();
        }
    }

    @Override
    public void onBackPressed() {
        // The default back handling finishes the activity; when the panel is visible, the exit
        // animation is replaced with a push-bottom-out slide.
        super.onBackPressed();

        if (mLocationFilterViewLayout.getVisibility() == View.VISIBLE) {
            overridePendingTransition(R.anim.no_anim, R.anim.push_bottom_out);
        }
    }
}
