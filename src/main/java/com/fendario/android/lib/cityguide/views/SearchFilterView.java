/*
 * Builds the two text lines of a search filter bar from the shared search state returned by
 * SearchContextHelper.getInstance(). updateFilterBarContent reads the current result list and
 * search filter. It writes a headline of the form "showing [count] [kinds] [location]" into the
 * filterText view. It joins the selections for one kind of place (cuisines, price symbols,
 * amenities, hotel price and class, attraction types) into the filterDetailText view, and hides
 * that view when the selections add nothing to show. Both text views are looked up by id on every
 * access, so the layout holding them must already be attached as children of this view before an
 * update.
 */
package com.fendario.android.lib.cityguide.views;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.constants.PreferenceConst;
import com.fendario.android.lib.cityguide.helpers.CityLocationHelper;
import com.fendario.android.lib.cityguide.helpers.SearchContextHelper;
import com.fendario.android.lib.cityguide.helpers.SearchListHelper;
import com.fendario.android.lib.cityguide.io.PriceRangeIO;
import com.fendario.android.lib.cityguide.models.MAmenity;
import com.fendario.android.lib.cityguide.models.MAttractionType;
import com.fendario.android.lib.cityguide.models.MAttractionTypeCategory;
import com.fendario.android.lib.cityguide.models.MCuisine;
import com.fendario.android.lib.common.services.thrift.gen.SearchEntityType;
import com.fendario.android.lib.common.services.thrift.gen.SortType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * A class representing the filter bar.
 */
public class SearchFilterView extends RelativeLayout {

  /**
   * Shared search state fetched once at construction; its result list and filter are read afresh
   * on each update, so the bar shows whatever they hold at call time.
   */
  private SearchContextHelper mSearchContext;
  /**
   * Kept only for resolving the string resources that make up the bar text.
   */
  private Context mContext;

  public SearchFilterView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public SearchFilterView(Context context) {
    super(context);
    init(context);
  }

  /**
   * Shared by both constructors so either inflation path gets the context and the search state.
   */
  private void init(Context context) {
    this.mContext = context;
    mSearchContext = SearchContextHelper.getInstance();
  }

  /**
   * Looked up on each call rather than cached; if no child has this id the result is null and the
   * update calls that use it fail.
   */
  public TextView getFilterText() {
    return (TextView) findViewById(R.id.filterText);
  }

  public TextView getFilterDetailText() {
    return (TextView) findViewById(R.id.filterDetailText);
  }

