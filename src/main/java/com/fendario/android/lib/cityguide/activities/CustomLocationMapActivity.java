package com.fendario.android.lib.cityguide.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.lib.map.osm.GeoPoint;
import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.helpers.AnalyticsHelper;
import com.fendario.android.lib.cityguide.helpers.CityLocationHelper;
import com.fendario.android.lib.cityguide.helpers.DrawableHelper;
import com.fendario.android.lib.cityguide.helpers.ReportIncorrectLocationHelper;
import com.fendario.android.lib.cityguide.models.MPointOfInterest;
import com.fendario.android.lib.common.utils.DrawUtils;
import com.fendario.android.lib.common.utils.NetworkInfoUtils;
import com.fendario.android.lib.common.utils.TAAnimationUtil;

public class CustomLocationMapActivity extends MapBaseActivity {


	private static final int PUT_PIN_TO_CURRENT_LOCATION_PROMPT_REQUEST_CODE = 1;	
	private static final int PIN_ANIMATION_TIME = 80;	
    public static final String INTENT_POI_ID = "poi_id"; 

    protected TextView mTapHoldMessage; 
    protected boolean mUpdatePinLocation; 
    private int mMotionEventX, mMotionEventY; 
    private int mPinPOIOffset; 
    protected Bitmap mPinIndicatorBitmap; 
    protected int mPinIndicatorOffset; 
    protected boolean mBlockUpdatePinLocation; 
    protected boolean mCenterMapOnPoi; 
    protected MPointOfInterest mPoi;
    
