package com.fendario.android.lib.cityguide.adapters;

import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;

import android.widget.ArrayAdapter;

import com.fendario.android.lib.cityguide.CGContext;

import java.util.List;

/**
 * Base of the list and gallery adapters: an ArrayAdapter with a layout inflater and the user's
 * current location, which the rows use for distances.
 */
public class ListItemAdapter<T> extends ArrayAdapter<T> {

	protected LayoutInflater mLayoutInflater;

	/** Last known location when the adapter was built, then each fix passed to onNewLocation. */
	protected Location mCurrentLocation;

	public ListItemAdapter(Context context, int textViewResourceId, List<T> objects) {
		super(context, textViewResourceId, objects);
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mCurrentLocation = CGContext.getInstance().mLocationListener.getLastKnownLocation();
	}

	/**
	 * Keeps the new location and redraws the rows.
	 */
	public void onNewLocation(Location location) {
		mCurrentLocation = location;
		notifyDataSetChanged();
	}
}
