/*
 * Lets the user place a pin for a new custom place, named from the search text, and then check in
 * there. onCreate gives mPoi the custom type value and a starting position, then builds the header
 * and views. The starting position is the user's last known location when inside the city, or else
 * the city centre. Tapping the header's check-in button copies the pin's coordinates into mPoi,
 * requires a non-blank title, and looks up same-named places within half a mile. A nearby match
 * brings up a choice dialog; otherwise CheckInActivity opens. Every route to another screen
 * finishes this activity.
 */
package com.fendario.android.lib.cityguide.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.lib.map.osm.GeoPoint;
import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.helpers.CityLocationHelper;
import com.fendario.android.lib.cityguide.helpers.SearchContextHelper;
import com.fendario.android.lib.cityguide.models.MPointOfInterest;
import com.fendario.android.lib.cityguide.views.HeaderActionBarView;
import com.fendario.android.lib.common.helpers.DistanceHelper;

import java.util.List;

public class AddCustomPOIMapActivity extends CustomLocationMapActivity {

	public static String INTENT_SEARCH_STRING = "INTENT_SEARCH_STRING";
	
	// half a mile in meters
	private static final float MAX_RADIUS_METERS = 804.672F;
	
	private TextView mTitle = null;
	private TextView mAddress = null;
	private String mSearchText = "";
	
	public void onCreate(Bundle savedInstance) {
		setContentView(R.layout.add_custom_poi_map);
		super.onCreate(savedInstance);
		mPoi = new MPointOfInterest();
		// custom POI type
		mPoi.pointOfInterestType = 131072;
		
		// Inside the city the pin starts at the last known fix. Otherwise it starts at
		// getCenterOfTheCity(), whose element 0 is latitude and element 1 is longitude.
		if(!CityLocationHelper.isUserLocationInCity()){
			double[] centerOfCity = getCenterOfTheCity();
			mPoi.latitude = centerOfCity[0];
			mPoi.longitude = centerOfCity[1];
		}else {
			Location location = mAppContext.mLocationListener.getLastKnownLocation();
			mPoi.latitude = location.getLatitude();
			mPoi.longitude = location.getLongitude();
		}
		
		// getStringExtra yields null when the extra is absent, so mSearchText and mPoi.name can be
		// null; initView guards against that.
		mSearchText = getIntent().getStringExtra(INTENT_SEARCH_STRING);
		// The "I am here now" prompt names the place by mPoi.name.
		mPoi.name = mSearchText;
		
		mCenterMapOnPoi = false;
		mUpdatePinLocation = false;
		mBlockUpdatePinLocation = false;
		
		initHeader();
		initView();
	}
	
	@Override
	protected void initView() {
		super.initView();
		
		mTitle = (TextView) findViewById(R.id.title);
		mAddress = (TextView) findViewById(R.id.address);
		
		// Keeps the layout's default title when the search text is null or empty.
		if(mSearchText != null && mSearchText.length() > 0){
			mTitle.setText(mSearchText);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Runs on every focus gain, not only the first, so the map is re-centred each time the
		// window regains focus, for example after a dialog closes.
		if(hasFocus){
			if(CityLocationHelper.isUserLocationInCity()){
				setCenterAndZoonOnUserLocation();
			}else {
				setCenterAndZoonOnEntireCity();
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// A non-empty title makes back ask for confirmation. Discard finishes the activity and
		// Cancel only closes the dialog; an empty title falls through to the default back
		// behaviour.
		CharSequence titleText = mTitle.getText();
		
		if(titleText != null && titleText.length() > 0){
			 AlertDialog.Builder builder = new AlertDialog.Builder(this);
		        builder.setMessage(getString(R.string.custom_poi_exit_msg));
		        builder.setPositiveButton(getString(R.string.discard), new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	                dialog.cancel();
	                finish();
	           }});
		        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	                dialog.cancel();
	           }});
		        
