package com.android.lib.map.osm.overlay;

import android.graphics.drawable.Drawable;

import com.android.lib.map.osm.GeoPoint;
import com.android.lib.map.osm.controller.IMapMarker;
import com.android.lib.map.osm.controller.MapMarker;

/**
 * OsmOverlayItem are the graphical pins (so called Markers) which are drawn on
 * the {@link OsmMapView}.
 *
 */
public class OsmOverlayItem {

	/**
	 * The short id of the bounding rectangle with the bottom is the center.
	 */
	public static short BOUND_CENTER_BOTTOM = 1;

	/**
	 * The short id of the bounding rectangle with the center being the center
	 * of the bounds.
	 */
	public static short BOUND_CENTER = 2;

	/**
	 * The marker to be drawn.
	 */
	private IMapMarker mMarker;

	/**
	 * Read only in the constructor; getBound never re-reads the bound from the MapMarker.
	 */
	private short mMarkerBound;

	private short mMarkerFocusedBound;

	/**
	 * Copied at construction; later changes on the MapMarker are not seen.
	 */
	public boolean mIsMinor;
	public boolean mIsClickable;

	/**
	 * The marker and its MapMarker must be non-null, because both are dereferenced here.
	 */
	public OsmOverlayItem(IMapMarker marker) {
		this.mMarker = marker;
		mMarkerBound = BOUND_CENTER_BOTTOM;
		mMarkerFocusedBound = BOUND_CENTER_BOTTOM;
		// Any bound value other than BOUND_CENTER means the bottom centre.
		if(marker.getMapMarker().getDrawableBound() == MapMarker.BOUND_CENTER){
			mMarkerBound = BOUND_CENTER;
		}
		if(marker.getMapMarker().getDrawableFocusedBound() == MapMarker.BOUND_CENTER){
			mMarkerFocusedBound = BOUND_CENTER;
		}
		mIsClickable = marker.getMapMarker().isClickable();
		mIsMinor = marker.getMapMarker().isMinor();
	}

	/**
	 * @return the marker for this OverlayItem
	 */
	public Drawable getMarker() {
		// Focus is read on each call, so the drawable, size and bound switch together.
		MapMarker mapMarker = mMarker.getMapMarker();
		if(mapMarker.isFocused()){
			return mapMarker.getDrawableFocused();
		}
		return mapMarker.getDrawable();
	}

	public boolean isFocused() {
		MapMarker mapMarker = mMarker.getMapMarker();
		return mapMarker.isFocused();
	}

	public GeoPoint getCoordinate() {
		return mMarker.getMapMarker().getCoordinate();
	}

	/**
	 * @return the height of the marker
	 */
	public int getItemHeight() {
		Drawable d = getMarker();
		return d != null ? d.getIntrinsicHeight() : 0;
	}

	public short getBound(){
		MapMarker mapMarker = mMarker.getMapMarker();
		if(mapMarker.isFocused()){
			return mMarkerFocusedBound;
		}
		return mMarkerBound;
	}

	/**
	 * @return the width of the marker
	 */
	public int getItemWidth() {
		Drawable d = getMarker();
		return d != null ? d.getIntrinsicWidth() : 0;
	}
}
