package com.android.lib.map.osm.controller;

import android.graphics.drawable.Drawable;

import com.android.lib.map.osm.GeoPoint;

/**
 * What the map draws for one marker: its coordinate, its drawables (plain and focused), how a
 * drawable is anchored on the coordinate, and its focus, minor and clickable flags.
 */
public class MapMarker {

	/**
	 * The bottom centre of the drawable sits on the coordinate.
	 */
	public static final short BOUND_CENTER_BOTTOM = 1;

	/**
	 * The centre of the drawable sits on the coordinate.
	 */
	public static final short BOUND_CENTER = 2;

	private GeoPoint mCoordinate;
	private Drawable mDrawable;
	private Drawable mDrawableFocused;
	private short mDrawableBound = BOUND_CENTER_BOTTOM;
	private short mDrawableFocusedBound = BOUND_CENTER_BOTTOM;
	private String mTitle;
	private int mPosition;
	private boolean mIsFocused = false;
	private boolean mIsClickable = true;
	private boolean mIsMinor = false;

	public MapMarker() {
	}

	public GeoPoint getCoordinate() {
		return mCoordinate;
	}

	public void setCoordinate(GeoPoint coordinate) {
		mCoordinate = coordinate;
	}

	public Drawable getDrawable() {
		return mDrawable;
	}

	public void setDrawable(Drawable drawable) {
		mDrawable = drawable;
	}

	public Drawable getDrawableFocused() {
		return mDrawableFocused;
	}

	public void setDrawableFocused(Drawable drawableFocused) {
		mDrawableFocused = drawableFocused;
	}

	public short getDrawableBound() {
		return mDrawableBound;
	}

	public void setDrawableBound(short drawableBound) {
		mDrawableBound = drawableBound;
	}

	public short getDrawableFocusedBound() {
		return mDrawableFocusedBound;
	}

	public void setDrawableFocusedBound(short drawableFocusedBound) {
		mDrawableFocusedBound = drawableFocusedBound;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	/**
	 * The rank of the marker in its result list.
	 */
	public int getPosition() {
		return mPosition;
	}

	public void setPosition(int position) {
		mPosition = position;
	}

	public boolean isFocused() {
		return mIsFocused;
	}

	public void setFocused(boolean focused) {
		mIsFocused = focused;
	}

	public boolean isClickable() {
		return mIsClickable;
	}

	public void setClickable(boolean clickable) {
		mIsClickable = clickable;
	}

	/**
	 * Minor markers are drawn below the others.
	 */
	public boolean isMinor() {
		return mIsMinor;
	}

	public void setMinor(boolean minor) {
		mIsMinor = minor;
	}
}
