/*
 * Extends the Thrift SearchFilter with client-side selections (neighbourhood, attraction
 * categories and types, cuisines, hotel amenities, price ranges) and with helpers that read the
 * searchEntityType bit mask. The mask mixes place-type bits such as RESTAURANT or HOTEL with three
 * utility bits: SAVED, TRANSIT and 0x10000. The methods split, count or test these two groups.
 * isFilterCleared and toString combine the base filter fields with the extra lists.
 */
package com.fendario.android.lib.cityguide.io;

import com.fendario.android.lib.cityguide.models.MAmenity;
import com.fendario.android.lib.cityguide.models.MAttractionType;
import com.fendario.android.lib.cityguide.models.MAttractionTypeCategory;
import com.fendario.android.lib.cityguide.models.MCuisine;
import com.fendario.android.lib.cityguide.models.MNeighbourhood;
import com.fendario.android.lib.common.services.thrift.gen.SearchEntityType;
import com.fendario.android.lib.common.services.thrift.gen.SearchFilter;

import java.util.ArrayList;
import java.util.List;

public class SearchFilterIO extends SearchFilter {

	private static final long serialVersionUID = 1L;

	/**
	 * Additional filter data.
	 */
	public MNeighbourhood mNeighbourhood = null;
	/**
	 * Lists start empty rather than null, which isFilterCleared relies on when it calls size()
	 * directly.
	 */
	public List<MAttractionTypeCategory> mAttractionCategories = new ArrayList<MAttractionTypeCategory>();
	public List<MAttractionType> mAttractionTypes = new ArrayList<MAttractionType>();
	public List<MCuisine> mRestaurantCuisines = new ArrayList<MCuisine>();
	public List<MAmenity> mHotelAmenities = new ArrayList<MAmenity>();
	public List<PriceRangeIO> mRestaurantPriceRangeSelectionList = new ArrayList<PriceRangeIO>();

	/**
	 * Functions that clear or inspect the filter state
	 */
	public void clearBounds() {
		// Unsets all four bounding-box fields together so no partial bounds remain.
		unsetMaxLat();
		unsetMaxLon();
		unsetMinLat();
		unsetMinLon();
	}

	/**
	 * True when the mask is one of these five types, alone or with SAVED and/or TRANSIT; a mix of
	 * two of them, such as ATTRACTION|SHOPPING, matches none.
	 */
	public boolean isSearchEntityTypeThingsToDo() {
		return isSearchEntityTypeWithUtilities(SearchEntityType.ATTRACTION
				.getValue())
				|| isSearchEntityTypeWithUtilities(SearchEntityType.NIGHTLIFE
						.getValue())
				|| isSearchEntityTypeWithUtilities(SearchEntityType.SHOPPING
						.getValue())
				|| isSearchEntityTypeWithUtilities(SearchEntityType.BOOKABLE_ATTRACTION
						.getValue())
				|| isSearchEntityTypeWithUtilities(SearchEntityType.TOUR_ATTRACTION
						.getValue());
	}

	public boolean isSearchEntityTypeWithUtilities(int aPOISelectedEntityType) {

		// Exact-match test: with HOTEL passed in, the masks HOTEL, HOTEL|TRANSIT, HOTEL|SAVED and
		// HOTEL|TRANSIT|SAVED return true, while HOTEL|RESTAURANT or HOTEL|0x10000 return false.
		int POI_WITH_UTILITIES = (int) (aPOISelectedEntityType
				| SearchEntityType.TRANSIT.getValue() | SearchEntityType.SAVED
					.getValue());
		int POI_WITH_TRANSIT = (int) (aPOISelectedEntityType | SearchEntityType.TRANSIT
				.getValue());
		int POI_WITH_SAVED_PLACES = (int) (aPOISelectedEntityType | SearchEntityType.SAVED
				.getValue());

		if ((searchEntityType == aPOISelectedEntityType)
				|| (searchEntityType == POI_WITH_SAVED_PLACES)
				|| (searchEntityType == POI_WITH_TRANSIT)
				|| (searchEntityType == POI_WITH_UTILITIES)) {
			return true;
		}
		return false;
	}

	public boolean isMoreThanOnePOISelected() {
		int poiSelectedCount = getPOISelectedCount();
		if (poiSelectedCount > 1) {
			return true;
		}
		return false;
	}

	public int getPOISelectedCount() {

		// Counts each of seven place-type bits set in the mask; utility bits are ignored, so
		// HOTEL|RESTAURANT|SAVED gives 2.
		int totalPOISelected = 0;

		if ((searchEntityType & SearchEntityType.RESTAURANT.getValue()) == SearchEntityType.RESTAURANT
				.getValue()) {
			totalPOISelected = totalPOISelected + 1;
		}
		if ((searchEntityType & SearchEntityType.SHOPPING.getValue()) == SearchEntityType.SHOPPING
				.getValue()) {
			totalPOISelected = totalPOISelected + 1;
		}
		if ((searchEntityType & SearchEntityType.NIGHTLIFE.getValue()) == SearchEntityType.NIGHTLIFE
				.getValue()) {
			totalPOISelected = totalPOISelected + 1;
		}
		if ((searchEntityType & SearchEntityType.ATTRACTION.getValue()) == SearchEntityType.ATTRACTION
				.getValue()) {
			totalPOISelected = totalPOISelected + 1;
		}
		if ((searchEntityType & SearchEntityType.HOTEL.getValue()) == SearchEntityType.HOTEL
				.getValue()) {
			totalPOISelected = totalPOISelected + 1;
		}
		if ((searchEntityType & SearchEntityType.BOOKABLE_ATTRACTION.getValue()) == SearchEntityType.BOOKABLE_ATTRACTION
				.getValue()) {
			totalPOISelected = totalPOISelected + 1;
		}
		if ((searchEntityType & SearchEntityType.TOUR.getValue()) == SearchEntityType.TOUR
				.getValue()) {
			totalPOISelected = totalPOISelected + 1;
		}
		return totalPOISelected;
	}

