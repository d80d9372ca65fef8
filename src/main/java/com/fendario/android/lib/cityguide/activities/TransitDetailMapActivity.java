/*
 * Shows a single transit stop on the map. The stop's marker is added focused, a callout view with
 * its details is placed in the call-out layout, and a proximity text shows the distance from the
 * user. The map is centered on the stop once, at the first window focus, when view sizes are
 * known. Location updates arrive between onResume and onPause and refresh both the callout and the
 * proximity text. Header and toolbar buttons open a compass screen or directions, and the callout
 * opens the detail screen; the compass and directions buttons log analytics with the last computed
 * distance.
 */
package com.fendario.android.lib.cityguide.activities;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.helpers.AnalyticsHelper;
import com.fendario.android.lib.cityguide.helpers.CityLocationHelper;
import com.fendario.android.lib.cityguide.helpers.SensorHelper;
import com.fendario.android.lib.cityguide.models.MTransitStop;
import com.fendario.android.lib.cityguide.views.HeaderActionBarView;
import com.fendario.android.lib.cityguide.views.TransitItemView;
import com.fendario.android.lib.common.helpers.DistanceHelper;
import com.fendario.android.lib.common.helpers.GoogleDirectionHelper;
import com.fendario.android.lib.common.helpers.LocationListenerHelper;

public class TransitDetailMapActivity extends MapBaseActivity {

  public static final String INTENT_TRANSIT_STOP_ID = "transit_stop_id";

  private String mAwayText;
  private boolean mCenterMapOnPoi;
  private DistanceHelper mDistanceHelper;
  private MTransitStop mTransitStop;
  private TextView mProximityTextView;
  private TransitItemView.ViewHolder mTransitViewHolder;
  private TransitItemView mTransitMapItemView;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The layout is set before super.onCreate, so it is already in place while the base class's
    // onCreate runs.
    setContentView(R.layout.poi_detail_map);
    super.onCreate(savedInstanceState);

    // A missing extra yields id 0.
    int transitStopId = getIntent().getIntExtra(INTENT_TRANSIT_STOP_ID, 0);
    mTransitStop = MTransitStop.getById(transitStopId);

    // Lines and bookmark are loaded before initView, because the callout view built there is given
    // this stop.
    mTransitStop.fetchBookmark();
    mTransitStop.fetchTransitLines();

    mDistanceHelper = new DistanceHelper(0.0);
    // One-shot flag: onWindowFocusChanged centers the map the first time focus is gained and then
    // clears it, so later focus changes keep the user's own panning.
    mCenterMapOnPoi = true; 
    mAwayText = getString(R.string.away);
    
    initView();

  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  protected String getAnalyticsString() {
    return AnalyticsHelper.getEntityString(mTransitStop);
  }

  @Override
  public void onResume() {
    super.onResume();
    mAppContext.mLocationListener.startListeningLocation(this);
  }

  // ----------------------------------------------------------------------------
  @Override
  public void onPause() {
    super.onPause();
    mAppContext.mLocationListener.stopListeningLocation();
  }

  private void initView() {

    HeaderActionBarView header = (HeaderActionBarView) findViewById(R.id.header);
    header.setTitle(mTransitStop.name);

    // The compass button appears only when an orientation sensor exists; otherwise the header's
    // right button is never shown.
    if (SensorHelper.isOrientationSensorAvailable(this)) {
      Button headerCompassButton = header.getRightButton();
      header.showRightButton();
      headerCompassButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(
          R.drawable.icon_pointmethere), null, null, null);
      headerCompassButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent intent = new Intent(TransitDetailMapActivity.this, POICompassActivity.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
          intent.putExtra(INTENT_TRANSIT_STOP_ID, mTransitStop.stopId);
          // With CLEAR_TOP, a compass screen already below in the task has the activities above it
          // closed instead of a new one being stacked. NO_ANIMATION plus
          // overridePendingTransition(0, 0) make the switch with no transition animation.
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          startActivity(intent);
          overridePendingTransition(0, 0);

          try {
            int distanceMeter = (int) mDistanceHelper.get(DistanceHelper.Unit.METER);
            AnalyticsHelper.trackEvent(TransitDetailMapActivity.this, "Point Me There",
                AnalyticsHelper.getEventLabel(mTransitStop), AnalyticsHelper
                    .getEntityString(mTransitStop), distanceMeter);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      });
    }

