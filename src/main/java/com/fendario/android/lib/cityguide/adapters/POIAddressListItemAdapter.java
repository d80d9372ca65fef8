package com.fendario.android.lib.cityguide.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.helpers.DrawableHelper;
import com.fendario.android.lib.cityguide.models.MPointOfInterest;

import java.util.List;

/**
 * Places with their type icon, name and address. An optional header view takes the first
 * position and an optional footer view the last; getItem gives null for both. With a search field,
 * the footer shows only while the field holds text, and its customPOIText shows that text.
 */
public class POIAddressListItemAdapter extends ListItemAdapter<MPointOfInterest> {

	private EditText mEditText;
	private ListView mListView;
	private View mHeaderView;
	private View mFooterView;
	private int mItemsBackgroundResourceId;
	private boolean mShowDebugRow;
	private boolean mFooterShown;

	public POIAddressListItemAdapter(Context context, int textViewResourceId, List<MPointOfInterest> objects) {
		super(context, textViewResourceId, objects);
	}

	public POIAddressListItemAdapter(Context context, int textViewResourceId, List<MPointOfInterest> objects,
			EditText editText) {
		super(context, textViewResourceId, objects);
		mEditText = editText;
	}

	public void setListView(ListView listView) {
		mListView = listView;
	}

	/** Passing null removes the header. */
	public void setHeaderView(View headerView) {
		mHeaderView = headerView;
		notifyDataSetChanged();
	}

	public void setFooterView(View footerView) {
		mFooterView = footerView;
		notifyDataSetChanged();
	}

	public void setItemsBackgroundResourceId(int resourceId) {
		mItemsBackgroundResourceId = resourceId;
	}

	/** Shows a line of debug data (ids and coordinates) under each place. */
	public void showDebugRow(boolean show) {
		mShowDebugRow = show;
	}

	/**
	 * Replaces the places and scrolls the list back to the top.
	 */
	public void update(List<MPointOfInterest> pois) {
		setNotifyOnChange(false);
		clear();
		for (MPointOfInterest poi : pois) {
			add(poi);
		}
		notifyDataSetChanged();
		if (mListView != null) {
			mListView.setSelection(0);
		}
	}

	private boolean hasHeader() {
		return mHeaderView != null;
	}

	private boolean hasFooter() {
		return mFooterShown;
	}

	/**
	 * Whether the footer shows is decided here, so the count changes only with a notification.
	 */
	@Override
	public void notifyDataSetChanged() {
		mFooterShown = mFooterView != null
				&& (mEditText == null || mEditText.getText().toString().trim().length() > 0);
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return super.getCount() + (hasHeader() ? 1 : 0) + (hasFooter() ? 1 : 0);
	}

	@Override
	public MPointOfInterest getItem(int position) {
		int index = position - (hasHeader() ? 1 : 0);
		if (index < 0 || index >= super.getCount()) {
			return null;
		}
		return super.getItem(index);
	}

	@Override
	public int getItemViewType(int position) {
		// The header and footer are single views, never recycled as place rows.
		return getItem(position) == null ? AdapterView.ITEM_VIEW_TYPE_IGNORE : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MPointOfInterest poi = getItem(position);
		if (poi == null) {
			if (hasHeader() && position == 0) {
				return mHeaderView;
			}
			if (mEditText != null) {
				TextView customPOIText = (TextView) mFooterView.findViewById(R.id.customPOIText);
				if (customPOIText != null) {
					customPOIText.setText(mEditText.getText().toString().trim());
				}
			}
			return mFooterView;
		}

		ViewHolder holder;
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.poi_address_list_item, null);

			holder = new ViewHolder();
			holder.typeIcon = (ImageView) convertView.findViewById(R.id.typeIcon);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.address = (TextView) convertView.findViewById(R.id.address);
			holder.debugRow = (TextView) convertView.findViewById(R.id.debugRow);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (mItemsBackgroundResourceId != 0) {
			convertView.setBackgroundResource(mItemsBackgroundResourceId);
		}

		holder.typeIcon.setImageResource(DrawableHelper.getDrawableIdForPOIType(poi));
		holder.name.setText(poi.name);

		if (poi.mLocationDetail != null && poi.mLocationDetail.address != null) {
			holder.address.setText(poi.mLocationDetail.address);
			holder.address.setVisibility(View.VISIBLE);
		}
		else {
			holder.address.setVisibility(View.GONE);
		}

		if (mShowDebugRow) {
			holder.debugRow.setText("id " + poi.pointOfInterestServerId + ", type " + poi.pointOfInterestType
					+ ", " + poi.latitude + ", " + poi.longitude);
			holder.debugRow.setVisibility(View.VISIBLE);
		}
		else {
			holder.debugRow.setVisibility(View.GONE);
		}

		return convertView;
	}

	private static class ViewHolder {
		ImageView typeIcon;
		TextView name;
		TextView address;
		TextView debugRow;
	}
}
