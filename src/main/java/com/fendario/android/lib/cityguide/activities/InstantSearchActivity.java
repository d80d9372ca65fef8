/*
 * Shows a search field with instant keyword suggestions and turns the user's pick into a filtered
 * search or a detail screen. Each edit writes the text into the filter of the shared
 * SearchContextHelper instance and wakes SearchThread. That thread queries keyword matches, drops
 * neighborhood entries and posts the list back through mHandler. On the main thread,
 * updateSearchResult feeds the list either to the list adapter or to the edit field's dropdown,
 * using the same device checks as onCreate. Cancel restores the text captured at creation. Search
 * and item selection rewrite filter fields, call doNewSearch and finish the screen.
 */
package com.fendario.android.lib.cityguide.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.adapters.InstantSearchListItemAdapter;
import com.fendario.android.lib.cityguide.helpers.AnalyticsHelper;
import com.fendario.android.lib.cityguide.helpers.CityLocationHelper;
import com.fendario.android.lib.cityguide.helpers.SearchContextHelper;
import com.fendario.android.lib.cityguide.models.MAmenity;
import com.fendario.android.lib.cityguide.models.MAttractionType;
import com.fendario.android.lib.cityguide.models.MCuisine;
import com.fendario.android.lib.cityguide.models.MKeywordContext;
import com.fendario.android.lib.cityguide.models.MRecentKeywordContext;
import com.fendario.android.lib.cityguide.views.HeaderView;
import com.fendario.android.lib.common.helpers.KeyboardHelper;
import com.fendario.android.lib.common.helpers.OrientationHelper;
import com.fendario.android.lib.common.helpers.ScreenSizeHelper;
import com.fendario.android.lib.common.services.thrift.gen.SearchEntityType;
import com.fendario.android.lib.common.services.thrift.gen.SortType;
import com.fendario.android.lib.common.utils.DateUtil;

import java.util.ArrayList;
import java.util.List;

public class InstantSearchActivity extends CGListActivity {

	/**
	 * search() reads both extras. If either is true, the screen only finishes and returns to its
	 * caller instead of also opening SearchListActivity.
	 */
	public static final String INTENT_ACTIVITY_STARTED_BY_SEARCH = "activity_started_by_search";
	public static final String INTENT_ACTIVITY_STARTED_BY_MAP = "activity_started_by_map";

	/**
	 * Current suggestions. After onCreate they are replaced only on the main thread, in the
	 * Runnable posted by doSearch. Click positions are looked up in this list.
	 */
	private List<MKeywordContext> mMatches;

	private AutoCompleteTextView		mEditText;
	private SearchContextHelper		mSearchContext;

	/**
	 * Filter text at creation. It is put back into the filter when a place, tour or transit item
	 * opens a detail screen rather than running a search.
	 */
	private String					mOldEditText;
	private InstantSearchListItemAdapter mInstantSearchAdapter;

	private SearchThread mSearchThread;
	private Handler mHandler;
	private View mRecentlyViewedPlacesHeaderView;
	private ArrayAdapter<String> mSimpleArrayAdapter;
	private String mSavedSearch;

