/*
 * Shows a compass that points from the user's position toward one chosen point of interest or
 * transit stop, under a tappable callout, a map button and a directions button. onCreate registers
 * the orientation sensor and reads the intent extras to pick the record. It then builds the
 * compass and callout for that record's type, and finally wires the header and the directions
 * button. Sensor events turn the compass with the device heading. Location updates, received only
 * between onResume and onPause, recompute the bearing and refresh the callout's proximity. The
 * loaded record in mModelObject and the latest position in mLocation are shared by every click
 * handler and analytics event.
 */
package com.fendario.android.lib.cityguide.activities;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.helpers.AnalyticsHelper;
import com.fendario.android.lib.cityguide.models.ISortableModelObject;
import com.fendario.android.lib.cityguide.models.MLocationDetail;
import com.fendario.android.lib.cityguide.models.MPointOfInterest;
import com.fendario.android.lib.cityguide.models.MTransitStop;
import com.fendario.android.lib.cityguide.models.Model;
import com.fendario.android.lib.cityguide.views.CompassView;
import com.fendario.android.lib.cityguide.views.HeaderActionBarView;
import com.fendario.android.lib.cityguide.views.POIMapItemView;
import com.fendario.android.lib.cityguide.views.TransitItemView;
import com.fendario.android.lib.common.helpers.DistanceHelper;
import com.fendario.android.lib.common.helpers.GoogleDirectionHelper;
import com.fendario.android.lib.common.helpers.LocationListenerHelper;

import java.util.List;

/**
 * Passing this to startListeningLocation in onResume makes the activity receive fixes through
 * onNewLocation.
 */
public class POICompassActivity extends CGActivity implements LocationListenerHelper.IMyLocationListener {

    /**
     * Static, so every instance of this activity reuses the same manager; each onCreate overwrites
     * it.
     */
    private static SensorManager mSensorManager;
    private CompassView mCompassView;
    /**
     * True only when the sensor listener was registered, so onDestroy unregisters only what was
     * registered.
     */
    private boolean mSensorrunning;
    /**
     * Holds either an MPointOfInterest or an MTransitStop. Later code tells them apart with
     * instanceof and treats anything that is not a POI as a transit stop.
     */
    private ISortableModelObject mModelObject;

    /**
     * Last known position, or null if none was available at setup. Once fixes arrive,
     * onNewLocation replaces it.
     */
    private Location mLocation;
    public static final String INTENT_POI_ID = "poi_id";
    public static final String INTENT_CUSTOM_POI_ID = "custom_poi_id";
    public static final String INTENT_TRANSIT_STOP_ID = "transit_stop_id";
    /**
     * Only the POI pair of view and holder is set for a POI, and only the transit pair for a stop.
     * The other pair stays null.
     */
    private POIMapItemView.ViewHolder mPOIViewHolder;
    private POIMapItemView mPOIMapItemView;

