/*
 * Embeds an OSM map view in the screen's map layout, connects it to a zoom and location toolbar,
 * and feeds location fixes and orientation-sensor headings into the map. onCreate builds the map,
 * sets its minimum zoom, wires the toolbar and then restores the last saved center and zoom.
 * onDestroy saves them again. onResume and onPause start and stop the location and sensor
 * listeners as a pair. The toolbar and the map report back through the listener callbacks here.
 * Subclasses use the protected helpers to fit, center or zoom the map around markers, tracks, the
 * user's location or the whole city.
 */
package com.fendario.android.lib.cityguide.activities;

import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.lib.map.osm.GeoPoint;
import com.android.lib.map.osm.OsmMapView;
import com.android.lib.map.osm.Projection;
import com.android.lib.map.osm.controller.IMapInteractionListener;
import com.android.lib.map.osm.controller.IMapMarker;
import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.helpers.CityLocationHelper;
import com.fendario.android.lib.cityguide.views.MapToolbarView;
import com.fendario.android.lib.common.helpers.LocationListenerHelper;
import com.fendario.android.lib.common.helpers.PreferenceHelper;
import com.fendario.android.lib.common.helpers.ScreenSizeHelper;
import com.fendario.android.lib.common.utils.TAAnimationUtil;

/**
 * The layout holding R.id.mapLayout and R.id.mapToolbarLayout must already be in place when this
 * onCreate reaches findViewById; otherwise addView and init are called on null.
 */