	/**
	 * Runs on the main thread after mMatches has been replaced. The recently viewed header is
	 * shown only when there are matches and the filter text is empty, which is the case where
	 * doSearch fell back to the recent list.
	 */
	final Runnable updateSearchResult = new Runnable() {
		public void run() {
			try {
				if (mMatches.size() > 0 && mSearchContext.mSearchFilter.text.length() == 0) {
					mRecentlyViewedPlacesHeaderView.setVisibility(View.VISIBLE);
				} else {
					mRecentlyViewedPlacesHeaderView.setVisibility(View.GONE);
				}
				// Tablets, portrait mode, and landscape with an open hardware keyboard use the
				// list adapter. Any other case (phone, landscape, no open hardware keyboard) shows
				// the suggestions in the edit field's dropdown instead.
				if (ScreenSizeHelper.isTablet(getApplicationContext())
						|| !OrientationHelper.isLandscape(getApplicationContext())
						|| (OrientationHelper.isLandscape(getApplicationContext())
						&& KeyboardHelper.isHardwareKeyboardAvailable(getApplicationContext())
						&& KeyboardHelper.isHardwareKeyboardOpen(getApplicationContext()))) {
					// The adapter gets the new list together with the trimmed query, so a query of
					// "  pizza " is passed as "pizza".
					mInstantSearchAdapter.update(mMatches,
							mEditText.getText().toString().trim());
				} else {
					// Each update builds a new ArrayAdapter from mMatches rather than changing the
					// existing one.
					setEditTextAdapter();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.instant_search_list);

		mSearchContext = SearchContextHelper.getInstance();
		// The filter is shared, so paging start and coordinates are reset to zero each time this
		// screen is created, before any keyword search runs.
		mSearchContext.mSearchFilter.limitStart = 0;
		mSearchContext.mSearchFilter.lon = 0.0;
		mSearchContext.mSearchFilter.lat = 0.0;

		// Assign a list containing all the recently used search entries.
		try {
			// Neighborhood entries are dropped from the recent list just as they are from live
			// results.
			mMatches = filterKeywordMatches(MRecentKeywordContext.getRecentList());
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The Handler is created on the main thread here, so Runnables posted to it by
		// SearchThread run on the main thread. The thread is started before initView registers the
		// text watcher, because afterTextChanged synchronizes on it.
		mHandler = new Handler();
		mSearchThread = new SearchThread();
		mSearchThread.start();

		initView();
        // The same device check as in updateSearchResult, choosing the list or the dropdown for
        // the initial suggestions.
        if (ScreenSizeHelper.isTablet(this)
                || !OrientationHelper.isLandscape(this)
				|| (OrientationHelper.isLandscape(this)
				&& KeyboardHelper.isHardwareKeyboardAvailable(this)
                && KeyboardHelper.isHardwareKeyboardOpen(this))) {
            setInstantSearchAdapter();
        } else {
            setEditTextAdapter();
        }
		// Saved once when the screen is created so that cancel can restore the text typed before
		// this screen.
		mSavedSearch = mSearchContext.mSearchFilter.text;
	}


	private void setEditTextAdapter() {
        // Each suggestion is shown by its fulltext. Concatenating with "" turns a null fulltext
        // into the string "null" instead of failing.
        mSimpleArrayAdapter = new ArrayAdapter<String>(this, R.layout.instant_search_list_item, R.id.title,  getMKeywordsStringList());
		mEditText.setAdapter(mSimpleArrayAdapter);

    }

    @Override
	public void onDestroy() {
		if (mSearchThread != null) {
			// Ends the worker: a wait() interrupted here throws InterruptedException and breaks
			// the loop. If the interrupt arrives during doSearch, the flag stays set and the next
			// wait() throws at once.
			mSearchThread.interrupt();
		}
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		KeyboardHelper.toggle(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		KeyboardHelper.hide(this, mEditText);
	}

	@Override
	public boolean onSearchRequested() {
		// The search key closes the screen with RESULT_OK without running a search. Returning
		// false means no system search UI is started.
		setResult(RESULT_OK);
		finish();
		return false;
	}

	private void setInstantSearchAdapter() {
		// A null text would break the length() checks in updateSearchResult and doSearch, so it is
		// replaced with an empty string first.
		if (mSearchContext.mSearchFilter.text == null) {
			mSearchContext.mSearchFilter.text = "";
		}
		mInstantSearchAdapter = new InstantSearchListItemAdapter(
				getApplicationContext(), R.layout.instant_search_list_item,
                mMatches, mSearchContext.mSearchFilter.text);
		setListAdapter(mInstantSearchAdapter);
	}

    private ArrayList<String> getMKeywordsStringList() {
        ArrayList<String> matchesStringArrayList = new ArrayList<String>();
        for (int i = 0; i < mMatches.size(); i++) {
            matchesStringArrayList.add("" + mMatches.get(i).fulltext);
        }
        return matchesStringArrayList;
    }


    /*
	 * INITIAL SETUP AND HELPERS
	 */

	/*
	 * Initialize the activity's views.
	 */
	private void initView() {
        HeaderView header = (HeaderView) findViewById(R.id.headerLayout_ref);

        mEditText = header.getEditText();
        mEditText.setVisibility(View.VISIBLE);
        // The field and mOldEditText both start from the filter's current text. The text watcher
        // is added later in this method, so this setText does not trigger a search.
        mEditText.setText(mSearchContext.mSearchFilter.getText());
        mOldEditText = mSearchContext.mSearchFilter.getText();
        mEditText.setFocusable(true);
        mEditText.setSelectAllOnFocus(true);

        mEditText.setHint(getString(R.string.restaurants) + ", "
                + getString(R.string.hotels) + ", "+ getString(R.string.attractions)
                + ", "
                + getString(R.string.tours));

        /* Request focus once the EditText has been attached */
        mEditText.post(new Runnable() {
            public void run() {
                mEditText.requestFocus();
            }
        });

        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
               boolean handled = false;
                // Either the IME search action or an Enter key runs a full search with defaults
                // reset. search(true) finishes the activity, and the analytics event is tracked
                // afterwards.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    search(true);

                    try {
                        AnalyticsHelper.trackEvent(InstantSearchActivity.this, "Search/Enter IME",
                                v.getText().toString(), "", 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    handled = true;
                }
                return handled;
            }
        });

        Button buttonCancel = header.getLeftButton();
        buttonCancel.setText(getString(R.string.cancel));
        buttonCancel.setVisibility(View.VISIBLE);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cancel();
            }
        });
        // Tapping the background layout cancels, the same as the Cancel button.
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.mainLayout);
        layout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cancel();
            }
        });

        mEditText.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Each edit writes the text into the shared filter and then wakes the worker. notify
            // must hold the thread's monitor, which is the one it waits on. An edit made while a
            // search is already running is kept pending and searched afterwards.
            public void afterTextChanged(Editable s) {
                try {

                    String text = s.toString();
                    // The filter text is updated before the worker is woken, so the next doSearch
                    // reads the latest input.
                    mSearchContext.mSearchFilter.setText(text);
                    if (!getListView().isShown()) {
                        getListView().setVisibility(View.VISIBLE);
                    }
                    synchronized (mSearchThread) {
                        mSearchThread.mPending = true;
                        mSearchThread.notify();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        mEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dropdown picks go through the same handler as list clicks and use the same
                // position lookup into mMatches.
                performOnListItemClick(position);
            }
        });

        mRecentlyViewedPlacesHeaderView = findViewById(R.id.recentlyViewedPlacesTextViewHeader);

        /* Show the header when there are entries */
        if (null != mMatches && mMatches.size() > 0) {
            mRecentlyViewedPlacesHeaderView.setVisibility(View.VISIBLE);
        }
	}

	/*
	 * Sets up the user's selected filters before calling SearchListActivity
	 */
	private void search(boolean resetSearchToDefault) {

        String inputText = mEditText.getText().toString().trim();

        // Only a non-empty query with reset requested rewrites the filter. Any other call keeps
        // the filter as prepared by the caller, for example by performCategorySearch.
        if (resetSearchToDefault && inputText != null && inputText.length() > 0) {
            mSearchContext.setSearchToDefaultValues();
            // Combines the utilities bits with every listed entity type into one mask, so the
            // keyword search covers all of those categories.
            int allSearchEntity = mSearchContext.mSearchFilter.getSearchEntityTypeUtilities()
                    | SearchEntityType.RESTAURANT.getValue()
                    | SearchEntityType.HOTEL.getValue() | SearchEntityType.ATTRACTION.getValue()
                    | SearchEntityType.TOUR.getValue() | SearchEntityType.NIGHTLIFE.getValue()
                    | SearchEntityType.SHOPPING.getValue() | SearchEntityType.BOOKABLE_ATTRACTION.getValue();
            mSearchContext.mSearchFilter.setSearchEntityType(allSearchEntity);
            // The text is set again after setSearchToDefaultValues, and any neighbourhood
            // restriction is dropped.
            mSearchContext.mSearchFilter.setText(inputText);
            mSearchContext.mSearchFilter.mNeighbourhood = null;
        }

		// The shared context is refreshed and a new search is started before this screen finishes.
		mSearchContext.unfocusMarkers();
        mSearchContext.refreshViewData(true);
        mSearchContext.doNewSearch(true);
		setResult(RESULT_OK);
		finish();

        // When neither extra is present, SearchListActivity is opened with the location filter
        // view hidden and no transition animation.
        if (!(getIntent().getBooleanExtra(INTENT_ACTIVITY_STARTED_BY_MAP, false))
                && !(getIntent().getBooleanExtra(INTENT_ACTIVITY_STARTED_BY_SEARCH, false))) {
            /* Not started from the map or the search list, so open the search list */
            Intent intent = new Intent(InstantSearchActivity.this, SearchListActivity.class);
            intent.putExtra("show_location_filter_view", false);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            overridePendingTransition(0, 0);
        }
	}

	private void cancel() {
		// Restores the text saved at creation and clears category type ids if that list exists,
		// then runs doNewSearch(false) and closes.
		mSearchContext.mSearchFilter.text = mSavedSearch;
        if (null != mSearchContext.mSearchFilter.categoryTypeIds) {
            mSearchContext.mSearchFilter.categoryTypeIds.clear();
        }
        mSearchContext.doNewSearch(false);
		finish();
	}

	@Override
	public void onBackPressed() {
		// cancel() already calls finish(). The super call and overridePendingTransition(0, 0) then
		// close the screen with no animation.
		cancel();
		super.onBackPressed();
		overridePendingTransition(0, 0);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
        performOnListItemClick(position);
    }

    /**
     * Records the chosen item as a recent entry, then branches on the bits of its entityType. Any
     * exception, such as a position outside mMatches, is printed and the click is ignored.
     */
    private void performOnListItemClick(int position) {
        try {
            MKeywordContext item = mMatches.get(position);
            mSearchContext.unfocusMarkers();

            // cleanRecents runs before the new entry is saved, and the entry is stamped with the
            // current time as an SQL date string.
            MRecentKeywordContext.cleanRecents();
            MRecentKeywordContext recentKeywordContext = new MRecentKeywordContext();
            recentKeywordContext.entityType = item.entityType;
            recentKeywordContext.entityTypeId = item.entityTypeId;
            recentKeywordContext.recentLogDate = DateUtil
                    .longToSqlDateFormat(System.currentTimeMillis());
            recentKeywordContext.save();

            // A non-zero intersection with the cuisine, amenity or attraction type bits is enough
            // to take this branch. For example, an item that has the CUISINE bit along with other
            // bits still becomes a category search.
            if (((item.entityType & (SearchEntityType.CUISINE.getValue()
                    | SearchEntityType.AMENITY.getValue() | SearchEntityType.ATTRACTION_TYPE
                    .getValue())) > 0)) {
                clearFilterForCategorySearch();
                performCategorySearch(position);

                search(false);
            } else if (((item.entityType & SearchEntityType.KEYWORD_ENTITY.getValue()) == SearchEntityType.KEYWORD_ENTITY
                    .getValue())) {
                clearFilterForCategorySearch();

                int filterEntity = mSearchContext.mSearchFilter.getSearchEntityTypeUtilities();
                mSearchContext.mSearchFilter.setSearchEntityType(filterEntity | item.entityTypeId);

                search(false);
            } else {
                // Every other item opens a detail screen. The filter text is first set back to
                // what it was when this screen opened.
                mSearchContext.mSearchFilter.setText(mOldEditText);

                // Tour is checked before transit, and anything else is treated as a point of
                // interest. Each screen receives the item's entityTypeId under its own extra key.
                if (((item.entityType & SearchEntityType.TOUR.getValue()) == SearchEntityType.TOUR
                        .getValue())) {
                    Intent intent = new Intent(this, TourMapActivity.class);
                    intent.putExtra("tour_id", (item.entityTypeId));
                    startActivity(intent);
                } else if (((item.entityType & SearchEntityType.TRANSIT.getValue()) == SearchEntityType.TRANSIT
                        .getValue())) {
                    Intent intent = new Intent(this, TransitDetailActivity.class);
                    intent.putExtra("INTENT_TRANSIT_ID", (item.entityTypeId));
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(this, POIDetailActivity.class);
                    intent.putExtra("poi_id", (item.entityTypeId));

                    startActivity(intent);
                }

                setResult(RESULT_OK);
                finish();
            }

            // finish() does not stop this method, so the event is tracked for every branch. Its
            // label joins id and text, for example 42 and "Museum" give "42#Museum".
            AnalyticsHelper.trackEvent(InstantSearchActivity.this, "List Item", item.entityTypeId
                    + "#" + item.fulltext, AnalyticsHelper.getEntityString(item), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prepares the filter for a category or keyword pick. Sort is RANKING, or BEST_FIT when the
     * user's location is in the city. Bounds, neighbourhood, text, category and amenity lists,
     * price ranges and the min and max price are all cleared.
     */
    private void clearFilterForCategorySearch() {
        mSearchContext.mSearchFilter.sortDescriptor.type = SortType.RANKING;
        if (CityLocationHelper.isUserLocationInCity()) {
            mSearchContext.mSearchFilter.sortDescriptor.type = SortType.BEST_FIT;
        }

        mSearchContext.mSearchFilter.clearBounds();
        mSearchContext.mSearchFilter.mNeighbourhood = null;

        mSearchContext.mSearchFilter.mAttractionCategories.clear();
        mSearchContext.mSearchFilter.mAttractionTypes.clear();
        mSearchContext.mSearchFilter.mHotelAmenities.clear();
        mSearchContext.mSearchFilter.mRestaurantCuisines.clear();
        mSearchContext.mSearchFilter.setText(new String());
        mSearchContext.mSearchFilter.mRestaurantPriceRangeSelectionList.clear();

        mSearchContext.mSearchFilter.locationFilter.unsetMaxPrice();
        mSearchContext.mSearchFilter.locationFilter.unsetMinPrice();
    }

    /*
	 * Filter out neighborhood entries
	 */
	private List<MKeywordContext> filterKeywordMatches(List<MKeywordContext> list) {
		List<MKeywordContext> sortedList = new ArrayList<MKeywordContext>();
		for (MKeywordContext keyword : list) {
			if ((keyword.entityType & SearchEntityType.NEIGHBORHOOD.getValue()) != SearchEntityType.NEIGHBORHOOD.getValue()) {
				sortedList.add(keyword);
			}
		}
		return sortedList;
	}

	/**
	 * Blocks on its own monitor until a search is pending; edits made during a search lead to one
	 * more search. Interrupting it while waiting ends the loop.
	 */
	private class SearchThread extends Thread {

		/**
		 * Written by afterTextChanged and read here. Both hold this thread's monitor while doing
		 * so.
		 */
		private boolean mPending;

		@Override
		public void run() {
			while (true) {
				try {
					synchronized (this) {
						// Looping on the flag, not on a single wait(), means a notify that arrived
						// before waiting is not lost. The flag is cleared inside the lock, so any
						// number of edits during doSearch add up to exactly one more search.
						while (!mPending) {
							wait();
						}
						mPending = false;
					}
					// Runs outside the lock, so afterTextChanged on the main thread is not blocked
					// while a query is in progress.
					doSearch();
				} catch (InterruptedException e) {
					break;
				}
			}
		}


		/**
		 * If the query finds nothing and the text is empty, the recent list is shown instead. For
		 * example, after the field is cleared the recents come back and updateSearchResult shows
		 * their header.
		 */
		private void doSearch() {
			List<MKeywordContext> matches = filterKeywordMatches(MKeywordContext.search(mSearchContext.mSearchFilter));
			if (matches.size() == 0 && mSearchContext.mSearchFilter.text.length() == 0) {
				matches = filterKeywordMatches(MRecentKeywordContext.getRecentList());
			}
			final List<MKeywordContext> result = matches;
			// mMatches is replaced on the main thread, so the adapters and the click handler never
			// see it change partway through.
			mHandler.post(new Runnable() {
				public void run() {
					mMatches = result;
					updateSearchResult.run();
				}
			});
		}
	}

	/**
	 * Stores the utilities bits, then checks in fixed order: cuisine, amenity, nightlife,
	 * shopping, tour attraction, attraction type. The first match sets a single entity type and
	 * adds the matching filter entry. Text is cleared and the search runs, and only after
	 * doNewSearch and refreshViewData are the utilities bits OR'ed back into the type.
	 */
	private void performCategorySearch(int position) {
		MKeywordContext item = mMatches.get(position);

		int utilities = mSearchContext.mSearchFilter.getSearchEntityTypeUtilities();
		if (((item.entityType & SearchEntityType.CUISINE.getValue()) == SearchEntityType.CUISINE.getValue())) {
			mSearchContext.mSearchFilter.setSearchEntityType(SearchEntityType.RESTAURANT.getValue());

			MCuisine cuisine = new MCuisine();
			cuisine.cuisineId = item.entityTypeId;
			cuisine.name = item.fulltext;
			mSearchContext.mSearchFilter.mRestaurantCuisines.add(cuisine);
		} else if (((item.entityType & SearchEntityType.AMENITY.getValue()) == SearchEntityType.AMENITY
				.getValue())) {
			mSearchContext.mSearchFilter.setSearchEntityType(SearchEntityType.HOTEL.getValue());

			MAmenity amenity = new MAmenity();
			amenity.amenityId = item.entityTypeId;
			amenity.name = item.fulltext;
			mSearchContext.mSearchFilter.mHotelAmenities.add(amenity);
		} else if (((item.entityType & SearchEntityType.NIGHTLIFE.getValue()) == SearchEntityType.NIGHTLIFE
				.getValue())) {
			mSearchContext.mSearchFilter.setSearchEntityType(SearchEntityType.NIGHTLIFE.getValue());

			// If no attraction type exists for the id, nothing is added and the search is filtered
			// by entity type alone. The same applies in the branches below.
			MAttractionType attractionType = MAttractionType.getById(item.entityTypeId);
			if (attractionType != null) {
				mSearchContext.mSearchFilter.mAttractionTypes.add(attractionType);
			}
		} else if (((item.entityType & SearchEntityType.SHOPPING.getValue()) == SearchEntityType.SHOPPING
				.getValue())) {
			mSearchContext.mSearchFilter.setSearchEntityType(SearchEntityType.SHOPPING.getValue());

			MAttractionType attractionType = MAttractionType.getById(item.entityTypeId);
			if (attractionType != null) {
				mSearchContext.mSearchFilter.mAttractionTypes.add(attractionType);
			}
		} else if (((item.entityType & SearchEntityType.TOUR_ATTRACTION
				.getValue()) == SearchEntityType.TOUR_ATTRACTION.getValue())) {
			mSearchContext.mSearchFilter.setSearchEntityType(SearchEntityType.BOOKABLE_ATTRACTION
					.getValue());

			MAttractionType attractionType = MAttractionType.getById(item.entityTypeId);
			if (attractionType != null) {
				mSearchContext.mSearchFilter.mAttractionTypes.add(attractionType);
			}
		} else if (((item.entityType & SearchEntityType.ATTRACTION_TYPE
				.getValue()) == SearchEntityType.ATTRACTION_TYPE.getValue())) {
			mSearchContext.mSearchFilter.setSearchEntityType(SearchEntityType.ATTRACTION
					.getValue());

			MAttractionType attractionType = MAttractionType.getById(item.entityTypeId);
			if (attractionType != null) {
				mSearchContext.mSearchFilter.mAttractionTypes.add(attractionType);
			}
		}
		mSearchContext.mSearchFilter.setText(new String());
		mSearchContext.doNewSearch(true);
		mSearchContext.refreshViewData(true);
		mSearchContext.mSearchFilter.setSearchEntityType(mSearchContext.mSearchFilter
				.getSearchEntityType() | utilities);
	}
}
