/*
 * Shows the transit map with header buttons that open the stop list and the instant search screen,
 * and centers the map once after start. onCreate sets the centering flag, builds the header, and
 * enables the transit layer. The first window focus gain calls centerAndSetZoomOnMap, which zooms
 * to the user when the user is inside the city and to the whole city otherwise, then clears the
 * flag. mSearchEditText, mSearchFilterView and RESULT_INSTANT_SEARCH are inherited from
 * OverlayMapBaseActivity.
 */
package com.fendario.android.lib.cityguide.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.helpers.AnalyticsHelper;
import com.fendario.android.lib.cityguide.helpers.CityLocationHelper;
import com.fendario.android.lib.cityguide.views.HeaderActionBarView;
import com.fendario.android.lib.cityguide.views.SearchFilterView;

public class TransitMapActivity extends OverlayMapBaseActivity {
    private boolean mCenterZoomOnUserLocation = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here so that only the first focus gain after creation centers the map.
        mCenterZoomOnUserLocation = true;
        initView();
        setEnableTransit(true);
    }

    public void initView() {
        HeaderActionBarView headerView = (HeaderActionBarView) findViewById(R.id.header);
        headerView.showHomeButton(this);
        Button buttonRightMenu = headerView.getRightButton();
        headerView.showRightButton();
        buttonRightMenu.setText(getString(R.string.header_list));

        buttonRightMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The list screen's map button opens this screen the same way, with no animation
                // in either direction.
                final Intent intent = new Intent(TransitMapActivity.this, TransitListActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                overridePendingTransition(0, 0);

                AnalyticsHelper.trackEvent(TransitMapActivity.this, "List", "", "", 0);
            }
        });

        mSearchEditText = headerView.getEditText();
        mSearchEditText.setVisibility(View.VISIBLE);
        // Not focusable, so a tap opens the instant search screen instead of typing here.
        mSearchEditText.setFocusable(false);
        mSearchEditText.setHint(getString(R.string.search) + " " + getString(R.string.metro_stations));
        mSearchEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Intent intent = new Intent(TransitMapActivity.this, TransitInstantSearchActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivityForResult(intent, RESULT_INSTANT_SEARCH);
            }
        });
        mSearchFilterView = (SearchFilterView) findViewById(R.id.searchfilterLayout);
        // The filter view from the base layout is hidden on this screen.
        mSearchFilterView.setVisibility(View.GONE);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus can change many times, for example after a dialog or another screen closes. The
        // flag limits centering to the first gain.
        if (hasFocus && mCenterZoomOnUserLocation) {
            centerAndSetZoomOnMap();
        }
    }

    private void centerAndSetZoomOnMap() {
        if (CityLocationHelper.isUserLocationInCity()) {
            setCenterAndZoonOnUserLocation();
        } else {
            setCenterAndZoonOnEntireCity();
        }

        // Cleared so that later focus gains keep the user's current pan and zoom.
        mCenterZoomOnUserLocation = false;
    }
}
