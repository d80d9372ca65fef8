/*
 * Lists up to 30 recently viewed points of interest and tours, and forwards location updates to
 * the adapter while the screen is in the foreground. Tapping a row opens a POI or tour detail
 * screen for a result, passing the row position. When that screen returns RESULT_OK, the row's
 * bookmark flag is updated from the result, the stored bookmark is deleted if the flag is off, and
 * the list is refreshed and scrolled back. With no recents, the list is hidden and a no-result
 * layout is shown.
 */
package com.fendario.android.lib.cityguide.activities;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.adapters.SearchListItemAdapter;
import com.fendario.android.lib.cityguide.models.ISortableModelObject;
import com.fendario.android.lib.cityguide.models.MBookmark;
import com.fendario.android.lib.cityguide.models.MPointOfInterest;
import com.fendario.android.lib.cityguide.models.MRecent;
import com.fendario.android.lib.cityguide.models.MTour;
import com.fendario.android.lib.cityguide.views.HeaderActionBarView;
import com.fendario.android.lib.common.helpers.LocationListenerHelper;
import com.fendario.android.lib.common.services.thrift.gen.SearchEntityType;

import java.util.List;

public class RecentListActivity extends CGListActivity implements LocationListenerHelper.IMyLocationListener {

   /********************************************************
    * C O N S T A N T * V A R I A B L E S
    *********************************************************/
   private static final String INTENT_LIST_POSITION = "POI_LIST_POSITION";

   /**
    * Request codes telling onActivityResult which detail screen returned.
    */
   private static final int RESULT_SHOW_POI_DETAILS = 1001;
   private static final int RESULT_SHOW_TOUR_DETAILS = 1002;

   // Maximum number of recent items shown
   private final static int RECENTS_MAX_ROWS = 30;

   /********************************************************
    * M E M B E R * V A R I A B L E S
    *********************************************************/
   private SearchListItemAdapter mSearchAdapter;

   /**
    * List scroll offset saved at the click and restored after the detail screen returns.
    */
   private int mListScrollYPosition;

   /********************************************************
    * A C T I V I T Y * I N I T I A L I Z A T I O N
    *********************************************************/
   @Override
   public void onCreate(Bundle savedInstancemState) {
      super.onCreate(savedInstancemState);
      setContentView(R.layout.recents_list);
      initHeaderView();
      initList();
   }

   @Override
   public void onResume() {
      super.onResume();
      // Location updates arrive in onNewLocation only between onResume and onPause.
      mAppContext.mLocationListener.startListeningLocation(this);
   }

   @Override
   public void onPause() {
      super.onPause();
      // Location Listener
      mAppContext.mLocationListener.stopListeningLocation();
   }

   public void initHeaderView() {
      HeaderActionBarView header = (HeaderActionBarView) findViewById(R.id.header);
      header.showHomeButton(this);
      header.setTitle(getString(R.string.my_recent));
   }

   private void initList() {
      // At most RECENTS_MAX_ROWS items are loaded.
      List<ISortableModelObject> recentList = MRecent.getRecentList(RECENTS_MAX_ROWS);

      // When empty, mSearchAdapter stays null and onNewLocation skips the update.
      if (recentList.size() > 0) {
         mSearchAdapter = new SearchListItemAdapter(getApplicationContext(), 0, recentList, getListView());
         setListAdapter(mSearchAdapter);
      } else {
         getListView().setVisibility(View.GONE);
         LinearLayout noResultLayout = (LinearLayout) findViewById(R.id.noResultLayout);
         noResultLayout.setVisibility(View.VISIBLE);
      }
   }

   /********************************************************
    * O N * L I S T * I T E M * C L I C K
    *********************************************************/
   @Override
   protected void onListItemClick(ListView l, View v, int position, long id) {
      try {
         mListScrollYPosition = getListView().getScrollY();
         ISortableModelObject object = mSearchAdapter.getItem(position);
         // Items whose entity type equals the POI value open POI details; any other item is cast
         // to MTour.
         if (object.getSearchEntityType() == SearchEntityType.POI.getValue()) {
            MPointOfInterest poi = (MPointOfInterest) object;
            Intent intent = new Intent(this, POIDetailActivity.class);
            intent.putExtra("poi_id", poi.pointOfInterestServerId);
            intent.putExtra(INTENT_LIST_POSITION, position);
            startActivityForResult(intent, RESULT_SHOW_POI_DETAILS);
         } else {
            MTour tour = (MTour) object;
            Intent intent = new Intent(this, TourMapActivity.class);
            intent.putExtra("tour_id", tour.tourId);
            intent.putExtra(INTENT_LIST_POSITION, position);
            startActivityForResult(intent, RESULT_SHOW_TOUR_DETAILS);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /********************************************************
    * O N * R E S U L T
    *********************************************************/
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Results for other request codes are ignored.
      switch (requestCode) {
         case RESULT_SHOW_POI_DETAILS:
            if (resultCode == RESULT_OK) {
               try {
                  // Update Favorite Status
                  int position = data.getExtras().getInt(INTENT_LIST_POSITION);
                  MPointOfInterest poi = (MPointOfInterest) mSearchAdapter.getItem(position);
                  // A missing flag reads as false, which leads to deleting the bookmark.
                  poi.mIsBookmarked = data.getExtras().getBoolean("bookmark_flag", false);

                  // update bookmark database
                  if (!poi.mIsBookmarked) {
                     // The bookmark is identified by the entity id and type 1 for points of
                     // interest, as opposed to 2 for tours below; a true flag adds nothing here.
                     MBookmark bookmark = new MBookmark();
                     bookmark.bookmarkEntityTypeId = poi.pointOfInterestServerId;
                     bookmark.bookmarkEntityType = 1;
                     bookmark.delete();
                  }

                  // Refreshes the rows and returns the list to the scroll offset saved at the
                  // click.
                  mSearchAdapter.notifyDataSetChanged();
                  getListView().scrollTo(0, mListScrollYPosition);
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }
            break;

         case RESULT_SHOW_TOUR_DETAILS:
            if (resultCode == RESULT_OK) {
               try {
                  int position = data.getExtras().getInt(INTENT_LIST_POSITION);
                  MTour tour = (MTour) mSearchAdapter.getItem(position);
                  tour.mIsBookmarked = data.getExtras().getBoolean("bookmark_flag", false);

                  // update bookmark database
                  if (!tour.mIsBookmarked) {
                     MBookmark bookmark = new MBookmark();
                     bookmark.bookmarkEntityTypeId = tour.tourId;
                     bookmark.bookmarkEntityType = 2;
                     bookmark.delete();
                  }
                  mSearchAdapter.notifyDataSetChanged();
                  getListView().scrollTo(0, mListScrollYPosition);
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }
      }
   }

   @Override
   public void onNewLocation(Location location) {
      try {
         if (mSearchAdapter != null) {
            // The adapter is null when there were no recents to show.
            mSearchAdapter.onNewLocation(location);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
}
