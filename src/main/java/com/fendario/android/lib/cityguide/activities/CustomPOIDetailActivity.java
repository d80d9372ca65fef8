/*
 * Shows the detail screen for a user-created point of interest, found by the integer id in the
 * launching intent, using fields and helpers it inherits from POIDetailActivity. init loads the
 * POI with its location detail and recent check-in, then wires the views: map, info card, compass
 * (only when an orientation sensor exists) and check-in. Each start rebuilds mMediaIds from the
 * POI's check-ins in initPicture, and openPhotoGrid later hands that same list to the photo grid.
 * Map, info and compass clicks each log an analytics event carrying the current distance in
 * meters.
 */
package com.fendario.android.lib.cityguide.activities;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.helpers.AnalyticsHelper;
import com.fendario.android.lib.cityguide.helpers.ImageManagerHelper;
import com.fendario.android.lib.cityguide.helpers.SensorHelper;
import com.fendario.android.lib.cityguide.models.MCheckIn;
import com.fendario.android.lib.cityguide.models.MPicture;
import com.fendario.android.lib.cityguide.models.MPointOfInterest;
import com.fendario.android.lib.cityguide.models.MRecent;
import com.fendario.android.lib.cityguide.views.HeaderActionBarView;
import com.fendario.android.lib.common.helpers.DistanceHelper;
import com.fendario.android.lib.common.helpers.LocationListenerHelper;

import java.util.ArrayList;
import java.util.List;

public class CustomPOIDetailActivity extends POIDetailActivity implements LocationListenerHelper.IMyLocationListener {

    /**
     * Intent key for the POI's local id; a missing extra reads as 0.
     */
    public static final String INTENT_POI_ID = "poi_id";
    public static final String INTENT_RESULT_BOOKMARK_FLAG = "bookmark_flag";

    /**
     * Media ids of check-in pictures: refilled on every start and passed as-is to
     * PhotoGridActivity.
     */
    private ArrayList<Integer> mMediaIds = new ArrayList<Integer>();