    ImageView getDirectionButton = mMapToolbarView.getGetDirectionButton();
    // Directions are offered only when GPS providers are available. The last known location is
    // read at click time, not when the button is set up.
    if (LocationListenerHelper.isGPSProvidersAvailable(this)) {
      getDirectionButton.setVisibility(View.VISIBLE);

      getDirectionButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          GoogleDirectionHelper.startDirection(TransitDetailMapActivity.this, 
              mAppContext.mLocationListener.getLastKnownLocation(),
              mTransitStop.latitude, mTransitStop.longitude);
          
          try {
            int distanceMeter = (int) mDistanceHelper.get(DistanceHelper.Unit.METER);
            AnalyticsHelper.trackEvent(TransitDetailMapActivity.this, "Directions",
                AnalyticsHelper.getEventLabel(mTransitStop), AnalyticsHelper
                    .getEntityString(mTransitStop), distanceMeter);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      });
    } else {
      getDirectionButton.setVisibility(View.GONE);
    }

    mProximityTextView = (TextView) findViewById(R.id.proximity);
    // Hidden until showProximity receives a location.
    mProximityTextView.setVisibility(View.GONE);

    showTransitMapItem();
    showProximity(mAppContext.mLocationListener.getLastKnownLocation());

    // highlight the transit stop marker on the map
    mTransitStop.getMapMarker().setFocused(true);

    // The marker is focused before being added, so it enters the map already highlighted.
    mMapView.addMarker(mTransitStop);
  }

  private void showTransitMapItem() {
    // Set up the transit map item
    mTransitMapItemView = (TransitItemView) getLayoutInflater().inflate(R.layout.transit_map_item,
        null);
    mTransitViewHolder = mTransitMapItemView.initView();
    mTransitMapItemView.setParentActivity(this);
    mTransitMapItemView.setViewForTransit(mTransitStop, mTransitViewHolder,
        mAppContext.mLocationListener.getLastKnownLocation(), null, true, 1);
    LinearLayout transitItemLayout = (LinearLayout) findViewById(R.id.callOutLayout);
    transitItemLayout.addView(mTransitMapItemView);
    mTransitMapItemView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View arg0) {
        Intent intent = new Intent(TransitDetailMapActivity.this, TransitDetailActivity.class);
        // With CLEAR_TOP, a TransitDetailActivity already below in the task is returned to, and
        // this map and anything above it are closed rather than a new detail screen being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra(TransitDetailActivity.INTENT_TRANSIT_ID, mTransitStop.stopId);
        startActivity(intent);
      }
    });
  }

  /**
   * Shows the distance to the transit stop; call this function when a new
   * GPS location comes in.
   *
   * @param loc the current location, or null if unknown
   */
  private void showProximity(Location loc) {
    // ONLY SHOW PROXIMITY if current location is available.
    try {
      if (loc == null) {
        mProximityTextView.setVisibility(View.GONE);
      } else {
        mProximityTextView.setVisibility(View.VISIBLE);

        // Formatted as Distance. Away
        float distance = DistanceHelper.getDistanceBetween(loc.getLatitude(), loc.getLongitude(),
            mTransitStop.latitude, mTransitStop.longitude);
        mDistanceHelper.setDistance(distance);

        // The text is the formatted distance, then ". ", then the lowercased away string.
        mProximityTextView.setText(mDistanceHelper.getFormattedDistance(0.5) + ". " + mAwayText.toLowerCase());
      }

    } catch (Exception e) {
      // On any failure the text is hidden rather than left showing an old distance.
      mProximityTextView.setVisibility(View.GONE);
      e.printStackTrace();
    }

  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    // the height of the view is available after the layout method is called
    super.onWindowFocusChanged(hasFocus);
    // centerAndSetZoomOnMap reads mMapView's width and height, which exist only after layout, so
    // this waits for window focus.
    if (hasFocus && mCenterMapOnPoi) {
      centerAndSetZoomOnMap();
      mCenterMapOnPoi = false;
    }
  }

  /**
   * Change the map center Focus to fit everything
   */
  private void centerAndSetZoomOnMap() {
    if (CityLocationHelper.isUserLocationInCity()) {
      // Fits the overlays and the user location into a box about half the map's size; for example,
      // a 1080x1600 map gives 568x842. The map is then centered on the stop. Users outside the
      // city get a fixed zoom of 15 centered on the stop instead.
      setZoomMapOnAllOverlaysAndLocation((int) (mMapView.getWidth() / 1.9),
          (int) (mMapView.getHeight() / 1.9)); // take a little closer view,
      // coz' this is only the item we
      // care about
      centerMapOnMarker(mTransitStop);
    } else {
      mMapView.setZoom(15);
      centerMapOnMarker(mTransitStop);
    }
  }

  @Override
  public void onNewLocation(Location location) {
    // The base class handles the update first. Then the callout and the header distance are
    // refreshed, with any failure printed so later updates still run.
    super.onNewLocation(location);
    try {
      mTransitMapItemView.updateProximity(mTransitViewHolder, location, mTransitStop, null);
      showProximity(location);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
