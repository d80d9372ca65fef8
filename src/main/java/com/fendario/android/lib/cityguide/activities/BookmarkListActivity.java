/*
 * Shows the user's saved places, tours and transit stops as a list, with a header button that
 * switches to the map view. Each onResume rebuilds the list from MBookmark.getBookmarkList() and
 * starts location updates, which go to the adapter until onPause stops them. Tapping an item opens
 * the matching detail screen for a result and passes the row position. If that screen returns
 * RESULT_OK with the bookmark flag cleared, the bookmark is deleted from the local store and the
 * row is removed. The scroll offset saved at tap time is reapplied after the adapter changes.
 */
package com.fendario.android.lib.cityguide.activities;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.adapters.SearchListItemAdapter;
import com.fendario.android.lib.cityguide.helpers.AnalyticsHelper;
import com.fendario.android.lib.cityguide.models.ISortableModelObject;
import com.fendario.android.lib.cityguide.models.MBookmark;
import com.fendario.android.lib.cityguide.models.MPointOfInterest;
import com.fendario.android.lib.cityguide.models.MTour;
import com.fendario.android.lib.cityguide.models.MTransitStop;
import com.fendario.android.lib.cityguide.views.HeaderActionBarView;
import com.fendario.android.lib.common.helpers.LocationListenerHelper;
import com.fendario.android.lib.common.services.thrift.gen.SearchEntityType;

import java.util.List;

public class BookmarkListActivity extends CGListActivity implements LocationListenerHelper.IMyLocationListener {

    /**
     * Key under which the tapped row index goes to detail screens and is read back from their
     * result.
     */
    private static final String INTENT_LIST_POSITION = "POI_LIST_POSITION";

    private SearchListItemAdapter mSearchAdapter;

    /**
     * Request codes for startActivityForResult; onActivityResult switches on them to pick the
     * right cast and bookmark type.
     */
    private static final int RESULT_SHOW_POI_DETAILS = 1001;
    private static final int RESULT_SHOW_TOUR_DETAILS = 1002;
    private static final int RESULT_SHOW_TRANSIT_DETAILS = 1003;

    /**
     * The getScrollY() value captured when a row is tapped, restored via scrollTo after a result.
     */
    private int mListScrollYPosition;

