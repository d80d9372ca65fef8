/*
 * Binds a mixed list of sortable map results to three row kinds: points of interest, transit stops
 * and tours. getItemViewType sorts each item by its search entity type. getView inflates the
 * matching custom view, keeps that view's holder in its tag, and hands the item, the inherited
 * current location and the adapter's settings to the view's own binding method. Anything that is
 * neither a POI nor transit is treated as a tour. The parent activity and the bookable-button flag
 * are set from outside and applied on each bind, and update replaces the whole list.
 */
package com.fendario.android.lib.cityguide.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.helpers.ImageManagerHelper;
import com.fendario.android.lib.cityguide.models.ISortableModelObject;
import com.fendario.android.lib.cityguide.models.MPointOfInterest;
import com.fendario.android.lib.cityguide.models.MTour;
import com.fendario.android.lib.cityguide.models.MTransitStop;
import com.fendario.android.lib.cityguide.views.POIMapItemView;
import com.fendario.android.lib.cityguide.views.TourMapItemView;
import com.fendario.android.lib.cityguide.views.TransitItemView;
import com.fendario.android.lib.common.services.thrift.gen.SearchEntityType;

import java.util.List;

public class MapItemAdapter extends ListItemAdapter<ISortableModelObject> {

	private ImageManagerHelper mImageLoader;
	/**
	 * Null until setParentActivity is called. It is passed to POI and transit rows on each bind.
	 */
	private Activity mParentActivity;
	/**
	 * Passed to each POI row when it is bound, so a change shows only on rows bound after it.
	 */
	private boolean mShowBookableButton = true;
	/**
	 * Given to each tour row once, when that row is created.
	 */
	private ViewGroup mListView;
	/**
	 * Type values must stay within 0 to TYPE_COUNT - 1, because the list keeps one recycle pool
	 * per value.
	 */
	private static final int TYPE_POI = 0;
	private static final int TYPE_TOUR = 1;
	private static final int TYPE_TRANSIT = 2;

	private static final int TYPE_COUNT = 3;

	public MapItemAdapter(Context context, int textViewResourceId, List<ISortableModelObject> objects,
			ViewGroup listView) {
		super(context, textViewResourceId, objects);
		// One image helper, shared by all tour rows.
		mImageLoader = new ImageManagerHelper();
		mListView = listView;
	}

	@Override
	public int getItemViewType(int position) {
		// 131072 marks a system-defined category, shown like a POI
		if (getItem(position).getSearchEntityType() == SearchEntityType.POI.getValue()
				|| getItem(position).getSearchEntityType() == 131072L)
		{
			return TYPE_POI;
		}
		else if (getItem(position).getSearchEntityType() == SearchEntityType.TRANSIT.getValue()) {
			return TYPE_TRANSIT;
		}

		// Every other entity type, unknown ones included, is shown as a tour row.
		return TYPE_TOUR;
	}

	@Override
	public int getViewTypeCount() {
		// Declaring three types keeps a separate recycle pool for each, so a convertView handed
		// back was built for the same type. The casts in getView rely on this.
		return TYPE_COUNT;
	}

	public Activity getParentActivity() {
		return mParentActivity;
	}

	public void setParentActivity(Activity parentActivity) {
		this.mParentActivity = parentActivity;
	}

	public void showBookableButton(boolean showBookableButton) {
		mShowBookableButton = showBookableButton;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			POIMapItemView poiMapItemView = null;
			POIMapItemView.ViewHolder poiViewHolder = null;

			TourMapItemView tourMapItemView = null;
			TourMapItemView.ViewHolder tourViewHolder = null;

			TransitItemView transitItemView = null;
			TransitItemView.ViewHolder transitViewHolder = null;

			ISortableModelObject sortableModelObject = getItem(position);

			// The same getItemViewType test is used for creating and for reusing views, so the
			// view and holder variables filled here are the ones the binding step reads.
			if (convertView == null) {
				if (getItemViewType(position) == TYPE_POI) {
					poiMapItemView = (POIMapItemView)mLayoutInflater.inflate(R.layout.poi_map_item, null);
					poiViewHolder = poiMapItemView.initView();
					convertView = poiMapItemView;
					convertView.setTag(poiViewHolder);
				}
				else if (getItemViewType(position) == TYPE_TRANSIT) {
					transitItemView = (TransitItemView)mLayoutInflater.inflate(R.layout.transit_map_item, null);
					transitViewHolder = transitItemView.initView();
					convertView = transitItemView;
					convertView.setTag(transitViewHolder);
				}
				else {
					tourMapItemView = (TourMapItemView)mLayoutInflater.inflate(R.layout.tour_map_item, null);
					tourMapItemView.setListView(mListView);
					tourViewHolder = tourMapItemView.initView();
					convertView = tourMapItemView;
					convertView.setTag(tourViewHolder);
				}
			}
			else {
				if (getItemViewType(position) == TYPE_POI) {
					poiMapItemView = (POIMapItemView)convertView;
					poiViewHolder = (POIMapItemView.ViewHolder)convertView.getTag();
				}
				else if (getItemViewType(position) == TYPE_TRANSIT) {
					transitItemView = (TransitItemView)convertView;
					transitViewHolder = (TransitItemView.ViewHolder)convertView.getTag();
				}
				else {
					tourMapItemView = (TourMapItemView)convertView;
					tourViewHolder = (TourMapItemView.ViewHolder)convertView.getTag();
				}
			}

			// Repeats the test in getItemViewType, so a transit stop, for example, reaches the
			// transit branch with transitItemView already set. Any other type is cast to MTour.
			if (sortableModelObject.getSearchEntityType() == SearchEntityType.POI.getValue()
					|| sortableModelObject.getSearchEntityType() == 131072L)
			{
				poiMapItemView.setParentActivity(mParentActivity);
				poiMapItemView.setViewForPOI((MPointOfInterest)sortableModelObject, poiViewHolder, mCurrentLocation,
						mShowBookableButton);
			}
			else if (sortableModelObject.getSearchEntityType() == SearchEntityType.TRANSIT.getValue()) {
				transitItemView.setParentActivity(mParentActivity);
				transitItemView.setViewForTransit((MTransitStop)sortableModelObject, transitViewHolder,
						mCurrentLocation, null, true, 1);
			}
			else {
				tourMapItemView.setView((MTour)sortableModelObject, tourViewHolder, mCurrentLocation, mImageLoader);
			}

		}
		catch (Exception e) {
			// Any exception while binding is printed, and the view is returned as far as it was
			// bound.
			e.printStackTrace();
		}

		return convertView;
	}

	/**
	 * Replaces every item and refreshes the list once all are added.
	 */
	public void update(List<ISortableModelObject> items) {
		clear();

		for (ISortableModelObject item : items) {
			add(item);
		}

		notifyDataSetChanged();
	}
}