		        AlertDialog alert = builder.create();
		        alert.show();
		}else {
			super.onBackPressed();
		}
	}
	
	 private void initHeader() {
		 
		 HeaderActionBarView header = (HeaderActionBarView) findViewById(R.id.header);
	     header.setTitle(getString(R.string.map_location));
	     header.showRightButton();
	     
	     Button rightButton = header.getRightButton();
	     rightButton.setText(getString(R.string.check_in));
	        
	     rightButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				GeoPoint markerCoord = mPoi.getMapMarker().getCoordinate();
				// The marker holds integer coordinates scaled by one million. Dividing by the
				// double 1E6 gives degrees, e.g. 40712776 → 40.712776.
				double lat = markerCoord.getLatitudeE6()/1E6;
				double lon = markerCoord.getLongitudeE6()/1E6;
				
				// mPoi is updated before validation so the duplicate search and openCheckIn both
				// read the pin's final position.
				mPoi.latitude = lat;
				mPoi.longitude = lon;
				
				if(isValid()){
					// look for places in city closer than 0.5 miles with same title
					List<MPointOfInterest> existingPois = MPointOfInterest.getPOIByName(mTitle.getText().toString(), mPoi.latitude, mPoi.longitude);
					SearchContextHelper.sortPOIsByDistance(existingPois, mPoi.latitude, mPoi.longitude);
					
					MPointOfInterest existingPoi = null;
					// Keeps the first entry, in list order, that lies within MAX_RADIUS_METERS.
					// Each farther entry resets existingPoi to null, so it stays null when none
					// qualifies. E.g. distances of 1200 m then 500 m: the first is cleared, and
					// the second breaks the loop and is kept.
					for(int i = 0; i < existingPois.size(); i++){
						existingPoi = existingPois.get(i);
						
						double distance = DistanceHelper.getDistanceBetween(existingPoi.getLatutide(), existingPoi.getLongitude(), mPoi.latitude, mPoi.longitude);
						if(distance <= MAX_RADIUS_METERS) break; 
						else existingPoi = null;
					}
					
					if(existingPoi != null){
						showAlreadyExistsPopup(existingPoi);
					}else {
						openCheckIn();
					}
				}
			}
		});
	}
	 
	 private boolean isValid(){
		 
		 // The trim makes a title of only spaces fail too; the error dialog is shown and false
		 // stops the check-in flow.
		 if(mTitle.getText().toString().trim().length() == 0){
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.error));
				builder.setMessage(getString(R.string.custom_check_in_title_err_msg))
						.setPositiveButton(getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int id) {
										dialog.dismiss();
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
				return false;
			}
			return true;
	 }
	 
	 private void openCheckIn(){
		Intent intent = new Intent(this, CheckInActivity.class);
		// Passes the title text, the address text and the pin coordinates as doubles. finish()
		// removes this screen, so back from the check-in does not return to the pin map.
		intent.putExtra("INTENT_CUSTOM_POI_NAME", mTitle.getText().toString());
		intent.putExtra("INTENT_CUSTOM_POI_ADDRESS", mAddress.getText().toString());
		intent.putExtra("INTENT_CUSTOM_POI_LAT", mPoi.latitude);
		intent.putExtra("INTENT_CUSTOM_POI_LON", mPoi.longitude);
		intent.putExtra("INTENT_GO_HOME", true);
		
		startActivity(intent);
		finish();
	}
	 
	private void openCustomPOIDetail(MPointOfInterest existingPoi){
		Intent intent = new Intent(this, CustomPOIDetailActivity.class);
		// Custom places are opened by their local pointOfInterestId, while openPOIDetail passes
		// pointOfInterestServerId under the same key.
		intent.putExtra("poi_id", existingPoi.pointOfInterestId);
		
		startActivity(intent);
		finish();
	}
	
	private void openPOIDetail(MPointOfInterest existingPoi){		 
		Intent intent = new Intent(this, POIDetailActivity.class);
		intent.putExtra("poi_id", existingPoi.pointOfInterestServerId);
		
		startActivity(intent);
		finish();
	}
	 
	 private void showAlreadyExistsPopup(final MPointOfInterest existingPoi){
		// Place with same name exists within 0.5 miles
		// Do you want to use your own pin or view details?
		// (use my own pin) --> check in to my custom place
		// (view details) --> go to POI detail or Custom POI detail page
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.custom_place_found, mTitle.getText().toString()));
			// The title text fills both placeholders of the message string.
			builder.setMessage(getString(R.string.custom_place_found_msg, mTitle.getText().toString(), mTitle.getText().toString())
							)
							.setPositiveButton(getString(R.string.use_my_own),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int id) {
											// "Use my own" checks in at the new pin, ignoring the
											// match; "view details" opens the detail page that
											// matches the existing place's type.
											openCheckIn();
											dialog.dismiss();
										}
									})
							.setNegativeButton(getString(R.string.view_details),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int id) {
											// custom POI type
											if(existingPoi.pointOfInterestType.intValue() == 131072) {
												openCustomPOIDetail(existingPoi);
											}
											else {
												openPOIDetail(existingPoi);
											}
											
											dialog.dismiss();
										}
									});
			AlertDialog alert = builder.create();
			alert.show();
		}
}
