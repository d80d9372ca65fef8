/*
 * Shows search results on a map screen built on OverlayMapBaseActivity. The place, saved, transit
 * and check-in data come from the shared SearchContextHelper instance. onCreate merges the utility
 * entity types stored in preferences into the search filter, and onDestroy writes them back. Each
 * start rebuilds the marker list from the context's result lists and refreshes the map; when the
 * window gains focus, any pending search runs and the camera moves once. The overlay popup reports
 * back through onMapOverlayOKButtonClick, which compares the POI selection with a snapshot taken
 * when the popup was opened.
 */
package com.fendario.android.lib.cityguide.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.helpers.AnalyticsHelper;
import com.fendario.android.lib.cityguide.helpers.CityLocationHelper;
import com.fendario.android.lib.cityguide.helpers.MapOverlayPopupHelper;
import com.fendario.android.lib.cityguide.helpers.SearchContextHelper;
import com.fendario.android.lib.cityguide.views.HeaderActionBarView;
import com.fendario.android.lib.cityguide.views.SearchFilterView;
import com.fendario.android.lib.common.helpers.PreferenceHelper;
import com.fendario.android.lib.common.services.thrift.gen.SearchEntityType;
import com.fendario.android.lib.common.services.thrift.gen.SortType;
import com.fendario.android.lib.common.utils.PolygonUtils;
import com.fendario.android.lib.common.utils.TAAnimationUtil;

/**
 * Implements IMapOverlayController so MapOverlayPopupHelper.showPopup(this) can report the popup's
 * result back through onMapOverlayOKButtonClick.
 */
public class SearchMapActivity extends OverlayMapBaseActivity implements MapOverlayPopupHelper.IMapOverlayController {

    /**
     * Intent extra key read once in onCreate into mIsUsedHasCityMap; it defaults to false when
     * absent.
     */
    public static String INTENT_IS_USED_AS_CITY_MAP_CITY = "INTENT_IS_USED_AS_CITY_MAP_CITY";
    /**
     * Intent extra key checked in onWindowFocusChanged; it is reset to false on the activity's own
     * intent after the first city centering.
     */
    public static String INTENT_CENTER_MAP_ON_CITY = "INTENT_CENTER_MAP_ON_CITY";

    private Button mHeaderRightButton;
    private Button mRedoSearchButton;
    private LinearLayout mRedoSearchButtonLayout;
    private TextView mMapOverlayTooltipText;

    /**
     * Snapshot of the POI-selected entity type bits, taken when the overlay controller is tapped
     * and compared after the popup closes to decide whether type-specific filters must be reset.
     */
    private long mSearchEntityTypePOISelected;
    /**
     * One-shot flag: onStart sets it when the context asks for a map refresh, and the next window
     * focus gain consumes and clears it.
     */
    private boolean mCenterAndZoomOnAllMapItems = false;
    private boolean mIsUsedHasCityMap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The filter update and the enable flags below run before super.onCreate, so they are
        // already in place when the base class's onCreate runs.
        mSearchContext = SearchContextHelper.getInstance();
        // Restore the utility entity types that were selected when the map was last closed.
        Integer previousMapStateForUtilities = (Integer) PreferenceHelper.get("PREVIOUS_MAP_STATE_FOR_UTILITIES");
        // Null means nothing was stored yet and zero adds no bits, so both skip the merge; the OR
        // only adds bits, e.g. filter 0b0101 with stored 0b0010 becomes 0b0111.
        if (previousMapStateForUtilities != null && previousMapStateForUtilities.intValue() != 0) {
            mSearchContext.mSearchFilter.setSearchEntityType(mSearchContext.mSearchFilter.getSearchEntityType()
                    | previousMapStateForUtilities.intValue());
        }
        setEnableSavedPlace(isSavedPlacesEnabled());
        setEnableCheckInPlace(isCheckInPlacesEnabled());

        super.onCreate(savedInstanceState);

        // Read after super.onCreate because it is only needed by the focus-time centering logic.
        mIsUsedHasCityMap = getIntent().getBooleanExtra(INTENT_IS_USED_AS_CITY_MAP_CITY, false);
        initHeaderView();
        initMyOverlayControllerButton();
        mRedoSearchButton = (Button) findViewById(R.id.redoSearchButton);
        mRedoSearchButtonLayout = (LinearLayout) findViewById(R.id.redoSearchButtonLayout);
        showOverlayTooltipIfNeeded();

        // POI markers are only switched on here; a count of zero leaves the POI setting untouched
        // in this method.
        if (mSearchContext.mSearchFilter.getPOISelectedCount() > 0) {
            setEnablePOI(true);
        }
        setEnableTransit(isTransitStopsEnabled());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Hidden on every start; refreshMapForPlaces below may show it again through
        // showRedoSearchButtonIfNeeded.
        hideRedoSearchButton();
        showNeighborhoodBoundary();