	public boolean isSearchEntityTypeContainsOnlyUtilities() {
		boolean isSearchEntityTypeContainsOnlyUtilities = false;
		int poisSelectedCount = getPOISelectedCount();

		// Applies only when no place type is set; any one of the three utility bits then makes it
		// true, so a mask of 0 returns false.
		if (poisSelectedCount <= 0) {
			if ((searchEntityType & SearchEntityType.SAVED.getValue()) == SearchEntityType.SAVED.getValue()) {
				isSearchEntityTypeContainsOnlyUtilities = true;
			} else if ((searchEntityType & SearchEntityType.TRANSIT.getValue()) == SearchEntityType.TRANSIT.getValue()) {
				isSearchEntityTypeContainsOnlyUtilities = true;
			} else if ((searchEntityType & 0x10000L) == 0x10000L) {
				isSearchEntityTypeContainsOnlyUtilities = true;
			}
		}
		return isSearchEntityTypeContainsOnlyUtilities;
	}

	public boolean isSearchEntityTypeContains(long aEntityType) {
		// True only when every bit of aEntityType is set; passing 0 always returns true.
		boolean isEntityExists = ((searchEntityType & aEntityType) == aEntityType);
		return isEntityExists;
	}

	public boolean isSearchEntityTypeContainsOnlyTransit() {
		boolean isEntityTypeOnlyTransit = false;
		// Exact equality, so TRANSIT|SAVED does not count as transit only.
		if (searchEntityType == SearchEntityType.TRANSIT.getValue()) {
			isEntityTypeOnlyTransit = true;
		}
		return isEntityTypeOnlyTransit;
	}

	public int getSearchEntityTypeUtilities() {
		// Keeps only the utility bits: RESTAURANT|TRANSIT|0x10000 yields TRANSIT|0x10000.
		int utilitiesEntityType = 0;
		if ((searchEntityType & SearchEntityType.SAVED.getValue()) == SearchEntityType.SAVED
				.getValue()) {
			utilitiesEntityType = (int) (utilitiesEntityType | SearchEntityType.SAVED
					.getValue());
		}
		if ((searchEntityType & SearchEntityType.TRANSIT.getValue()) == SearchEntityType.TRANSIT
				.getValue()) {
			utilitiesEntityType = (int) (utilitiesEntityType | SearchEntityType.TRANSIT
					.getValue());
		}
		if ((searchEntityType & 0x10000L) == 0x10000L) {
			utilitiesEntityType = (int) (utilitiesEntityType | 0x10000L);
		}

		return utilitiesEntityType;
	}

	/**
	 * Mirror of getSearchEntityTypeUtilities: starts from the full mask and clears SAVED, TRANSIT
	 * and 0x10000, so RESTAURANT|SAVED becomes RESTAURANT.
	 */
	public long getSearchEntityTypePOISelected() {
		long poiEntityType = getSearchEntityType();

		if ((searchEntityType & SearchEntityType.SAVED.getValue()) == SearchEntityType.SAVED
				.getValue()) {
			poiEntityType = (poiEntityType & ~SearchEntityType.SAVED.getValue());
		}
		if ((searchEntityType & SearchEntityType.TRANSIT.getValue()) == SearchEntityType.TRANSIT
				.getValue()) {
			poiEntityType = (poiEntityType & ~SearchEntityType.TRANSIT
					.getValue());
		}
		if ((searchEntityType & 0x10000L) == 0x10000L) {
			poiEntityType = (poiEntityType & ~0x10000L);
		}
		return poiEntityType;
	}

	/**
	 * Covers the search text, the location filter's hotel class and price range, every extra list
	 * and the neighbourhood; searchEntityType and the bounds are not checked. The location filter
	 * must be non-null, since its getters are called directly.
	 */
	public boolean isFilterCleared() {
		String searchText = getText();
		if ((getLocationFilter().getHotelClass() == 0)
				&& (getLocationFilter().getMinPrice() == 0.0)
				&& (getLocationFilter().getMaxPrice() == 0.0)
				&& (mAttractionCategories.size() == 0)
				&& (mAttractionTypes.size() == 0)
				&& (mHotelAmenities.size() == 0)
				&& (mRestaurantCuisines.size() == 0)
				&& (mRestaurantPriceRangeSelectionList.size() == 0)
				&& ((searchText == null) || (searchText.length() == 0))
				&& (mNeighbourhood == null)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public String toString() {
		String s = super.toString();
		// Drops the last character of the base text and appends ")" again at the end, so the extra
		// fields sit inside the same closing bracket.
		s = s.substring(0, s.length() - 1);

		StringBuilder builder = new StringBuilder(s);

		if (mNeighbourhood != null) {
			builder.append(", ");
			builder.append("mNeighbourhood:");
			builder.append(mNeighbourhood);
		}
		if (mAttractionCategories != null) {
			builder.append(", ");
			builder.append("mAttractionCategories:");
			builder.append(mAttractionCategories);
		}
		if (mAttractionTypes != null) {
			builder.append(", ");
			builder.append("mAttractionTypes:");
			builder.append(mAttractionTypes);
		}
		if (mRestaurantCuisines != null) {
			builder.append(", ");
			builder.append("mRestaurantCuisines:");
			builder.append(mRestaurantCuisines);
		}
		if (mHotelAmenities != null) {
			builder.append(", ");
			builder.append("mHotelAmenities:");
			builder.append(mHotelAmenities);
		}

		builder.append(")");

		return builder.toString();
	}
}