    @Override
    public void onCreate(Bundle savedInstancemState) {
        super.onCreate(savedInstancemState);
        setContentView(R.layout.bookmark_list);
        initHeaderView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // init bookmark list
        initList();
        // Paired with stopListeningLocation in onPause, so updates arrive only while the list is
        // in the foreground.
        mAppContext.mLocationListener.startListeningLocation(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mAppContext.mLocationListener.stopListeningLocation();
    }

    public void initHeaderView() {
        HeaderActionBarView header = (HeaderActionBarView) findViewById(R.id.header);
        header.setTitle(getString(R.string.my_saves));
        header.showHomeButton(this);
        Button mapButton = header.getRightButton();
        header.showRightButton();
        mapButton.setText(getString(R.string.map));
        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BookmarkListActivity.this, BookmarkMapActivity.class);
                // The no-animation flag plus overridePendingTransition(0, 0) makes the switch to
                // the map appear instant.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                overridePendingTransition(0, 0);
                AnalyticsHelper.trackEvent(BookmarkListActivity.this, "Map", "", "", 0);
            }
        });
    }

    private void initList() {

        // Rebuilt on every resume, so rows reflect bookmark changes made on other screens. When
        // returning from a detail screen, Android calls onActivityResult before onResume, so this
        // reload follows the result handling.
        List<ISortableModelObject> list = MBookmark.getBookmarkList();

        // if bookmark list not empty, init. list view
        if (list.size() > 0) {
            mSearchAdapter = new SearchListItemAdapter(getApplicationContext(), 0, list, getListView());
            setListAdapter(mSearchAdapter);
            getListView().setVisibility(View.VISIBLE);
            findViewById(R.id.noResultLayout).setVisibility(View.GONE);

        } else { // if not show no data screen
            getListView().setVisibility(View.GONE);
            LinearLayout noResultLayout = (LinearLayout) findViewById(R.id.noResultLayout);
            noResultLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        try {
            mListScrollYPosition = getListView().getScrollY();

            // Dispatches by entity type: the POI value, 256 for transit stops, and everything else
            // treated as a tour. A failing cast or any other exception is caught and printed.
            ISortableModelObject object = mSearchAdapter.getItem(position);

            // search entity type of a POI
            if (object.getSearchEntityType() == SearchEntityType.POI.getValue()) {
                MPointOfInterest poi = (MPointOfInterest) object;

                // start POI detail page for result
                Intent intent = new Intent(this, POIDetailActivity.class);
                intent.putExtra("poi_id", poi.pointOfInterestServerId);
                intent.putExtra(INTENT_LIST_POSITION, position);

                startActivityForResult(intent, RESULT_SHOW_POI_DETAILS);
            } else if (object.getSearchEntityType() == 256L) { // transit stop
                MTransitStop stop = (MTransitStop) object;

                // start transit detail page for result
                Intent intent = new Intent(this, TransitDetailActivity.class);
                intent.putExtra("INTENT_TRANSIT_ID", stop.stopId);
                intent.putExtra(INTENT_LIST_POSITION, position);

                startActivityForResult(intent, RESULT_SHOW_TRANSIT_DETAILS);

            } else { // find tour

                MTour tour = (MTour) object;

                // start tour map page for result
                Intent intent = new Intent(this, TourMapActivity.class);
                intent.putExtra("tour_id", tour.tourId);
                intent.putExtra(INTENT_LIST_POSITION, position);

                startActivityForResult(intent, RESULT_SHOW_TOUR_DETAILS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case RESULT_SHOW_POI_DETAILS:
                if (resultCode == RESULT_OK) {
                    try {
                        // Bundle.getInt returns 0 if the position extra is missing, and a null
                        // result Intent throws; the catch below handles both.
                        int listPosition = data.getExtras().getInt(INTENT_LIST_POSITION);

                        // get poi from list
                        MPointOfInterest poi = (MPointOfInterest) mSearchAdapter.getItem(listPosition);
                        // A missing flag defaults to false, which deletes the bookmark. Type 1 is
                        // used for POI bookmarks, keyed by the server id.
                        poi.mIsBookmarked = data.getExtras().getBoolean("bookmark_flag",
                                false);
                        if (!poi.mIsBookmarked) {
                            // delete bookmark in local database
                            MBookmark bookmark = new MBookmark();
                            bookmark.bookmarkEntityTypeId = poi.pointOfInterestServerId;
                            bookmark.bookmarkEntityType = 1;
                            bookmark.delete();

                            // Removing from the adapter updates the visible list without a reload,
                            // and notifyDataSetChanged then redraws it.
                            mSearchAdapter.remove(poi);
                        }

                        mSearchAdapter.notifyDataSetChanged();

                        // restore list scroll position
                        getListView().scrollTo(0, mListScrollYPosition);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                break;
            case RESULT_SHOW_TOUR_DETAILS:
                if (resultCode == RESULT_OK) {
                    try {
                        int listPosition = data.getExtras().getInt(INTENT_LIST_POSITION);

                        // get tour from list
                        MTour tour = (MTour) mSearchAdapter.getItem(listPosition);
                        // Tours use the same "bookmark_flag" key as POIs, with bookmark type 2
                        // keyed by tourId.
                        tour.mIsBookmarked = data.getExtras().getBoolean("bookmark_flag",
                                false);
                        if (!tour.mIsBookmarked) {
                            // delete bookmark in local database
                            MBookmark bookmark = new MBookmark();
                            bookmark.bookmarkEntityTypeId = tour.tourId;
                            bookmark.bookmarkEntityType = 2;
                            bookmark.delete();

                            mSearchAdapter.remove(tour);
                        }

                        mSearchAdapter.notifyDataSetChanged();

                        // restore list scroll position
                        getListView().scrollTo(0, mListScrollYPosition);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                break;
            case RESULT_SHOW_TRANSIT_DETAILS:
                if (resultCode == RESULT_OK) {
                    try {
                        int listPosition = data.getExtras().getInt(INTENT_LIST_POSITION);

                        // get transit stop from list
                        MTransitStop stop = (MTransitStop) mSearchAdapter.getItem(listPosition);
                        // Transit results use a different key, "INTENT_RESULT_BOOKMARK_FLAG";
                        // their bookmark type 3 is keyed by stopId.
                        stop.mIsBookmarked = data.getExtras().getBoolean(
                                "INTENT_RESULT_BOOKMARK_FLAG", false);
                        if (!stop.mIsBookmarked) {
                            // delete bookmark in local database
                            MBookmark bookmark = new MBookmark();
                            bookmark.bookmarkEntityTypeId = stop.stopId;
                            bookmark.bookmarkEntityType = 3;
                            bookmark.delete();

                            mSearchAdapter.remove(stop);
                        }

                        mSearchAdapter.notifyDataSetChanged();

                        // restore list scroll position
                        getListView().scrollTo(0, mListScrollYPosition);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                break;

            default:
                // do nothing

        }

    }

    @Override
    public void onNewLocation(Location location) {
        try {
            // The adapter is null until a non-empty list has loaded; once set, it receives each
            // new location.
            if (mSearchAdapter != null) {
                mSearchAdapter.onNewLocation(location);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
