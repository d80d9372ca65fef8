/*
 * Decides, from the shared SearchContextHelper filter and result lists, whether the metro station,
 * saved and check-in groups should appear in a search list, and shows or hides the metro static
 * map button based on the first of these. Each decision reads the filter's entity-type bit mask
 * plus a caller-supplied nextAction code, where only the values 1 and 2 are tested. The button
 * method first checks a config property and then delegates to the station decision, so the button
 * tracks that result.
 */
package com.fendario.android.lib.cityguide.helpers;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.fendario.android.lib.cityguide.CGContext;
import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.activities.TransitStaticMapActivity;
import com.fendario.android.lib.common.services.thrift.gen.SearchEntityType;

public class SearchListHelper {

	/**
	 * When the filter is not transit-only, stations show only if the transit bit is set and either
	 * the filter holds only utilities with nextAction 1, or transit is the only non-empty result
	 * list, nextAction is not 2 and the filter is cleared. A transit-only filter always returns
	 * true.
	 */
	public static boolean isMetroStationsNeedToBeShown(short nextAction) {
		boolean displayStation = true;
		SearchContextHelper searchContext = SearchContextHelper.getInstance();
		if (!searchContext.mSearchFilter.isSearchEntityTypeContainsOnlyTransit()) {
			int filterEntityType = searchContext.mSearchFilter.getSearchEntityTypeUtilities();
			// The AND must reproduce the whole TRANSIT value, so a mask of TRANSIT plus SAVED
			// gives TRANSIT and passes, while a mask without it gives 0 and fails.
			boolean useMapOn = (((filterEntityType & SearchEntityType.TRANSIT.getValue()) == SearchEntityType.TRANSIT.getValue()) ? true : false);

			if ((searchContext.mSearchFilter.isSearchEntityTypeContainsOnlyUtilities() && useMapOn && nextAction == 1) ||
			// OR, when transit is on, only transit results are present and the filter is cleared, Metro stations NEED to be displayed...
					(useMapOn && searchContext.mSavedResult.size() == 0 && searchContext.mPlaceResult.size() == 0
							&& searchContext.mCheckInResult.size() == 0 && searchContext.mTransitResult.size() > 0 && nextAction != 2 && searchContext.mSearchFilter
							.isFilterCleared())) {
				displayStation = true;
			} else {
				displayStation = false;
			}
		}

		return displayStation;
	}

	/**
	 * Every true branch needs the saved bit, checked in this order: utilities-only filter, then
	 * nextAction 2, then saved results present with no place results, nextAction not 1 and a
	 * cleared filter; anything else returns false.
	 */
	public static boolean isSavesNeedToBeShown(short nextAction) {
		boolean displaySaves = true;
		SearchContextHelper searchContext = SearchContextHelper.getInstance();
		int filterEntityType = searchContext.mSearchFilter.getSearchEntityTypeUtilities();
		boolean savedOn = (((filterEntityType & SearchEntityType.SAVED.getValue()) == SearchEntityType.SAVED.getValue()) ? true : false);

		if (searchContext.mSearchFilter.isSearchEntityTypeContainsOnlyUtilities() && savedOn) {
			displaySaves = true;
			Log.i("", "isSavesNeedToBeShown return TRUE 1");
		}
		else if (savedOn && nextAction == 2) {
			displaySaves = true;
			Log.i("", "isSavesNeedToBeShown return TRUE 2");
		}
		else if (savedOn && (searchContext.mSavedResult.size() > 0 && searchContext.mPlaceResult.size() == 0
				&& nextAction != 1 && searchContext.mSearchFilter.isFilterCleared())) {
			displaySaves = true;
			Log.i("", "isSavesNeedToBeShown return TRUE 3");
		}
		else {
			Log.i("", "isSavesNeedToBeShown return FALSE");
			displaySaves = false;
		}

		return displaySaves;
	}

	public static boolean isCheckInsNeedToBeShown(short nextAction) {
		boolean displayCheckIns = true;
		SearchContextHelper searchContext = SearchContextHelper.getInstance();
		// Unlike the other two checks, this one ignores nextAction and the result lists.
		int filterEntityType = searchContext.mSearchFilter.getSearchEntityTypeUtilities();
		// 0x10000 is the check-in entity type bit
		boolean checkInsOn = ((filterEntityType & 0x10000) == 0x10000);

		if ((searchContext.mSearchFilter.isSearchEntityTypeContainsOnlyUtilities() && checkInsOn)) {
			displayCheckIns = true;
		} else {
			displayCheckIns = false;
		}
		return displayCheckIns;
	}

	/**
	 * Static function to show/hide METRO map icon
	 * @param activity
	 * @param nextAction
	 */
	public static void showMetroStaticMapButtonIfEnabled(final Activity activity, short nextAction) {
		final CGContext appContext = CGContext.getInstance();
		String metroStaticMapEnabledFlag = appContext.mConfig.getProperty("METRO_MAP_TILES");
		// A missing value, an empty one or the literal text "null" all leave the button untouched.
		if (null == metroStaticMapEnabledFlag || metroStaticMapEnabledFlag.length() == 0 || metroStaticMapEnabledFlag.equals("null"))
			return; // Do not show METRO map

		LinearLayout staticMapButton = (LinearLayout)activity.findViewById(R.id.staticMapButtonLayout);
		boolean stationNeedToBeShown = isMetroStationsNeedToBeShown(nextAction);

		if (stationNeedToBeShown) {
			staticMapButton.setVisibility(View.VISIBLE);
			LinearLayout transitStaticMapButton = (LinearLayout)activity.findViewById(R.id.staticMapLayout);
			// Visibility is set on the outer staticMapButtonLayout but the click handler goes on
			// the inner staticMapLayout; each call that shows stations replaces that handler.
			transitStaticMapButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(activity, TransitStaticMapActivity.class);
					activity.startActivity(intent);
				}
			});
		} else {
			staticMapButton.setVisibility(View.GONE);
		}
	}
}
