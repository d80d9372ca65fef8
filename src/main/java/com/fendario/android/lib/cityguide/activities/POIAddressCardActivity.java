/*
 * Shows a contact card for a point of interest with its name, address, phone and website, hiding
 * each row whose value is missing. onCreate loads the POI by the id extra, fetches its location
 * detail and builds the views. Tapping the address opens a detail map, tapping the phone opens the
 * dialer, and tapping the website opens an in-app web view. In landscape the card shows only the
 * name and address, in larger text, and has no dismiss button.
 */
package com.fendario.android.lib.cityguide.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.helpers.AnalyticsHelper;
import com.fendario.android.lib.cityguide.helpers.OnlineAccessHelper;
import com.fendario.android.lib.cityguide.helpers.TAWebViewHelper;
import com.fendario.android.lib.cityguide.models.MPointOfInterest;
import com.fendario.android.lib.cityguide.models.MRecent;
import com.fendario.android.lib.common.helpers.OrientationHelper;
import com.fendario.android.lib.common.utils.NetworkInfoUtils;

import java.net.URL;

public class POIAddressCardActivity extends CGActivity {

    /**
     * Extra key read in onCreate; a missing extra gives id 0.
     */
    public static String INTENT_POI_ID = "INTENT_POI_ID";

    private MPointOfInterest mPoi = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.poi_address_card);

        Intent i = getIntent();
        int poiId = i.getIntExtra(POIAddressCardActivity.INTENT_POI_ID, 0);

        mPoi = MPointOfInterest.getById(poiId);
        // Fetched before initView, which reads mLocationDetail for the address.
        mPoi.fetchLocationDetail();
        initView();
    }

    @Override
    protected String getAnalyticsString() {
        return AnalyticsHelper.getEntityString(mPoi);
    }

    public void initView() {
        TextView name = (TextView) findViewById(R.id.name);
        TextView address = (TextView) findViewById(R.id.address);
        TextView phone = (TextView) findViewById(R.id.phone);
        TextView website = (TextView) findViewById(R.id.website);
        Button dismissButton = (Button) findViewById(R.id.dismissButton);

        // In portrait the dismiss button closes the card; in landscape it is hidden.
        if (!OrientationHelper.isLandscape(this)) {
            dismissButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    POIAddressCardActivity.this.finish();
                }
            });
        } else {
            dismissButton.setVisibility(View.GONE);
        }
        name.setText(mPoi.name);
        // The address row needs a non-empty address in the location detail; tapping it opens the
        // map with both map flags false.
        if (mPoi.mLocationDetail != null && mPoi.mLocationDetail.address != null && mPoi.mLocationDetail.address.length() > 0) {
            address.setText(mPoi.mLocationDetail.address);
            address.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    launchPOIDetailMap(false, false);
                }
            });
        } else {
            address.setVisibility(View.GONE);
        }

        // Landscape enlarges the text, to 50sp for the name and 30sp for the address, since the
        // phone and website rows are hidden there.
        if (OrientationHelper.isLandscape(this)) {
            address.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
            name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
        }

        if (mPoi.phoneNumber != null && mPoi.phoneNumber.length() > 0 && !OrientationHelper.isLandscape(this)) {
            phone.setText(mPoi.phoneNumber);
            phone.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        Intent call = new Intent();
                        // ACTION_VIEW with a tel: URI opens the dialer with the number filled in
                        // rather than placing the call.
                        call.setAction(Intent.ACTION_VIEW);
                        call.setData(Uri.parse("tel:" + mPoi.phoneNumber));
                        POIAddressCardActivity.this.startActivity(call);

                        // Both logs run only after startActivity returns, so a failure to start
                        // skips them.
                        MRecent.logRecentDataAsync(1, mPoi.pointOfInterestServerId, 3);
                        AnalyticsHelper.trackEvent(POIAddressCardActivity.this, "Call", AnalyticsHelper.getEventLabel(mPoi), AnalyticsHelper.getEntityString(mPoi), 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            phone.setVisibility(View.GONE);
        }

        if (mPoi.website != null && mPoi.website.length() > 0 && !OrientationHelper.isLandscape(this)) {
            website.setText(mPoi.website);

            try {
                if (!mPoi.website.startsWith("http://") && !mPoi.website.startsWith("https://"))
                    mPoi.website = "http://" + mPoi.website;

                URL urlWebsite = new URL(mPoi.website);
                website.setText(urlWebsite.getProtocol() + "://" + urlWebsite.getHost());

                website.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            if (NetworkInfoUtils.isNetworkConnectivityAvailable(getApplicationContext())) {
                                TAWebViewHelper.openWebViewForPOI(POIAddressCardActivity.this, mPoi, mPoi.website, false, 0);
                            } else {
                                OnlineAccessHelper.showAlertDialogNoInternetConnection(POIAddressCardActivity.this);
                            }
                            // The tap is logged even when offline and no page was opened.
                            AnalyticsHelper.trackEvent(POIAddressCardActivity.this, "Website", AnalyticsHelper.getEventLabel(mPoi), AnalyticsHelper.getEntityString(mPoi), 0);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                // A string that java.net.URL rejects hides the website row.
                website.setVisibility(View.GONE);
                e.printStackTrace();
            }
        } else {
            website.setVisibility(View.GONE);
        }
    }

    private void launchPOIDetailMap(boolean isMetroToBeDisplayedOnMap, boolean isZoomOnUserLocation) {
        Intent i = new Intent(this, POIDetailMapActivity.class);
        // The map receives the POI server id and the two flags; the only caller passes false for
        // both.
        i.putExtra("poi_id", mPoi.pointOfInterestServerId);
        i.putExtra("enable_metro", isMetroToBeDisplayedOnMap);
        i.putExtra("zoom_on_user_location", isZoomOnUserLocation);
        startActivity(i);
    }

}
