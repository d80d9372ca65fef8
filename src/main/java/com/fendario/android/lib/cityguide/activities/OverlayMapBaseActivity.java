/*
 * Map screen base that keeps one ordered list of model objects, mMarkers, in step with the map's
 * markers and with a swipe gallery of callouts. Three things lead to refreshMarkers: panning more
 * than a tenth of the view's width or height from the last refresh point, a zoom change (debounced
 * by 200 ms), or the current-location button. refreshMarkers writes the visible bounds into the
 * shared search filter and starts asynchronous place and transit searches. Each search listener
 * replaces only its own kind of entry in mMarkers, redraws those markers and pushes the list to
 * the gallery adapter. Detail screens opened from the gallery report bookmark changes back through
 * onActivityResult, which updates the selected entry.
 */
package com.fendario.android.lib.cityguide.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;

import com.android.lib.map.osm.GeoPoint;
import com.android.lib.map.osm.controller.IMapMarker;
import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.adapters.MapItemAdapter;
import com.fendario.android.lib.cityguide.helpers.AnalyticsHelper;
import com.fendario.android.lib.cityguide.helpers.DrawableHelper;
import com.fendario.android.lib.cityguide.helpers.GoogleAnalyticsHelper;
import com.fendario.android.lib.cityguide.helpers.SearchContextHelper;
import com.fendario.android.lib.cityguide.models.ISortableModelObject;
import com.fendario.android.lib.cityguide.models.MPointOfInterest;
import com.fendario.android.lib.cityguide.models.MTour;
import com.fendario.android.lib.cityguide.models.MTransitStop;
import com.fendario.android.lib.cityguide.views.SearchFilterView;
import com.fendario.android.lib.cityguide.views.SwipeGalleryView;
import com.fendario.android.lib.common.helpers.DebugHelper;
import com.fendario.android.lib.common.services.thrift.gen.SearchEntityType;
import com.fendario.android.lib.common.services.thrift.gen.SortType;
import com.fendario.android.lib.common.utils.DrawUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class OverlayMapBaseActivity extends MapBaseActivity {
	
	/**
	 * Request code for the transit detail screen; it must differ from the other request codes,
	 * because onActivityResult chooses its case by this value.
	 */
	private static final int RESULT_TRANSIT_DETAIL = 4;

	/**
	 * Receives transit search results and swaps every MTransitStop entry in mMarkers and on the
	 * map for the new stops, leaving place entries untouched.
	 */
	private class TransitSearchListener implements SearchContextHelper.SearchTransitListener {

		public void onPreExcecuteTransit() {
		}

		public void onPostExcecuteTransit(List<ISortableModelObject> transitResult) {
			// Matches are collected first and removed after the loop, because removing from
			// mMarkers inside a for-each over it would throw ConcurrentModificationException.
			List<ISortableModelObject> transitToRemove = new ArrayList<ISortableModelObject>();
			for (final ISortableModelObject _item : mMarkers) {
				if (_item instanceof MTransitStop) {
					transitToRemove.add(_item);
				}
			}
			mMarkers.removeAll(transitToRemove);
			// New stops are appended, so place entries keep the front of the gallery.
			mMarkers.addAll(transitResult);

			// This must run before showMarkersOnMap: it removes every MTransitStop on the map, so
			// running it afterwards would also take away the fresh stops.
			removeTransitFromMap();

			showMarkersOnMap(transitResult);
			loadListAdapter();
		}
	}

	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them, so each value
	 * must stay distinct.
	 */
	protected static final int RESULT_INSTANT_SEARCH = 1;
	protected static final int RESULT_SEARCH_FILTER = 2;
	private static final int RESULT_POI_DETAIL = 3;
	private static final int RESULT_TOUR_DETAIL = 5;

	/**
	 * Backs the gallery: gallery position i is mMarkers.get(i), so every change here has to be
	 * followed by loadListAdapter or an adapter update to keep the two aligned.
	 */
	protected List<ISortableModelObject> mMarkers = new ArrayList<ISortableModelObject>();

	protected MapItemAdapter mMapSearchAdapter;
	protected EditText mSearchEditText;
	protected SearchFilterView mSearchFilterView;
	protected SearchContextHelper mSearchContext;
	protected Handler mHandler;

	/**
	 * The entry whose marker is focused, or null. onActivityResult casts it to the type of the
	 * detail screen that returned.
	 */
	protected ISortableModelObject mMarkerSelected;
	protected SwipeGalleryView mGallery;
	/**
	 * Pending debounced refresh after a zoom change; it is cancelled and replaced on each zoom
	 * change and cancelled in onDestroy.
	 */
	private Timer mOnChangeZoomTimer;

	/**
	 * Set by subclasses through the setEnable methods. They decide which searches refreshMarkers
	 * starts and which result lists are merged into mMarkers.
	 */
	private boolean mIsMetroEnabled = false;
	private boolean mIsBookmarkEnabled = false;
	private boolean mIsPOIEnabled = false;
	private boolean mIsCheckInEnabled = false;

	/**
	 * Map center at the last marker refresh; onMapStopPanning measures how far the map has moved
	 * from here.
	 */
	private GeoPoint mLastRefreshedPOIsMapCenter = null;
	/**
	 * Stays true until the first window focus, so the initial transit request is made only once.
	 */
	private boolean mIsActivityJustCreated = true;

	private ViewGroup mLoading;
	private long mStartLoadingTime;
	/**
	 * Shortest time in milliseconds the loading spinner stays visible, counted from
	 * mStartLoadingTime.
	 */
	private static final int MAP_LOADING_SPINNER_MIN_TIME = 400;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Set before super.onCreate, so the layout already exists when the parent's onCreate runs.
		setContentView(R.layout.map);

		super.onCreate(savedInstanceState);

		mMarkerSelected = null;
		mHandler = new Handler();
		// The gallery must be found before loadListAdapter runs, because the adapter is created
		// with mGallery and attached to it.
		initView();
		initViewCalloutGallery();
		loadListAdapter();
		// Reuses the search context kept across a configuration change by
		// onRetainNonConfigurationInstance; on a fresh start it falls back to the shared instance.
		mSearchContext = (SearchContextHelper) getLastNonConfigurationInstance();
		if (mSearchContext == null) {
			mSearchContext = SearchContextHelper.getInstance();
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return mSearchContext;
	}

	@Override
	public void onDestroy() {
		// Cancels a pending zoom refresh so refreshMarkers does not run after the activity is
		// destroyed.
		if (mOnChangeZoomTimer != null) {
			mOnChangeZoomTimer.cancel();
			mOnChangeZoomTimer = null;
		}
		super.onDestroy();
	}

	@Override
	protected String getAnalyticsString() {
		return GoogleAnalyticsHelper.getSearchFilterString();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Passing 0 for both animations turns off the transition when leaving.
		overridePendingTransition(0, 0);
	}

	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// Records the center when focus arrives, so the first pan is measured from the
			// position actually shown.
			mLastRefreshedPOIsMapCenter = mMapView.getCenter();

			// Transit stops are fetched only on the first focus after creation; later focus gains
			// skip the request.
			if (mIsMetroEnabled && mIsActivityJustCreated) {
				requestTransitStops();
			}
			
			mIsActivityJustCreated = false;
		}
	}

	/**
	 * Bounds are written first, because both searches read the visible area from the shared
	 * filter. mMarkers is emptied here and refilled by the search listeners.
	 */
	protected void refreshMarkers() {
		setMapBoundInSearchContext();
		mMarkers.clear();
		if (mIsMetroEnabled) {
			requestTransitStops();
		}
		if (mIsPOIEnabled || mIsBookmarkEnabled || mIsCheckInEnabled) {
			showPOIs();
		}
	}

	/**
	 * Redraws place markers from the search context's result lists rather than from mMarkers. It
	 * then syncs the search text and the filter bar and clears the refresh-needed flag.
	 */
	protected void refreshMapForPlaces() {
		removePlacesFromMap();

		List<ISortableModelObject> markersToAddOnMap = new ArrayList<ISortableModelObject>();
		if (mIsBookmarkEnabled) {
			markersToAddOnMap.addAll(mSearchContext.mSavedResult);
		}
		if (mIsCheckInEnabled) {
			markersToAddOnMap.addAll(mSearchContext.mCheckInResult);
		}
		// Place results are always drawn; saved and check-in results are drawn only when their
		// flag is on.
		markersToAddOnMap.addAll(mSearchContext.mPlaceResult);
		showMarkersOnMap(markersToAddOnMap);
		markersToAddOnMap.clear();

		if (mSearchEditText != null) {
			mSearchEditText.setText(mSearchContext.mSearchFilter
					.getText());
		}

		updateFilterBarContent();

		mSearchContext.mMapViewNeedToBeRefreshed = false;
	}

	/**
	 * Adds markers to the map for the items that have coordinates. Any focused selection is
	 * restored before the markers are added.
	 */
	protected void showMarkersOnMap(List<ISortableModelObject> items) {
		hideCallout();

		List<IMapMarker> mapMarkers = new ArrayList<IMapMarker>();
		for (final ISortableModelObject item : items) {

			// A latitude or longitude of exactly 0 counts as missing, so an item at latitude 48.85
			// and longitude 0.0 is skipped.
			if (item.getLatutide() == null
					|| item.getLongitude() == null
					|| item.getLatutide() == 0
					|| item.getLongitude() == 0) {
				continue;
			}

			if (item.getSearchEntityType() == SearchEntityType.TRANSIT.getValue()) {
				// The transit drawable depends on the current zoom level, so it is chosen here for
				// each stop.
				DrawableHelper.setTransitMarker((MTransitStop) item, mMapView.getZoomLevel());
			}

			mapMarkers.add(item);
		}

		if (mMarkerSelected != null) {
			setFocusOnMarker(mMarkerSelected, true);
		}

		mMapView.addMarkers(mapMarkers);
	} 

	/**
	 * The filter bar is hidden when the entity type equals NONE's value; otherwise it is shown and
	 * refreshed.
	 */
	protected void updateFilterBarContent() {
		if (mSearchFilterView != null) {
			if (mSearchContext.mSearchFilter.searchEntityType == SearchEntityType.NONE
					.getValue()) {
				mSearchFilterView.setVisibility(View.GONE);
			} else {
				mSearchFilterView.setVisibility(View.VISIBLE);
				mSearchFilterView.updateFilterBarContent(true, null);
			}
		}
	}

	protected boolean isCheckInPlacesEnabled() {
		// The three enabled tests check whether a flag bit is set in the searchEntityType mask
		// with (type & bit) == bit. For example, a mask holding the SAVED and TRANSIT bits makes
		// both isSavedPlacesEnabled and isTransitStopsEnabled true.
		return (mSearchContext.mSearchFilter.searchEntityType & 0x10000L) == 0x10000L;
	}

	protected boolean isSavedPlacesEnabled() {
		return (mSearchContext.mSearchFilter.searchEntityType & SearchEntityType.SAVED
				.getValue()) == SearchEntityType.SAVED.getValue();
	}

	protected boolean isTransitStopsEnabled() {
		return (mSearchContext.mSearchFilter.searchEntityType & SearchEntityType.TRANSIT
				.getValue()) == SearchEntityType.TRANSIT.getValue();
	}

	private void requestTransitStops() {
		this.requestTransitAsync();
	}

	protected void showTransitStops() {
		this.requestTransitStops();
	}

	/**
	 * These setters only change flags; the change takes effect on the next refreshMarkers or
	 * search result.
	 */
	protected void setEnableCheckInPlace(final boolean enable) {
		mIsCheckInEnabled = enable;
	}

	protected void setEnableSavedPlace(final boolean enable) {
		mIsBookmarkEnabled = enable;
	}

	protected void setEnableTransit(final boolean enable) {
		mIsMetroEnabled = enable;
	}

	protected void setEnablePOI(final boolean enable) {
		mIsPOIEnabled = enable;
	}
 
	private void initView() {
		mLoading = (ViewGroup) findViewById(R.id.loading);
	}

	/**
	 * Wires the gallery: a click opens the detail screen for the entry at that position, and a
	 * selection moves the map focus to that entry.
	 */
	public void initViewCalloutGallery() {
		mGallery = (SwipeGalleryView) findViewById(R.id.gallery);

		mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> list, final View arg1, final int position, final long arg3) {
				try {
					// The position indexes mMarkers directly, which relies on the adapter having
					// been updated from this same list.
					ISortableModelObject _item = mMarkers.get(position);
					// Chooses the screen by entity type value. The first branch compares against a
					// literal value and sends pointOfInterestId. Any type matching none of the
					// branches is cast to MTour; a failing cast is caught and printed.
					if (_item.getSearchEntityType() == 131072L) {
						MPointOfInterest _poi = (MPointOfInterest) _item;
						Intent _intent = new Intent(OverlayMapBaseActivity.this, CustomPOIDetailActivity.class);
						_intent.putExtra("poi_id", _poi.pointOfInterestId);
						startActivityForResult(_intent, RESULT_POI_DETAIL);
					} else if (_item.getSearchEntityType() == SearchEntityType.POI.getValue()) {
						Intent _intent = new Intent(OverlayMapBaseActivity.this, POIDetailActivity.class);
						_intent.putExtra("poi_id", _item.getPrimaryKeyValue());
						startActivityForResult(_intent, RESULT_POI_DETAIL);
					} else if (_item.getSearchEntityType() == SearchEntityType.TRANSIT.getValue()) {
						Intent _intent = new Intent(OverlayMapBaseActivity.this, TransitDetailActivity.class);
						_intent.putExtra("INTENT_TRANSIT_ID", _item.getPrimaryKeyValue());
						startActivityForResult(_intent, RESULT_TRANSIT_DETAIL);
					} else {
						MTour _tour = (MTour) _item;
						Intent _intent = new Intent(OverlayMapBaseActivity.this, TourMapActivity.class);
						_intent.putExtra("tour_id", _tour.tourId);
						startActivityForResult(_intent, RESULT_TOUR_DETAIL);
					}
				} catch (Exception _e) {
					_e.printStackTrace();
				}
			}
		});

		mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(final AdapterView<?> list, final View arg1, final int position, final long arg3) {
				try {
					// Focuses the entry at position and unfocuses its neighbours.
					// unfocusModelObjectMarkers clears mMarkerSelected, so the selection is set
					// again afterwards and the map is invalidated to redraw.
					if (position <= mMarkers.size()) {
						// position is 0-based

						int count = mMarkers.size();

						ISortableModelObject _centerMarker = mMarkers.get(position);
						unfocusModelObjectMarkers();
						_centerMarker.getMapMarker().setFocused(true);

						if (position - 1 >= 0) {
							ISortableModelObject _leftMarker = mMarkers.get(position - 1);
							_leftMarker.getMapMarker().setFocused(false);
						}

						if (position + 1 < count) {
							ISortableModelObject _rightMarker = mMarkers.get(position + 1);
							_rightMarker.getMapMarker().setFocused(false);
						}

						mMarkerSelected = _centerMarker;
						mMapView.invalidate();

					}
				} catch (Exception _e) {
					_e.printStackTrace();
				}
			}

			@Override
			public void onNothingSelected(final AdapterView<?> arg0) {
			}
		});
	}

	/**
	 * Creates the adapter on the first call, with an empty list bound to mGallery, and then pushes
	 * the current mMarkers on every call.
	 */
	protected void loadListAdapter() {
		if (mMapSearchAdapter == null) {
			mMapSearchAdapter = new MapItemAdapter(this, R.layout.poi_map_item,
					new ArrayList<ISortableModelObject>(), mGallery);

			mMapSearchAdapter.showBookableButton(false);

			mGallery.setAdapter(mMapSearchAdapter);
		}

		mMapSearchAdapter.update(mMarkers);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		// Each case reads the result back into mMarkerSelected. A wrong type or missing data
		// raises an exception, which is caught and printed.
		switch (requestCode) {

		case RESULT_INSTANT_SEARCH:
			if (resultCode == RESULT_OK) {
				try {
					hideCallout();
					unfocusUtilityMarkers();
					updateFocuseddMarker();
					// The adapter is emptied before a new search only when the context asks for
					// one, so the gallery does not show old entries while results load.
					if (mSearchContext.mNeedNewSearch) {
						mMapSearchAdapter.clear();
						searchPlacesAsync(true);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;

		case RESULT_POI_DETAIL:
			if (resultCode == RESULT_OK) {
				try {
					MPointOfInterest _poi = (MPointOfInterest) mMarkerSelected;
					// The bookmark flag defaults to false when the extra is missing; the drawable
					// is then rebuilt so the marker shows the new state.
					_poi.mIsBookmarked = data.getExtras().getBoolean(
							"bookmark_flag", false);
					_poi.getMapMarker().setFocused(true);

					DrawableHelper.setDrawableMarkerForPoi(_poi, _poi.getMapMarker(),
							mSearchContext.mSearchFilter.isMoreThanOnePOISelected());

					mMapSearchAdapter.notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;

		case RESULT_TRANSIT_DETAIL:
			try {
				if (resultCode == RESULT_OK) {
					MTransitStop _transit = (MTransitStop) mMarkerSelected;
					// The transit screen returns its flag under a different key from the POI and
					// tour screens.
					_transit.mIsBookmarked = data.getExtras().getBoolean(
							"INTENT_RESULT_BOOKMARK_FLAG", false);
					DrawableHelper.setTransitMarker(_transit, mMapView.getZoomLevel());
					_transit.getMapMarker().setFocused(true);
					mMapSearchAdapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		case RESULT_TOUR_DETAIL:
			// Unlike the other cases, this one runs for any result code.
			try {
				MTour _tour = (MTour) mMarkerSelected;
				_tour.mIsBookmarked = data.getExtras().getBoolean(
						"bookmark_flag", false);
				_tour.getMapMarker().setFocused(true);

				DrawableHelper.setDrawableMarkerForTour(_tour, _tour.getMapMarker(),
						SearchContextHelper.getInstance().mSearchFilter
						.isMoreThanOnePOISelected());

				mMapSearchAdapter.notifyDataSetChanged();

			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		}
	}

	/**
	 * Removes map markers whose entity type equals the given value exactly. Every map marker is
	 * cast to ISortableModelObject, so all markers on the map are expected to be model objects.
	 */
	protected void removeMarkers(final SearchEntityType searchEntityType) {

		for (IMapMarker _marker : mMapView.getMarkers()) {
			ISortableModelObject modelObject = (ISortableModelObject) _marker;
			if (modelObject.getSearchEntityType() == searchEntityType.getValue()) {
				mMapView.removeMarker(_marker);
			}
		}
	}

	/**
	 * Selects by class rather than entity type, collecting the markers first and then removing
	 * them in one call.
	 */
	private void removeTransitFromMap() {

		List<IMapMarker> transitToRemove = new ArrayList<IMapMarker>();

		for (IMapMarker marker : mMapView.getMarkers()) {
			if (marker instanceof MTransitStop) {
				transitToRemove.add(marker);
			}
		}

		mMapView.removeMarkers(transitToRemove);
		transitToRemove.clear();
	}

	/**
	 * Removes POI and tour markers from the map; transit markers stay.
	 */
	private void removePlacesFromMap() {
		List<IMapMarker> placesToRemove = new ArrayList<IMapMarker>();

		for (IMapMarker marker : mMapView.getMarkers()) {
			if (marker instanceof MPointOfInterest || marker instanceof MTour) {
				placesToRemove.add(marker);
			}
		}

		mMapView.removeMarkers(placesToRemove);
		placesToRemove.clear();
	}

	@Override
	public boolean onMapTouchEvent(MotionEvent event) {
		// Returning false leaves touch events unclaimed.
		return false;
	}

	@Override
	public void onMapDraw(Canvas canvas) {
	}

	@Override
	public void onMapLongPress(MotionEvent event) {
	}

	private void hideCallout() {

		if (mGallery != null) {
			mGallery.setVisibility(View.GONE);
		}
	};

	/**
	 * Unfocuses every entry in mMarkers and also clears the selection.
	 */
	protected void unfocusModelObjectMarkers() {
		for (ISortableModelObject _item : mMarkers) {
			_item.getMapMarker().setFocused(false);
		}

		mMarkerSelected = null;
	};

	/**
	 * Unfocuses the saved and transit lists kept in the search context, rather than the entries in
	 * mMarkers.
	 */
	protected void unfocusUtilityMarkers() {
		for(ISortableModelObject _item : mSearchContext.mSavedResult){
			_item.getMapMarker().setFocused(false);
		}

		for(ISortableModelObject _item : mSearchContext.mTransitResult) {
			_item.getMapMarker().setFocused(false);
		}

	}
	
	/**
	 * The first focused entry in mMarkers order becomes the selection; if none is focused, the
	 * selection is null.
	 */
	protected void updateFocuseddMarker () {
		try {
			mMarkerSelected = null;
			for (ISortableModelObject _item : mMarkers) {
				if(_item.getMapMarker().isFocused()) {
					mMarkerSelected = _item;
					break;
				}
			}
		} catch (Exception _e) {
			_e.printStackTrace();
		}
	}

	/**
	 * Removes the saved markers only from the map; mMarkers and the gallery keep them.
	 */
	protected void hideSavedPlaces() {
		if (mSearchContext.mSavedResult.size() > 0) {
			mMapView
			.removeMarkers(mSearchContext.mSavedResult);
		}
	}

	@Override
	public void onNewLocation(final Location p_location) {
		// Passes the new location on to the gallery adapter when one exists.
		super.onNewLocation(p_location);
		try {
			if (mMapSearchAdapter != null) {
				mMapSearchAdapter.onNewLocation(p_location);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onMapSingleTapConfirmed(final MotionEvent arg0) {
		// Tapping empty map clears the selection and hides the gallery.
		unfocusModelObjectMarkers();
		hideCallout();
	}

	/**
	 * Entries match by entity type and primary key intValue, so another instance of the same place
	 * reuses the existing entry. An unknown marker is appended and the adapter updated first so
	 * its gallery index exists. For example, POI key 42 missing from a 3-entry list becomes index
	 * 3, and the gallery selects 3.
	 */
	protected void setFocusOnMarker(final ISortableModelObject marker, final boolean showGallery) {

		if (marker != null) {
			boolean poiExist = false;
			ISortableModelObject _poi = marker;
			for (ISortableModelObject item : mMarkers) {
				if (item.getSearchEntityType() == marker.getSearchEntityType()
						&& item.getPrimaryKeyValue().intValue() == marker
						.getPrimaryKeyValue().intValue()) {
					poiExist = true;
					_poi = item;
					break;
				}
			}

			if (!poiExist) {
				mMarkers.add(marker);
				mMapSearchAdapter.update(mMarkers);
			}
			unfocusModelObjectMarkers();

			mMarkerSelected = _poi;
			mMarkerSelected.getMapMarker().setFocused(true);

			if (!showGallery) {
				mGallery.setVisibility(View.GONE);
			} else {

				if (mGallery != null) {
					mGallery.setVisibility(View.VISIBLE);
					mGallery.setSelection(mMarkers.indexOf(mMarkerSelected));
				}
			}

			mMapView.invalidate();

		} else {
			mGallery.setVisibility(View.GONE);
		}
	}

	@Override
	public void onMapMarkerTap(final IMapMarker marker) {
		super.onMapMarkerTap(marker);
		try {
			Resources res = getResources();
			// A marker drawn less than 60 dp from the top is moved to 100 dp down. For example, y
			// = 30 px at density 1 gives 30 dp, so the map translates by 100 - 30 = 70 px.
			Point p = mMapView.geopointToPixelProjection(marker.getMapMarker().getCoordinate());
			int y = p.y;
			if ((int) DrawUtils.getDipFromPixels(y, res) < 60) {
				mMapView.translate(0, (int) DrawUtils.getPixelsFromDip(100, res) - y);
			}

			// Focus and the analytics event depend on the marker's class; a marker of any other
			// class gets neither.
			if (marker instanceof MPointOfInterest) {
				setFocusOnMarker((MPointOfInterest) marker, true);
				AnalyticsHelper.trackEvent(this, "Marker Tapped",
						AnalyticsHelper.getEntityStringWithoutEntityId((MPointOfInterest) marker),
						AnalyticsHelper.getEntityString((MPointOfInterest) marker), 0);
			} else if (marker instanceof MTour) {
				setFocusOnMarker((MTour) marker, true);
				AnalyticsHelper.trackEvent(this, "Marker Tapped",
						"entity=tour",
						AnalyticsHelper.getEntityString((MTour) marker), 0);
			} else if (marker instanceof MTransitStop) {
				setFocusOnMarker((MTransitStop) marker, true);
				AnalyticsHelper.trackEvent(this, "Marker Tapped",
						"entity=TRANSIT_STOP",
						AnalyticsHelper.getEntityString((MTransitStop) marker), 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onMapStopPanning() {
		super.onMapStopPanning();
		// The tolerance is a tenth of each dimension, so an 800 px tall view gives
		// (int)(800*0.2)/2 = 80. A vertical move of more than 80 px from the last refresh center
		// triggers a refresh and moves the reference center.
		if (mLastRefreshedPOIsMapCenter == null) {
			mLastRefreshedPOIsMapCenter = mMapView.getCenter();
		}

		GeoPoint gCenter = mMapView.getCenter();
		Point oldPoint = mMapView.geopointToPixelProjection(mLastRefreshedPOIsMapCenter);
		Point newPoint = mMapView.geopointToPixelProjection(gCenter);

		int screenHeightFraction = (int) (mMapView.getHeight() * 0.2) / 2;
		int screenWidthFraction = (int) (mMapView.getWidth() * 0.2) / 2;

		if (newPoint.x < (oldPoint.x - screenWidthFraction)
				|| newPoint.x > (oldPoint.x + screenWidthFraction)
				|| newPoint.y < (oldPoint.y - screenHeightFraction)
				|| newPoint.y > (oldPoint.y + screenHeightFraction)) {
			mLastRefreshedPOIsMapCenter = gCenter;
			refreshMarkers();
		}
	}

	@Override
	public void onMapZoomChanged(final int zoom) {
		super.onMapZoomChanged(zoom);

		// Each zoom step cancels the pending refresh, so three steps within 200 ms lead to one
		// refresh. The Timer runs on its own thread, which is why the refresh is posted back with
		// runOnUiThread.
		if (mOnChangeZoomTimer != null) {
			mOnChangeZoomTimer.cancel();
			mOnChangeZoomTimer = null;
		}
		// Delay the refresh by 200 ms since the zoom level changes rapidly
		mOnChangeZoomTimer = new Timer();
		mOnChangeZoomTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						refreshMarkers();
					}
				});
			}
		}, 200);

		DebugHelper.LogMemoryUsed();
	}

	@Override
	public void onCurrentLocationButtonClicked() {
		super.onCurrentLocationButtonClicked();
		refreshMarkers();

	}

	/**
	 * Chooses what to frame in order: the neighbourhood polygon when it has points; then, when
	 * asked and POIs are selected, the POI markers that are not bookmarked; otherwise tracks and
	 * markers, and the whole city if that fails.
	 */
	protected void centerAndZoomOnOverlays(final boolean centerOnFilterPlacesOnly) {
		if (mSearchContext.mSearchFilter.mNeighbourhood != null
				&& mSearchContext.mSearchFilter.mNeighbourhood.polygonPoints != null
				&& mSearchContext.mSearchFilter.mNeighbourhood.polygonPoints.size() > 0) {
			mMapView.setCenterAndZoomOnPolygons();
		} else if (centerOnFilterPlacesOnly && mSearchContext.mSearchFilter.getPOISelectedCount() > 0) {

			List<IMapMarker> markersToCenterOn = new ArrayList<IMapMarker>();

			for (IMapMarker marker : mMapView.getMarkers()) {
				if (marker instanceof MPointOfInterest) {
					final MPointOfInterest mPoi = (MPointOfInterest) marker;
					if (!mPoi.mIsBookmarked) {
						markersToCenterOn.add(marker);
					}
				}
			}
			mMapView.setCenterAndZoomOnMarkers(markersToCenterOn);
		} else {
			boolean success = mMapView.setCenterAndZoomOnTracksAndMarkers();
			if (!success) {
				setCenterAndZoonOnEntireCity();
			}
		}
	}

	protected void showPOIs() {
		// Shows the spinner without the grey background, then starts the place request.
		showLoadingSpinner(false);
		requestPlacesAsync();
	}

	/* Loading spinner management */
	protected void showLoadingSpinner(boolean greyBackground) {
		// The start time lets hideLoadingSpinner enforce the minimum display time.
		mStartLoadingTime = System.currentTimeMillis();
		mLoading.setVisibility(View.VISIBLE);
		if(greyBackground) {
			mLoading.setBackgroundColor(getResources().getColor(R.color.opaque_black));
		}
	}

	private void hideLoadingSpinner() {
		// For example, a spinner shown for 150 ms is hidden 250 ms later. Either way the
		// background goes back to transparent, undoing any grey set by showLoadingSpinner.
		long showedTime = System.currentTimeMillis() - mStartLoadingTime;

		if (showedTime < MAP_LOADING_SPINNER_MIN_TIME) {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mLoading.setVisibility(View.GONE);
					mLoading.setBackgroundColor(getResources().getColor(R.color.transparent));
				}
			}, MAP_LOADING_SPINNER_MIN_TIME - showedTime);
		} else {
			mLoading.setVisibility(View.GONE);
			mLoading.setBackgroundColor(getResources().getColor(R.color.transparent));
		}
	}

	private void requestPlacesAsync() { 

		mSearchContext.searchPlacesAndSavesAsync(new SearchContextHelper.SearchPlacesListener() {

			@Override
			public void onPreExcecutePlaces() {
				// Before the request runs, sorting is reset to ranking ascending and paging
				// restarts at 0.
				mSearchContext.mSearchFilter.sortDescriptor.type = SortType.RANKING;
				mSearchContext.mSearchFilter.sortDescriptor.orderASC = true;
				mSearchContext.mSearchFilter.limitStart = 0;
				mSearchContext.refreshViewData(true);
			}

			@Override
			public void onPostExcecutePlaces(
					final List<ISortableModelObject> placeResult,
					final List<ISortableModelObject> savedPlaceResult,
					final List<ISortableModelObject> checkInPlaceResult) {
				try {
					// Old places are dropped while transit entries stay. Saved and check-in
					// results are appended, and places go to the front: kept [T1] plus saved [S1]
					// plus places [P1, P2] gives [P1, P2, T1, S1].
					removePlacesFromMarkers();

					if (mIsBookmarkEnabled) {
						mMarkers.addAll(savedPlaceResult);
					}
					if (mIsCheckInEnabled){
						mMarkers.addAll(checkInPlaceResult);
					}
					mMarkers.addAll(0, placeResult);
					refreshMapForPlaces();

					// An empty result hides the gallery, which has nothing to show.
					if (mMarkers.size() == 0) {
						mGallery.setVisibility(View.GONE);
					}

					loadListAdapter();

					hideLoadingSpinner();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Removes the POI and tour entries from mMarkers before a new place result is added. Transit
	 * stops are left for the transit listener to manage.
	 */
	private void removePlacesFromMarkers() {
		List<ISortableModelObject> placesToRemove = new ArrayList<ISortableModelObject>();
		for (ISortableModelObject _item : mMarkers) {
			if (_item instanceof MPointOfInterest
					|| _item instanceof MTour) {
				placesToRemove.add(_item);
			}
		}
		mMarkers.removeAll(placesToRemove);
	}

	/**
	 * Merges results into mMarkers in the same order as requestPlacesAsync, but shows the grey
	 * spinner and leaves the sort settings as they are.
	 */
	protected void searchPlacesAsync(final Boolean centerOnAllContent) {
		mSearchContext.searchPlacesAndSavesAsync(new SearchContextHelper.SearchPlacesListener() {

			@Override
			public void onPreExcecutePlaces() {
				try {
					showLoadingSpinner(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onPostExcecutePlaces(
					final List<ISortableModelObject> placeResult,
					final List<ISortableModelObject> savedPlaceResult,
					final List<ISortableModelObject> checkInPlaceResult) {
				try {
					removePlacesFromMarkers();

					if (mIsBookmarkEnabled) {
						mMarkers.addAll(savedPlaceResult);
					}
					if (mIsCheckInEnabled){
						mMarkers.addAll(checkInPlaceResult);
					}
					mMarkers.addAll(0, placeResult);
					refreshMapForPlaces();

					// The parameter is a boxed Boolean; null counts as false. After reframing,
					// transit stops are fetched again for the new view.
					if (centerOnAllContent != null && centerOnAllContent) {
						centerAndZoomOnOverlays(true);
						if (mIsMetroEnabled) {
							requestTransitStops();
						}
					}
					
					loadListAdapter();

					hideLoadingSpinner();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void requestTransitAsync() {
		// The current bounds go straight to the transit search instead of being read from the
		// filter.
		mSearchContext.searchTransitAsync(new TransitSearchListener(), false, 0, getMapBoundInSearchContext());
	}

	private void setMapBoundInSearchContext() {
		Double[] mapBounds = getMapBoundInSearchContext();
		// Array layout: [0] top, the maximum latitude; [1] right, the maximum longitude; [2]
		// bottom, the minimum latitude; [3] left, the minimum longitude.
		mSearchContext.mSearchFilter.setMinLat(mapBounds[2]);
		mSearchContext.mSearchFilter.setMaxLat(mapBounds[0]);
		mSearchContext.mSearchFilter.setMinLon(mapBounds[3]);
		mSearchContext.mSearchFilter.setMaxLon(mapBounds[1]);
	}

	private Double[] getMapBoundInSearchContext() {
		Double[] mapBounds = new Double[4];
		GeoPoint mapCenter = mMapView.getCenter();
		// Spans are in microdegrees (E6), measured for the view width minus 10 and the map height.
		int latSpan = mMapView.getLatitudeSpanE6(mMapView.getWidth()-10, getMapHeight());
		int lonSpan = mMapView.getLongitudeSpanE6(mMapView.getWidth()-10, getMapHeight());

		// Half of each span goes on each side of the center, and dividing by 1000000 gives
		// degrees. For example, a center latitude of 48850000 and a span of 20000 give a top of
		// 48.86 and a bottom of 48.84. Integer halving drops one microdegree from an odd span.
		int left = mapCenter.getLongitudeE6() - lonSpan / 2;
		int right = mapCenter.getLongitudeE6() + lonSpan / 2;
		int top = mapCenter.getLatitudeE6() + latSpan / 2;
		int bottom = mapCenter.getLatitudeE6() - latSpan / 2;
		double dLeft = (double) left / 1000000;
		double dRight = (double) right / 1000000;
		double dTop = (double) top / 1000000;
		double dBottom = (double) bottom / 1000000;
		mapBounds[0] = dTop;
		mapBounds[1] = dRight;
		mapBounds[2] = dBottom;
		mapBounds[3] = dLeft;
		return mapBounds;
	}

}
