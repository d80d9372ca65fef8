/*
 * Lists map overlay layers with a checkbox each and keeps every checkbox in step with the bits of
 * the shared search filter's entity type. When a row is bound, it is checked if every bit of the
 * item's mId is set in the filter. Tapping the checkbox or anywhere on the row flips it, and
 * setCheckBoxState sets or clears those bits. The filter is the SearchFilterIO that
 * SearchContextHelper held when this adapter was built, so any other reader of that object sees
 * the changes.
 */
package com.fendario.android.lib.cityguide.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.helpers.SearchContextHelper;
import com.fendario.android.lib.cityguide.io.SearchFilterIO;
import com.fendario.android.lib.common.io.MapOverlayListItemIO;

import java.util.List;

public class MapOverlayListItemAdapter extends ListItemAdapter<MapOverlayListItemIO> {

	private SearchFilterIO mSearchFilter;

	public MapOverlayListItemAdapter(Context context, int textViewResourceId,
			List<MapOverlayListItemIO> objects) {
		super(context, textViewResourceId, objects);
		// Captured once, so the adapter keeps using this object afterwards.
		mSearchFilter = SearchContextHelper.getInstance().mSearchFilter;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		final MapOverlayListItemIO item = getItem(position);

		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.overlay_list_item, null);

			holder = new ViewHolder();
			holder.name = (TextView)convertView.findViewById(R.id.title);
			holder.image = (ImageView)convertView.findViewById(R.id.image);
			holder.checkBoxButton = (CheckBox)convertView.findViewById(R.id.checkBoxButton);
			holder.mainLayout = (LinearLayout)convertView.findViewById(R.id.mainLayout);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder)convertView.getTag();
		}

		// States are matched in order, so the empty set added last acts as the default. Pressed
		// and focused both use the item's pressed drawable.
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] { android.R.attr.state_pressed }, getContext().getResources().getDrawable(
				item.mStatePressed));
		states.addState(new int[] { android.R.attr.state_focused }, getContext().getResources().getDrawable(
				item.mStatePressed));
		states.addState(new int[] {}, getContext().getResources().getDrawable(item.mStateDefault));
		holder.mainLayout.setBackgroundDrawable(states);

		// Listeners are set again on each bind so they capture the item now shown by this recycled
		// row.
		holder.mainLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A tap on the row does not reach the checkbox's own listener, and setChecked does
				// not fire a click, so the row flips the box here and updates the filter itself.
				CheckBox checkBox = (CheckBox)v.findViewById(R.id.checkBoxButton);

				if (checkBox.isChecked()) {
					checkBox.setChecked(false);
				}
				else {
					checkBox.setChecked(true);
				}

				setCheckBoxState(checkBox, item);
			}
		});

		holder.name.setText(item.mTitle);
		holder.name.setTextColor(Color.BLACK);
		holder.image.setImageDrawable(item.mImage);
		// Unchecked first so a recycled row does not keep the previous item's state.
		holder.checkBoxButton.setChecked(false);
		holder.checkBoxButton.setEnabled(true);

		// For mId 0b0110, a filter of 0b0111 checks the box. A filter of 0b0101 has only one of
		// those bits set, so the box stays unchecked.
		if ((mSearchFilter.getSearchEntityType() & item.mId) == item.mId) {
			holder.checkBoxButton.setChecked(true);
		}

		// A CheckBox toggles itself before this listener runs, so isChecked already holds the new
		// state.
		holder.checkBoxButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CheckBox checkBoxButton = (CheckBox)v;

				setCheckBoxState(checkBoxButton, item);
			}
		});

		return convertView;
	}

	/**
	 * For example, a filter of 0b0101 with mId 0b0010 checked becomes 0b0111. Unchecking mId
	 * 0b0100 then gives 0b0011.
	 */
	private void setCheckBoxState(CheckBox checkBox, MapOverlayListItemIO item) {
		if (checkBox.isChecked()) {
			mSearchFilter.setSearchEntityType(mSearchFilter.getSearchEntityType() | item.mId);
		}
		else {
			mSearchFilter.setSearchEntityType(mSearchFilter.getSearchEntityType() & ~item.mId);
		}
	}

	protected static class ViewHolder {

		TextView name;
		ImageView image;
		LinearLayout mainLayout;
		CheckBox checkBoxButton;

	}
}