    @Override
    protected void init() {

        setContentView(R.layout.custom_poi_detail);

        mImageLoaderHelper = new ImageManagerHelper();
        mDistanceHelper = new DistanceHelper();

        Intent intent = getIntent();
        int poiId = intent.getIntExtra(INTENT_POI_ID, 0);
        mPoi = MPointOfInterest.getCustomPOIById(poiId);

        // finish() only schedules closing, so the else branch is what keeps view setup from
        // touching a null mPoi.
        if (mPoi == null) {
            // No custom POI with this id
            finish();
        } else {
            // Location detail must be fetched before initCustomPOIView, which hides the info
            // button when mLocationDetail is still null.
            mPoi.fetchLocationDetail();
            mPoi.fetchRecentCheckIn();

            initCustomPOIView();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        initPicture();
    }

    private void initPicture() {
        // Cleared first so a repeated onStart does not append the same ids twice.
        mMediaIds.clear();
        List<MCheckIn> checkIns = MCheckIn.getAllCheckInsByPOI(mPoi.pointOfInterestId);

        for (MCheckIn checkIn : checkIns) {
            checkIn.fetchPicture();
            // Check-ins without a picture add no id, so three check-ins with one photo give a
            // one-element list.
            if (checkIn.mPicture != null) {
                mMediaIds.add(checkIn.mPicture.mediaId);
            }
        }

        // Replaces the POI's pictures with those matching the collected ids before showPhoto
        // renders them.
        mPoi.mPictures = MPicture.getPicturesForAllCheckInsByIds(mMediaIds);
        showPhoto();
    }

    private void initCustomPOIView() {

        HeaderActionBarView header = (HeaderActionBarView) findViewById(R.id.header);
        header.showHomeButton(this);
        header.setTitle(mPoi.name);

        TextView name = (TextView) findViewById(R.id.name);

        mProximity = (TextView) findViewById(R.id.proximity);

        ViewGroup pointMeThereLayout = (ViewGroup) findViewById(R.id.pointMeThereLayout);
        ImageView poiTypeIcon = (ImageView) findViewById(R.id.poiTypeIcon);
        LinearLayout mapButton = (LinearLayout) findViewById(R.id.mapLayout);
        LinearLayout infoButton = (LinearLayout) findViewById(R.id.info);

        mCheckInButton = (LinearLayout) findViewById(R.id.checkinLayout);
        mCheckInStatusLayout = (RelativeLayout) findViewById(R.id.checkInStatusLayout);
        mCheckInStatusText = (TextView) findViewById(R.id.checkInStatusText);
        mCheckInStatusSubText = (TextView) findViewById(R.id.checkInStatusSubText);
        mCheckInImageView = (ImageView) findViewById(R.id.checkinIcon);

        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // A failure while launching the map or logging is printed instead of escaping the
                // click handler.
                try {
                    launchPOIDetailMap(false, true);
                    // log to recents
                    MRecent.logRecentDataAsync(1, mPoi.pointOfInterestServerId, 2);

                    // The distance is truncated to whole meters by the cast, so 12.9 m is logged
                    // as 12.
                    int distanceMeter = (int) mDistanceHelper.get(DistanceHelper.Unit.METER);
                    AnalyticsHelper.trackEvent(CustomPOIDetailActivity.this, "Map", AnalyticsHelper.getEventLabel(mPoi), AnalyticsHelper.getEntityString(mPoi), distanceMeter);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        name.setText(mPoi.name);

        // One listener serves both the name text and the info button, so both open the same
        // address card.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CustomPOIDetailActivity.this, POIAddressCardActivity.class);
                // The address card is keyed by the server id, while the compass and check-in
                // screens get the local pointOfInterestId.
                intent.putExtra(POIAddressCardActivity.INTENT_POI_ID, mPoi.pointOfInterestServerId);
                startActivity(intent);

                try {
                    int distanceMeter = (int) mDistanceHelper.get(DistanceHelper.Unit.METER);
                    AnalyticsHelper.trackEvent(CustomPOIDetailActivity.this, "Show Info", AnalyticsHelper.getEventLabel(mPoi), AnalyticsHelper.getEntityString(mPoi), distanceMeter);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        name.setOnClickListener(clickListener);
        infoButton.setOnClickListener(clickListener);

        poiTypeIcon.setImageResource(R.drawable.icon_type_ahead_custom);

        if (SensorHelper.isOrientationSensorAvailable(this)) {
            pointMeThereLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent intent = new Intent(CustomPOIDetailActivity.this, POICompassActivity.class);
                    intent.putExtra("custom_poi_id", mPoi.pointOfInterestId);
                    startActivity(intent);
                    try {
                        // log to recents
                        MRecent.logRecentDataAsync(1, mPoi.pointOfInterestServerId, 4);

                        int distanceMeter = (int) mDistanceHelper.get(DistanceHelper.Unit.METER);
                        AnalyticsHelper.trackEvent(CustomPOIDetailActivity.this, "Point Me There", AnalyticsHelper.getEventLabel(mPoi), AnalyticsHelper.getEntityString(mPoi), distanceMeter);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            // INVISIBLE keeps the compass block's space in the layout, unlike GONE.
            ViewGroup pointMeThereParentLayout = (ViewGroup) findViewById(R.id.pointMeThereParentLayout);
            pointMeThereParentLayout.setVisibility(View.INVISIBLE);
        }

        mCheckInButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                openCheckInIfValid();
            }
        });

        // Only the info button is removed; tapping the name still opens the address card.
        if (mPoi.mLocationDetail == null)
            infoButton.setVisibility(View.GONE);

        new FetchPicturesAndShowAsync().execute();
        new FetchTransitStops().execute();

        // Proximity is first shown from the last known fix rather than waiting for a new location
        // update.
        Location location = mAppContext.mLocationListener.getLastKnownLocation();
        showProximity(location);

    }

    @Override
    protected void openPhotoGrid() {
        Intent intent = new Intent(this, PhotoGridActivity.class);
        // Only the ids are passed; the grid resolves the pictures itself.
        intent.putIntegerArrayListExtra("media_ids", mMediaIds);
        startActivity(intent);
        overridePendingTransition(R.anim.bottom_up, R.anim.no_anim);
    }

    @Override
    protected void openCheckIn() {
        Intent intent = new Intent(this, CheckInActivity.class);
        intent.putExtra("INTENT_CUSTOM_POI_ID", mPoi.pointOfInterestId);
        startActivity(intent);

        // Unlike the click handlers, this logging runs without a try block, after the check-in
        // screen has been started.
        int distanceMeter = (int) mDistanceHelper.get(DistanceHelper.Unit.METER);
        AnalyticsHelper.trackEvent(this, "CheckInBtnClicked", AnalyticsHelper.getEventLabel(mPoi), AnalyticsHelper.getEntityString(mPoi), distanceMeter);
    }
}