  /**
   * Updates the content of the filter bar.
   */
  public void updateFilterBarContent(final boolean isMapShown, final Short searchListMode) {
    String filtersText = null;
    List<String> listSelection = new ArrayList<String>();
    List<String> listPart0 = new ArrayList<String>();
    String resultCountPart = "";
    String locationPart;

    // Null results leave the count part empty; 0 to 19 results give " N ", and 20 or more append
    // R.string.best, e.g. 30 results give " 30 " plus that string and a space.
    if ((mSearchContext.mPlaceResult != null) && ((mSearchContext.mPlaceResult.size() >= 0) &&
        mSearchContext.mPlaceResult.size() < 20)) {
      resultCountPart = " " + mSearchContext.mPlaceResult.size() + " ";
    } else if ((mSearchContext.mPlaceResult != null) && ((mSearchContext.mPlaceResult.size() >=
        0))) {
      resultCountPart =
          " " + mSearchContext.mPlaceResult.size() + " " + mContext.getString(R.string.best) + " ";
    }
    // Used only further down, to decide whether the "within map view" phrase applies.
    boolean mapViewOutsideCity = CityLocationHelper
        .isBoxOutsideCity(mSearchContext.mSearchFilter.maxLat, mSearchContext.mSearchFilter
            .minLat, mSearchContext.mSearchFilter.maxLon, mSearchContext.mSearchFilter
            .minLon);

    // Location phrase precedence: a chosen neighbourhood's name, then BEST_FIT sorting as
    // "nearby", then a set map box inside the city, otherwise "in" followed by the app name.
    if (mSearchContext.mSearchFilter.mNeighbourhood != null) {
      locationPart =
          " " + mContext.getString(R.string.in) + " " + mSearchContext.mSearchFilter.mNeighbourhood.name;
    } else if (mSearchContext.mSearchFilter.sortDescriptor.type == SortType.BEST_FIT) {
      locationPart = " " + mContext.getString(R.string.nearby);
    } else if (mSearchContext.mSearchFilter.isSetMaxLat() && !mapViewOutsideCity) {
      locationPart = " " + mContext.getString(R.string.within_map_view);
    } else {
      locationPart = " " + mContext.getString(R.string.in) + " " + mContext.getString(R.string.app_name);
    }

    // Only the first matching kind in this chain feeds the detail line, so a filter with both
    // restaurant and hotel bits shows restaurant details only, while the headline below still
    // names both kinds.
    if ((mSearchContext.mSearchFilter.isSearchEntityTypeContains(SearchEntityType.RESTAURANT.getValue()))) {
      // Sorts the shared filter's list in place so the price symbols appear in a stable order; the
      // filter itself is changed.
      Collections.sort(mSearchContext.mSearchFilter.mRestaurantPriceRangeSelectionList);

      getFilterDetailText().setVisibility(View.GONE);
      List<String> selectedCuisines = MCuisine.getCuisineNames(mSearchContext.mSearchFilter
          .mRestaurantCuisines);
      if (selectedCuisines.size() > 0) {
        getFilterDetailText().setVisibility(View.VISIBLE);
        listSelection.addAll(selectedCuisines);
      } else {
        listSelection.add(mContext.getString(R.string.all) +
            " " + mContext.getString(R.string.cuisines));
      }
      // No selection and exactly four selections both show the "any price" text; with, say, two
      // selected, their two symbols are added and the detail line is shown.
      if ((mSearchContext.mSearchFilter.mRestaurantPriceRangeSelectionList.size() == 0) || (
          mSearchContext.mSearchFilter.mRestaurantPriceRangeSelectionList.size() == 4)) {
        listSelection.add(mContext.getString(R.string.any_price));
      } else {
        for (PriceRangeIO range : mSearchContext.mSearchFilter
            .mRestaurantPriceRangeSelectionList) {
          // Null entries in the selection list are skipped instead of adding an empty symbol.
          if (range != null) {
            listSelection.add(range.mPriceRangeSymbol);
          }
        }
        getFilterDetailText().setVisibility(View.VISIBLE);
      }
    } else if ((mSearchContext.mSearchFilter.isSearchEntityTypeContains(SearchEntityType.HOTEL.getValue()))) {
      getFilterDetailText().setVisibility(View.GONE);

      List<String> selectedAmenities = MAmenity.getAmenitieNames(mSearchContext.mSearchFilter
          .mHotelAmenities);
      if (selectedAmenities.size() > 0) {
        getFilterDetailText().setVisibility(View.VISIBLE);
        listSelection.addAll(selectedAmenities);
      }

      // Hotel price text is added only when a positive minimum or maximum is set; zero or unset
      // bounds add nothing.
      if (((mSearchContext.mSearchFilter.locationFilter.isSetMaxPrice()) && (mSearchContext
          .mSearchFilter.locationFilter.maxPrice > 0)) || ((mSearchContext.mSearchFilter
          .locationFilter.isSetMinPrice()) && (mSearchContext.mSearchFilter.locationFilter
          .minPrice > 0))) {

        getFilterDetailText().setVisibility(View.VISIBLE);

        int rangePosition = 0;
        // Looks for the preset whose lower and upper bounds both equal the filter's exactly; a
        // match at preset 2 takes label index 3, because index 0 of hotel_price_ranges is kept for
        // the unmatched case.
        for (PriceRangeIO range : PreferenceConst.HOTEL_PRICE_RANGE) {
          if ((range.mLowerBound == mSearchContext.mSearchFilter.locationFilter.minPrice) && (
              range.mUpperBound == mSearchContext.mSearchFilter.locationFilter.maxPrice)) {
            String selectedPriceRange = getResources().getStringArray(R.array
                .hotel_price_ranges)[rangePosition + 1];
            listSelection.add(selectedPriceRange);
            break;
          }
          rangePosition++;
        }
        // Reaching the preset count means the loop ended without a break, so the custom range gets
        // label 0; hotel_price_ranges needs one more entry than HOTEL_PRICE_RANGE.
        if (rangePosition == PreferenceConst.HOTEL_PRICE_RANGE.length) {
          String selectedPriceRange = getResources().getStringArray(R.array.hotel_price_ranges)[0];
          listSelection.add(selectedPriceRange);
        }
      }

      // hotelClass indexes hotel_stars directly, so it must be below that array's length; unset or
      // zero uses label 0 without changing the detail line's visibility.
      if ((mSearchContext.mSearchFilter.locationFilter.isSetHotelClass()) && (mSearchContext
          .mSearchFilter.locationFilter.hotelClass > 0)) {
        getFilterDetailText().setVisibility(View.VISIBLE);
        String selectedClassRating = getResources().getStringArray(R.array
            .hotel_stars)[mSearchContext.mSearchFilter.locationFilter.hotelClass];
        listSelection.add(selectedClassRating);
      } else {
        String selectedClassRating = getResources().getStringArray(R.array.hotel_stars)[0];
        listSelection.add(selectedClassRating);
      }
    } else if ((mSearchContext.mSearchFilter.isSearchEntityTypeContains(SearchEntityType
        .ATTRACTION.getValue())) || (mSearchContext.mSearchFilter.isSearchEntityTypeContains
        (SearchEntityType.NIGHTLIFE.getValue())) || (mSearchContext.mSearchFilter
        .isSearchEntityTypeContains(SearchEntityType.SHOPPING.getValue()))) {
      // Collects labels across the three bits below; a branch that assigns a new list drops what
      // earlier branches added, so type names are not repeated when several bits are set.
      List<String> selectedTypes = new ArrayList<String>();

      if ((mSearchContext.mSearchFilter.searchEntityType & SearchEntityType.ATTRACTION
          .getValue()) == SearchEntityType.ATTRACTION.getValue()) {
        // Specific attraction types take precedence over categories, and categories are used only
        // when no type is chosen.
        if ((mSearchContext.mSearchFilter.mAttractionCategories.size() == 0) && (
            mSearchContext.mSearchFilter.mAttractionTypes.size() == 0)) {
          selectedTypes.add(mContext.getString(R.string.attractions));
        } else if (mSearchContext.mSearchFilter.mAttractionTypes.size() > 0) {
          selectedTypes = MAttractionType.getAttractionTypeNames(mSearchContext.mSearchFilter
              .mAttractionTypes);
        } else {
          selectedTypes = MAttractionTypeCategory.getAttractionTypeCategoryNames(mSearchContext
              .mSearchFilter.mAttractionCategories);
        }
      }

      if ((mSearchContext.mSearchFilter.searchEntityType & SearchEntityType.NIGHTLIFE.getValue())
          == SearchEntityType.NIGHTLIFE.getValue()) {
        if (mSearchContext.mSearchFilter.mAttractionTypes.size() == 0) {
          selectedTypes.add(mContext.getString(R.string.nightlife));
        } else {
          selectedTypes = MAttractionType.getAttractionTypeNames(mSearchContext.mSearchFilter
              .mAttractionTypes);
        }
      }
      if ((mSearchContext.mSearchFilter.searchEntityType & SearchEntityType.SHOPPING.getValue())
          == SearchEntityType.SHOPPING.getValue()) {
        if (mSearchContext.mSearchFilter.mAttractionTypes.size() == 0) {
          selectedTypes.add(mContext.getString(R.string.shopping));
        } else {
          selectedTypes = MAttractionType.getAttractionTypeNames(mSearchContext.mSearchFilter
              .mAttractionTypes);
        }
      }
      if (selectedTypes.size() > 0) {
        getFilterDetailText().setVisibility(View.VISIBLE);
        listSelection.addAll(selectedTypes);
      } else {
        getFilterDetailText().setVisibility(View.GONE);
      }
    } else if (mSearchContext.mSearchFilter.isSearchEntityTypeContains(SearchEntityType.TOUR_ATTRACTION
        .getValue())) {
      getFilterDetailText().setVisibility(View.GONE);
    } else if (mSearchContext.mSearchFilter.isSearchEntityTypeContains(SearchEntityType
        .BOOKABLE_ATTRACTION.getValue())) {
      getFilterDetailText().setVisibility(View.GONE);
    } else if (mSearchContext.mSearchFilter.isSearchEntityTypeContains(SearchEntityType.TOUR.getValue())) {
      listSelection.add(mContext.getString(R.string.all_self_guided_tours));
      getFilterDetailText().setVisibility(View.GONE);
    } else {
      getFilterDetailText().setVisibility(View.GONE);
    }

    // The headline kind words are built independently of the detail chain: one word per set kind,
    // singular only when exactly one result is present.
    if (mSearchContext.mSearchFilter.isSearchEntityTypeContains(SearchEntityType.RESTAURANT.getValue())) {
      if (mSearchContext.mPlaceResult.size() == 1) {
        listPart0.add(mContext.getString(R.string.restaurant));
      } else {
        listPart0.add(mContext.getString(R.string.restaurants));
      }
    }

    if ((mSearchContext.mSearchFilter.isSearchEntityTypeContains(SearchEntityType.HOTEL.getValue()))) {
      if (mSearchContext.mPlaceResult.size() == 1) {
        listPart0.add(mContext.getString(R.string.hotel));
      } else {
        listPart0.add(mContext.getString(R.string.hotels));
      }
    }

    if ((mSearchContext.mSearchFilter.isSearchEntityTypeContains(SearchEntityType.ATTRACTION
        .getValue())) || (mSearchContext.mSearchFilter.isSearchEntityTypeContains(SearchEntityType
        .NIGHTLIFE.getValue())) || (mSearchContext.mSearchFilter
        .isSearchEntityTypeContains(SearchEntityType.SHOPPING.getValue()))) {
      listPart0.add(mContext.getString(R.string.things_to_do));
    }

    if (((mSearchContext.mSearchFilter.getSearchEntityType() & SearchEntityType.BOOKABLE_ATTRACTION
        .getValue()) == SearchEntityType.BOOKABLE_ATTRACTION.getValue())) {
      listPart0.add(mContext.getString(R.string.tickets_tours));
    }

    if (((mSearchContext.mSearchFilter.getSearchEntityType() & SearchEntityType.TOUR
        .getValue()) == SearchEntityType.TOUR.getValue())) {
      listPart0.add(mContext.getString(R.string.free_self_guided_tours));
      // With more than one selected POI the detail line is hidden, even if an earlier branch made
      // it visible.
      if (mSearchContext.mSearchFilter.getPOISelectedCount() > 1) {
        getFilterDetailText().setVisibility(View.GONE);
      }
    }

    // On the map, saved places, metro stations and check-ins follow filter bits; in the list they
    // follow searchListMode, where metro stations and saved places exclude each other.
    if (isMapShown) {
      if (((mSearchContext.mSearchFilter.getSearchEntityType() & SearchEntityType.SAVED
          .getValue()) == SearchEntityType.SAVED.getValue())) {
        listPart0.add(mContext.getString(R.string.saved_places));
      }
      if (((mSearchContext.mSearchFilter.getSearchEntityType() & SearchEntityType.TRANSIT
          .getValue()) == SearchEntityType.TRANSIT.getValue())) {
        listPart0.add(mContext.getString(R.string.metro_stations));
      }
      // Tests bit 16 of the entity type mask directly; when it is set, the check-ins label is
      // added.
      if (((mSearchContext.mSearchFilter.getSearchEntityType() & 0x10000L) == 65536L)) {
        listPart0.add(mContext.getString(R.string.check_ins));
      }

    } else {
      if (SearchListHelper.isMetroStationsNeedToBeShown(searchListMode)) {
        listPart0.add(mContext.getString(R.string.metro_stations));
      } else if (SearchListHelper.isSavesNeedToBeShown(searchListMode)) {
        listPart0.add(mContext.getString(R.string.saved_places));
      }
      if (SearchListHelper.isCheckInsNeedToBeShown(searchListMode)) {
        listPart0.add(mContext.getString(R.string.check_ins));
      }
    }

    // A non-empty text query replaces the count and kind words with the quoted query, keeping only
    // the location phrase.
    if (mSearchContext.mSearchFilter.text != null && mSearchContext.mSearchFilter.text.length() >
        0) {
      filtersText = mContext.getString(R.string.showing) + " \"" + mSearchContext.mSearchFilter
          .text + "\"" + locationPart;
    } else {
      String listPart0String;
      // One kind is used as is, none falls back to "places", and several are comma-joined, e.g.
      // "restaurants, hotels".
      if (listPart0.size() == 1) {
        listPart0String = listPart0.get(0);
      } else if (listPart0.size() == 0) {
        listPart0String = mContext.getString(R.string.places);
      } else {
        listPart0String = StringUtils.join(listPart0, ", ");
      }

      // When the filter holds only utility kinds the result count is left out of the headline.
      if (mSearchContext.mSearchFilter.isSearchEntityTypeContainsOnlyUtilities()) {
        filtersText =
            mContext.getString(R.string.showing) + " " + listPart0String + locationPart;
      } else {
        filtersText = mContext.getString(R.string.showing) + resultCountPart + listPart0String +
            locationPart;
      }
    }

    getFilterText().setText(filtersText);
    // Selections are comma-joined and passed through Html.fromHtml, so markup or entities in names
    // are rendered; an empty list yields empty text.
    getFilterDetailText().setText(Html.fromHtml(StringUtils.join(listSelection, ", ")));
  }
}
