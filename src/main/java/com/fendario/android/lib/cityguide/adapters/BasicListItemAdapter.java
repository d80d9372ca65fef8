package com.fendario.android.lib.cityguide.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.common.io.BasicListItemIO;

import java.util.List;

/**
 * Rows of BasicListItemIO in the given layout: an image on the left, the title, a text and an
 * image on the right. Parts an item leaves null are hidden.
 */
public class BasicListItemAdapter extends ListItemAdapter<BasicListItemIO> {

	private int mLayoutResourceId;
	private boolean mItemsDisabled;

	public BasicListItemAdapter(Context context, int layoutResourceId, List<BasicListItemIO> objects) {
		this(context, layoutResourceId, objects, false);
	}

	/**
	 * With itemsDisabled the rows only show information and cannot be tapped.
	 */
	public BasicListItemAdapter(Context context, int layoutResourceId, List<BasicListItemIO> objects,
			boolean itemsDisabled) {
		super(context, layoutResourceId, objects);
		mLayoutResourceId = layoutResourceId;
		mItemsDisabled = itemsDisabled;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return !mItemsDisabled;
	}

	@Override
	public boolean isEnabled(int position) {
		return !mItemsDisabled;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(mLayoutResourceId, null);

			holder = new ViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.image);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.textRight = (TextView) convertView.findViewById(R.id.textRight);
			holder.imageRight = (ImageView) convertView.findViewById(R.id.imageRight);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}

		BasicListItemIO item = getItem(position);
		holder.title.setText(item.mTitle);

		holder.image.setImageDrawable(item.mImage);
		holder.image.setVisibility(item.mImage != null ? View.VISIBLE : View.GONE);

		holder.textRight.setText(item.mTextRight);
		holder.textRight.setVisibility(item.mTextRight != null ? View.VISIBLE : View.GONE);

		holder.imageRight.setImageDrawable(item.mImageRight);
		holder.imageRight.setVisibility(item.mImageRight != null ? View.VISIBLE : View.GONE);

		return convertView;
	}

	protected static class ViewHolder {
		ImageView image;
		TextView title;
		TextView textRight;
		ImageView imageRight;
	}
}
