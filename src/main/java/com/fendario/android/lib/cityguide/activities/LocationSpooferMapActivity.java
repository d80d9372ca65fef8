/*
 * Shows a map of the city and lets the user tap a point to make it the app's spoofed location.
 * Each time the window gains focus, the map is recentred on the city's bounding box. A confirmed
 * single tap turns the tap pixel into coordinates, passes them to the app-wide location listener
 * and shows them on the map as the current position.
 */
package com.fendario.android.lib.cityguide.activities;

import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.MotionEvent;

import com.android.lib.map.osm.GeoPoint;
import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.helpers.CityLocationHelper;
import com.fendario.android.lib.cityguide.views.HeaderActionBarView;

public class LocationSpooferMapActivity extends MapBaseActivity
{

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		setContentView(R.layout.map);
		super.onCreate(savedInstanceState);
		initView();
		
	}
	
	private void initView(){
		
		HeaderActionBarView header = (HeaderActionBarView) findViewById(R.id.header);
		// Set header title
		header.setTitle(getString(R.string.location_spoofer));
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// This runs on every focus gain, so coming back to this screen resets zoom and centre to
		// the whole city.
		if(hasFocus){
			mMapView.setZoom(12);
			mMapView.setCenter(CityLocationHelper.CITY_MAX_LAT, CityLocationHelper.CITY_MAX_LON, CityLocationHelper.CITY_MIN_LAT, CityLocationHelper.CITY_MIN_LON);
			
		}
	}
	
	@Override
	public void onMapSingleTapConfirmed(MotionEvent e)
	{
		// Clears any markers already on the map before the new position is shown.
		mMapView.removeMarkers();
		int pixelX = Math.round(e.getX());
		int pixelY = Math.round(e.getY());
		GeoPoint geoPoint = mMapView.pixelToGeoPointProjection(pixelX, pixelY);
		// The E6 fields hold micro-degrees; dividing by 1E6 gives degrees, so 48123456 becomes
		// 48.123456.
		double latitude = geoPoint.getLatitudeE6() / 1E6;
		double longitude = geoPoint.getLongitudeE6() / 1E6;
		
		// The spoofed value goes to the listener shared through the app context, so the rest of
		// the app sees it; the Location built below only updates the map view.
		mAppContext.mLocationListener.setSpoofedLocation(latitude, longitude);
		
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		mMapView.setLocation(location);
		mMapView.invalidate();
	}
	
}
