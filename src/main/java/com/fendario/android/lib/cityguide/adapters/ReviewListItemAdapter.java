/*
 * Shows each MReview in a ReviewListItemView, inflating one from the given layout only when no
 * recycled row is passed in. The holder returned by initView is kept as the row's tag, so a
 * recycled row skips that setup and is only refilled by setViewForReviewItem.
 */
package com.fendario.android.lib.cityguide.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.fendario.android.lib.cityguide.models.MReview;
import com.fendario.android.lib.cityguide.views.ReviewListItemView;

import java.util.List;

/**
 * Published reviews of a place, each in a ReviewListItemView inflated from the given layout.
 */
public class ReviewListItemAdapter extends ListItemAdapter<MReview> {

	private int mLayoutResourceId;
	private Activity mParentActivity;

	public ReviewListItemAdapter(Context context, int layoutResourceId, List<MReview> objects) {
		super(context, layoutResourceId, objects);
		mLayoutResourceId = layoutResourceId;
	}

	/**
	 * Only rows inflated after this call receive the activity; recycled rows keep the one they
	 * were given.
	 */
	public void setParentActivity(Activity parentActivity) {
		mParentActivity = parentActivity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ReviewListItemView reviewView;
		ReviewListItemView.ViewHolder viewHolder;
		if (convertView == null) {
			// The layout's root must be a ReviewListItemView, or this cast fails.
			reviewView = (ReviewListItemView) mLayoutInflater.inflate(mLayoutResourceId, null);
			reviewView.setParentActivity(mParentActivity);
			viewHolder = reviewView.initView();
			reviewView.setTag(viewHolder);
		}
		else {
			reviewView = (ReviewListItemView) convertView;
			viewHolder = (ReviewListItemView.ViewHolder) convertView.getTag();
		}

		reviewView.setViewForReviewItem(getItem(position), viewHolder);
		return reviewView;
	}
}
