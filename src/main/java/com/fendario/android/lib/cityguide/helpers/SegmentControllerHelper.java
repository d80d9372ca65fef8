/*
 * Builds a row of price-range toggle buttons, keeps the shared restaurant price selection list in
 * step with their checked state, and turns that list into min and max price bounds on the search
 * filter before rerunning the search. The other two methods format a pair of prices either as
 * dollar amounts or as a count of dollar signs measured against the same price ranges.
 */
package com.fendario.android.lib.cityguide.helpers;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.fendario.android.lib.cityguide.CGContext;
import com.fendario.android.lib.cityguide.io.PriceRangeIO;
import com.fendario.android.lib.common.services.thrift.gen.TALocation;

public class SegmentControllerHelper {

    public static void populatePriceRangeSegmentControllers(LinearLayout priceRangeLayout, PriceRangeIO[] PRICE_RANGE) {
        StringBuilder priceRangeBlob = new StringBuilder("");
        final CGContext appContext = CGContext.getInstance();
        // Label i carries i+1 dollar signs because the builder keeps growing, so three ranges give
        // "$", "$$" and "$$$".
        for(int i = 0; i < PRICE_RANGE.length; i ++)  {
            ToggleButton toggleBtn = new ToggleButton(priceRangeLayout.getContext());
            priceRangeBlob.append("$");
            toggleBtn.setTextOn(priceRangeBlob.toString());
            toggleBtn.setTextOff(priceRangeBlob.toString());
            toggleBtn.setText(priceRangeBlob.toString());
            // The caller's PriceRangeIO objects are written to here, so their symbol matches the
            // button built for them.
            PRICE_RANGE[i].mPriceRangeSymbol = priceRangeBlob.toString();

            SearchContextHelper searchContextHelper = SearchContextHelper.getInstance();
            // contains relies on PriceRangeIO equals, so a button starts checked when an equal
            // range is already selected.
            if (searchContextHelper.mSearchFilter.mRestaurantPriceRangeSelectionList.contains(PRICE_RANGE[i])) {
                toggleBtn.setChecked(true);
            }
            // The tag carries the range so the shared listener can recover which bounds were
            // clicked.
            toggleBtn.setTag(PRICE_RANGE[i]);
            toggleBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ToggleButton toggleBtn = (ToggleButton)v;
                    int lowerBound = ((PriceRangeIO)toggleBtn.getTag()).mLowerBound;
                    int upperBound = ((PriceRangeIO)toggleBtn.getTag()).mUpperBound;

                    SearchContextHelper searchContextHelper = SearchContextHelper.getInstance();
                    // A missing location filter is created and seeded with the clicked range;
                    // modifyMinMax then overwrites both bounds from the selection list.
                    if (searchContextHelper.mSearchFilter.locationFilter == null) {
                        searchContextHelper.mSearchFilter.locationFilter = new TALocation();
                        searchContextHelper.mSearchFilter.locationFilter.setMinPrice(lowerBound);
                        searchContextHelper.mSearchFilter.locationFilter.setMaxPrice(upperBound);
                    }

                    // A ToggleButton flips its checked state before onClick runs, so isChecked
                    // already reflects the new state; the contains guards keep the list free of
                    // duplicates.
                    if (toggleBtn.isChecked()) {
                        if (!searchContextHelper.mSearchFilter.mRestaurantPriceRangeSelectionList.contains(toggleBtn.getTag())) {
                            searchContextHelper.mSearchFilter.mRestaurantPriceRangeSelectionList.add((PriceRangeIO)toggleBtn.getTag());
                        }
                    } else {
                        if (searchContextHelper.mSearchFilter.mRestaurantPriceRangeSelectionList.contains(toggleBtn.getTag())) {
                            searchContextHelper.mSearchFilter.mRestaurantPriceRangeSelectionList.remove(toggleBtn.getTag());
                        }
                    }

                    // This must follow the list update and come before the search so the query
                    // carries the new bounds.
                    modifyMinMax(appContext.mContext);

                    SearchContextHelper searchContext = SearchContextHelper.getInstance();
                    searchContext.doNewSearch(true);
                    searchContext.refreshViewData(true);
                }
            });
            priceRangeLayout.addView(toggleBtn);
        }
    }

    /**
     * Helper Function to modify min and max price range query param
     */
    private static void modifyMinMax(Context activityContext) {
        // Recomputes the price query from all selected ranges. An empty selection sends 0 for
        // both. Otherwise it starts from the first range, then takes any lower bound not above the
        // current minimum and, while the maximum is not -1, any upper bound not below it. A -1 bound is always
        // taken when met. Example: [10-30] then [0-10] gives min 0, max 30.
        SearchContextHelper searchContextHelper = SearchContextHelper.getInstance();
        // locationFilter must be non-null here; the click path guarantees that before calling.
        if (searchContextHelper.mSearchFilter.mRestaurantPriceRangeSelectionList.size() == 0) {
            searchContextHelper.mSearchFilter.locationFilter.setMinPrice(0D);
            searchContextHelper.mSearchFilter.locationFilter.setMaxPrice(0D);
        } else {
            searchContextHelper.mSearchFilter.locationFilter.setMinPrice(searchContextHelper.mSearchFilter.mRestaurantPriceRangeSelectionList.get(0).mLowerBound);
            searchContextHelper.mSearchFilter.locationFilter.setMaxPrice(searchContextHelper.mSearchFilter.mRestaurantPriceRangeSelectionList.get(0).mUpperBound);
        }

        for (int j = 0; j < searchContextHelper.mSearchFilter.mRestaurantPriceRangeSelectionList.size(); j++) {
            PriceRangeIO selectedPriceRangeIO = searchContextHelper.mSearchFilter.mRestaurantPriceRangeSelectionList.get(j);
            if (searchContextHelper.mSearchFilter.locationFilter.minPrice >= selectedPriceRangeIO.mLowerBound || selectedPriceRangeIO.mLowerBound == -1) {
                searchContextHelper.mSearchFilter.locationFilter.setMinPrice(selectedPriceRangeIO.mLowerBound);
            }
            // Example: ranges [10-30] then [30,-1] start at min 10, max 30; the second leaves min
            // at 10 and sets max to -1, after which only another -1 upper bound is taken.
            if ((searchContextHelper.mSearchFilter.locationFilter.maxPrice != -1 && searchContextHelper.mSearchFilter.locationFilter.maxPrice <= selectedPriceRangeIO.mUpperBound) || selectedPriceRangeIO.mUpperBound == -1) {
                searchContextHelper.mSearchFilter.locationFilter.setMaxPrice(selectedPriceRangeIO.mUpperBound);
            }
        }
    }

    /*
     * Returns, for example "$12 - $100"
     */
    public static String getNormalizedPrice(Double fromPrice, Double toPrice) {
        // Returns an empty string if either price is null, "$12" for equal non-zero prices,
        // otherwise "$12 - $100"; a zero side is dropped, so 0 and 50 give " - $50". intValue
        // truncates, so 12.9 prints as 12.
        String priceString = new String();
        if (fromPrice == null || toPrice == null) {
            return priceString;
        } else if (fromPrice != 0 && toPrice != 0 && fromPrice.doubleValue() == toPrice.doubleValue()) {
            priceString = "$"+fromPrice.intValue();
        } else {
            if (fromPrice != null && fromPrice != 0) {
                priceString = "$"+fromPrice.intValue();
            }
            if (toPrice != null && toPrice != 0) {
                priceString += " - $"+toPrice.intValue();
            }
        }

        return priceString;
    }

    /**
     * With a null price this formats dollar amounts as above; two zeros, or exactly one zero, give
     * an empty string; two non-zero prices give one "$" per range whose upper bound is below their
     * average.
     */
    public static String getCurrencySymbols(Double fromPrice, Double toPrice, PriceRangeIO[] PRICE_RANGE) {
        StringBuffer cuurencySymbols = new StringBuffer();

        if (fromPrice == null || toPrice == null) {
            if (fromPrice != null && fromPrice != 0) {
                cuurencySymbols.append("$"+fromPrice.intValue());
            }
            if (toPrice != null && toPrice != 0) {
                cuurencySymbols.append(" - $"+toPrice.intValue());
            }
        } else if (fromPrice == 0 && toPrice == 0) {
            return "";
        } else if (fromPrice != 0 && toPrice != 0) {
            // Example: prices 20 and 40 average 30; against upper bounds 10, 30 and 60 only 10 is
            // exceeded, giving "$".
            float average = ((float)(fromPrice + toPrice) / 2);
            for (int i = 0; i < PRICE_RANGE.length; i ++) {
                if (average > PRICE_RANGE[i].mUpperBound) {
                    cuurencySymbols.append("$");
                }
            }
        }

        return cuurencySymbols.toString();
    }
}
