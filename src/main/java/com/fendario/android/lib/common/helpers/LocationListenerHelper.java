package com.fendario.android.lib.common.helpers;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.util.Log;

/**
 * Listens to the GPS and network providers, keeps the last fix and hands each new one to the
 * registered IMyLocationListener. One listener at a time: screens register it when they resume
 * and stop listening when they pause.
 */
public class LocationListenerHelper {

    private static final String TAG = "LocationListenerHelper";

    private static final long MIN_TIME_MS = 5000;
    private static final float MIN_DISTANCE_M = 10;

    private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

    /**
     * Receives each new fix while registered through startListeningLocation.
     */
    public interface IMyLocationListener {
        void onNewLocation(Location location);
    }

    protected Context mContext;
    private LocationManager mLocationManager;
    private IMyLocationListener mMyLocationListener;
    private Location mLastKnownLocation;
    private float mHeading;

    // the providers' fixes go through onNewLocation, which subclasses may override
    private final LocationListener mProviderListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onNewLocation(location);
        }
    };

    public LocationListenerHelper(Context context) {
        mContext = context;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * True when the GPS or the network location provider is enabled.
     */
    public static boolean isGPSProvidersAvailable(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : PROVIDERS) {
            if (locationManager.isProviderEnabled(provider)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts the updates without a listener: fixes are only kept.
     */
    public void startListeningLocation() {
        requestLocationUpdates(MIN_TIME_MS, MIN_DISTANCE_M);
    }

    public void startListeningLocation(IMyLocationListener myLocationListener) {
        mMyLocationListener = myLocationListener;
        startListeningLocation();
    }

    public void startListeningLocation(IMyLocationListener myLocationListener, long minTime, float minDistance) {
        mMyLocationListener = myLocationListener;
        requestLocationUpdates(minTime, minDistance);
    }

    /**
     * Stops the updates and drops the listener.
     */
    public void stopListeningLocation() {
        mMyLocationListener = null;
        mLocationManager.removeUpdates(mProviderListener);
    }

    /**
     * Keeps the fix and passes it on to the listener.
     */
    public void onNewLocation(Location loc) {
        mLastKnownLocation = loc;
        if (mMyLocationListener != null) {
            mMyLocationListener.onNewLocation(loc);
        }
    }

    /**
     * The last fix received, else the newest one the providers know, else null.
     */
    public Location getLastKnownLocation() {
        if (mLastKnownLocation == null) {
            for (String provider : PROVIDERS) {
                try {
                    Location location = mLocationManager.getLastKnownLocation(provider);
                    if (location != null && (mLastKnownLocation == null || location.getTime() > mLastKnownLocation.getTime())) {
                        mLastKnownLocation = location;
                    }
                } catch (Exception e) {
                    Log.w(TAG, "no last location from " + provider, e);
                }
            }
        }
        return mLastKnownLocation;
    }

    /**
     * Sets the compass heading in degrees; returns true when it differs from the previous one by a
     * whole degree or more.
     */
    public boolean setHeading(float heading) {
        boolean changed = Math.abs(heading - mHeading) >= 1.0F;
        if (changed) {
            mHeading = heading;
        }
        return changed;
    }

    public float getHeading() {
        return mHeading;
    }

    private void requestLocationUpdates(long minTime, float minDistance) {
        // a second start replaces the first registration
        mLocationManager.removeUpdates(mProviderListener);
        for (String provider : PROVIDERS) {
            try {
                if (mLocationManager.getAllProviders().contains(provider)) {
                    mLocationManager.requestLocationUpdates(provider, minTime, minDistance, mProviderListener);
                }
            } catch (Exception e) {
                Log.w(TAG, "no updates from " + provider, e);
            }
        }
    }

}
