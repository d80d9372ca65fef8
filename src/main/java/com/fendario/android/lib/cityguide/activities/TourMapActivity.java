/*
 * Shows one tour on a map with a sliding gallery of its stops, and keeps the map markers, a
 * details callout and a check-in button in step with the selected stop. onCreate loads the tour by
 * id and builds numbered drawables, then pads mTourStops with an empty stop at each end, so a
 * gallery position equals its list index. Gallery selection, marker taps and map taps all set
 * mMarkerSelectedPosition and then redraw the markers. Stop details appear after a delayed
 * background task, and check-in resumes through onActivityResult after login.
 */
package com.fendario.android.lib.cityguide.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.android.lib.map.osm.GeoPoint;
import com.android.lib.map.osm.Projection;
import com.android.lib.map.osm.controller.IMapMarker;
import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.adapters.TourStopGalleryAdapter;
import com.fendario.android.lib.cityguide.helpers.AnalyticsHelper;
import com.fendario.android.lib.cityguide.helpers.CGDateHelper;
import com.fendario.android.lib.cityguide.helpers.ImageManagerHelper;
import com.fendario.android.lib.cityguide.helpers.OnlineAccessHelper;
import com.fendario.android.lib.cityguide.helpers.UserLoginHelper;
import com.fendario.android.lib.cityguide.models.MPartner;
import com.fendario.android.lib.cityguide.models.MPointOfInterest;
import com.fendario.android.lib.cityguide.models.MRecent;
import com.fendario.android.lib.cityguide.models.MTour;
import com.fendario.android.lib.cityguide.models.MTourStop;
import com.fendario.android.lib.cityguide.models.MTrack;
import com.fendario.android.lib.cityguide.views.HeaderActionBarView;
import com.fendario.android.lib.cityguide.views.SlowGalleryView;
import com.fendario.android.lib.common.helpers.DistanceHelper;
import com.fendario.android.lib.common.utils.DrawUtils;
import com.fendario.android.lib.common.utils.NetworkInfoUtils;
import com.fendario.android.lib.common.utils.TAAnimationUtil;

import java.util.ArrayList;
import java.util.List;

public class TourMapActivity extends MapBaseActivity {
    /**
     * Intent extra carrying the id passed to MTour.getById; a missing extra falls back to 0.
     */
    public static final String INTENT_TOUR_ID = "tour_id";
    /**
     * Result extra set in onBackPressed with the tour's current bookmark state, so the caller can
     * refresh.
     */
    public static final String INTENT_RESULT_BOOKMARK_FLAG = "bookmark_flag";
    /**
     * Request code for LoginFacebookActivity; a RESULT_OK for it opens check-in for
     * mCurrentTourStop.
     */
    public static final int RESULT_LOGIN_REQUEST_CODE = 10002;
    /**
     * Request code for the sign-in popup; a RESULT_OK for it launches LoginFacebookActivity with
     * RESULT_LOGIN_REQUEST_CODE.
     */
    public static final int RESULT_SIGNIN_POPUP_REQUEST_CODE = 10001;
    
    /**
     * Fade-in duration in milliseconds, passed to TAAnimationUtil.fadein for each animated callout
     * field.
     */
    private static final int ANIMATION_TIME = 400;
    
    private MTour mTour;
    /**
     * Stop whose check-in button is shown; null while the overview or the end placeholder is
     * selected, which hides the button.
     */
    private MTourStop mCurrentTourStop;
 
    private TourStopGalleryAdapter mTourGalleryAdapter;
    /**
     * The six drawables below are base images loaded once in initMarkers. Per-stop numbered
     * bitmaps are drawn from them for the map markers and the slider.
     */
    private BitmapDrawable mTourStopBeforeMarker;
    private BitmapDrawable mTourStopAfterMarker;
    private BitmapDrawable mTourStopNowMarker;
    private BitmapDrawable mTourStopBeforeSliderMarker;
    private BitmapDrawable mTourStopAfterSliderMarker;
    private BitmapDrawable mTourStopNowSliderMarker;

    /**
     * Set in initView and cleared after the first centering, so the tour is fitted to the map only
     * once.
     */
    private boolean mCenterTourOnMap;
    /**
     * Index into mTourStops, placeholders included, of the selected stop. Stops at lower indexes
     * get the passed-style marker; 0 means nothing is passed.
     */
    private int mMarkerSelectedPosition = 0;
    private RelativeLayout mCheckInButtonParentLayout;

    private SlowGalleryView mGallery;
    private SlidingDrawer mSlidingDrawer;
    /**
     * Only the latest detail task is kept, so a new selection can cancel the pending one before it
     * updates the callout.
     */
    private AsyncTask<Object, ?, ?> mTourStopDetailUpdateTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate so that it already exists when the base class's
        // onCreate runs.
        setContentView(R.layout.tour_map);

        super.onCreate(savedInstanceState);

        // get tour object
        int tourId = this.getIntent().getIntExtra(INTENT_TOUR_ID, 0);
        mTour = MTour.getById(tourId);
        
        // get tracks, bookmark, tour stops, partners and tour stop's pictures
        mTour.fetchTracks();
        mTour.fetchBookmark();
        mTour.fetchTourStops();
        mTour.fetchPartners();
        MTourStop.fetchPictures(mTour.mTourStops);

