/*
 * Puts a check icon on the chosen row of a BasicListItemAdapter list: selectedItem stores the item
 * and refreshes the list, and getView adds the icon over the base row.
 */
package com.fendario.android.lib.cityguide.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.common.io.BasicListItemIO;

import java.util.List;

/**
 * BasicListItemAdapter for a pick-one list: the row of the item passed to selectedItem shows a
 * check mark on the right.
 */
public class SelectionListItemAdapter extends BasicListItemAdapter {

	private BasicListItemIO mSelectedItem;

	public SelectionListItemAdapter(Context context, int layoutResourceId, List<BasicListItemIO> objects) {
		super(context, layoutResourceId, objects);
	}

	public void selectedItem(BasicListItemIO item) {
		mSelectedItem = item;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// Relies on the base row's tag being a ViewHolder with imageRight.
		ImageView check = ((ViewHolder) view.getTag()).imageRight;
		// The comparison is by identity, so the selected object must be the very instance the list
		// holds, not an equal copy.
		if (getItem(position) == mSelectedItem) {
			check.setImageResource(R.drawable.icon_check);
			check.setVisibility(View.VISIBLE);
		}
		return view;
	}
}
