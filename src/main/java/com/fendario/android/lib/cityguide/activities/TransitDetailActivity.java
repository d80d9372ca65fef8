/*
 * Shows one transit stop, loaded from the id in the launching intent: its names, its distance from
 * the user and a row for each transit line serving it. Buttons open the stop's map and, when an
 * orientation sensor exists, a compass screen. Location updates arrive only between onResume and
 * onPause. Each one rewrites the distance text through showProximity, which also stores the
 * distance that the button analytics events report in meters. On finish the stop's bookmark flag
 * goes back to the caller in the result intent, and a stop that cannot be loaded closes the screen
 * at once.
 */
package com.fendario.android.lib.cityguide.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.helpers.AnalyticsHelper;
import com.fendario.android.lib.cityguide.helpers.SensorHelper;
import com.fendario.android.lib.cityguide.models.MRecent;
import com.fendario.android.lib.cityguide.models.MTransitLine;
import com.fendario.android.lib.cityguide.models.MTransitStop;
import com.fendario.android.lib.cityguide.views.HeaderActionBarView;
import com.fendario.android.lib.common.helpers.DistanceHelper;
import com.fendario.android.lib.common.helpers.LocationListenerHelper;

public class TransitDetailActivity extends CGActivity implements LocationListenerHelper.IMyLocationListener {

  public static final String INTENT_TRANSIT_ID = "INTENT_TRANSIT_ID";
  /**
   * Result extra holding the stop's bookmark flag, written in finish().
   */
  public static final String INTENT_RESULT_BOOKMARK_FLAG = "INTENT_RESULT_BOOKMARK_FLAG";

  private MTransitStop mTransitStop; // the Station is gotten from the Intent
  private TextView mProximity;
  /**
   * Keeps the last distance computed by showProximity; the click handlers read it in meters for
   * analytics.
   */
  private DistanceHelper mDistanceHelper;
  private Button mSaveButton;
  private LinearLayout mSubwayLinesLayout;

  @Override
  public void onCreate(Bundle savedInstancemState) {
    super.onCreate(savedInstancemState);
    setContentView(R.layout.transit_detail);
    mDistanceHelper = new DistanceHelper();
    // A missing extra gives -1, which goes to the lookup like any other id; only a null result
    // ends the screen here.
    int stopId = getIntent().getIntExtra(INTENT_TRANSIT_ID, -1);
    mTransitStop = MTransitStop.getById(MTransitStop.class, stopId);
    if (mTransitStop == null) {
      finish();
      return;
    }

    // Lines must be fetched before initView, whose showTransitLines loops over mTransitLines; the
    // bookmark is fetched so finish() can return its flag.
    mTransitStop.fetchBookmark();
    mTransitStop.fetchTransitLines();
    initView();

    // add the station to recent
    MRecent.logRecentDataAsync(3, mTransitStop.stopId, 0);
  }
  
  @Override
  public void finish() {
    // When onCreate ended early because the stop was not found, mTransitStop is null and this
    // throws; the catch lets super.finish() still run. The launching intent itself is reused as
    // the result intent.
    try {
      getIntent().putExtra(INTENT_RESULT_BOOKMARK_FLAG, mTransitStop.mIsBookmarked);
      setResult(RESULT_OK, getIntent());
    } catch (Exception e) {
      e.printStackTrace();
    }

    super.finish();

  }