        // Order matters: initView places markers while mTourStops holds only real stops, and
        // initImageGallery then adds the placeholders. fillSliderMarkers runs last, so it also
        // iterates the placeholders.
        initMarkers();
        initView();
        initImageGallery();
        fillSliderMarkers();
        
        // log recent
        MRecent.logRecentDataAsync(2, mTour.tourId);
    }

    @Override
    public void onResume() {
        // Refreshes the check-in button, for example after returning from CheckInActivity, because
        // initCheckInButton fetches the recent check-in again.
        initCheckInButton();
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // The launching intent is reused as the result data, with the bookmark flag added.
        this.getIntent().putExtra(INTENT_RESULT_BOOKMARK_FLAG, mTour.mIsBookmarked);
        this.setResult(RESULT_OK, this.getIntent());
        super.onBackPressed();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        
        // center tour on map only after view has been 
        // initialized
        if (mCenterTourOnMap && hasFocus) {
            centerTourOnMap();
            mCenterTourOnMap = false;
        }
    }
    
    private void centerTourOnMap() {
        // A null bounding box means there is nothing to fit, and the map is left as it is.
        Double[] bbox = mMapView.getBBoxForTracksAndMarkers();
        
        if (bbox!=null) {
            // calculate height of MapView after taking into
            // consider the height of SlidingDrawer
            int mapHeight = mMapView.getHeight() - mSlidingDrawer.getHeight();
            
            // get zoom level for our bounding box
            int zoomLevel = Projection.getZoomLevelFromBox(bbox[0], bbox[1], bbox[2], bbox[3], mMapView.getWidth(), mapHeight);
            mMapView.setZoom(zoomLevel);
    		
    		// calculate center for our bounding box
            double centerLat = bbox[0] - (bbox[0] - bbox[2]) / 2.0;
            double centerLon = bbox[1] - (bbox[1] - bbox[3]) / 2.0;
            // The visible width and height are passed so the center falls in the uncovered part of
            // the map.
            mMapView.setCenter(centerLat, centerLon, mMapView.getWidth(), mapHeight);
        }
    }
    
    private void initMarkers() {
        // Each resource is cast to BitmapDrawable because getBitmap() is needed later to draw stop
        // numbers onto it.
        mTourStopBeforeMarker = (BitmapDrawable) getApplicationContext().getResources().getDrawable(R.drawable.tourmap_marker_before);
        mTourStopNowMarker = (BitmapDrawable) getApplicationContext().getResources().getDrawable(R.drawable.tourmap_marker_now);
        mTourStopAfterMarker = (BitmapDrawable) getApplicationContext().getResources().getDrawable(R.drawable.tourmap_marker_after);
        mTourStopBeforeSliderMarker = (BitmapDrawable) getApplicationContext().getResources().getDrawable(R.drawable.tourmap_slider_numbers_before);
        mTourStopNowSliderMarker = (BitmapDrawable) getApplicationContext().getResources().getDrawable(R.drawable.tourmap_slider_numbers_now);
        mTourStopAfterSliderMarker = (BitmapDrawable) getApplicationContext().getResources().getDrawable(R.drawable.tourmap_slider_numbers_after);
    }

    private void initImageGallery() {
        mGallery = (SlowGalleryView) findViewById(R.id.tourGallery);
        mTourGalleryAdapter = new TourStopGalleryAdapter(this, getLayoutInflater(), R.layout.tour_stop_gallery_item, mTour, mGallery,(LinearLayout) findViewById(R.id.tourStopCalloutLayout));
        // The adapter keeps a back-reference to this activity in a public field, set right after
        // construction.
        mTourGalleryAdapter.mParentActivity = this;

        // add fake tourStops at the start and end for the details info window
        mTour.mTourStops.add(0, new MTourStop());
        mTour.mTourStops.add(new MTourStop());

        mGallery.setDrawingCacheEnabled(true);
       
        mGallery.setAdapter(mTourGalleryAdapter);

        // A click toggles the selected stop's callout. A click on the first item moves to stop 1,
        // and a click on the last item closes the activity.
        mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
           
			@Override
            public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
                MTourStop tourStop = mTourGalleryAdapter.getItem(position);

                // first & last items are empty
                if (position > 0 && position < mTourGalleryAdapter.getCount() - 1) {
                    LinearLayout tourStopCallout = (LinearLayout) findViewById(R.id.tourStopCalloutLayout);

                    setTourStopDetailCallout(tourStop, tourStopCallout);

                    // show or hide tour stop detail layout
                    if (!tourStopCallout.isShown()) {
                        tourStopCallout.setVisibility(View.VISIBLE);
                        hideMiscDetails();
                    } else {
                        // hide the callout popup
                        tourStopCallout.setVisibility(View.GONE);

                    }
                    // Visibility has already been toggled, so a callout that is now hidden is
                    // logged as "Hide Info" and a shown one as "Show Info". Analytics failures are
                    // only printed.
                    try{
						if(!tourStopCallout.isShown()){
	                		AnalyticsHelper.trackEvent(TourMapActivity.this,"Hide Info",AnalyticsHelper.getEventLabel(mTour,tourStop.position),"entity=tour",0);		
						}else{
							AnalyticsHelper.trackEvent(TourMapActivity.this,"Show Info",AnalyticsHelper.getEventLabel(mTour,tourStop.position),"entity=tour",0);		
						}
                    } catch (Exception e) {
						e.printStackTrace();
					}
                } else if (position == 0) {
                	/**
                	 * When the user clicks "Go" on the first item, move the
                	 * selection to the first tour stop.
                	 */
                	adapterView.setSelection(1);
                	try{
                		AnalyticsHelper.trackEvent(TourMapActivity.this,"Go",AnalyticsHelper.getEventLabel(mTour,0),"entity=tour",0);	
                	} catch (Exception e) {
						e.printStackTrace();
					}
                } else {
                	try{
                		AnalyticsHelper.trackEvent(TourMapActivity.this,"End",AnalyticsHelper.getEventLabel(mTour,0),"entity=tour",0);
                	} catch (Exception e) {
						e.printStackTrace();
					}
                    TourMapActivity.this.finish();
                }

            }
        });

        // The map toolbar is hidden while the drawer is open and shown again once the drawer
        // closes.
        mSlidingDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
            @Override
            public void onDrawerOpened() {
                hideMapToolbar();
            }
        });

        mSlidingDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
            @Override
            public void onDrawerClosed() {
                showMapToolbar();
            }
        });

        // Central sync point. Selecting a gallery position updates the current stop, the check-in
        // button, marker focus, the callout content, mMarkerSelectedPosition, the marker drawables
        // and the track color.
        mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View v, int position, long id) {
                
            	MTourStop tourStopRight;
                MTourStop tourStopLeft;
                MTourStop tourStopCenter;
                // Includes the two placeholders, so the last real stop is at childCount - 2.
                int childCount = mTour.mTourStops.size();

                LinearLayout tourStopCallout = (LinearLayout) findViewById(R.id.tourStopCalloutLayout);

                // first & last items are empty
                if (position > 0 && position < childCount - 1) {
                    // set current tour stop for pos selected 
                	tourStopCenter = mTour.mTourStops.get(position);
                    mCurrentTourStop = tourStopCenter;
                    initCheckInButton();
                    
                    // update the map when the slider is opened
                    if (mSlidingDrawer.isOpened()) {
                    	hideMapToolbar();
                    	
                    	 // highlight currect tour stop
                        tourStopCenter.getMapMarker().setFocused(true);
                        
                        // unfocus markers
                        if (position - 1 > 0) {
                            tourStopLeft = mTour.mTourStops.get(position - 1);
                            tourStopLeft.getMapMarker().setFocused(false);
                        }
                        
                        if (position + 1 < childCount - 1) {
                            tourStopRight = mTour.mTourStops.get(position + 1);
                            tourStopRight.getMapMarker().setFocused(false);
                        }
                        // Adapter position bookkeeping. If the adapter is at 0, selecting 3 sets
                        // it to 3, and the next test (3 > 3) leaves it at 3. If the adapter is at
                        // 2, selecting 3 sets it to 2.
                        if(mTourGalleryAdapter.mCurrentPosition==0)
                    	{
                        	mTourGalleryAdapter.mCurrentPosition=position;
                    	}
                    	if(position>mTourGalleryAdapter.mCurrentPosition)
                    	{
                    		mTourGalleryAdapter.mCurrentPosition=position-1;
                    	}
                    }
                    hideMiscDetails();
                    // change information displayed
                    if (mTourStopDetailUpdateTask != null && !mTourStopDetailUpdateTask.isCancelled()) {
                    	mTourStopDetailUpdateTask.cancel(true);
                    }
                    mTourStopDetailUpdateTask = new TourStopDetailUpdateTask();
                    // Arguments are the stop at index 0 and the callout at index 1. onPostExecute
                    // casts them in that same order.
                    mTourStopDetailUpdateTask.execute(tourStopCenter, tourStopCallout);
                } else if (position == 0) {
                    // The overview is filled at once, and a still-pending stop task is cancelled
                    // so it cannot overwrite it.
                    if (mTourStopDetailUpdateTask != null && !mTourStopDetailUpdateTask.isCancelled()) {
                    	mTourStopDetailUpdateTask.cancel(true);
                    }
                    unfocusMarkers();
                    showMiscDetails();
                    setTourDetailCallout(tourStopCallout);
                    mCurrentTourStop = null;
                   
                } else if (position == childCount - 1) {
                	 mTourGalleryAdapter.mCurrentPosition=position;
                	 mCurrentTourStop = null;
                	 initCheckInButton();
                }
                
                // Stored for every position, placeholders included, because updateMarkerDrawables
                // compares marker indexes against it.
                mMarkerSelectedPosition = position;
                if(mTour.mTourStops.size()-1==position){
               	 unfocusMarkers();
                }
                // Markers and the track are redrawn only while the drawer is open. The track
                // switches to the finished color when the end placeholder is selected.
                if(mSlidingDrawer.isOpened()){
             	   updateMarkerDrawables();
             	   if(mTour.mTourStops.size()-1 == position){
            		   setTrackFinishedColor();
             	   }else{
             		   setTrackDefaultColor();
             	   }
                }
                // Forces a redraw so the focus and drawable changes just made become visible.
                mMapView.invalidate();
               
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        LinearLayout tourStopDetail = (LinearLayout) findViewById(R.id.tourStopDetailLayout);

        // Tapping the details area closes the callout.
        tourStopDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideDetailsCallout();
            }
        });

    }

    private void initView() {
        HeaderActionBarView header = (HeaderActionBarView) this.findViewById(R.id.header);
        header.showHomeButton(this);
        header.setTitle(mTour.title);
        
        mSlidingDrawer = (SlidingDrawer) findViewById(R.id.tourStopsSlidingDrawer);
        // The drawer starts open, so the toolbar is hidden and the tour overview is shown at
        // launch.
        mSlidingDrawer.open();

        showDetailsCallout();

        hideMapToolbar();
        
        // Tracks and markers are added here, before the placeholders exist, so the first marker
        // pass covers only real stops.
        mMapView.addTracks(mTour.mTracks);
        showMarkersOnMap();

        // Centering is deferred to onWindowFocusChanged, because the map and drawer have no size
        // yet.
        mCenterTourOnMap = true;
    	mCheckInButtonParentLayout = (RelativeLayout) findViewById(R.id.checkInButtonParentLayout);
      } 
    
  /**
   * Passes the stop's server id under the "INTENT_POI_ID" key. The analytics event is sent after
   * the activity is started.
   */
  private void openCheckIn(MTourStop tourStop){
        Intent intent = new Intent(this, CheckInActivity.class);
        intent.putExtra("INTENT_POI_ID", tourStop.pointOfInterestServerId);
        startActivity(intent);
        AnalyticsHelper.trackEvent(TourMapActivity.this,"CheckInBtnClicked",AnalyticsHelper.getEventLabel(mTour,0),AnalyticsHelper.getEntityString(mTour),0);
  }
    
    @Override
    public void onMapSingleTapConfirmed(MotionEvent event) {
        // A tap on empty map closes the drawer, clears focus and resets the selection to 0, so
        // every marker goes back to its not-yet-passed drawable.
        hideDrawer();
        unfocusMarkers();
        mMarkerSelectedPosition = 0;
        updateMarkerDrawables();
    }
    
    /**
     * Called at startup and on each selection change. Every call rebuilds the drawables of stops
     * with coordinates, but markers are added to the map only when it holds none. Later calls
     * therefore restyle the same marker objects in place.
     */
    private void showMarkersOnMap() {
    	
    	// marker drawables are refreshed for every stop, but the
        // marker objects are only added to the MapView if none
        // have been added yet.
    	
    	List<IMapMarker> mapMarkers = new ArrayList<IMapMarker>();
    	List<IMapMarker> mapMarkersAlreadyOnMap = mMapView.getMarkers();
    	
    	// position is the number drawn on main stops and starts at 1; i is the list index compared
    	// with mMarkerSelectedPosition.
    	int position = 1;
    	int i = 0;
    	
    	
   	   for (MTourStop stop : mTour.mTourStops) {
	        
   		   
   		   // A stop is skipped when either its latitude or its longitude is exactly 0 in E6 units.
   		   // A skipped stop gets no drawable and does not advance the number.
   		   GeoPoint g = stop.getMapMarker().getCoordinate();
	       // do not add markers with GeoPoint=(0,0)    
	       if ((g.getLatitudeE6() != 0) &&
	           (g.getLongitudeE6() != 0)) {
		     // we can create map markers so that 
	       	 // they show up correctly on MapView
		     updateMarkerDrawablesForStop(stop, position, i);
		     if (stop.getMapMarker().getDrawable()!=null) {
		         mapMarkers.add(stop);
		     }
		     // Only stopLevel 0 stops take a number. With levels [0, 1, 0], the stops are drawn as
		     // 1, minor, 2.
		     if(stop.stopLevel != null && stop.stopLevel==0 ){
		    	position++;
		     }
	       }
		    	 
   		   
	       // i advances for every stop, skipped ones included, so it stays equal to the list
	       // index.
	       i++;
       }
   	   
   	   if (mapMarkersAlreadyOnMap.size()==0) {
            	mMapView.addMarkers(mapMarkers);
       }
       
    }
    
    /**
     * Chooses the drawables from the stop's index relative to the selection. Below the selection,
     * a stop gets the passed-style drawable. At or above it, it gets a normal drawable and a
     * focused one. Main stops get numbered bitmaps, and other stops get fixed minor drawables and
     * are flagged minor.
     */
    private void updateMarkerDrawablesForStop(MTourStop stop, int markerPosition, int currentArrayPosition) {
        // Screen density, passed so the drawn number is sized in density-independent units.
        float scale = getResources().getDisplayMetrics().density;
                
        // With mMarkerSelectedPosition 3, indexes 0 to 2 take this branch.
        if (currentArrayPosition < mMarkerSelectedPosition) {
        	
        	if(stop.stopLevel != null && stop.stopLevel == 0){
	    		// Passed main stops get no focused drawable here, only the after-style numbered
	    		// marker.
	    		Bitmap markerBitmap = mTourStopAfterMarker.getBitmap();
		        markerBitmap = DrawUtils.drawNumberOnMapMarker(markerBitmap, markerPosition, scale);
		        BitmapDrawable drawable = new BitmapDrawable(markerBitmap);
		        if (drawable!=null) {
		            stop.getMapMarker().setDrawable(drawable);
		        }
		    }else{
        		stop.getMapMarker().setDrawable(getResources().getDrawable(R.drawable.tourmap_marker_minor_after));
        		stop.getMapMarker().setMinor(true);

        	}
        } else {
		     if(stop.stopLevel != null && stop.stopLevel==0 ){
        	 
                Bitmap markerBitmap = mTourStopBeforeMarker.getBitmap();
                markerBitmap = DrawUtils.drawNumberOnMapMarker(markerBitmap, markerPosition, scale);
                BitmapDrawable drawable = new BitmapDrawable(markerBitmap);

                Bitmap markerBitmapFocused = mTourStopNowMarker.getBitmap();
                markerBitmapFocused = DrawUtils.drawNumberOnMapMarker(markerBitmapFocused, markerPosition, scale);
                BitmapDrawable drawableFocused = new BitmapDrawable(markerBitmapFocused);

                if (drawable!=null && drawableFocused!=null) {
                    stop.getMapMarker().setDrawable(drawable);
                    stop.getMapMarker().setDrawableFocused(drawableFocused);
                }
		        }else{
		        	stop.getMapMarker().setDrawable(getResources().getDrawable(R.drawable.tourmap_marker_minor_before));
		        	stop.getMapMarker().setDrawableFocused(getResources().getDrawable(R.drawable.tourmap_marker_minor_now));
		        	stop.getMapMarker().setMinor(true);
		        }
           
        }
    }
    
    /**
     * Builds each stop's before, after and focused slider icons with the same numbering as the map
     * markers. Main stops get numbered bitmaps, and every other stop, the placeholders included
     * when stopLevel is not 0, gets the fixed minor icons.
     */
    private void fillSliderMarkers() {
    	int position = 1; 
   	    float scale = getResources().getDisplayMetrics().density;
   	   for (MTourStop stop : mTour.mTourStops) {
   		    if(stop.stopLevel !=null && stop.stopLevel==0){
	    		
	    		Bitmap sliderBeforeMarkerBitmap = mTourStopBeforeSliderMarker.getBitmap();
            	sliderBeforeMarkerBitmap = DrawUtils.drawNumberOnSliderMarker(sliderBeforeMarkerBitmap, position, scale);	
            	stop.mSliderBeforeMarker = new BitmapDrawable(sliderBeforeMarkerBitmap);
        	
	    		Bitmap sliderAfterMarkerBitmap = mTourStopAfterSliderMarker.getBitmap();
	    		sliderAfterMarkerBitmap = DrawUtils.drawNumberOnSliderMarker(sliderAfterMarkerBitmap, position, scale);
	            stop.mSliderAfterMarker = new BitmapDrawable(sliderAfterMarkerBitmap);
			        
	            Bitmap sliderMarkerBitmapFocused = mTourStopNowSliderMarker.getBitmap();
	       		sliderMarkerBitmapFocused = DrawUtils.drawNumberOnSliderMarker(sliderMarkerBitmapFocused, position, scale);
	      		stop.mSliderMarkerFocused = new BitmapDrawable(sliderMarkerBitmapFocused);
	      		
   		    }
	    	else
	    	{
	    		stop.mSliderBeforeMarker =(BitmapDrawable) getResources().getDrawable(R.drawable.tourmap_slider_minor_before);
	    		stop.mSliderAfterMarker = (BitmapDrawable) getResources().getDrawable(R.drawable.tourmap_slider_minor_after);
	    		stop.mSliderMarkerFocused = (BitmapDrawable) getResources().getDrawable(R.drawable.tourmap_slider_minor_now);

	    	}
   		   // The number advances only after a main stop, so minor stops do not use up numbers.
   		   if(stop.stopLevel != null && stop.stopLevel==0 ){
		    	position++;
		    }
   	   }
    }
    
	/**
	 * Paints every track of the tour in one fixed color; used when the end placeholder is
	 * selected.
	 */
	private void setTrackFinishedColor() {
		for(MTrack track:mTour.mTracks){
			 Paint p = track.getMapTrack().getPaint();
			 p.setColor(Color.parseColor("#FF9D05"));					
		}
	}
    
    /**
     * Restores the fixed color that tracks use while the tour is not finished.
     */
    private void setTrackDefaultColor() {
		for(MTrack track:mTour.mTracks){
			 Paint p = track.getMapTrack().getPaint();
			 p.setColor(Color.parseColor("#0A9D05"));					
		}
	}
    
    /**
     * Redraws the markers for the current mMarkerSelectedPosition, then picks the track color. The
     * finished color is used only when the end placeholder is selected.
     */
    private void updateMarkerDrawables(){
    	
    		showMarkersOnMap();
    	   if(mTour.mTourStops.size()-1 ==  mMarkerSelectedPosition){
    		   setTrackFinishedColor();
    	   }else{
    		   setTrackDefaultColor();
    	   }
    }
    
    /**
     * Clears focus on every marker currently on the map, not only on the tour's stops.
     */
    private void unfocusMarkers() {
    	
        // un-focus markers
        List<IMapMarker> mapMarkers = mMapView.getMarkers();
        for (IMapMarker mapMarker : mapMarkers) {
            mapMarker.getMapMarker().setFocused(false);
        }
    }
    
    @Override
    public void onMapMarkerTap(final IMapMarker overlayItem) {
        // The cast holds for markers added by showMarkersOnMap, which adds MTourStop objects
        // themselves.
        final MTourStop tourStop = (MTourStop) overlayItem;
        
        // un-focus markers
        unfocusMarkers();
        
        // focus on tapped marker
        overlayItem.getMapMarker().setFocused(true);

        // The list index equals the gallery position because the placeholders share the list.
        // Setting the selection then runs onItemSelected.
        mMarkerSelectedPosition  = mTour.mTourStops.indexOf(tourStop);
        mGallery.setSelection(mMarkerSelectedPosition, true);
        // The drawer is opened so that the selected stop's details and the highlighted marker are
        // visible.
        if (!mSlidingDrawer.isOpened()) {
            showDrawer();
        }

        updateMarkerDrawables();
        try {
        	 AnalyticsHelper.trackEvent(TourMapActivity.this,"Marker Tapped",AnalyticsHelper.getEventLabel(mTour,mMarkerSelectedPosition),"entity=tour",0);
        } catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Shows the button only for a stop with a non-null, non-zero point-of-interest server id. Each
     * call loads the point of interest and its recent check-in again, so the label can show that
     * check-in's date.
     */
    private void initCheckInButton(){
        	
        	System.out.println("mCurrentTourStop" + mCurrentTourStop);
        	 
        	// Covers a null stop (overview or end selected) and a missing or 0 server id.
        	if(mCurrentTourStop != null && mCurrentTourStop.pointOfInterestServerId != null && mCurrentTourStop.pointOfInterestServerId!=0){
        		mCheckInButtonParentLayout.setVisibility(View.VISIBLE);
        		mCurrentTourStop.mPointOfInterest = MPointOfInterest.getById(mCurrentTourStop.pointOfInterestServerId);
        		TextView checkInText = (TextView) mCheckInButtonParentLayout.findViewById(R.id.checkInText);
				ImageView checkInIcon= (ImageView) mCheckInButtonParentLayout.findViewById(R.id.checkInIcon);
				LinearLayout checkButtonLayout= (LinearLayout) mCheckInButtonParentLayout.findViewById(R.id.checkInButtonLayout);
				mCurrentTourStop.mPointOfInterest.fetchRecentCheckIn();
				// With a recent check-in, the label shows its short date; otherwise it shows the
				// plain check-in text and icon.
				if(mCurrentTourStop.mPointOfInterest.mRecentCheckIn != null){
					checkInText.setText(CGDateHelper.getFormatedDateShort(this,mCurrentTourStop.mPointOfInterest.mRecentCheckIn.date));
					checkInIcon.setImageResource(R.drawable.icon_button_poi_details_checked_in);
				}
				else{
					  checkInIcon.setImageResource(R.drawable.icon_button_poi_details_check_in);
	      			  checkInText.setText(R.string.check_in);
				}
				
				// The listener reads mCurrentTourStop at click time, so it acts on whichever stop
				// is current when the user taps.
				checkButtonLayout.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
					    	 try {    			
					    		// A logged-in user goes straight to check-in. Otherwise, without
					    		// connectivity an alert is shown; with connectivity, the login
					    		// popup starts the flow that onActivityResult continues.
					    		if(UserLoginHelper.isUserLoggedIn()){
					    			openCheckIn(mCurrentTourStop);	
					    		}else{
					    			  boolean isNetworkAvailable = NetworkInfoUtils.isNetworkConnectivityAvailable(getApplicationContext());
					    			  if(!isNetworkAvailable)
					    			  {
					    				  OnlineAccessHelper.showAlertDialogNoInternetConnection(TourMapActivity.this);
					    			  }
					    			  else{
					    				  UserLoginHelper.showUserLoginPopUp(TourMapActivity.this, RESULT_SIGNIN_POPUP_REQUEST_CODE);
					    			  }
					    		  }
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

				});
				
        	}else{
        		mCheckInButtonParentLayout.setVisibility(View.GONE);
        	}
    }
    
    /**
     * Runs from the detail task after its delay. It fills the title, overview and number icon, and
     * fades in only the tour-level fields that are currently shown.
     */
    private void setTourStopDetailCalloutWithAnimation(MTourStop tourStop, LinearLayout tourStopCallout) {
        ScrollView scrollView = (ScrollView) findViewById(R.id.tourStopScrollLayout);

        // scroll to top of scrollview
        scrollView.fullScroll(View.FOCUS_UP);

        // innerText
        TextView title = (TextView) tourStopCallout.findViewById(R.id.tourTitle);
        TAAnimationUtil.fadein(title, ANIMATION_TIME);
        title.setText(tourStop.title);

        TextView overview = (TextView) tourStopCallout.findViewById(R.id.tourOverview);
        TAAnimationUtil.fadein(overview, ANIMATION_TIME);
        overview.setText(Html.fromHtml(tourStop.overview));
        
        ImageView numberIcon = (ImageView) tourStopCallout.findViewById(R.id.tourStopCalloutNumberIcon);
        // Uses the focused slider icon built in fillSliderMarkers, so the callout shows the stop's
        // number.
        numberIcon.setImageDrawable(tourStop.mSliderMarkerFocused);

        TextView length = (TextView) tourStopCallout.findViewById(R.id.tourLength);  
        if (length != null && length.isShown()) {
            TAAnimationUtil.fadein(length, ANIMATION_TIME);
        }

        TextView duration = (TextView) tourStopCallout.findViewById(R.id.tourDuration);
        if (duration != null && duration.isShown()) {
            TAAnimationUtil.fadein(duration, ANIMATION_TIME);
        }

        LinearLayout tourPartnersLayout = (LinearLayout) tourStopCallout.findViewById(R.id.tourPartnersLayout);
        if (tourPartnersLayout != null && tourPartnersLayout.isShown()) {
            TAAnimationUtil.fadein(tourPartnersLayout, ANIMATION_TIME);
        }

        TextView tourTips = (TextView) tourStopCallout.findViewById(R.id.tourTips);
        if (tourTips != null && tourTips.isShown()) {
            TAAnimationUtil.fadein(tourTips, ANIMATION_TIME);
        }

        TextView tourCopyright = (TextView) tourStopCallout.findViewById(R.id.tourCopyright);
        if (tourCopyright != null && tourCopyright.isShown()) {
            TAAnimationUtil.fadein(tourCopyright, ANIMATION_TIME);
        }
        
        ImageButton closeButton = (ImageButton) tourStopCallout.findViewById(R.id.tourStopCalloutClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideDetailsCallout();
            }
        });


    }
    
    /**
     * Immediate, unanimated variant used by gallery clicks. It also refreshes the check-in button
     * for the current stop.
     */
    private void setTourStopDetailCallout(MTourStop tourStop, LinearLayout tourStopCallout) {
        // innerText
        TextView title = (TextView) tourStopCallout.findViewById(R.id.tourTitle);
        title.setText(tourStop.title);
        
        initCheckInButton();

        TextView overview = (TextView) tourStopCallout.findViewById(R.id.tourOverview);
        overview.setText(Html.fromHtml(tourStop.overview));
               
        ImageButton closeButton = (ImageButton) tourStopCallout.findViewById(R.id.tourStopCalloutClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideDetailsCallout();
            }
        });
    }
    
    /**
     * Fills the callout with tour-level data for the overview position and hides the check-in
     * button.
     */
    private void setTourDetailCallout(LinearLayout tourStopCallout) {
        // innerText
        TextView title = (TextView) tourStopCallout.findViewById(R.id.tourTitle);
        title.setText(mTour.title);

        TextView overview = (TextView) tourStopCallout.findViewById(R.id.tourOverview);
        if(mTour.overview != null)
        { // overview may be missing
            overview.setText(Html.fromHtml(mTour.overview));
        }
        

        String[] tourDuration = getResources().getStringArray(R.array.tour_duration);

        if(mTour.length!=null)
        {
	        DistanceHelper distanceHelper= new DistanceHelper();
	        distanceHelper.setDistance(mTour.length);
	        TextView length = (TextView) tourStopCallout.findViewById(R.id.tourLength);
	        // size() - 2 leaves out both placeholders: 7 entries give "5 stops".
	        length.setText((mTour.mTourStops.size()-2) + " "+getString(R.string.stops) + ", "+ distanceHelper.getFormattedDistance()+ " "+getString(R.string.distance_long));
        } else {
            tourStopCallout.findViewById(R.id.tourLength).setVisibility(View.GONE);
        }
        
        if (mTour.duration != null) {
        	try{
            TextView duration = (TextView) tourStopCallout.findViewById(R.id.tourDuration);

            // duration indexes the tour_duration array, and 0 hides the field. An index outside
            // the array throws inside the try and is only printed.
            if (mTour.duration != 0) {
                duration.setText(tourDuration[mTour.duration]);
                duration.setVisibility(View.VISIBLE);
            } else {
                duration.setVisibility(View.GONE);
            }
        	 }catch (Exception e) {
             	e.printStackTrace();
             }
        }

        if (mTour.mPartners != null && mTour.mPartners.size() > 0) {
            TextView partnerText = (TextView) tourStopCallout.findViewById(R.id.tourPartners);

            // only handle first partner
            final MPartner partner = mTour.mPartners.get(0);
            partnerText.setText(getString(R.string.by) + " " + partner.name + " ");

            // partner item click listener
            View.OnClickListener partnerWebsiteLaunch = new View.OnClickListener() {
                public void onClick(View v) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse((String) v.getTag()));
                    startActivity(i);
                }
            };

            if (partner.website != null) {
                partnerText.setTag(partner.website);
                partnerText.setOnClickListener(partnerWebsiteLaunch);
            }

            ImageView tourPartnersLogo = (ImageView) tourStopCallout.findViewById(R.id.tourPartnersLogo);

            // show cached version if available
            Bitmap bitmapCached = new ImageManagerHelper().getLocally(partner.logoUrl);
            if (bitmapCached != null) {
                if (partner.website != null) {
                    tourPartnersLogo.setTag(partner.website);
                    tourPartnersLogo.setOnClickListener(partnerWebsiteLaunch);
                }
                tourPartnersLogo.setImageBitmap(bitmapCached);
            }
        }

        TextView tips = (TextView) tourStopCallout.findViewById(R.id.tourTips);
        TextView copyright = (TextView) tourStopCallout.findViewById(R.id.tourCopyright);

        if (mTour.tips != null && !mTour.tips.trim().equalsIgnoreCase("")) {
            tips.setVisibility(View.VISIBLE);
            tips.setText(Html.fromHtml("<h1><b>" + getString(R.string.tips) + "</b></h1> " + mTour.tips));
        } else {
            tips.setVisibility(View.GONE);
        }

        if (mTour.copyright != null && !mTour.copyright.trim().equalsIgnoreCase("")) {
            copyright.setVisibility(View.VISIBLE);
            copyright.setText(TextUtils.concat("© ", Html.fromHtml(mTour.copyright)));
        } else {
            copyright.setVisibility(View.GONE);
        }
        
        mCheckInButtonParentLayout.setVisibility(View.GONE);
        
        ImageButton closeButton = (ImageButton) tourStopCallout.findViewById(R.id.tourStopCalloutClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideDetailsCallout();
            }
        });
    }

    private void hideDrawer() {
        mSlidingDrawer.close();
    }
    
    private void showDrawer() {
        mSlidingDrawer.open();
    }

    /**
     * Only hides the callout; its content stays in place until the next fill.
     */
    private void hideDetailsCallout() {
        LinearLayout tourStopCallout = (LinearLayout) findViewById(R.id.tourStopCalloutLayout);
        tourStopCallout.setVisibility(View.GONE);
    }

    /**
     * The callout also closes when tapped anywhere on it.
     */
    private void showDetailsCallout() {
        LinearLayout tourStopCallout = (LinearLayout) findViewById(R.id.tourStopCalloutLayout);
        tourStopCallout.setVisibility(View.VISIBLE);
        tourStopCallout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideDetailsCallout();
            }
        });
    }

    private void hideMiscDetails() {
        LinearLayout tourStopCallout = (LinearLayout) findViewById(R.id.tourStopCalloutLayout);

        TextView length = (TextView) tourStopCallout.findViewById(R.id.tourLength);
        length.setVisibility(View.GONE);

        TextView duration = (TextView) tourStopCallout.findViewById(R.id.tourDuration);
        duration.setVisibility(View.GONE);

        LinearLayout tourPartnersLayout = (LinearLayout) tourStopCallout.findViewById(R.id.tourPartnersLayout);
        tourPartnersLayout.setVisibility(View.GONE);

        ImageView numberIcon = (ImageView) tourStopCallout.findViewById(R.id.tourStopCalloutNumberIcon);
        numberIcon.setVisibility(View.VISIBLE);

        TextView tips = (TextView) tourStopCallout.findViewById(R.id.tourTips);
        tips.setVisibility(View.GONE);

        TextView copyright = (TextView) tourStopCallout.findViewById(R.id.tourCopyright);
        copyright.setVisibility(View.GONE);
    }

    private void showMiscDetails() {
        LinearLayout tourStopCallout = (LinearLayout) findViewById(R.id.tourStopCalloutLayout);

        TextView length = (TextView) tourStopCallout.findViewById(R.id.tourLength);
        length.setVisibility(View.VISIBLE);

        TextView duration = (TextView) tourStopCallout.findViewById(R.id.tourDuration);
        duration.setVisibility(View.VISIBLE);

        LinearLayout tourPartnersLayout = (LinearLayout) tourStopCallout.findViewById(R.id.tourPartnersLayout);
        tourPartnersLayout.setVisibility(View.VISIBLE);

        ImageView numberIcon = (ImageView) tourStopCallout.findViewById(R.id.tourStopCalloutNumberIcon);
        numberIcon.setVisibility(View.GONE);

        TextView tips = (TextView) tourStopCallout.findViewById(R.id.tourTips);
        tips.setVisibility(View.VISIBLE);

        TextView copyright = (TextView) tourStopCallout.findViewById(R.id.tourCopyright);
        copyright.setVisibility(View.VISIBLE);
    }
    
    
    @Override
    public void onNewLocation(Location location) {
    	// The location is forwarded to the gallery adapter. The null check covers locations that
    	// arrive before initImageGallery creates it.
    	super.onNewLocation(location);
    	// pass our location to the adapter
    	if(mTourGalleryAdapter!=null){
    		mTourGalleryAdapter.onNewLocation(location);
    	}
    
    }
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Two-step login. A confirmed popup opens LoginFacebookActivity, and a successful login
		// then opens check-in for the stop that was current.
		if (requestCode == RESULT_SIGNIN_POPUP_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
	            Intent intent = new Intent(this, LoginFacebookActivity.class);
	            startActivityForResult(intent,RESULT_LOGIN_REQUEST_CODE);
            }
		}else if(requestCode == RESULT_LOGIN_REQUEST_CODE){
			if(resultCode == RESULT_OK)	{
				openCheckIn(mCurrentTourStop);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
    
    // waits briefly before showing the selected stop's details, so quick
    // scrolling through the gallery only updates the callout once
    public class TourStopDetailUpdateTask extends AsyncTask<Object, Void, Void> {
    	/**
    	 * Holds the arguments from doInBackground, because onPostExecute does not receive them.
    	 */
    	Object [] params= null;
        @Override
        protected Void doInBackground(Object... params) {
        	try{
        		this.params= params;
            	// The interruption from cancel(true) ends the sleep early. The exception is
            	// swallowed, and a cancelled task skips onPostExecute.
            	Thread.sleep(500);	
            }catch(Exception e){
            	
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Expects index 0 to be an MTourStop and index 1 to be the callout layout, as passed
            // by execute in onItemSelected.
            setTourStopDetailCalloutWithAnimation((MTourStop) params[0], (LinearLayout) params[1]);
        }
    }
    
}
