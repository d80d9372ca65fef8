package com.android.lib.map.osm;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

/**
 * An overlay of an {@link OsmMapView}: the view draws it over the tiles and hands it each single
 * tap first. This base draws nothing and takes no tap.
 */
public abstract class OsmOverlayListener {

	public void draw(Canvas canvas, View view) {
	}

	/**
	 * @return true when the overlay took the tap
	 */
	public boolean onSingleTap(MotionEvent event, View view) {
		return false;
	}
}
