/*
 * Adapts a mixed list of points of interest and tours for a user review list, reporting two view
 * types so recycled rows stay within their own type. Every row inflates the same review layout and
 * keeps its ViewHolder in the view tag, but only POI items are bound to it through
 * UserReviewListItemView.setView. update replaces the whole list and then notifies observers.
 */
package com.fendario.android.lib.cityguide.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.models.ISortableModelObject;
import com.fendario.android.lib.cityguide.models.MPointOfInterest;
import com.fendario.android.lib.cityguide.views.UserReviewListItemView;
import com.fendario.android.lib.common.services.thrift.gen.SearchEntityType;

import java.util.List;

public class UserReviewListItemAdapter extends ListItemAdapter<ISortableModelObject> {

    private static final int TYPE_POI = 0;
    private static final int TYPE_TOUR = 1;
    private static final int TYPE_COUNT = 2;

    public UserReviewListItemAdapter(Context context, int textViewResourceId, List<ISortableModelObject> objects, ViewGroup listView) {
        super(context, textViewResourceId, objects);
    }

    /**
     * Any entity type other than POI counts as a tour, so the result is always 0 or 1.
     */
    @Override
    public int getItemViewType(int position) {
        // Returns different types of item, depending on the item (POI/tour)
        return getItem(position).getSearchEntityType() == SearchEntityType.POI.getValue() ? TYPE_POI : TYPE_TOUR;
    }

    @Override
    public int getViewTypeCount() {
        // Must exceed every value getItemViewType returns, which here are 0 and 1.
        return TYPE_COUNT;
    }

    @Override
    public View getView(int index, View view, ViewGroup viewGroup) {
        // Create and set a new view for the list item.
        UserReviewListItemView userReviewListItemView = null;
        UserReviewListItemView.ViewHolder viewHolder = null;

        // Convert loaded view to UserReviewListItemView view.
        if (view == null) {
            // Both view types inflate review_poi_list_item; initView returns the holder that is
            // stored in the tag for reuse.
            userReviewListItemView = (UserReviewListItemView) mLayoutInflater.inflate(R.layout.review_poi_list_item, null);
            viewHolder = userReviewListItemView.initView();
            view = userReviewListItemView;
            view.setTag(viewHolder);
        } else {
            userReviewListItemView = (UserReviewListItemView) view;
            viewHolder = (UserReviewListItemView.ViewHolder) view.getTag();
        }


        // Binding errors, including a failed cast, are printed and the row is returned as it
        // stands.
        try {
            // Get list item for current elements.
            ISortableModelObject listItem = getItem(index);

            // Set list item to user review list item view.
            if (getItemViewType(index) == TYPE_POI) {
                MPointOfInterest poi = (MPointOfInterest) listItem;
                userReviewListItemView.setView(poi, viewHolder);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        return view;

    }

    public void update(List<ISortableModelObject> thePois) {
        // Clears and refills through the superclass, then notifies once at the end so the list
        // redraws with the new items.
        super.clear();
        for (ISortableModelObject poi : thePois) {
            super.add(poi);
        }
        super.notifyDataSetChanged();
    }

}
