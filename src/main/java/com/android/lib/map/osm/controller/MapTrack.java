package com.android.lib.map.osm.controller;

import android.graphics.Paint;

import com.android.lib.map.osm.GeoPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * A line on the map through its points, drawn with its paint, with optional markers at its start
 * and end.
 */
public class MapTrack {

	private List<GeoPoint> mTrack = new ArrayList<GeoPoint>();
	private Paint mPaint;
	private MapMarker mStartMarker;
	private MapMarker mEndMarker;

	public List<GeoPoint> getTrack() {
		return mTrack;
	}

	public void setTrack(List<GeoPoint> track) {
		mTrack = track;
	}

	public Paint getPaint() {
		return mPaint;
	}

	public void setPaint(Paint paint) {
		mPaint = paint;
	}

	public MapMarker getStartMarker() {
		return mStartMarker;
	}

	public void setStartMarker(MapMarker startMarker) {
		mStartMarker = startMarker;
	}

	public MapMarker getEndMarker() {
		return mEndMarker;
	}

	public void setEndMarker(MapMarker endMarker) {
		mEndMarker = endMarker;
	}
}
