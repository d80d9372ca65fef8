/*
 * Shows the user's saved places on the map, with the search filter hidden and a header button that
 * switches to BookmarkListActivity without animation. Bookmarked markers are switched on in
 * onCreate. The map is fitted to the whole city only on the first window focus gain.
 */
package com.fendario.android.lib.cityguide.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.helpers.AnalyticsHelper;
import com.fendario.android.lib.cityguide.views.HeaderActionBarView;
import com.fendario.android.lib.cityguide.views.SearchFilterView;

public class BookmarkMapActivity extends OverlayMapBaseActivity {

    /**
     * One-shot flag: true from onCreate until the first focus gain, so later focus changes keep
     * the user's pan and zoom.
     */
    private boolean mCenterOnAllBookmarks;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initHeaderView();
        mCenterOnAllBookmarks = true;
        setEnableSavedPlace(true); // show/hide bookmarked marker on the map
    }

    public void initHeaderView() {
        HeaderActionBarView header = (HeaderActionBarView) findViewById(R.id.header);
        header.showHomeButton(this);
        header.setTitle(getString(R.string.my_saves));
        Button rightButton = header.getRightButton();
        header.showRightButton();
        rightButton.setText(getString(R.string.header_list));
        rightButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BookmarkMapActivity.this, BookmarkListActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                // Together with FLAG_ACTIVITY_NO_ANIMATION, this removes the transition so the
                // list appears in place of the map.
                overridePendingTransition(0, 0);
                AnalyticsHelper.trackEvent(BookmarkMapActivity.this, "List", "", "", 0);
            }
        });
        SearchFilterView searchFilterView = (SearchFilterView) findViewById(R.id.searchfilterLayout);
        searchFilterView.setVisibility(View.GONE);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            if (mCenterOnAllBookmarks) {
                setCenterAndZoonOnEntireCity();
                mCenterOnAllBookmarks = false;
            }
        }
    }
}