    private TransitItemView mTransitItemView;
    private TransitItemView.ViewHolder mTransitViewHolder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.poi_point_me_there);

        // Must run before the listener is registered below, since registration goes through this
        // manager.
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        // Uses the first orientation sensor the device reports. With an empty list, the activity
        // shows a toast and closes.
        List<Sensor> MySensors = mSensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
        if (MySensors.size() > 0) {
            mSensorManager.registerListener(mySensorEventListener, MySensors.get(0),
                            SensorManager.SENSOR_DELAY_NORMAL);
            mSensorrunning = true;
        } else {
            Toast.makeText(this,
                            "No Orientation Sensor Available",
                            Toast.LENGTH_LONG).show();
            mSensorrunning = false;
            // finish() only schedules the close, so the rest of onCreate still runs and builds the
            // views.
            finish();
        }

        // Absent extras default to 0, and 0 means "not given". A custom POI id wins over a server
        // POI id, which wins over a transit stop. For example, extras poi_id=5 with no
        // custom_poi_id load MPointOfInterest.getById(5).
        int mPOIId = getIntent().getIntExtra(INTENT_POI_ID, 0);
        int mCustomPOIId = getIntent().getIntExtra(INTENT_CUSTOM_POI_ID, 0);
        int mTransitStopId = getIntent().getIntExtra(INTENT_TRANSIT_STOP_ID, 0);

        if (mCustomPOIId != 0) {
            mModelObject = MPointOfInterest.getCustomPOIById(mCustomPOIId);
            MPointOfInterest model = (MPointOfInterest) mModelObject;
            if (model.pointOfInterestServerId != 0)
                model.pointOfInterestServerId = model.pointOfInterestId;
            initPOICompass();
            initPOIView();
        } else if (mPOIId != 0) {
            // Fetches the bookable experience before the callout is built, so initPOIView can use
            // the result.
            mModelObject = MPointOfInterest.getById(mPOIId);
            ((MPointOfInterest) mModelObject).fetchBookableExperience();
            initPOICompass();
            initPOIView();
        } else {
            // Reached whenever neither POI extra is set, so with no extras at all this looks up
            // stop id 0.
            mModelObject = MTransitStop.getById(mTransitStopId);
            ((MTransitStop) mModelObject).fetchBookmark();
            initTransitCompass();
            initTransitView();
        }

        // Runs after mModelObject is set, because the header and directions click handlers read
        // it.
        initHeaderView();
        initDirectionButton();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with stopListeningLocation in onPause, so fixes arrive only while the activity is
        // in the foreground.
        mAppContext.mLocationListener.startListeningLocation(this, 0, 0);
    }

    @Override
    protected String getAnalyticsString() {
        // Chooses the AnalyticsHelper overload by the record's runtime type, casting anything that
        // is not a POI to MTransitStop.
        return (mModelObject instanceof MPointOfInterest) ? AnalyticsHelper.getEntityString((MPointOfInterest)mModelObject) : AnalyticsHelper.getEntityString((MTransitStop)mModelObject);
    }

    @Override
    public void onPause() {
        super.onPause();
        mAppContext.mLocationListener.stopListeningLocation();
    }

    private void initHeaderView() {
        HeaderActionBarView headerView = (HeaderActionBarView) findViewById(R.id.header);
        // The header's right button becomes a "map" button that opens the detail map for whichever
        // record is shown.
        Button mapBtn = headerView.getRightButton();
        mapBtn.setText(getString(R.string.map));
        headerView.showRightButton();
        headerView.setTitle(getString(R.string.point_me_there));

        mapBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mModelObject instanceof MPointOfInterest) {
                    MPointOfInterest poi = (MPointOfInterest) mModelObject;
                    Intent poiMapIntent = new Intent(POICompassActivity.this, POIDetailMapActivity.class);
                    // CLEAR_TOP reuses an existing map activity in the task instead of stacking
                    // another. NO_ANIMATION together with overridePendingTransition(0, 0) removes
                    // the switch animation in both directions.
                    poiMapIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    // 131072 marks a user-created (custom) POI
                    if (poi.pointOfInterestType.intValue() == 131072) {
                        poiMapIntent.putExtra(INTENT_CUSTOM_POI_ID, poi.pointOfInterestId);
                    } else {
                        poiMapIntent.putExtra(INTENT_POI_ID, poi.pointOfInterestServerId);
                    }
                    poiMapIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(poiMapIntent);
                    POICompassActivity.this.overridePendingTransition(0, 0);

                    // The analytics event needs the user's position. While mLocation is null the
                    // distance call throws, the catch just prints it, and no event is sent. The
                    // map still opens, since it was started above.
                    try {
                        // The cast truncates the distance, so 152.8 is reported as 152.
                        int distance = (int) DistanceHelper.getDistanceBetween(mLocation.getLatitude(), mLocation.getLongitude(), poi.getLatutide(), poi.getLongitude());
                        AnalyticsHelper.trackEvent(POICompassActivity.this, "Map", AnalyticsHelper.getEventLabel(poi), AnalyticsHelper.getEntityString(poi), distance);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else {
                    MTransitStop transitStop = (MTransitStop) mModelObject;
                    Intent transitMapIntent = new Intent(POICompassActivity.this, TransitDetailMapActivity.class);
                    transitMapIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    // The transit map is addressed by the stop's stopId under the same key this
                    // activity reads.
                    transitMapIntent.putExtra(INTENT_TRANSIT_STOP_ID, transitStop.stopId);
                    transitMapIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(transitMapIntent);
                    POICompassActivity.this.overridePendingTransition(0, 0);

                    try {
                        int distance = (int) DistanceHelper.getDistanceBetween(mLocation.getLatitude(), mLocation.getLongitude(), transitStop.getLatutide(), transitStop.getLongitude());
                        AnalyticsHelper.trackEvent(POICompassActivity.this, "Map", AnalyticsHelper.getEventLabel(transitStop), AnalyticsHelper.getEntityString(transitStop), distance);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    // Rotates the compass with the device heading from the orientation sensor
    private SensorEventListener mySensorEventListener =
            new SensorEventListener() {

                // Accuracy changes are ignored; only new readings matter.
                public void onAccuracyChanged(Sensor sensor, int accuracy) {

                }

                public void onSensorChanged(SensorEvent event) {
                    // For the orientation sensor, values[0] is the azimuth in degrees, which the
                    // compass uses as the current heading.
                    mCompassView.updateDirection(event.values[0]);
                }
            };

    /**
     * Sets the compass target and the address label for a POI. It also seeds mLocation with the
     * last known position so the first bearing needs no fresh fix.
     */
    public void initPOICompass() {

        mCompassView = (CompassView) findViewById(R.id.mycompassview);

        MPointOfInterest mWhereToGo = (MPointOfInterest) mModelObject;
        mCompassView.mpointOfInterestServerId = mWhereToGo.pointOfInterestServerId;

        // Without a last fix, the bearing is computed from latitude 0, longitude 0 until
        // onNewLocation supplies a real position.
        mLocation = mAppContext.mLocationListener.getLastKnownLocation();
        if (mLocation != null)
            mCompassView.updateBarring(mLocation.getLatitude(), mLocation.getLongitude(),
                mWhereToGo.latitude, mWhereToGo.longitude);
        else
            mCompassView.updateBarring(0, 0, mWhereToGo.latitude, mWhereToGo.longitude);
        // Loads the location detail only when an id exists, so POIs without one fall through to
        // the name label below.
        if (mWhereToGo.locationDetailId != null)
            mWhereToGo.mLocationDetail = Model.getById(MLocationDetail.class, mWhereToGo.locationDetailId.intValue());
        if (mWhereToGo.mLocationDetail != null)
            mCompassView.mStreetAddress = mWhereToGo.mLocationDetail.address;
        else
            mCompassView.mStreetAddress = mWhereToGo.name;
    }

    /**
     * Does the same setup for a transit stop, but always labels with the stop's name because stops
     * have no address detail here.
     */
    public void initTransitCompass() {

        mCompassView = (CompassView) findViewById(R.id.mycompassview);

        MTransitStop mWhereToGo = (MTransitStop) mModelObject;

        mLocation = mAppContext.mLocationListener.getLastKnownLocation();
        if (mLocation != null)
            mCompassView.updateBarring(mLocation.getLatitude(), mLocation.getLongitude(),
                mWhereToGo.latitude, mWhereToGo.longitude);
        else
            mCompassView.updateBarring(0, 0, mWhereToGo.latitude, mWhereToGo.longitude);
        mCompassView.mStreetAddress = mWhereToGo.name;
    }

    /**
     * Builds the POI callout from mLocation, so it must run after initPOICompass has set that
     * field.
     */
    private void initPOIView() {
        final MPointOfInterest poi = (MPointOfInterest) mModelObject;
        // Inflated with no parent and attached to the callout container at the end of this method.
        mPOIMapItemView = (POIMapItemView) getLayoutInflater().inflate(R.layout.poi_map_item, null);
        this.mPOIViewHolder = mPOIMapItemView.initView();
        mPOIMapItemView.setParentActivity(this);
        mPOIMapItemView.setViewForPOI(poi, mPOIViewHolder, mLocation, false);
        mPOIMapItemView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                // A custom POI opens its own detail screen. It passes the server id when one is
                // set, otherwise the local id, both under INTENT_POI_ID.
                if (poi.pointOfInterestType.intValue() == 131072) {
                    Intent poiDetailIntent = new Intent(POICompassActivity.this, CustomPOIDetailActivity.class);
                    poiDetailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    if (poi.pointOfInterestServerId != 0)
                        poiDetailIntent.putExtra(INTENT_POI_ID,
                                        poi.pointOfInterestServerId);
                    else
                        poiDetailIntent.putExtra(INTENT_POI_ID,
                                        poi.pointOfInterestId);
                    poiDetailIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(poiDetailIntent);
                }
                else {
                    Intent poiDetailIntent = new Intent(POICompassActivity.this, POIDetailActivity.class);
                    poiDetailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Regular POIs are always addressed by their server id.
                    poiDetailIntent.putExtra(INTENT_POI_ID, poi.pointOfInterestServerId);
                    poiDetailIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(poiDetailIntent);
                }
            }
		});
		LinearLayout callOutContainer = (LinearLayout) findViewById(R.id.calloutLayout);
		callOutContainer.addView(mPOIMapItemView);
		// bringToFront keeps the callout drawn above the compass in the shared layout.
		callOutContainer.bringToFront();
	}

    private void initTransitView() {
        mTransitItemView = (TransitItemView) getLayoutInflater().inflate(R.layout.transit_map_item, null);

        this.mTransitViewHolder = mTransitItemView.initView();
        mTransitItemView.setParentActivity(this);
        // Builds the stop's callout from the possibly null mLocation. onNewLocation later
        // refreshes its proximity.
        mTransitItemView.setViewForTransit((MTransitStop) mModelObject, mTransitViewHolder, mLocation, null, true, 1);
        mTransitItemView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent transitDetailIntent = new Intent(POICompassActivity.this, TransitDetailActivity.class);
                transitDetailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The detail screen receives the stopId under this literal key rather than
                // INTENT_TRANSIT_STOP_ID.
                transitDetailIntent.putExtra("INTENT_TRANSIT_ID", ((MTransitStop)mModelObject).stopId);
                transitDetailIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(transitDetailIntent);
            }
        });
        LinearLayout callOutContainer = (LinearLayout) findViewById(R.id.calloutLayout);
        callOutContainer.addView(mTransitItemView);
        callOutContainer.bringToFront();
    }

    /**
     * Asks for a fresh last known location instead of using mLocation, so directions start from
     * the newest fix the listener holds.
     */
    private void startDirection() {
    	GoogleDirectionHelper.startDirection(this, mAppContext.mLocationListener.getLastKnownLocation(),
                mModelObject.getLatutide(), mModelObject.getLongitude());
    }

    /**
     * Directions start before the analytics call, so a missing location only skips the event and
     * never blocks navigation.
     */
    private void initDirectionButton() {
        Button directionBtnView = (Button) findViewById(R.id.pointMeThereDirectionButton);
        directionBtnView.bringToFront();
        directionBtnView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startDirection();
                try {
                    // Uses mLocation, which can be null before any fix. The resulting exception is
                    // caught below.
                    int distance = (int) DistanceHelper.getDistanceBetween(mLocation.getLatitude(), mLocation.getLongitude(), mModelObject.getLatutide(), mModelObject.getLongitude());
                    if (mModelObject instanceof MPointOfInterest)
                        AnalyticsHelper.trackEvent(POICompassActivity.this, "Directions", AnalyticsHelper.getEventLabel((MPointOfInterest)mModelObject), AnalyticsHelper.getEntityString((MPointOfInterest)mModelObject), distance);
                    else
                        AnalyticsHelper.trackEvent(POICompassActivity.this, "Directions", AnalyticsHelper.getEventLabel((MTransitStop)mModelObject), AnalyticsHelper.getEntityString((MTransitStop)mModelObject), distance);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The sensor manager is static, so only the listener this instance registered is removed.
        if (mSensorrunning) mSensorManager.unregisterListener(mySensorEventListener);
    }

    /**
     * Updates the bearing first, then the callout that exists for the record's type. Any
     * exception, such as one thrown while views are not yet built, is printed and the update is
     * dropped.
     */
    public void onNewLocation(Location location) {
        try {
            mLocation = location;
            mCompassView.updateBarring(location.getLatitude(), location.getLongitude(), mModelObject.getLatutide(), mModelObject.getLongitude());
            // The instanceof check matches the callout built in onCreate, so only the view that
            // exists is touched.
            if (mModelObject instanceof MPointOfInterest)
                mPOIMapItemView.updateProximityAndPrice(mPOIViewHolder, location, (MPointOfInterest) mModelObject);
            else
                mTransitItemView.updateProximity(mTransitViewHolder, location, (MTransitStop)mModelObject, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