	//==============================================================================================
	// DEFAULT Activity STATES
	//==============================================================================================
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    }

	@Override
	public void onResume() {
		super.onResume();
		// Location updates run only while resumed; the pin animation reads the last known location
		// from this listener.
		mAppContext.mLocationListener.startListeningLocation(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		mAppContext.mLocationListener.stopListeningLocation();
	}     
	
	//==============================================================================================
	// HELPER METHODS
	//==============================================================================================

    protected void initView() {
    	// Initialize variables
		int pinIndicatorWidth = (int) DrawUtils.getPixelsFromDip(82, getResources());
		int pinIndicatorHeight = (int) DrawUtils.getPixelsFromDip(64, getResources());
		mPinIndicatorBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pindrop_indicator);
		mPinIndicatorBitmap = Bitmap.createScaledBitmap(mPinIndicatorBitmap, pinIndicatorWidth, pinIndicatorHeight, true);
		mPinPOIOffset = (int) DrawUtils.getPixelsFromDip(96, getResources());
		mPinIndicatorOffset = (int) DrawUtils.getPixelsFromDip(46, getResources());
        mTapHoldMessage = (TextView) findViewById(R.id.tapHoldMessage);
        
        showIAmAtThisPlaceButton();
        // Requires mPoi to be set before initView. The marker drawable is set before the marker is
        // added to the map.
        DrawableHelper.setDrawableMarkerForPoi(mPoi, mPoi.getMapMarker(), false);
        mMapView.addMarker(mPoi);
	}      

    protected void doneButtonClicked() {
		ReportIncorrectLocationHelper reportWrongLocation = ReportIncorrectLocationHelper.getInstance();
		GeoPoint markerCoord = mPoi.getMapMarker().getCoordinate();
		// Converts E6 integers to degrees. For example, 40712800 becomes 40.7128.
		double lat = (markerCoord.getLatitudeE6() / 1e6);
		double lon = (markerCoord.getLongitudeE6() / 1e6);
		
		// With no connectivity the report is saved instead of being sent.
		if(NetworkInfoUtils.isNetworkConnectivityAvailable(this)) {
			reportWrongLocation.sendAsync(mPoi.pointOfInterestServerId, lat, lon, System.currentTimeMillis());
		} else {
			reportWrongLocation.save(mPoi.pointOfInterestServerId, lat, lon, System.currentTimeMillis());
		}
		
		setResult(RESULT_OK);
		finish();

		// finish() does not end this method, so the event is still tracked.
		AnalyticsHelper.trackEvent(this, "DoneButtonClicked", AnalyticsHelper.getEventLabel(mPoi), AnalyticsHelper.getEntityString(mPoi), 0);
    }
    
	/**
	 * Show the "I am at this place" button if the user location is in this POI's city
	 */
	protected void showIAmAtThisPlaceButton() {
		if (CityLocationHelper.isUserLocationInCity()) {
			ImageView buttonSeparator = mMapToolbarView.getRightButtonSeparator();
			buttonSeparator.setVisibility(View.VISIBLE);

			View iAmAtThisPlace = mMapToolbarView.getIamAtThisPlaceButton();
			iAmAtThisPlace.setVisibility(View.VISIBLE);
			iAmAtThisPlace.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
	        		Intent intent = new Intent(CustomLocationMapActivity.this, CustomDialogActivity.class);
	        		intent.putExtra("DIALOG_TITLE", getString(R.string.i_am_here_now));
	        		intent.putExtra("DIALOG_MESSAGE_1", getString(R.string.are_you_at_place_now, mPoi.name));
	        		intent.putExtra("INTENT_DIALOG_BUTTON_STACKABLE_IN_PORTRAIT_MODE", true);
	        		intent.putExtra("INTENT_DIALOG_BUTTON_TITLE_POSITIVE", getString(R.string.yes));	        		
	        		intent.putExtra("INTENT_DIALOG_BUTTON_TITLE_NEGATIVE", getString(R.string.no));	        		
	        		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);	        		
					startActivityForResult(intent, PUT_PIN_TO_CURRENT_LOCATION_PROMPT_REQUEST_CODE);
	        		overridePendingTransition(R.anim.fade_in, 0);
					
	        		AnalyticsHelper.trackEvent(CustomLocationMapActivity.this, "IamAtThisPlaceButtonClicked", AnalyticsHelper.getEventLabel(mPoi), AnalyticsHelper.getEntityString(mPoi), 0);
				}
			});
		}
	}	
		
	/**
	 * Animate the POI pin to the user's current location <br/>
	 * Step 1: Lift up the POI pin <br/>
	 * Step 2: Move the POI pin to the user's current location <br/>
	 * Step 3: Lower down the POI pin <br/>
	 */
	protected void animatePOIPinToCurrentLocation() {	
		final int offsetPinAnimation = (int) DrawUtils.getPixelsFromDip(25, getResources());	
		final Location currentLocation = mAppContext.mLocationListener.getLastKnownLocation();
		
		// If no current location is available, do nothing
		if (currentLocation != null) {		
			// ----------
			// STEP 1: Lift up the POI pin
			// ----------
			enableShadowOnPOIPin(false);			
			Point startPoint = mMapView.geopointToPixelProjection(mPoi.getMapMarker().getCoordinate());	
			// Screen y grows downward, so subtracting lifts the pin by 25 dp.
			final Point endPoint = new Point(startPoint.x, startPoint.y - offsetPinAnimation);
			final int animationTime = 150;
			animatePOIPin(startPoint, endPoint, animationTime, new POIPinAnimationListener() {
			
				@Override
				public void onPOIPinAnimationFinish() {
					
					// Delay the next animation
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {	
							// ----------
							// STEP 2: Move the POI pin to the user's current location
							// ----------
							animatePOIPinToCurrentLocationStep2(currentLocation, animationTime, endPoint, offsetPinAnimation);
						}
					}, animationTime);
				}
			});		
		}
	}
	
	private void animatePOIPinToCurrentLocationStep2(Location currentLocation, final int animationTime, final Point endPoint1, final int offsetPinAnimation) {		
		// Calculate end location
		final Point locationPoint = mMapView.geopointToPixelProjection(new GeoPoint((int) (currentLocation.getLatitude() * 1e6), (int) (currentLocation.getLongitude() * 1e6)));	
		final Point endPoint2 = new Point(locationPoint.x, locationPoint.y - offsetPinAnimation);
		animatePOIPin(endPoint1, endPoint2, 200, new POIPinAnimationListener() {
		
			@Override
			public void onPOIPinAnimationFinish() {
				
				// Delay the next animation
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {	
						// ----------
						// STEP 3: Lower down the POI pin
						// ----------
						animatePOIPin(endPoint2, locationPoint, animationTime, new POIPinAnimationListener() {
						
							@Override
							public void onPOIPinAnimationFinish() {
								enableShadowOnPOIPin(true);								
							}
						});			
					}
				}, 150);
			}
		});
	}		
	
	private interface POIPinAnimationListener {
		public void onPOIPinAnimationFinish();
	}
	
	private void animatePOIPin(final Point startPoint, final Point endPoint, final int animationTime, final POIPinAnimationListener listener) {
		
		new CountDownTimer(animationTime, 10) {
			public void onTick(long millisUntilFinished) {								
				// The multiplier rises from 0 toward 1 as time runs out. For example, with
				// animationTime 150 and 90 ms left it is 0.4, so the pin sits 40% of the way to
				// endPoint.
				float multiplier = 1.0f - (millisUntilFinished/(float)animationTime);
				int progressPositionX = Math.round((startPoint.x - endPoint.x) * multiplier);
				int progressPositionY = Math.round((startPoint.y - endPoint.y) * multiplier);							
				refreshPOIPinPosition(startPoint.x - progressPositionX, startPoint.y - progressPositionY);
				mMapView.invalidate();
			}

			public void onFinish() {
				// The last tick rarely reaches a multiplier of 1, so the pin is snapped exactly
				// onto endPoint before the next step starts.
				refreshPOIPinPosition(endPoint.x, endPoint.y);
				mMapView.invalidate();				
				
				if (listener != null) {
					listener.onPOIPinAnimationFinish();
				}
			}
		}.start();		
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
        // Centering runs once, on the first focus gain after mCenterMapOnPoi is set, when the map
        // view has a measured size to zoom against.
        if(hasFocus && mCenterMapOnPoi) {
        	centerAndSetZoomOnMap();
        	mCenterMapOnPoi = false;
        }
	}
	
	private void centerAndSetZoomOnMap() {
		if(CityLocationHelper.isUserLocationInCity()) {
				// Gives a zoom box a little over half the view. For example, a 1080 px wide map
				// gives 568.
				int widthZoom = (int)(mMapView.getWidth()/1.9);
				int heightZoom = (int)(mMapView.getHeight()/1.9);
				setZoomMapOnAllOverlaysAndLocation(widthZoom, heightZoom);
				centerMapOnMarker(mPoi);
		} else {
			// Outside the user's city the zoom is fixed and the POI is centred alone.
			mMapView.setZoom(15);
			centerMapOnMarker(mPoi);
		}
	}
	
	/**
	 * Refresh the POI pin to the screen position
	 * 
	 * @param screenPosX
	 * @param screenPosY
	 */
	private void refreshPOIPinPosition(int screenPosX, int screenPosY) {
		GeoPoint touchPoint = mMapView.pixelToGeoPointProjection(screenPosX, screenPosY);
		mPoi.getMapMarker().setCoordinate(touchPoint);
	}
	
	/**
	 * Process touch screen motion event
	 * 
	 * @param event The motion event
	 * 
	 * @return False if in that in-between state when Drapdrop is starting (Although map should still recieve the event
	 * in this state, this returns false if the dragdrop timer has only started and not finished yet to
	 * avoid matching with the doubleTap and cause problems with the point drag showing up only on the next action of the
	 * user).  True will be returned if the event was captured and processed by DrapDrop
	 */
	@Override
	public boolean onMapTouchEvent(MotionEvent event) {
		try {
			// Masking strips the pointer-index bits so that ACTION_POINTER_DOWN matches for any
			// second finger.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				mBlockUpdatePinLocation = false;
				break;
			case MotionEvent.ACTION_UP:
				// Lifting the finger or adding a second finger blocks a pending long press, so the
				// pin only starts dragging from a single, still-held touch.
				mBlockUpdatePinLocation = true;
				// Update location, if updatePinLocation was true because of longTap and MotionEvent was not disrupted by multitouch multiplier 
				if (mUpdatePinLocation) {					
					// Pin location is based on the indicator, not the POI pin location. Need to compensate for that
					GeoPoint touchPoint = mMapView.pixelToGeoPointProjection(mMotionEventX, (int) (mMotionEventY - mPinIndicatorOffset - (mPinIndicatorBitmap.getHeight() * 0.164)));
					mPoi.getMapMarker().setCoordinate(touchPoint);
					enableShadowOnPOIPin(true);			
					mMapView.invalidate();
					mUpdatePinLocation = false;
				}
				break;
			case MotionEvent.ACTION_POINTER_DOWN:				
				mBlockUpdatePinLocation = true;								
				break;
			}	       
			
			// Position is recorded after the action switch on every event, so onMapLongPress and
			// onMapDraw always use the latest finger position.
			mMotionEventX = Math.round(event.getX());
			mMotionEventY = Math.round(event.getY());
			// While dragging, the pin follows mPinPOIOffset px above the finger, and returning
			// true keeps the map from panning.
			if (mUpdatePinLocation) {				
				refreshPOIPinPosition(mMotionEventX, mMotionEventY - mPinPOIOffset);
				mMapView.invalidate();
				return true;				
			}
		} catch (Exception e) {
             e.printStackTrace();
        }
		
        return false;
	}
	
	private void enableShadowOnPOIPin(boolean enable) {
		if (enable) {
	        DrawableHelper.setDrawableMarkerForPoi(mPoi, mPoi.getMapMarker(), false);			
		} else {	
	        Drawable d = DrawableHelper.getDrawableMarkerForPoiNoShadow(mPoi);
	        if (d != null) {	        
	        	mPoi.getMapMarker().setDrawable(d);
	        }
		}
	}
	
	@Override
	public void onMapDraw(Canvas canvas) {
		if(mUpdatePinLocation) {			
			// The indicator is centred horizontally on the finger, with its bottom edge
			// mPinIndicatorOffset px above it.
			float left = mMotionEventX - (mPinIndicatorBitmap.getWidth() / 2);			
			float top = mMotionEventY - mPinIndicatorBitmap.getHeight() - mPinIndicatorOffset;
			canvas.drawBitmap(mPinIndicatorBitmap, left, top, null);	
		}
	}
	
	@Override
	public void onMapLongPress(MotionEvent event) {
		// If touch event is NOT disrupted by multitouch multiplier 
        if(!mBlockUpdatePinLocation) {
        	enableShadowOnPOIPin(false);
        	
    		// Lifts the pin from the finger up to mPinPOIOffset over 80 ms, ticking every 10 ms.
    		// For example, with offset 96 px and 40 ms left, it is 48 px up. Dragging only begins
    		// in onFinish.
    		new CountDownTimer(PIN_ANIMATION_TIME, 10) {
    			public void onTick(long millisUntilFinished) {								
    				int progressPosition = (int) (mPinPOIOffset * (1.0f - (millisUntilFinished/(float)PIN_ANIMATION_TIME)));
    				refreshPOIPinPosition(mMotionEventX, mMotionEventY - progressPosition);
    				mMapView.invalidate();
    			}

    			public void onFinish() {
    				if (mTapHoldMessage.getVisibility() == View.VISIBLE) {
    					mTapHoldMessage.setVisibility(View.GONE);
    					TAAnimationUtil.fadeout(mTapHoldMessage, 300);
    				}
    				
    				// The finger was lifted (or a second finger added) during the lift, so the pin
    				// is put down at the finger instead of starting a drag.
    				if (mBlockUpdatePinLocation) {
    					refreshPOIPinPosition(mMotionEventX, mMotionEventY);
    					enableShadowOnPOIPin(true);
    					mMapView.invalidate();
    					return;
    				}
    				
    				mUpdatePinLocation = true;
    				refreshPOIPinPosition(mMotionEventX, mMotionEventY - mPinPOIOffset);
    				mMapView.invalidate();
    			}
    		}.start();
        }
	}
	
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Animate POI pin to current location
		if (requestCode == PUT_PIN_TO_CURRENT_LOCATION_PROMPT_REQUEST_CODE && resultCode == RESULT_OK) {
			// Only a confirmed prompt moves the pin. It waits 400 ms after returning before
			// lifting.
			final Handler myHandler = new Handler();
			myHandler.postDelayed(new Runnable() {
				public void run() {					
					animatePOIPinToCurrentLocation();
				}
			}, 400);
		}
	}


}
