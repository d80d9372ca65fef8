package com.android.lib.map.osm.controller;

import android.graphics.Paint;

import com.android.lib.map.osm.GeoPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * A closed area on the map: filled with its paint, outlined with its stroke paint.
 */
public class MapPolygon {

	private List<GeoPoint> mPolygon = new ArrayList<GeoPoint>();
	private Paint mPaint;
	private Paint mPaintStroke;

	public List<GeoPoint> getPolygon() {
		return mPolygon;
	}

	public void setPolygon(List<GeoPoint> polygon) {
		mPolygon = polygon;
	}

	public Paint getPaint() {
		return mPaint;
	}

	public void setPaint(Paint paint) {
		mPaint = paint;
	}

	public Paint getPaintStroke() {
		return mPaintStroke;
	}

	public void setPaintStroke(Paint paintStroke) {
		mPaintStroke = paintStroke;
	}
}
