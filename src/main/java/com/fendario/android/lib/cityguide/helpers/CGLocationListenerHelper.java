/*
 * Extends the shared location listener so that each new fix, or a manually set spoofed location in
 * its place, is checked against the city bounds before being passed on. Fixes inside the city are
 * recorded by a UserGridLocationHelper, and the first one sets a flag persisted under
 * USER_HAS_BEEN_IN_CITY. While a spoofed location is set, it also replaces the last known location
 * for every caller.
 */
package com.fendario.android.lib.cityguide.helpers;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;

import com.fendario.android.lib.common.helpers.LocationListenerHelper;
import com.fendario.android.lib.common.helpers.PreferenceHelper;

public class CGLocationListenerHelper extends LocationListenerHelper {

	private UserGridLocationHelper mUserLocationRecorder;
	private boolean mUserHasBeenInCity;

	private Location mSpoofedLocation = null; // a location we create manually

	public CGLocationListenerHelper(Context context) {
		super(context);

		mUserLocationRecorder = new UserGridLocationHelper(context);

		// A missing preference means the user has never been recorded in the city.
		Boolean userHasBeenInCity = (Boolean) PreferenceHelper.get("USER_HAS_BEEN_IN_CITY");
		mUserHasBeenInCity = (userHasBeenInCity == null ? false : userHasBeenInCity);
	}

	@Override
	public void startListeningLocation() {
		super.startListeningLocation();
	}

	@Override
	public void startListeningLocation(IMyLocationListener myLocationListener) {
		super.startListeningLocation(myLocationListener);
	}

	@Override
	public void stopListeningLocation() {
		super.stopListeningLocation();
	}

	@Override
	public void onNewLocation(Location loc) {
		// The spoof replaces the real fix before any check, so recording, the flag and the
		// superclass all see it.
		if (mSpoofedLocation != null) {
			loc = mSpoofedLocation;
		}
		boolean isLocationInCity = CityLocationHelper.isLocationInCity(loc);
		if (isLocationInCity) {
			mUserLocationRecorder.storeUserLocationInsideCity(loc);
		}
		// The preference is written only on the first in-city fix.
		if (!mUserHasBeenInCity && isLocationInCity) {
			mUserHasBeenInCity = true;
			PreferenceHelper.set("USER_HAS_BEEN_IN_CITY", true);
		}
		super.onNewLocation(loc);
	}

	public UserGridLocationHelper getUserLocationRecorder() {
		return mUserLocationRecorder;
	}

	public boolean isUserHasBeenInCity() {
		return mUserHasBeenInCity;
	}

	@Override
	public Location getLastKnownLocation() {
		return (mSpoofedLocation != null ? mSpoofedLocation : super.getLastKnownLocation());
	}

	/**
	 * When both coordinates are given, the spoofed location is named after the best provider,
	 * enabled or not. If there is no provider, any earlier spoof stays. A null coordinate clears
	 * the spoof.
	 */
	public void setSpoofedLocation(Double lat, Double lon) {
		if (lat != null && lon != null) {
			try {
				LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
				Criteria criteria = new Criteria();
				String bestProvider = locationManager.getBestProvider(criteria, false);
				if (bestProvider != null) {
					mSpoofedLocation = new Location(bestProvider);
					mSpoofedLocation.setLatitude(lat);
					mSpoofedLocation.setLongitude(lon);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			mSpoofedLocation = null;
		}
	}

	public Location getSpoofedLocation() {
		return mSpoofedLocation;
	}
}