public abstract class MapBaseActivity extends CGActivity implements SensorEventListener,
                                                                    LocationListenerHelper.IMyLocationListener,
                                                                    IMapInteractionListener,
                                                                    MapToolbarView.IMapToolbarListener
{

    protected RelativeLayout mMapLayout;
    protected OsmMapView mMapView;
    protected MapToolbarView mMapToolbarView;
    
    private SensorManager mSensorManager;
    
    private static final int DEFAULT_ZOOM_FOR_CURRENT_LOCATION = 15;
    /**
     * Static, so it is computed once per process and shared by every map activity; 0 means it has
     * not been computed yet.
     */
    private static int mMaxZoumOutLevel = 0;
    
    
    /* **************** OVERRIDES **************** */
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // Get the relative Layout
        mMapLayout = (RelativeLayout) findViewById(R.id.mapLayout);

        // Build the OsmMapView
        OsmMapView.OsmMapViewBuilder mapBuilder = new OsmMapView.OsmMapViewBuilder();
        mapBuilder.setMapTileUnavailableBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.map_tile_unavailable));

        // Creation of the OsmMapView
        mMapView = new OsmMapView(getApplicationContext(), mapBuilder, this);

        // Add the OsmMapView to the layout
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, 
                                                                                   RelativeLayout.LayoutParams.FILL_PARENT);
        // FILL_PARENT in both directions makes the map cover the whole map layout; the toolbar is
        // looked up separately from the same screen.
        mMapLayout.addView(mMapView, layoutParams);
        
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        
        // Needs mMapView to exist because it sets the map's minimum zoom, and it runs before
        // restoreMapState so the saved zoom is applied on top of that limit.
        initMapMaxZoomOutLevel();
        
        initMapToolbar();
        
        // Restore the saved previous state (if exist)
		restoreMapState();
    }
    
    
    /**
     * The state is saved before clear() because saveMapState reads the center and zoom back from
     * the map view.
     */
    @Override
    public void onDestroy() 
    {
        // Save the state of the map
        saveMapState();
        
        // Clear the map view
        mMapView.clear();
        
        super.onDestroy();
    }
    
    
    @Override
    public void onResume() 
    {
        super.onResume();
        
        // Start listening for location updates
        mAppContext.mLocationListener.startListeningLocation(this);
        
        // Devices without an orientation sensor still get location updates; only heading updates
        // are skipped.
        if (mSensorManager != null) 
        {
            Sensor orientationSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
            if (orientationSensor != null) 
            {
                mSensorManager.registerListener(this, orientationSensor, SensorManager.SENSOR_DELAY_UI);
            }
        }

    }
    
    
    @Override
    public void onPause() 
    {
        super.onPause();
        
        // Stop listening for location updates
        mAppContext.mLocationListener.stopListeningLocation();
        
        if (mSensorManager != null) 
        {
            // Removes this listener from every sensor it was registered for, undoing the
            // registration in onResume.
            mSensorManager.unregisterListener(this);
        }
    }
    
    
    public void onAccuracyChanged(Sensor sensor, int accuracy) 
    {
    }
    
    
    public void onNewLocation(Location location) 
    {
        // Any exception from the map is printed and swallowed, so one bad location update cannot
        // crash the activity.
        try 
        {
            mMapView.setLocation(location);

            // Force to redraw the map view
            mMapView.invalidate();
        }
        catch (Exception e) 
        {
            e.printStackTrace();
        }
    }
    
    
    @Override
    public void onMapZoomChanged(int newZoomLevel)
    {
    	if (mMapToolbarView != null)
    	{
	    	// At the minimum zoom only zoom-in stays enabled, and at the maximum only zoom-out
	    	// does. If min and max were equal, the first branch would win and leave zoom-in
	    	// enabled.
	    	if (newZoomLevel == mMapView.getMinZoomLevel())
	    	{
	    		mMapToolbarView.setEnableZoomOutButton(false);
	    		mMapToolbarView.setEnableZoomInButton(true);
	    	}
	    	else if (newZoomLevel == mMapView.getMaxZoomLevel())
	    	{
	    		mMapToolbarView.setEnableZoomInButton(false);
	    		mMapToolbarView.setEnableZoomOutButton(true);
	    	}
	    	else
	    	{
	    		mMapToolbarView.setEnableZoomInButton(true);
	    		mMapToolbarView.setEnableZoomOutButton(true);
	    	}
    	}
    }
    
    /* **************** PUBLIC METHODS **************** */
    
    public void initMapMaxZoomOutLevel()
    {
    	// The level that fits the city bounding box on the full screen is lowered by one, so the
    	// user can zoom out one step further. For example, a box that fits at 12 gives a minimum
    	// of 11. A result of 0 after the decrement leaves the cache unset, so it is recomputed on
    	// the next call.
    	if (mMaxZoumOutLevel == 0)
    	{
	    	mMaxZoumOutLevel = Projection.getZoomLevelFromBox(CityLocationHelper.CITY_MAX_LAT, CityLocationHelper.CITY_MAX_LON, 
	    			                                          CityLocationHelper.CITY_MIN_LAT, CityLocationHelper.CITY_MIN_LON, 
	    			                                          ScreenSizeHelper.getWidth(this), ScreenSizeHelper.getHeight(this));
	    	mMaxZoumOutLevel--; 
    	}
    	
    	mMapView.setMinZoomLevel(mMaxZoumOutLevel);
    }
    
    
    /**
     *  Initialization of a MapToolbarView (Zoom In, Zoom Out, Center On Current Location)
     */
    private void initMapToolbar()
    {
    	mMapToolbarView = (MapToolbarView)findViewById(R.id.mapToolbarLayout);
    	mMapToolbarView.init(mMapView, this);
    }
    
    
    public void onSensorChanged(SensorEvent sensorEvent) 
    {
        try 
        {
            // For TYPE_ORIENTATION events, values[0] is the azimuth in degrees.
            float magneticHeading = sensorEvent.values[0];
            // setHeading reports whether the stored heading changed, so the map is redrawn only
            // when there is a new value.
            boolean changed = mAppContext.mLocationListener.setHeading(magneticHeading);
            if (changed) 
            {
                mMapView.setLocationHeading(mAppContext.mLocationListener.getHeading());
                mMapView.invalidate();
            }
        }
        catch (Exception e) 
        {
            e.printStackTrace();
        }
    }
    
    
    protected void hideMapToolbar()
    {
        // Acts only when the toolbar is visible, so repeated calls do nothing; showMapToolbar
        // mirrors this with a 400 ms fade-in.
        if (mMapToolbarView.getVisibility() == View.VISIBLE)
        {
            mMapToolbarView.setVisibility(View.GONE);
            TAAnimationUtil.fadeout(mMapToolbarView, 400);
        }
    }
    
    
    protected void showMapToolbar()
    {
        if (mMapToolbarView.getVisibility() != View.VISIBLE)
        {
            mMapToolbarView.setVisibility(View.VISIBLE);
            TAAnimationUtil.fadein(mMapToolbarView, 400);
        }
    }
    

    protected void centerMapOnMarker(IMapMarker marker) 
    {
        // Coordinates are stored as integer microdegrees, so dividing by 1E06 turns 48856600 into
        // 48.8566.
        double latitude = marker.getMapMarker().getCoordinate().getLatitudeE6() / 1E06;
        double longitude = marker.getMapMarker().getCoordinate().getLongitudeE6() / 1E06;
        mMapView.setCenter(latitude, longitude);
    }
    

    protected void setZoomMapOnAllOverlaysAndLocation(int viewPadddingWidthInPixel, int viewPadddingHeightInPixel)
    {
    	// The comparisons show the box order: [0] max latitude, [1] max longitude, [2] min
    	// latitude, [3] min longitude.
    	Double[] boundaries = mMapView.getBBoxForTracksAndMarkers();
    	
    	// Add the user location in the calculation, in order to have a map which
    	// always show the user location
    	Location location = mAppContext.mLocationListener.getLastKnownLocation();
    	
    	// With no fix or no box, nothing changes. Otherwise each side is widened, or filled in
    	// when it is null, to include the user. For example, a box spanning 48.80 to 48.90 with
    	// the user at 48.95 gets [0] = 48.95.
    	if (location != null && boundaries != null)
    	{
	    	if (boundaries[0] == null || boundaries[0] < location.getLatitude())
	    	{
	    		boundaries[0] = location.getLatitude();
	    	}
	    	if (boundaries[1] == null || boundaries[1] < location.getLongitude())
	    	{
	    		boundaries[1] = location.getLongitude();
	    	}
	    	if (boundaries[2] == null || boundaries[2] > location.getLatitude())
	    	{
	    		boundaries[2] = location.getLatitude();
	    	}
	    	if (boundaries[3] == null || boundaries[3] > location.getLongitude())
	    	{
	    		boundaries[3] = location.getLongitude();
	    	}
	    	
	    	// The padding arguments are handed through unchanged to the map's zoom-to-box call.
	    	mMapView.setZoom(boundaries[0], boundaries[1], boundaries[2], boundaries[3], viewPadddingWidthInPixel, viewPadddingHeightInPixel);
    	}
    }
    
    
    /**
     * Expands the box in the same way as setZoomMapOnAllOverlaysAndLocation but only centers on
     * it, leaving the zoom level untouched.
     */
    protected void setCenterMapOnAllOverlaysAndLocation()
    {
    	Double[] boundaries = mMapView.getBBoxForTracksAndMarkers();
    	
    	// Add the user location in the calculation, in order to have a map which
    	// always show the user location
    	Location location = mAppContext.mLocationListener.getLastKnownLocation();
    	
    	if (location != null && boundaries != null)
    	{
	    	if (boundaries[0] == null || boundaries[0] < location.getLatitude()){
	    		boundaries[0] = location.getLatitude();
	    	}
	    	if (boundaries[1] == null || boundaries[1] < location.getLongitude()){
	    		boundaries[1] = location.getLongitude();
	    	}
	    	if (boundaries[2] == null || boundaries[2] > location.getLatitude()){
	    		boundaries[2] = location.getLatitude();
	    	}
	    	if (boundaries[3] == null || boundaries[3] > location.getLongitude()){
	    		boundaries[3] = location.getLongitude();
	    	}
	    	
	    	mMapView.setCenter(boundaries[0], boundaries[1], boundaries[2], boundaries[3]);
    	}
    }
    

    public void setCenterAndZoonOnEntireCity()
    {
    	// The zoom is fitted to the city-center box inside the usable map area, which is the full
    	// width and the height minus the toolbar allowance from getMapHeight.
    	int zoomLevel = Projection.getZoomLevelFromBox(CityLocationHelper.CITY_CENTER_MAX_LAT, CityLocationHelper.CITY_CENTER_MAX_LON, 
					                                   CityLocationHelper.CITY_CENTER_MIN_LAT, CityLocationHelper.CITY_CENTER_MIN_LON, 
					                                   getMapWidth(), getMapHeight());
    	mMapView.setZoom(zoomLevel);
    	
    	double[] cityCenter = getCenterOfTheCity();
    	mMapView.setCenter(cityCenter[0], cityCenter[1], getMapWidth(), getMapHeight());
    	
    	// true is the same value onMapStopPanning sends, and the opposite of
    	// setCenterAndZoonOnUserLocation, so the toolbar button alternates between the two
    	// actions.
    	mMapToolbarView.updateMyLocationButtonImage(true);
    }
    
    
    public double[] getCenterOfTheCity()
    {
    	// Midpoint written as max minus half the span; for example, max 48.90 and min 48.80 give
    	// 48.85.
    	double latitude = CityLocationHelper.CITY_CENTER_MAX_LAT - (CityLocationHelper.CITY_CENTER_MAX_LAT - CityLocationHelper.CITY_CENTER_MIN_LAT) / 2.0;
    	double longitude = CityLocationHelper.CITY_CENTER_MAX_LON - (CityLocationHelper.CITY_CENTER_MAX_LON - CityLocationHelper.CITY_CENTER_MIN_LON) / 2.0;
    	
    	return new double[]{latitude, longitude};
    }
    
    
    public void setCenterAndZoonOnUserLocation()
    {
    	Location loc = mAppContext.mLocationListener.getLastKnownLocation();
    	
        if (loc == null) 
        {
            Toast.makeText(this, getString(R.string.location_not_available), Toast.LENGTH_SHORT).show();
        }
        else
        {
        	// Uses the fixed zoom of 15 rather than fitting a box, then centers on the last known
        	// fix.
        	mMapView.setZoom(DEFAULT_ZOOM_FOR_CURRENT_LOCATION); 
            mMapView.setCenter(loc.getLatitude(), loc.getLongitude(), getMapWidth(), getMapHeight());
            mMapToolbarView.updateMyLocationButtonImage(false);
        }
    }
    
    
    protected int getMapWidth()
    {
    	return mMapView.getWidth();
    }
    
    protected int getMapHeight()
    {
    	// Reserves twice the toolbar height; for example, a 800 px map with a 60 px toolbar leaves
    	// 680 px.
    	return mMapView.getHeight() - 2 * mMapToolbarView.getMapToolbarViewHeight();
    }
    
    
    /* *********** TOOLBAR LISTENER ****************/
    
    public void onCurrentLocationButtonClicked() 
    {
    	// Outside the city this always shows the whole city. Inside, the button's current image
    	// chooses between zooming to the user and showing the whole city, and the two methods flip
    	// that image each time.
    	if (CityLocationHelper.isUserLocationInCity())
    	{
	    	Location loc = mAppContext.mLocationListener.getLastKnownLocation();
	        if (loc == null) 
	        {
	            Toast.makeText(this, getString(R.string.location_not_available), Toast.LENGTH_SHORT).show();
	        } 
	        else 
	        {
	        	if (mMapToolbarView.isCenterOnMyLocationImage())
	        	{
	                setCenterAndZoonOnUserLocation();
	        	}
	        	else
	        	{
	        		setCenterAndZoonOnEntireCity();
	        	}
	        }
    	}
    	else
    	{
    		setCenterAndZoonOnEntireCity();
    	}
    }
    
    /* *********** IMapInteractionListener *********/
    
    public void onMapDraw(Canvas canvas)
    {
    }
    

    public void onMapSingleTapConfirmed(MotionEvent event) 
    {
    }
    
    
    public void onMapMarkerTap(IMapMarker overlayItem)
    {
    }
    
    
    public void onMapStopPanning() 
    {
    	// Moving the map by hand resets the button to the same image as after showing the whole
    	// city, so the next tap goes back to the user's location.
    	mMapToolbarView.updateMyLocationButtonImage(true);
    }
    
    
    public boolean onMapTouchEvent(MotionEvent event) 
    {
    	// Returning false leaves every touch event unconsumed.
    	return false;
    }
    
    public void onMapLongPress(MotionEvent event)
    {
	}
    
    /* *********** SAVE AND RESTORE ************/
    
    /**
     * Restore the map view previous state (center and zoom)
     */
    protected void restoreMapState()
    {
        // All three values are read back as Integer, matching how saveMapState stores them.
        Integer latitudeE6 = (Integer)PreferenceHelper.get("map_center_latitude_e6");
        Integer longitudeE6 = (Integer)PreferenceHelper.get("map_center_longitude_e6");
        Integer zoomLevel = (Integer)PreferenceHelper.get("map_zoom_level");
        
        // The saved view is restored only when all three keys exist, for example not on the very
        // first launch; otherwise the map keeps the zoom and center it was created with.
        if (latitudeE6 != null && longitudeE6 != null && zoomLevel != null)
        {
            mMapView.setZoom(zoomLevel);
            mMapView.setCenter(new GeoPoint(latitudeE6, longitudeE6));
        }
    }
    
    
    /**
     * Save the map view state (center and zoom)
     */
    protected void saveMapState()
    {
        GeoPoint center = mMapView.getCenter();
        
        // The center is stored in microdegrees as integers, so no precision is lost between save
        // and restore.
        PreferenceHelper.set("map_center_latitude_e6", Integer.valueOf(center.getLatitudeE6()));
        PreferenceHelper.set("map_center_longitude_e6", Integer.valueOf(center.getLongitudeE6()));
        PreferenceHelper.set("map_zoom_level", Integer.valueOf(mMapView.getZoomLevel()));
    }
}
