/*
 * Shows the map-overlay picker dialog, which lists saved places, check-ins, transit stops when the
 * city has any, and several point-of-interest categories. The current search entity type is
 * captured before the dialog opens. When OK is pressed, that value is compared with the one
 * SearchContextHelper holds at that moment, and the controller is told whether it changed. The
 * controller must also be the Activity hosting the dialog, because it is cast to one to get
 * resources and to build the dialog.
 */
package com.fendario.android.lib.cityguide.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;

import com.fendario.android.lib.cityguide.CGContext;
import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.adapters.MapOverlayListItemAdapter;
import com.fendario.android.lib.common.helpers.PreferenceHelper;
import com.fendario.android.lib.common.io.MapOverlayListItemIO;
import com.fendario.android.lib.common.services.thrift.gen.SearchEntityType;

import java.util.ArrayList;

public class MapOverlayPopupHelper {
	/**
	 * Callback contract for the screen that opens the popup; showPopup itself calls only
	 * onMapOverlayOKButtonClick.
	 */
	public static interface IMapOverlayController{
		void onMapOverlayOKButtonClick(boolean isChanged);
		void initMyOverlayControllerButton();
	}
	
	public static void showPopup(final IMapOverlayController mapController) {
		// Captured once so the OK handler can tell whether the entity type changed while the
		// dialog was open.
		final long searchEntityTypeSaved = SearchContextHelper.getInstance().mSearchFilter.searchEntityType; 
		
		ArrayList<MapOverlayListItemIO> listItems = new ArrayList<MapOverlayListItemIO>();
		
		// Throws ClassCastException unless the controller is an Activity.
		final Activity activity = (Activity)mapController;
		
		
		// Rows are drawn in visual groups through their normal and pressed background pairs: a top
		// row, optional medium rows, then a bottom row, with the transit row drawn alone as a
		// single cell.
		final MapOverlayListItemIO savedPlacesListItemIO = new MapOverlayListItemIO(SearchEntityType.SAVED.getValue(), activity.getString(R.string.saved_places), activity.getResources().getDrawable(R.drawable.map_overlay_menu_poi_icon_saved), R.drawable.map_overlay_menu_cell_background_group_top, R.drawable.map_overlay_menu_cell_background_group_top_down);
		listItems.add(savedPlacesListItemIO);
		final MapOverlayListItemIO checkInListItemIO = new MapOverlayListItemIO(65536L, activity.getString(R.string.check_ins), activity.getResources().getDrawable(R.drawable.icon_checkin_on_list), R.drawable.map_overlay_menu_cell_background_group_bottom, R.drawable.map_overlay_menu_cell_background_group_bottom_down);
		listItems.add(checkInListItemIO);

		// Transit stops are offered only when the current city reports at least one transit line,
		// so the list has nine or ten rows.
		if (CGContext.getInstance().mCityStats.numTransitLines > 0){
			final MapOverlayListItemIO subwayListItemIO = new MapOverlayListItemIO(SearchEntityType.TRANSIT.getValue(), activity.getString(R.string.metro_stations), activity.getResources().getDrawable(R.drawable.map_overlay_menu_poi_icon_metro), R.drawable.map_overlay_menu_cell_background_single, R.drawable.map_overlay_menu_cell_background_single_down);
			listItems.add(subwayListItemIO);
		}		

		
		final MapOverlayListItemIO restaurantsListItemIO = new MapOverlayListItemIO(SearchEntityType.RESTAURANT.getValue(), activity.getString(R.string.restaurants), activity.getResources().getDrawable(R.drawable.map_overlay_menu_poi_icon_restaurants), R.drawable.map_overlay_menu_cell_background_group_top, R.drawable.map_overlay_menu_cell_background_group_top_down);
		listItems.add(restaurantsListItemIO);
		
		final MapOverlayListItemIO hotelsListItemIO = new MapOverlayListItemIO(SearchEntityType.HOTEL.getValue(), activity.getString(R.string.hotels), activity.getResources().getDrawable(R.drawable.map_overlay_menu_poi_icon_hotels), R.drawable.map_overlay_menu_cell_background_group_medium, R.drawable.map_overlay_menu_cell_background_group_medium_down);
		listItems.add(hotelsListItemIO);
		
		final MapOverlayListItemIO attractionsListItemIO = new MapOverlayListItemIO(SearchEntityType.ATTRACTION.getValue(), activity.getString(R.string.attractions), activity.getResources().getDrawable(R.drawable.map_overlay_menu_poi_icon_attractions), R.drawable.map_overlay_menu_cell_background_group_medium, R.drawable.map_overlay_menu_cell_background_group_medium_down);
		listItems.add(attractionsListItemIO);
			
		final MapOverlayListItemIO tourListItemIO = new MapOverlayListItemIO(SearchEntityType.TOUR.getValue(), activity.getString(R.string.free_self_guided_tours), activity.getResources().getDrawable(R.drawable.map_overlay_menu_poi_icon_tours), R.drawable.map_overlay_menu_cell_background_group_medium, R.drawable.map_overlay_menu_cell_background_group_medium_down);
		listItems.add(tourListItemIO);
		
		final MapOverlayListItemIO nightLifeListItemIO = new MapOverlayListItemIO(SearchEntityType.NIGHTLIFE.getValue(), activity.getString(R.string.nightlife), activity.getResources().getDrawable(R.drawable.map_overlay_menu_poi_icon_nightlives), R.drawable.map_overlay_menu_cell_background_group_medium, R.drawable.map_overlay_menu_cell_background_group_medium_down);
		listItems.add(nightLifeListItemIO);
		
		final MapOverlayListItemIO shoppingListItemIO = new MapOverlayListItemIO(SearchEntityType.SHOPPING.getValue(), activity.getString(R.string.shopping), activity.getResources().getDrawable(R.drawable.map_overlay_menu_poi_icon_shopping), R.drawable.map_overlay_menu_cell_background_group_medium, R.drawable.map_overlay_menu_cell_background_group_medium_down);
		listItems.add(shoppingListItemIO);

		final MapOverlayListItemIO bookeableAttractionListItemIO = new MapOverlayListItemIO(SearchEntityType.BOOKABLE_ATTRACTION.getValue(), activity.getString(R.string.tickets_tours), activity.getResources().getDrawable(R.drawable.map_overlay_menu_poi_icon_ticket_tours), R.drawable.map_overlay_menu_cell_background_group_bottom, R.drawable.map_overlay_menu_cell_background_group_bottom_down);
		listItems.add(bookeableAttractionListItemIO);

		MapOverlayListItemAdapter mapOverlayListAdapter = new MapOverlayListItemAdapter(activity, R.layout.overlay_list_item, listItems);

		// Row 0 starts checked, and with no click listener given, the dialog reports nothing to
		// the controller until OK is pressed.
		new AlertDialog.Builder(activity)
		.setTitle(R.string.display_on_map)
		.setSingleChoiceItems(mapOverlayListAdapter, 0, null)
		.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The selection is shown by checking the CheckBox inside the selected row's view;
				// the list is invalidated so it redraws.
				CheckBox 	checkBoxButton = (CheckBox)view.findViewById(R.id.checkBoxButton);
				parent.invalidate();
				checkBoxButton.setChecked(true);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
			
		})
		.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Compares against the value captured when the dialog opened: equal reports no
				// change, anything else reports true.
				if(searchEntityTypeSaved ==	SearchContextHelper.getInstance().mSearchFilter.searchEntityType)
					mapController.onMapOverlayOKButtonClick(false);
				else
					mapController.onMapOverlayOKButtonClick(true);

				// Marks the overlay tooltip as shown the first time OK is pressed; a missing
				// preference counts as not yet shown.
				Boolean toBeShown = (Boolean)PreferenceHelper.get("OVERLAY_TOOLTIP_SHOWN_ALREADY");
				if(toBeShown == null || !toBeShown)
					PreferenceHelper.set("OVERLAY_TOOLTIP_SHOWN_ALREADY", true);
			}
		})
		.create().show();
	}
}
