/*
 * Lists neighbourhoods by name. The neighbourhood set through selectedNeighborhood is coloured,
 * matched by neighbourhoodId, and a "you are here" label marks any neighbourhood whose polygon
 * contains the inherited current location. Both marks are recomputed on every bind.
 */
package com.fendario.android.lib.cityguide.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.lib.map.osm.GeoPoint;
import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.models.MNeighbourhood;
import com.fendario.android.lib.common.utils.PolygonUtils;

import java.util.List;

public class NeighborhoodListItemAdapter extends ListItemAdapter<MNeighbourhood> {

	/**
	 * Null means no row is highlighted.
	 */
	private MNeighbourhood mSelectedNeighborhood = null;
	private Context mContext;

	public NeighborhoodListItemAdapter(Context context, int textViewResourceId,
			List<MNeighbourhood> objects) {
		super(context, textViewResourceId, objects);
		this.mContext = context;
	}

	public void selectedNeighborhood(MNeighbourhood selecttedNeighborhood) {
		this.mSelectedNeighborhood = selecttedNeighborhood;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.neighborhood_list_item, null);

			holder = new ViewHolder();
			holder.neighborhoodName = (TextView)convertView.findViewById(R.id.neighborhoodName);
			holder.youAreHereText = (TextView)convertView.findViewById(R.id.youAreHereText);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder)convertView.getTag();
		}

		MNeighbourhood neighborhood = getItem(position);
		holder.neighborhoodName.setText(neighborhood.name);
		// Reset to black on every bind, because a recycled row may have been the highlighted one.
		holder.neighborhoodName.setTextColor(Color.BLACK);
		if (mSelectedNeighborhood != null
				&& mSelectedNeighborhood.neighbourhoodId == neighborhood.neighbourhoodId)
		{
			holder.neighborhoodName.setTextColor(mContext.getResources().getColor(R.color.dark_green));
		}

		// Hidden first, so a recycled row shows the label only if this neighbourhood contains the
		// location. Without a location, no row shows it.
		holder.youAreHereText.setVisibility(View.GONE);
		if (mCurrentLocation != null) {
			// Degrees are scaled by one million and cut to ints for the GeoPoint, so a latitude of
			// 1.5 becomes 1500000.
			GeoPoint myLocation = new GeoPoint(((int)(mCurrentLocation.getLatitude() * 1E6)),
					((int)(mCurrentLocation.getLongitude() * 1E6)));

			if (PolygonUtils.isPointInsidePolygon(neighborhood.polygonPoints, myLocation)) {
				holder.youAreHereText.setVisibility(View.VISIBLE);
			}
		}

		return convertView;
	}

	private static class ViewHolder {

		TextView neighborhoodName;
		TextView youAreHereText;
	}
}
