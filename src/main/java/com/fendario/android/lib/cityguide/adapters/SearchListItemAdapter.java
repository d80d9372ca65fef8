/*
 * Shows a mixed list of search results, choosing one of three row views for each item from its
 * search entity type. POI rows are also used for type 131072, transit stops get their own row, and
 * every other type gets a tour row. getItemViewType and getView apply the same test, so the list
 * hands back a recycled convertView of the class that getView casts it to. The parent activity and
 * the bookable-button flag are stored here and passed into POI and transit rows each time a row is
 * filled. update replaces the whole content and notifies the list.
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
import com.fendario.android.lib.cityguide.views.POIListItemView;
import com.fendario.android.lib.cityguide.views.TourListItemView;
import com.fendario.android.lib.cityguide.views.TransitItemView;
import com.fendario.android.lib.common.services.thrift.gen.SearchEntityType;

import java.util.List;

/**
 * SearchListItemAdapter.
 *
 * Extends the ListItemAdapter class.
 */
public class SearchListItemAdapter extends ListItemAdapter<ISortableModelObject> {

	private static final int TYPE_POI     = 0;
    private static final int TYPE_TOUR    = 1;
    private static final int TYPE_TRANSIT = 2;
	/**
	 * 2 + 1 = 3. Android requires getItemViewType to return values from 0 to getViewTypeCount() -
	 * 1, so any new type must stay below this count.
	 */
	private static final int TYPE_COUNT   = TYPE_TRANSIT + 1;

	/**
	 * Defaults to true, so POI rows show the bookable button unless showBookableButton(false) is
	 * called.
	 */
	private boolean mShowBookableButton = true;
    private ViewGroup mListView;
    private ImageManagerHelper mImageLoader;
    /**
     * Null until setParentActivity is called; it is passed to POI and transit rows as it stands.
     */
    private Activity mParentActivity;

    /**
     * Constructor for the SearchListItemAdapter class.
     * <p>
     * Assign each attribute of the class.
     * <p>
     */
	public SearchListItemAdapter(Context context, int textViewResourceId, List<ISortableModelObject> objects, ViewGroup listView) {
		super(context, textViewResourceId, objects);

        mImageLoader = new ImageManagerHelper();
        mListView = listView;
	}

    /**
     * Returns the view type.
     *
     * @param position Position of the item in the list.
     */
	@Override
    public int getItemViewType(int position) {

        // POI, and entity type 131072 which is shown the same way.
        if (this.getItem(position).getSearchEntityType() ==	SearchEntityType.POI.getValue()
                || this.getItem(position).getSearchEntityType() == 131072L) {
            return TYPE_POI;
        }

        // Transit
        if (this.getItem(position).getSearchEntityType() ==	SearchEntityType.TRANSIT.getValue()) {
            // Any type other than POI, 131072 or transit ends up as TYPE_TOUR, and getView casts
            // such items to MTour.
            return TYPE_TRANSIT;
        }

        // TOUR.
        return TYPE_TOUR;
    }

	/**
     * Returns the number of available view types.
     */
	@Override
    public int getViewTypeCount() {
        return TYPE_COUNT;
    }

	/**
	 * Returns the parent activity of the class.
	 */
	public Activity getParentActivity() {
		return mParentActivity;
	}

	/**
	 * Sets the parent activity of the class.
	 *
	 * @param activity Activity to be the parent.
	 */
	public void setParentActivity(Activity activity)  {
		mParentActivity = activity;
	}

    /**
     * Set the visibility of the POIListItemView bookable button.
     */
    public void showBookableButton(boolean visibility) {
        mShowBookableButton = visibility;
    }

    /**
     * Populates and returns POIListItemView, TransitItemView or TourListItemView object according to view type.
     */
    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
        POIListItemView poiItemView = null;
        POIListItemView.ViewHolder poiItemViewHolder = null;
        TourListItemView tourItemView = null;
        TourListItemView.ViewHolder tourItemViewHolder = null;
        TransitItemView transitItemView = null;
        TransitItemView.ViewHolder transitItemHolder = null;

		// A new row view is inflated for the item's type, and its ViewHolder is stored in the tag
		// for later reuse.
		if (convertView == null) {
            if (getItemViewType(position) == TYPE_POI) {
                poiItemView = (POIListItemView) mLayoutInflater.inflate(R.layout.poi_list_item, null);
                poiItemViewHolder = poiItemView.initView();
                convertView = poiItemView;
                convertView.setTag(poiItemViewHolder);
            } else if (getItemViewType(position) == TYPE_TRANSIT) {
                transitItemView = (TransitItemView) mLayoutInflater.inflate(R.layout.transit_list_item, null);
                transitItemHolder = transitItemView.initView();
                convertView = transitItemView;
                convertView.setTag(transitItemHolder);
            } else {
                tourItemView = (TourListItemView) mLayoutInflater.inflate(R.layout.tour_list_item, null);
                tourItemView.setListView(mListView);
                tourItemViewHolder = tourItemView.initView();
                convertView = tourItemView;
                convertView.setTag(tourItemViewHolder);
            }
        }
        else {
            // These casts rely on the list passing only views inflated for the same view type.
            if (getItemViewType(position) == TYPE_POI) {
                poiItemView = (POIListItemView) convertView;
                poiItemViewHolder = (POIListItemView.ViewHolder) convertView.getTag();
            } else if (getItemViewType(position) == TYPE_TRANSIT) {
                transitItemView = (TransitItemView) convertView;
                transitItemHolder = (TransitItemView.ViewHolder) convertView.getTag();
            } else {
                tourItemView = (TourListItemView) convertView;
                tourItemViewHolder = (TourListItemView.ViewHolder) convertView.getTag();
            }
        }

        // Failures in the casts or in filling a row are caught, so the row is returned with
        // whatever it showed before.
        try {
            ISortableModelObject searchObject = getItem(position);

            // POIs and entity type 131072 share the POIListItemView representation.
            if (searchObject.getSearchEntityType() == SearchEntityType.POI.getValue()
                || getItem(position).getSearchEntityType() == 131072L) {
                poiItemView.setParentActivity(mParentActivity);
                poiItemView.setViewForPOI((MPointOfInterest) searchObject, poiItemViewHolder,
                        mCurrentLocation, mShowBookableButton);
            } else if (searchObject.getSearchEntityType() == SearchEntityType.TRANSIT.getValue()) {
                transitItemView.setParentActivity(mParentActivity);
                // The list's current child count is passed on each call, so it reflects the rows
                // on screen at that moment.
                transitItemView.setViewForTransit((MTransitStop) searchObject, transitItemHolder, mCurrentLocation, null, true, mListView.getChildCount());
            } else {
                // The shared ImageManagerHelper is handed to tour rows for loading their images.
                tourItemView.setView((MTour)
                        searchObject,	tourItemViewHolder, mCurrentLocation, mImageLoader);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

		return convertView;
	}

    /**
	 * Update the current list of objects to be displayed by the SearchListView.
	 *
	 * @param objects Objects to be shown by the list.
	 */
	public void update(List<ISortableModelObject> objects) {
		// The adapter is cleared before the loop, so a null list throws after clearing and leaves
		// the adapter empty.
		this.clear();

		for(ISortableModelObject object: objects) {
			this.add(object);
		}

		this.notifyDataSetChanged();
	}
	
}
