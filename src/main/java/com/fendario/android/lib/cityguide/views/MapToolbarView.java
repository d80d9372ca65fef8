/*
 * Toolbar over an OsmMapView that offers zoom in and out, a my-location button and getters for
 * other toolbar children. init must run after the children are inflated. It stores the map and
 * listener, takes one reading of GPS availability and whether the user is in the city, then wires
 * the zoom and my-location buttons. The my-location image is chosen from those readings, and
 * clicks are passed to IMapToolbarListener.
 */
package com.fendario.android.lib.cityguide.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.android.lib.map.osm.OsmMapView;
import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.helpers.CityLocationHelper;
import com.fendario.android.lib.common.helpers.DebugHelper;
import com.fendario.android.lib.common.helpers.LocationListenerHelper;
import com.fendario.android.lib.common.utils.DrawUtils;

public class MapToolbarView extends RelativeLayout {
	private Context mContext;
	private OsmMapView mMapView;
	private ImageView mZoomOutButton;
	private ImageView mZoomInButton;
	private ImageView mMyLocationButton;
	/**
	 * Both flags are read once in init and are not refreshed, so a later change in GPS or location
	 * shows only after init is called again.
	 */
	private boolean mIsUserInCity;
	private boolean mIsGpsAvailable;
	/**
	 * True only while the my-location icon is shown, that is, when the button was enabled and GPS
	 * and city checks both passed.
	 */
	private boolean mIsCenterOnMyLocationImage;
	private IMapToolbarListener mListener;
	
	public interface IMapToolbarListener {
		public void onCurrentLocationButtonClicked();
	}

	public MapToolbarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
    }
 
    public MapToolbarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
    }
 
    public MapToolbarView(Context context) {
        super(context);
        this.mContext = context;
    }
    
    /**
     * The setEnable methods and updateMyLocationButtonImage use buttons assigned here, so calling
     * them before init fails on a null view.
     */
    public void init(OsmMapView mapView, IMapToolbarListener listener){
    	mMapView = mapView;
    	mListener = listener;
    	mIsGpsAvailable = LocationListenerHelper.isGPSProvidersAvailable(mContext);
    	mIsUserInCity = CityLocationHelper.isUserLocationInCity();
    	initZoomButtons();
    	initMyLocationButton();
    }
    
    public int getMapToolbarViewHeight(){
    	// Converts a fixed 48 dp height to pixels; the int cast drops any fractional part.
    	return (int) DrawUtils.getPixelsFromDip(48.0F, getResources());
    }
    
	private void initZoomButtons(){
		mZoomOutButton = (ImageView) findViewById(R.id.zoomOutButton);
		mZoomInButton = (ImageView) findViewById(R.id.zoomInButton);
		
		setEnableZoomInButton(true);
		setEnableZoomOutButton(true);
		
		mZoomOutButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mMapView.zoomOutOneLevel();
				// Memory use is logged after each zoom step.
				DebugHelper.LogMemoryUsed();
			}
		});

		mZoomInButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mMapView.zoomInOneLevel();	
				DebugHelper.LogMemoryUsed();
			}
		});
	}
	
	private void initMyLocationButton(){
		mMyLocationButton = (ImageView) findViewById(R.id.currentLocationButton);
		updateMyLocationButtonImage(true);
		mMyLocationButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				myLocationButtonClicked();
			}
		});
	}
	
	/**
	 * Only the drawable changes; the click listener stays active, so a disabled-looking button
	 * still zooms.
	 */
	public void setEnableZoomInButton(boolean enable){
		if(enable){
			mZoomInButton.setImageResource(R.drawable.icon_map_toolbar_zoom_in);
		}
		else{
			mZoomInButton.setImageResource(R.drawable.icon_map_toolbar_zoom_in_disabled);
		}	
	}
	
	public void setEnableZoomOutButton(boolean enable){
		if(enable){
			mZoomOutButton.setImageResource(R.drawable.icon_map_toolbar_zoom_out);
		}
		else{
			mZoomOutButton.setImageResource(R.drawable.icon_map_toolbar_zoom_out_disabled);
		}
	}
	
	public ImageView getGetDirectionButton() {
		return (ImageView) findViewById(R.id.getDirectionButton);
	}

	public View getIamAtThisPlaceButton() {
		return findViewById(R.id.imAtThisPlaceButton);
	}
	
	public void setOverlayControllerButtonVisibility(boolean visible) {
		View view = findViewById(R.id.overlayController);
		if (visible) {
			view.setVisibility(VISIBLE);
		} else {
			view.setVisibility(GONE);
		}
	}
	
	public ToggleButton getMetroOverlayControllerButton() {
		return (ToggleButton) findViewById(R.id.metroOverlayController);
	}
	
	public ImageView getRightButtonSeparator() {
		return (ImageView) findViewById(R.id.buttonSeparator);
	}
	
	public void setMetroOverlayControllerButtonVisibility(boolean visible) {
		View view = findViewById(R.id.metroOverlayController);
		if (visible) {
			view.setVisibility(VISIBLE);
		} else {
			view.setVisibility(GONE);
		}
	}
	
	private void myLocationButtonClicked(){
		// A null listener turns the click into a no-op.
		if (mListener != null) {
			mListener.onCurrentLocationButtonClicked();
		}
		
	}

	public boolean isCenterOnMyLocationImage() {
		return mIsCenterOnMyLocationImage;
	}
	
    /**
     * For example, true with GPS and in-city shows the my-location icon and sets the flag. False
     * with GPS and in-city shows the city-zoom icon. If GPS or in-city is false, the
     * city-zoom-only icon is shown whatever the argument is.
     */
    public void updateMyLocationButtonImage(boolean enableCurrentLocationImage){
    	if(enableCurrentLocationImage && mIsGpsAvailable && mIsUserInCity){
    		mMyLocationButton.setImageResource(R.drawable.icon_my_location);
    		mIsCenterOnMyLocationImage = true;
    	}else if(mIsGpsAvailable && mIsUserInCity){
			mMyLocationButton.setImageResource(R.drawable.icon_city_zoom_level);
			mIsCenterOnMyLocationImage = false;
		}		
		else{
			mMyLocationButton.setImageResource(R.drawable.icon_city_zoom_level_only);
			mIsCenterOnMyLocationImage = false;
		}
	}
}
