/*
 * Callbacks for map panning, zoom, drawing, taps, long presses and touches; OsmOverlay calls
 * onMapMarkerTap with the tapped marker only when its item is clickable.
 */
package com.android.lib.map.osm.controller;

import android.graphics.Canvas;
import android.view.MotionEvent;

public interface IMapInteractionListener {

	public void onMapStopPanning();
	
	public void onMapZoomChanged(int zoomLevel);
	
	public void onMapDraw(Canvas canvasToDraw);
	
	public void onMapSingleTapConfirmed(MotionEvent event);
	
	public void onMapLongPress(MotionEvent event);
	
	public boolean onMapTouchEvent(MotionEvent event);
	
	public void onMapMarkerTap(IMapMarker markerTapped);
}