        // Only sets the flag; clearing happens in onWindowFocusChanged so the camera moves once
        // per refresh request.
        if (mSearchContext.mMapViewNeedToBeRefreshed) {
            mCenterAndZoomOnAllMapItems = true;
        }
        // Markers are rebuilt from the context first, so the focused marker, list adapter and map
        // refresh all work on the current result lists.
        updateMarkerList();
        updateFocuseddMarker();
        loadListAdapter();
        refreshMapForPlaces();

        // Analytics errors are caught and printed so they cannot abort onStart.
        try {
            AnalyticsHelper.trackEvent(this, "MapOverlayPreset",
                AnalyticsHelper.getSearchEntitiesInOverlay(mSearchContext.mSearchFilter), "", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // Remember the selected utility entity types for the next time the map is opened.
        PreferenceHelper.set("PREVIOUS_MAP_STATE_FOR_UTILITIES", mSearchContext.mSearchFilter.getSearchEntityTypeUtilities());
        super.onDestroy();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // On a configuration change the search context is told to search anew before the base
        // class's retained instance is returned.
        mSearchContext.doNewSearch(true);
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Rebuilds mMarkers from scratch: place results always, saved and transit results only when
     * their layers are enabled; check-in results are not added here and duplicates across lists
     * are kept.
     */
    private void updateMarkerList() {
        mMarkers.clear();
        mMarkers.addAll(mSearchContext.mPlaceResult);

        if (isSavedPlacesEnabled()) {
            mMarkers.addAll(mSearchContext.mSavedResult);
        }
        if (isTransitStopsEnabled()) {
            mMarkers.addAll(mSearchContext.mTransitResult);
        }
    }

    private void showNeighborhoodBoundary() {
        try {
            // Old polygons are removed first so a previous neighbourhood outline never stays
            // drawn; a new one is added only for a non-null neighbourhood with at least one point.
            mMapView.removePolygons();
            if (mSearchContext.mSearchFilter.mNeighbourhood != null && mSearchContext.mSearchFilter.mNeighbourhood.polygonPoints.size() > 0) {
                mMapView.addPolygon(mSearchContext.mSearchFilter.mNeighbourhood);
            } else {
                hideRedoSearchButton();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void hideRedoSearchButton() {
        mRedoSearchButtonLayout.setVisibility(View.GONE);
    }

    /**
     * The button slides in only when a neighbourhood is set, the button is not yet visible, the
     * map center lies outside the neighbourhood polygon and there is at most one place result,
     * e.g. the user pans away from a neighbourhood that returned nothing.
     */
    private void showRedoSearchButtonIfNeeded() {
        if (mSearchContext.mSearchFilter.mNeighbourhood != null) {
            try {
                boolean centerScreenInsideNeighborhood = PolygonUtils.isPointInsidePolygon(mSearchContext.mSearchFilter.mNeighbourhood.polygonPoints, mMapView.getCenter());
                if (mRedoSearchButtonLayout.getVisibility() != View.VISIBLE && !centerScreenInsideNeighborhood && mSearchContext.mPlaceResult.size() <= 1) {
                    TAAnimationUtil.slideUp(mRedoSearchButtonLayout, 300);
                    mRedoSearchButtonLayout.setVisibility(View.VISIBLE);
                    mRedoSearchButton.getBackground().setAlpha(255);
                    // Tapping drops the neighbourhood, resets sorting to ranking, erases the
                    // outline and searches again for the visible map; a new listener replaces the
                    // old one each time the button appears.
                    mRedoSearchButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            hideRedoSearchButton();
                            mSearchContext.mSearchFilter.mNeighbourhood = null;
                            mSearchContext.mSearchFilter.sortDescriptor.type = SortType.RANKING;
                            mMapView.removePolygons();
                            searchPlacesAsync(true);
                        }
                    });
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void initHeaderView() {
        HeaderActionBarView header = (HeaderActionBarView) findViewById(R.id.header);
        // home button
        header.showHomeButton(this);

        // right button
        mHeaderRightButton = header.getRightButton();
        header.showRightButton();
        mHeaderRightButton.setText(getString(R.string.header_list));
        mHeaderRightButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                headerListButtonClicked();
            }
        });

        // left button
        Button filterButton = header.getLeftButton();
        header.showLeftButton();
        filterButton.setText(getString(R.string.filter));
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SearchMapActivity.this, SearchFilterActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // RESULT_SEARCH_FILTER is the filter screen. Only RESULT_INSTANT_SEARCH is handled
                // in onActivityResult.
                startActivityForResult(intent, RESULT_SEARCH_FILTER);
                AnalyticsHelper.trackEvent(SearchMapActivity.this, "Filter", "", "", 0);
            }
        });

        // map overlay button
        mMapToolbarView.setOverlayControllerButtonVisibility(true);

        // search box
        mSearchEditText = header.getEditText();
        mSearchEditText.setVisibility(View.VISIBLE);
        // Not focusable, so a tap opens InstantSearchActivity through the click listener instead
        // of bringing up a keyboard here.
        mSearchEditText.setFocusable(false);
        mSearchEditText.setHint(getString(R.string.search));
        mSearchEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SearchMapActivity.this, InstantSearchActivity.class);
                // Tells the instant search screen that it was opened from the map.
                intent.putExtra("activity_started_by_map", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivityForResult(intent, RESULT_INSTANT_SEARCH);
            }
        });

        mSearchFilterView = (SearchFilterView) findViewById(R.id.searchfilterLayout);
    }

    private void headerListButtonClicked() {
        // The check-in list opens only when the filter holds utility types alone, includes the
        // entity type bit 65536L and there is at least one check-in result; every other case opens
        // the search list.
        if (mSearchContext.mSearchFilter.isSearchEntityTypeContainsOnlyUtilities()
                && mSearchContext.mSearchFilter.isSearchEntityTypeContains(65536L)
                && mSearchContext.mCheckInResult.size() > 0) {
            Intent intent = new Intent(this, CheckInListActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            // A zero transition pair, together with FLAG_ACTIVITY_NO_ANIMATION, switches screens
            // without animation.
            overridePendingTransition(0, 0);
        } else {
            Intent intent = new Intent(this, SearchListActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            overridePendingTransition(0, 0);
            AnalyticsHelper.trackEvent(this, "List", "", "", 0);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        if (hasFocus) {

            // While INTENT_CENTER_MAP_ON_CITY is still true, the pending search runs with false;
            // otherwise it runs with true.
            if (mSearchContext.mNeedNewSearch) {
                if (getIntent().getBooleanExtra(INTENT_CENTER_MAP_ON_CITY, false)) {
                    searchPlacesAsync(false);
                } else {
                    searchPlacesAsync(true);
                }
            }

            // City centering needs the one-shot flag, city-map mode and the center-on-city extra;
            // centering goes to the user's location when it is inside the city and to the whole
            // city otherwise.
            if (mCenterAndZoomOnAllMapItems && mIsUsedHasCityMap && getIntent().getBooleanExtra(INTENT_CENTER_MAP_ON_CITY, false)) {
                if (CityLocationHelper.isUserLocationInCity()) {
                    setCenterAndZoonOnUserLocation();
                } else {
                    setCenterAndZoonOnEntireCity();
                }
                // Clearing the extra makes city centering happen once per intent, and later
                // pending searches then take the searchPlacesAsync(true) branch.
                getIntent().putExtra(INTENT_CENTER_MAP_ON_CITY, false);

            } else if (mCenterAndZoomOnAllMapItems) {
                // Outside city mode, a pending refresh zooms to fit all overlays instead.
                centerAndZoomOnOverlays(true);
            }

            mCenterAndZoomOnAllMapItems = false;
        }

        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful instant search redraws the neighbourhood and re-evaluates POI markers,
        // since its filter and text may have changed.
        if (requestCode == RESULT_INSTANT_SEARCH && resultCode == RESULT_OK) {
            showNeighborhoodBoundary();
            enablePOIMarkerIfPossible();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Every place refresh, including the one in onStart, re-checks whether the redo-search button
     * should appear.
     */
    @Override
    protected void refreshMapForPlaces() {
        super.refreshMapForPlaces();
        showRedoSearchButtonIfNeeded();
    }

    private void showOverlayTooltipIfNeeded() {

        boolean showTooltipToast = false;
        // Any stored value, whatever it is, counts as already shown; only a missing key shows the
        // tooltip.
        Boolean overlayShown = (Boolean) PreferenceHelper.get("OVERLAY_TOOLTIP_SHOWN_ALREADY");

        if (overlayShown != null) {
            showTooltipToast = false;
        } else {
            showTooltipToast = true;
        }

        mMapOverlayTooltipText = (TextView) findViewById(R.id.overlayTooltip);
        mMapOverlayTooltipText.bringToFront();

        if (showTooltipToast) {
            mMapOverlayTooltipText.setVisibility(View.VISIBLE);
            mMapOverlayTooltipText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    hideOverlayTooltipPopup();
                }
            });
            // The flag is stored as soon as the tooltip is displayed, so it appears on the first
            // map open only, even if the user never taps it.
            overlayShown = true;
            PreferenceHelper.set("OVERLAY_TOOLTIP_SHOWN_ALREADY", overlayShown);
        } else {
            mMapOverlayTooltipText.setVisibility(View.GONE);
        }
    }

    private void hideOverlayTooltipPopup() {
        mMapOverlayTooltipText.setVisibility(View.GONE);
    }

    private boolean isPanningPOIEnable() {
        // POIs can be shown while panning only when the filter's search text is null or empty.
        return mSearchContext.mSearchFilter.text == null || mSearchContext.mSearchFilter.text.length() == 0;
    }

    /**
     * Returns true only when at least one POI type is selected and there is no search text, e.g.
     * two POI types with the text "museum" yields false; the result is applied through
     * setEnablePOI and returned to the caller.
     */
    private boolean enablePOIMarkerIfPossible() {
        boolean enableFlag = false;
        if (mSearchContext.mSearchFilter.getPOISelectedCount() == 0) {
            enableFlag = false;
        } else if (isPanningPOIEnable()) {
            enableFlag = true;
        } else {
            enableFlag = false;
        }

        setEnablePOI(enableFlag);
        return enableFlag;
    }

    @Override
    public void onMapOverlayOKButtonClick(boolean contentHasChanged) {
        // When nothing changed, all map updates are skipped, but analytics and hiding the tooltip
        // below still run.
        if (contentHasChanged) {
            mMarkerSelected = null;
            boolean isPOIEnable = enablePOIMarkerIfPossible();
            setEnableTransit(isTransitStopsEnabled());
            setEnableSavedPlace(isSavedPlacesEnabled());
            setEnableCheckInPlace(isCheckInPlacesEnabled());
            mMapView.removeMarkers();

            // Results of disabled layers are cleared so the refresh and marker rebuild below
            // cannot bring them back.
            if (!isSavedPlacesEnabled()) {
                mSearchContext.mSavedResult.clear();
            }
            if (!isTransitStopsEnabled()) {
                mSearchContext.mTransitResult.clear();
            }
            if (mSearchContext.mSearchFilter.getPOISelectedCount() == 0) {
                mSearchContext.mPlaceResult.clear();
            }
            // Clear filters if the POI selection changed.
            long searchEntityTypeAfterChange = mSearchContext.mSearchFilter.getSearchEntityTypePOISelected();
            // A changed POI selection resets hotel class and prices to zero and empties every
            // type-specific category list, so filters for types that are no longer selected do not
            // carry over.
            if (searchEntityTypeAfterChange != mSearchEntityTypePOISelected) {
                mSearchContext.mSearchFilter.locationFilter.setHotelClass((short) 0);
                mSearchContext.mSearchFilter.locationFilter.setMinPrice(0.0);
                mSearchContext.mSearchFilter.locationFilter.setMaxPrice(0.0);
                mSearchContext.mSearchFilter.mAttractionCategories.clear();
                mSearchContext.mSearchFilter.mAttractionTypes.clear();
                mSearchContext.mSearchFilter.mHotelAmenities.clear();
                mSearchContext.mSearchFilter.mRestaurantCuisines.clear();
                mSearchContext.mSearchFilter.mRestaurantPriceRangeSelectionList.clear();
            }

            mSearchContext.refreshViewData(true);
            refreshMarkers();
            // POIs are shown here when they are selected but enablePOIMarkerIfPossible refused
            // panning POIs because search text is set.
            if (!isPOIEnable && mSearchContext.mSearchFilter.getPOISelectedCount() > 0) {
                showPOIs();
            }

            // With no entity type selected the filter bar is hidden; with transit alone its
            // content is refreshed.
            if (mSearchContext.mSearchFilter.searchEntityType == SearchEntityType.NONE.getValue()) {
                mSearchFilterView.setVisibility(View.GONE);
            } else if (mSearchContext.mSearchFilter.isSearchEntityTypeContainsOnlyTransit()) {
                updateFilterBarContent();
            }

        }
        // Analytics errors here are swallowed without logging.
        try {
            AnalyticsHelper.trackEvent(this, "MapOverlayPopup",
                AnalyticsHelper.getSearchEntitiesInOverlay(mSearchContext.mSearchFilter), "", 0);
        } catch (Exception e) {
        }

        hideOverlayTooltipPopup();
    }

    @Override
    public void initMyOverlayControllerButton() {
        final ImageView overlayController = (ImageView) findViewById(R.id.overlayController);
        overlayController.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // The snapshot is taken before the popup opens so onMapOverlayOKButtonClick can
                // tell whether the POI selection changed.
                mSearchEntityTypePOISelected = mSearchContext.mSearchFilter.getSearchEntityTypePOISelected();
                MapOverlayPopupHelper.showPopup(SearchMapActivity.this);
            }
        });
    }
}