  /**
   * Sets the button's left icon from the stop's bookmark state and redraws the button.
   */
  private void showBookmarkButtonLeftIcon(Button saveButton) {
    if (mTransitStop.mIsBookmarked) {
      saveButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(
          R.drawable.icon_item_saved), null, null, null);
    } else {
      saveButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(
          R.drawable.icon_item_not_saved), null, null, null);
    }
    saveButton.invalidate();
  }

  // ----------------------------------------------------------------------------
  // implementing interface IMyLocationListener
  @Override
  public void onNewLocation(Location location) {
    showProximity(location);
  }

  // ----------------------------------------------------------------------------
  @Override
  public void onResume() {
    super.onResume();
    // This activity is the listener, so onNewLocation runs for each update until onPause stops
    // listening.
    mAppContext.mLocationListener.startListeningLocation(this);
  }

  // ----------------------------------------------------------------------------
  @Override
  public void onPause() {
    super.onPause();
    mAppContext.mLocationListener.stopListeningLocation();
  }

  // ----------------------------------------------------------------------------
  @Override
  protected String getAnalyticsString() {
    return AnalyticsHelper.getEntityString(mTransitStop);
  }

  // ----------------------------------------------------------------------------
  private void initView() {
    HeaderActionBarView header = (HeaderActionBarView) findViewById(R.id.header);
    header.showHomeButton(this);
    header.setTitle(mTransitStop.name);

    TextView name = (TextView) findViewById(R.id.name);
    mProximity = (TextView) findViewById(R.id.proximity);
    ImageView transitIcon = (ImageView) findViewById(R.id.transitIcon);
    Button mapButton = (Button) findViewById(R.id.mapButton);
    Button pointMeThere = (Button) findViewById(R.id.pointMeThereButton);
    mSubwayLinesLayout = (LinearLayout) findViewById(R.id.subwayLines);
    TextView localName = (TextView) findViewById(R.id.localName);

    mapButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        try {
          Intent intent = new Intent(TransitDetailActivity.this, TransitDetailMapActivity.class);
          intent.putExtra(TransitDetailMapActivity.INTENT_TRANSIT_STOP_ID, mTransitStop.stopId);
          startActivity(intent);
          MRecent.logRecentDataAsync(3, mTransitStop.stopId, 0);
          // Reads the distance last stored by showProximity, truncated to whole meters for the
          // event value, e.g. 123.7 becomes 123.
          int distanceMeter = (int) mDistanceHelper.get(DistanceHelper.Unit.METER);
          AnalyticsHelper.trackEvent(TransitDetailActivity.this, "Map", AnalyticsHelper
              .getEventLabel(mTransitStop), AnalyticsHelper.getEntityString(mTransitStop),
              distanceMeter);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });

    name.setText(mTransitStop.name);

    localName.setVisibility(View.GONE);
    if ((mTransitStop.localName != null) && (mTransitStop.localName.length() > 0)) {
      localName.setText(mTransitStop.localName);
      localName.setVisibility(View.VISIBLE);
    } else {
      localName.setVisibility(View.GONE);
    }
    transitIcon.setImageResource(R.drawable.icon_type_ahead_metro);

    // Without an orientation sensor the compass button is hidden rather than left without a
    // handler.
    if (SensorHelper.isOrientationSensorAvailable(this)) {
      pointMeThere.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {

          // Pass the transit stop id
          Intent intent = new Intent(TransitDetailActivity.this, POICompassActivity.class);
          intent.putExtra("transit_stop_id", mTransitStop.stopId);
          startActivity(intent);
          try {
            // add the transit stop to recent
            MRecent.logRecentDataAsync(3, mTransitStop.stopId, 0);
            int distanceMeter = (int) mDistanceHelper.get(DistanceHelper.Unit.METER);
            AnalyticsHelper.trackEvent(TransitDetailActivity.this, "Point Me There",
                AnalyticsHelper.getEventLabel(mTransitStop), AnalyticsHelper
                    .getEntityString(mTransitStop), distanceMeter);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      });
    } else {
      pointMeThere.setVisibility(View.GONE);
    }

    // Fills the distance once from the last known location so the text does not wait for the first
    // update; a null location hides it.
    showProximity(mAppContext.mLocationListener.getLastKnownLocation());

    // Show the subways
    showTransitLines();
  }

  /**
   * Hides the distance while no location is known. Otherwise it computes the distance from the
   * location to the stop, stores it for analytics and shows it followed by the localized away
   * text. Any exception is printed and the view keeps its current state.
   */
  private void showProximity(Location currentLocation) {
    // ONLY SHOW PROXIMITY if current location is valid.
    try {
      if (currentLocation == null) {
        mProximity.setVisibility(View.GONE);
      } else {
        mProximity.setVisibility(View.VISIBLE);
        float distance = DistanceHelper.getDistanceBetween(currentLocation.getLatitude(),
            currentLocation.getLongitude(), mTransitStop.latitude, mTransitStop.longitude);
        mDistanceHelper.setDistance(distance);
        mProximity.setText(mDistanceHelper.getFormattedDistance() + " " + getString(R.string.away));
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void showTransitLines() {
    // Show the transit lines of the stop
    for (MTransitLine line : mTransitStop.mTransitLines) {
      try {
        LinearLayout row = (LinearLayout) getLayoutInflater().inflate(
            R.layout.transit_line_list_item, null);

        RelativeLayout transitLineTextLayout = (RelativeLayout) row
            .findViewById(R.id.transitLineTextLayout);
        LinearLayout transitLineIconLayout = (LinearLayout) row
            .findViewById(R.id.transitLineIconLayout);

        // A non-empty icon byte array selects the icon layout; a null or empty one selects the
        // text layout with a colored bar.
        if (line.icon != null && line.icon.length != 0) {
          // icon is available
          transitLineIconLayout.setVisibility(View.VISIBLE);
          transitLineTextLayout.setVisibility(View.GONE);

          // get the widget
          TextView name = (TextView) transitLineIconLayout.findViewById(R.id.title);
          TextView localName = (TextView) transitLineIconLayout.findViewById(R.id.titleLocalName);
          ImageView icon = (ImageView) row.findViewById(R.id.transitLineIcon);

          // fill out the data
          Bitmap bitmapIcon = BitmapFactory.decodeByteArray(line.icon, 0, line.icon.length);
          icon.setImageBitmap(bitmapIcon);
          // The local name view is made visible only when the line has one. Here the names sit in
          // separate views, unlike the text layout, which joins them.
          if (line.localName != null && line.localName.length() > 0) {
            name.setText(line.name);
            localName.setText(line.localName);
            localName.setVisibility(View.VISIBLE);
          } else {
            name.setText(line.name);
          }
        } else {
          // icon is not available

          transitLineTextLayout.setVisibility(View.VISIBLE);
          transitLineIconLayout.setVisibility(View.GONE);

          LinearLayout titleLayout = (LinearLayout) row.findViewById(R.id.titleLayout);
          TextView name = (TextView) transitLineTextLayout.findViewById(R.id.title);
          ImageView icon = (ImageView) transitLineTextLayout.findViewById(R.id.lineImage);

          if (line.localName != null && line.localName.length() > 0) {
            // For example, name "A" with local name "B" shows as two lines, A above B.
            name.setText(line.name + "\n" + line.localName);
          } else {
            name.setText(line.name);
          }

          int c;
          if (line.color != null && line.color.length() > 0) {
            // The stored color has no leading '#', so one is added: "1E90FF" becomes "#1E90FF". A
            // null or empty color falls back to black for both the line image and the title
            // background.
            c = Color.parseColor("#" + line.color);
          } else {
            c = Color.BLACK;
          }

          icon.setBackgroundColor(c);
          titleLayout.setBackgroundColor(c);
        }
        // The row is added only after it has been filled, so a failure above leaves no half-built
        // row in the layout.
        mSubwayLinesLayout.addView(row);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
}
