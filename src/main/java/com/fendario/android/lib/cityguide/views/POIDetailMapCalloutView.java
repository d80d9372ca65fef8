/*
 * Callout for a point of interest on a detail map. initView collects the address TextView into a
 * ViewHolder once, and setViewForPOI fills it from the POI's location detail.
 */
package com.fendario.android.lib.cityguide.views;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.models.MPointOfInterest;

public class POIDetailMapCalloutView extends LinearLayout{
	private Activity mParentActivity;

	public POIDetailMapCalloutView(Context context) {
        super(context);
    }
	
    public POIDetailMapCalloutView(Context context, AttributeSet attrSet) {
        super(context, attrSet);
    }

	public Activity getParentActivity() {
		return mParentActivity;
	}

	public void setParentActivity(Activity parentActivity) {
		this.mParentActivity = parentActivity;
	}
	
	public ViewHolder initView(){
		ViewHolder viewHolder = new ViewHolder();				
		viewHolder.address = (TextView) findViewById(R.id.address);	
		return viewHolder;
	}
	
	public void setViewForPOI(MPointOfInterest poi, ViewHolder viewHolder, Location userLocation){
		
		// When the POI has no location detail, the address keeps its previous text.
		if(poi.mLocationDetail!=null){			
			viewHolder.address.setText(poi.mLocationDetail.address);
		}
	}
	
	/**
	 * Holds the views found once by initView, so setViewForPOI can fill them without searching the
	 * hierarchy again.
	 */
	public static class ViewHolder{		
		TextView address;
	}

}
