/*
 * Shows one point of interest on a map, with a callout panel under it, a line giving the user's
 * distance to the point, and optional transit stop markers. onCreate reads the intent extras and
 * loads the point. If none is found the activity closes; otherwise initView sets up the header
 * compass button, the directions button and the metro toggle, then places and selects the point's
 * marker. Selection moves between the point's callout (selectPoi) and a transit stop's callout
 * (selectTransitStop); both first clear focus on every marker, so one marker stays focused.
 * Transit stops are loaded once by a background task into mTransitStops and reused after that.
 * Centering runs once, on the first window focus.
 */
package com.fendario.android.lib.cityguide.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.lib.map.osm.controller.IMapMarker;
import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.helpers.AnalyticsHelper;
import com.fendario.android.lib.cityguide.helpers.CityLocationHelper;
import com.fendario.android.lib.cityguide.helpers.DrawableHelper;
import com.fendario.android.lib.cityguide.helpers.SensorHelper;
import com.fendario.android.lib.cityguide.models.ISortableModelObject;
import com.fendario.android.lib.cityguide.models.MPointOfInterest;
import com.fendario.android.lib.cityguide.models.MTransitStop;
import com.fendario.android.lib.cityguide.views.HeaderActionBarView;
import com.fendario.android.lib.cityguide.views.POIDetailMapCalloutView;
import com.fendario.android.lib.cityguide.views.TransitItemView;
import com.fendario.android.lib.common.helpers.DistanceHelper;
import com.fendario.android.lib.common.helpers.GoogleDirectionHelper;
import com.fendario.android.lib.common.helpers.LocationListenerHelper;
import com.fendario.android.lib.common.services.thrift.gen.SearchEntityType;

import java.util.List;

/**
 * While resumed, the activity is registered with the app's shared location listener, and location
 * updates arrive in onNewLocation.
 */
public class POIDetailMapActivity extends MapBaseActivity implements LocationListenerHelper.IMyLocationListener {
    /**
     * Intent extra keys read in onCreate; each id defaults to 0 when absent, and a non-zero custom
     * id takes precedence over the regular one.
     */
    public static final String INTENT_POI_ID = "poi_id";
    public static final String INTENT_CUSTOM_POI_ID = "custom_poi_id";
    public static final String INTENT_ENABLE_METRO = "enable_metro";
    public static final String INTENT_ZOOM_ON_USER_LOCATION = "zoom_on_user_location";

    private MPointOfInterest mPoi;

    private HeaderActionBarView mHeader;

    private LinearLayout mCallOutLayout;

    private DistanceHelper mDistanceHelper;

    /**
     * True while the point is the selected item; selectTransitStop clears it so location updates
     * do not bring back the distance line it hid.
     */
    private boolean mShowProximity = true;

    private boolean mIsMetroEnabled;

    /**
     * One-shot flag set in onCreate and cleared after the first focused centering, so later focus
     * changes leave the user's pan and zoom alone.
     */
    private boolean mCenterMapOnPoi;

    /**
     * Picks the centering mode in centerAndSetZoomOnMap: fit the markers and the user's location,
     * or use a fixed zoom.
     */
    private boolean mCenterOnUserLocationAndPOI;

    private TextView mProximityTextView;

    /**
     * Null until the background load finishes; after that the same list is added to and removed
     * from the map.
     */
    private List<MTransitStop> mTransitStops;

    private String mAwayText;

