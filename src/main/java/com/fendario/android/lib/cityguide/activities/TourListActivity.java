/*
 * Builds a two-section list: tours matching the shared search filter, sorted by ranking, then all
 * trip ideas. Each section is added to one separated adapter only when it has entries. A tap on a
 * tour opens its map screen for a result and carries the tapped position along. When that screen
 * returns, the same position finds the tour again, and its bookmark flag is updated from the
 * returned extras. A tap on a trip idea opens its own screen without waiting for a result.
 */
package com.fendario.android.lib.cityguide.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.adapters.SearchListItemAdapter;
import com.fendario.android.lib.cityguide.adapters.TripIdeaItemAdapter;
import com.fendario.android.lib.cityguide.helpers.SearchContextHelper;
import com.fendario.android.lib.cityguide.models.ISortableModelObject;
import com.fendario.android.lib.cityguide.models.MTour;
import com.fendario.android.lib.cityguide.models.MTripIdea;
import com.fendario.android.lib.cityguide.views.HeaderActionBarView;
import com.fendario.android.lib.common.adapters.SeparatedListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity showing the list of suggested tours and trip ideas for a city.
 */
public class TourListActivity extends CGListActivity {

  private static final String INTENT_POI_LIST_POSITION = "POI_LIST_POSITION";
  
  /**
   * Request code for the tour screen; onActivityResult only reacts to results carrying this code.
   */
  private static int RESULT_SHOW_TOUR_DETAILS = 1;
  private SeparatedListAdapter mSeparatedListAdapter;


  @Override
  public void onCreate(Bundle savedInstancemState) {
    super.onCreate(savedInstancemState);
    setContentView(R.layout.list);
    initHeader();
    initView();
  }

  private void initHeader() {
    HeaderActionBarView header = (HeaderActionBarView) findViewById(R.id.header);
    header.showHomeButton(this);
    header.setTitle(getString(R.string.suggested_itineraries));
  }

  private void initView() {
    // Holds both sections; the click and result handlers read items from this same adapter by list
    // position.
    mSeparatedListAdapter = new SeparatedListAdapter(this, R.layout.list_separator);
    List<ISortableModelObject> tourSortableList = new ArrayList<ISortableModelObject>();
    List<MTour> tourList = MTour.search(SearchContextHelper.getInstance().mSearchFilter);
    // With no matching tours the tour section is left out entirely, so the list may start with
    // trip ideas or be empty.
    if (tourList != null && tourList.size() > 0) {
      // Pictures and bookmark state are loaded onto the tours before the adapter is built from
      // them.
      MTour.fetchPictureOverview(tourList);
      MTour.fetchBookmarks(tourList);

      // copy the tours into a sortable list and sort it in ranking order
      for (MTour tour : tourList) {
        tourSortableList.add(tour);
      }

      // Sorts the copied list in place; only this list reaches the adapter, so tourList keeps its
      // search order.
      SearchContextHelper.sortSortableModelObjectByRanking(tourSortableList);
      if (tourList != null && tourList.size() > 0) {
        final SearchListItemAdapter tourAdapter = new SearchListItemAdapter(this,
            R.layout.tour_list_item, tourSortableList, getListView());
        mSeparatedListAdapter.addSection(getString(R.string.free_self_guided_tours), tourAdapter);
      }
    }

    final List<MTripIdea> tripIdeaList = new MTripIdea().fetchAll();
    MTripIdea.fetchPictureOverview(tripIdeaList);
    if (tripIdeaList != null && tripIdeaList.size() > 0) {
      TripIdeaItemAdapter tripIdeaAdapter = new TripIdeaItemAdapter(this,
          R.layout.trip_idea_list_item, tripIdeaList);
      mSeparatedListAdapter.addSection(getString(R.string.trip_ideas), tripIdeaAdapter);
    }

    setListAdapter(mSeparatedListAdapter);

  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    super.onListItemClick(l, v, position, id);

    // Items of any type other than tour or trip idea fall through both branches and do nothing.
    Object itemClicked = mSeparatedListAdapter.getItem(position);

    if (itemClicked instanceof MTour) {
      MTour tour = (MTour) itemClicked;
      Intent intent = new Intent(this, TourMapActivity.class);
      intent.putExtra("tour_id", tour.tourId);
      // The position goes out with the intent and comes back in the result, naming which row to
      // refresh.
      intent.putExtra(INTENT_POI_LIST_POSITION, position);
      startActivityForResult(intent, RESULT_SHOW_TOUR_DETAILS);
    } else if (itemClicked instanceof MTripIdea) {
      MTripIdea tripIdea = (MTripIdea) itemClicked;
      Intent intent = new Intent(this, TripIdeaActivity.class);
      intent.putExtra("intent_trip_idea_id", tripIdea.tripIdeaId);
      startActivity(intent);
    }

  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == RESULT_SHOW_TOUR_DETAILS) {
      // Any exception while reading the result or casting the item is printed and the list is left
      // unchanged.
      try {
        int position = data.getExtras().getInt(INTENT_POI_LIST_POSITION);
        MTour tour = (MTour) mSeparatedListAdapter.getItem(position);
        tour.mIsBookmarked = data.getExtras().getBoolean("bookmark_flag", false);
        // Redraws the rows so the changed bookmark state shows.
        mSeparatedListAdapter.notifyDataSetChanged();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
}