    /**
     * Stops a second load from starting while one is running, since showMetroStops is reached from
     * both the toggle and onWindowFocusChanged.
     */
    private boolean mIsLoadingTransitStops;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.poi_detail_map);
        super.onCreate(savedInstanceState);

        int poiId = getIntent().getIntExtra(INTENT_POI_ID, 0);
        int customPoiId = getIntent().getIntExtra(INTENT_CUSTOM_POI_ID, 0);

        mIsMetroEnabled = getIntent().getBooleanExtra(INTENT_ENABLE_METRO, false);
        mCenterOnUserLocationAndPOI = getIntent().getBooleanExtra(INTENT_ZOOM_ON_USER_LOCATION, false);

        // Custom points are loaded by their own id and skip the type and bookable-experience
        // fetches done for regular points.
        if (customPoiId != 0) {
            mPoi = MPointOfInterest.getCustomPOIById(customPoiId);
        } else {
            mPoi = MPointOfInterest.getById(poiId);
            if (mPoi != null) {
                mPoi.fetchPOIType();
                mPoi.fetchBookableExperience();
            }
        }

        // With no point the activity finishes and initView never runs, so none of the view fields
        // are set.
        if (mPoi == null) {
            finish();
        } else {
            mPoi.fetchLocationDetail();

            // Distance starts at 0.0, so analytics events sent before any location fix report 0
            // meters.
            mDistanceHelper = new DistanceHelper(0.0);
            mCenterMapOnPoi = true;
            mAwayText = getString(R.string.away);

            initView();
        }
    }

    protected String getAnalyticsString() {
        return AnalyticsHelper.getEntityString(mPoi);
    }

    @Override
    public void onResume() {
        super.onResume();
        mAppContext.mLocationListener.startListeningLocation(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mAppContext.mLocationListener.stopListeningLocation();
    }

    public void initView() {
        mHeader = (HeaderActionBarView)findViewById(R.id.header);

        mHeader.setTitle(mPoi.name);

        // The compass button is shown only on devices with an orientation sensor.
        if (SensorHelper.isOrientationSensorAvailable(this)) {
            final Button headerCompassButton = mHeader.getRightButton();

            mHeader.showRightButton();

            final Resources res = getResources();
            Drawable icon = res.getDrawable(R.drawable.icon_pointmethere);
            headerCompassButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);

            headerCompassButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(POIDetailMapActivity.this, POICompassActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.putExtra("poi_id", mPoi.pointOfInterestServerId);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    overridePendingTransition(0, 0);

                    try {
                        // The cast to int truncates, for example 1234.8 meters is reported as
                        // 1234; a failure here is logged and the navigation already started goes
                        // ahead.
                        int distanceToPoi = (int) mDistanceHelper.get(DistanceHelper.Unit.METER);
                        AnalyticsHelper.trackEvent(POIDetailMapActivity.this, "Point Me There",
                                AnalyticsHelper.getEventLabel(mPoi), AnalyticsHelper.getEntityString(mPoi), distanceToPoi);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            });
        }

        // The directions button appears only when GPS providers are available; the start point is
        // the last known location at the moment of the tap.
        if (LocationListenerHelper.isGPSProvidersAvailable(this)) {
            final ImageView getDirection = mMapToolbarView.getGetDirectionButton();
            getDirection.setVisibility(View.VISIBLE);
            getDirection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Initiate direction
                    GoogleDirectionHelper.startDirection(POIDetailMapActivity.this, mAppContext.mLocationListener.getLastKnownLocation(),
                            mPoi.latitude, mPoi.longitude);

                    try {
                        int distanceToPoi = (int) mDistanceHelper.get(DistanceHelper.Unit.METER);
                        AnalyticsHelper.trackEvent(POIDetailMapActivity.this, "Directions",
                                AnalyticsHelper.getEventLabel(mPoi), AnalyticsHelper.getEntityString(mPoi), distanceToPoi);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        mProximityTextView = (TextView)findViewById(R.id.proximity);
        // Initial distance line from the last known location; showProximity hides it when there is
        // none.
        showProximity(mAppContext.mLocationListener.getLastKnownLocation());

        // The metro toggle exists only for cities with transit lines. The checked state from the
        // intent only ticks the button; the stops themselves are loaded later, in
        // onWindowFocusChanged.
        if (mAppContext.mCityStats.numTransitLines > 0) {
            ImageView buttonSeparator = mMapToolbarView.getRightButtonSeparator();
            buttonSeparator.setVisibility(View.VISIBLE);
            mMapToolbarView.setMetroOverlayControllerButtonVisibility(true);
            final ToggleButton metroToggleButton = mMapToolbarView.getMetroOverlayControllerButton();

            if (mIsMetroEnabled) {
                metroToggleButton.setChecked(true);
            }

            metroToggleButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (metroToggleButton.isChecked()) {
                        mIsMetroEnabled = true;
                        showMetroStops();
                    } else {
                        mIsMetroEnabled = false;
                        hideMetroStops();
                        // Reselects the point after hiding the stops, because a stop's callout may
                        // still be showing.
                        selectPoi(mPoi);
                    }

                    try {
                        int distanceToPoi = (int) mDistanceHelper.get(DistanceHelper.Unit.METER);
                        AnalyticsHelper.trackEvent(POIDetailMapActivity.this, "MetroToggleButton",
                                AnalyticsHelper.getEventLabel(mPoi), AnalyticsHelper.getEntityString(mPoi), distanceToPoi);
                    } catch (Exception e) {
                    }
                }
            });
        }

        // The marker gets its drawable and focus before it is added, so its first draw is already
        // in the focused state.
        DrawableHelper.setDrawableMarkerForPoi(mPoi, mPoi.getMapMarker(), false);
        mPoi.getMapMarker().setFocused(true);
        mMapView.addMarker(mPoi);

        mCallOutLayout = (LinearLayout)findViewById(R.id.callOutLayout);

        selectPoi(mPoi);
    }

    /**
     * Does nothing if the stops were never loaded.
     */
    private void hideMetroStops() {
        if (mTransitStops != null) {
            mMapView.removeMarkers(mTransitStops);
        }
    }

    /**
     * The first call starts the background load. Later calls refresh the stop drawables for the
     * current zoom before adding the markers again.
     */
    private void showMetroStops() {
        if (mTransitStops == null) {
            if (!mIsLoadingTransitStops) {
                mIsLoadingTransitStops = true;
                new ShowTransitStopsAsync().execute();
            }
        } else {
            updateMetroMarkerDrawables();
            mMapView.addMarkers(mTransitStops);
        }
    }

    @Override
    public void onMapMarkerTap(IMapMarker overlayItem) {
        super.onMapMarkerTap(overlayItem);

        // A tap on a stop shows that stop. A tap on any point marker reselects this activity's own
        // point, not the tapped item.
        if (overlayItem instanceof MTransitStop) {
            MTransitStop transitStop = (MTransitStop)overlayItem;

            selectTransitStop(transitStop);
        } else if (overlayItem instanceof MPointOfInterest) {
            selectPoi(mPoi);
        }
    }

    private void selectTransitStop(final MTransitStop transitStop) {
        // The distance line belongs to the point's view, so it is hidden while a stop is selected.
        mProximityTextView.setVisibility(View.GONE);
        mShowProximity = false;

        TransitItemView transitMapItemView = (TransitItemView)getLayoutInflater().inflate(R.layout.transit_map_item, null);

        TransitItemView.ViewHolder viewHolder = transitMapItemView.initView();
        transitMapItemView.setParentActivity(this);

        transitMapItemView.setViewForTransit(transitStop, viewHolder, mAppContext.mLocationListener.getLastKnownLocation(), mPoi, true,
                1);

        // The callout area holds one view at a time; old content is removed before the new view is
        // added.
        mCallOutLayout.removeAllViews();
        mCallOutLayout.addView(transitMapItemView);

        // Clearing every marker's focus and then focusing the chosen stop keeps one marker
        // focused; invalidate redraws the map with the change.
        unfocusMarkers();
        transitStop.getMapMarker().setFocused(true);

        mMapView.invalidate();
    }

    private void selectPoi(final MPointOfInterest poi) {
        showProximity(mAppContext.mLocationListener.getLastKnownLocation());

        mShowProximity = true;

        // The callout is built only when the location detail fetched in onCreate is present;
        // otherwise the callout area is left empty.
        if (poi.mLocationDetail != null) {
            POIDetailMapCalloutView poiDetailMapCalloutView = (POIDetailMapCalloutView)getLayoutInflater().inflate(
                    R.layout.poi_detail_map_item, null);

            POIDetailMapCalloutView.ViewHolder viewHolder = poiDetailMapCalloutView.initView();
            poiDetailMapCalloutView.setParentActivity(this);

            poiDetailMapCalloutView.setViewForPOI(poi, viewHolder, mAppContext.mLocationListener.getLastKnownLocation());

            // Regular points open the detail screen with their server id, custom points open the
            // custom detail screen with their local id.
            poiDetailMapCalloutView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    // 131072 is the type of a user-created (custom) POI
                    if (mPoi.pointOfInterestType.intValue() != 131072) {
                        Intent intent = new Intent(POIDetailMapActivity.this, POIDetailActivity.class);
                        intent.putExtra("poi_id", mPoi.pointOfInterestServerId);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(POIDetailMapActivity.this, CustomPOIDetailActivity.class);
                        intent.putExtra("poi_id", mPoi.pointOfInterestId);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                    }
                }
            });

            mCallOutLayout.removeAllViews();
            mCallOutLayout.addView(poiDetailMapCalloutView);
        } else {
            mCallOutLayout.removeAllViews();
        }

        unfocusMarkers();
        poi.getMapMarker().setFocused(true);

        mMapView.invalidate();
    }

    private void updateMetroMarkerDrawables() {
        if (mTransitStops != null) {
            for (ISortableModelObject item : mTransitStops) {
                // Only items whose entity type is TRANSIT are cast and given a zoom-dependent
                // marker drawable.
                if (item.getSearchEntityType() == SearchEntityType.TRANSIT.getValue()) {
                    MTransitStop transitStop = (MTransitStop)item;
                    DrawableHelper.setTransitMarker(transitStop, mMapView.getZoomLevel());
                }
            }
        }
    }

    private void unfocusMarkers() {
        if (mTransitStops != null) {
            for (ISortableModelObject transitStop : mTransitStops) {
                transitStop.getMapMarker().setFocused(false);
            }
        }

        // The point's own marker is always unfocused as well, whether or not stops are loaded.
        mPoi.getMapMarker().setFocused(false);
    }

    @Override
    public void onMapZoomChanged(int pZoom) {
        super.onMapZoomChanged(pZoom);

        // Stop drawables depend on the zoom level, so they are refreshed on every zoom change.
        updateMetroMarkerDrawables();
    }

    private class ShowTransitStopsAsync extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            if (mTransitStops == null) {
                // Runs off the main thread; the null check skips the fetch if a list is already
                // present.
                mTransitStops = new MTransitStop().fetchAll();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // onPostExecute runs on the main thread, so clearing the flag here allows a new load
            // only after this one is fully done.
            mIsLoadingTransitStops = false;

            // Markers are added only if the toggle is still on, since the user may have switched
            // it off while the load was running.
            if (mTransitStops != null && mIsMetroEnabled) {
                updateMetroMarkerDrawables();
                mMapView.addMarkers(mTransitStops);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Centering waits for window focus and runs only once, using the one-shot flag.
        if (hasFocus && mCenterMapOnPoi) {
            centerAndSetZoomOnMap();

            mCenterMapOnPoi = false;
        }

        // Starts loading stops when metro was enabled from the intent or the toggle before any
        // list exists; the loading flag blocks repeat starts.
        if (mIsMetroEnabled && mTransitStops == null) {
            showMetroStops();
        }

        super.onWindowFocusChanged(hasFocus);
    }

    private void centerAndSetZoomOnMap() {
        // Fits the view to the markers and the user's location, with sizes from the map's width
        // and height divided by 1.9 (a width of 1080 gives 568). It then centers on the point.
        if (CityLocationHelper.isUserLocationInCity() && mCenterOnUserLocationAndPOI) {
            setZoomMapOnAllOverlaysAndLocation((int)(mMapView.getWidth() / 1.9), (int)(mMapView.getHeight() / 1.9));
            centerMapOnMarker(mPoi);
        } else {
            // Otherwise the map uses fixed zoom 15 and centers on the point.
            mMapView.setZoom(15);
            centerMapOnMarker(mPoi);
        }
    }

    @Override
    public void onMapSingleTapConfirmed(MotionEvent event) {
        super.onMapSingleTapConfirmed(event);

        // A tap on empty map space goes back to the point's callout.
        selectPoi(mPoi);
    }

    @Override
    public void onNewLocation(Location location) {
        super.onNewLocation(location);

        try {
            // Updates are applied only while the point is selected; a failure is logged and the
            // next update tries again.
            if (mShowProximity) {
                showProximity(location);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCurrentLocationButtonClicked() {
        super.onCurrentLocationButtonClicked();

        updateMetroMarkerDrawables();
    }

    private void showProximity(Location loc) {
        try {
            if (loc == null) {
                // No known location
                mProximityTextView.setVisibility(View.GONE);
            } else {
                mProximityTextView.setVisibility(View.VISIBLE);

                // The straight-line distance from the location to the point is stored in
                // mDistanceHelper, which the analytics events also read.
                float distance = DistanceHelper.getDistanceBetween(loc.getLatitude(), loc.getLongitude(), mPoi.latitude, mPoi.longitude);
                mDistanceHelper.setDistance(distance);

                // The text is the formatted distance, a period, then the lowercased "away" string.
                mProximityTextView.setText(mDistanceHelper.getFormattedDistance(0.5) + ". " + mAwayText.toLowerCase());
            }
        } catch (Exception e) {
            // Any failure hides the line instead of leaving stale text.
            mProximityTextView.setVisibility(View.GONE);
            e.printStackTrace();
        }
    }
}
