/*
 * Fills each trip-idea row with its title and, when the small overview picture is already stored
 * on the device, its thumbnail, or else a placeholder. It only reads locally and never downloads.
 * One ImageManagerHelper per adapter keeps up to 20 decoded thumbnails in its memory cache, so
 * rows scrolled back into view skip decoding the file again.
 */
package com.fendario.android.lib.cityguide.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.helpers.ImageManagerHelper;
import com.fendario.android.lib.cityguide.models.MTripIdea;

import java.util.List;

/**
 * Trip ideas with their title and the thumbnail of their overview picture, when it is stored on
 * the device.
 */
public class TripIdeaItemAdapter extends ListItemAdapter<MTripIdea> {

	private int mLayoutResourceId;
	private ImageManagerHelper mImageLoader;

	public TripIdeaItemAdapter(Context context, int layoutResourceId, List<MTripIdea> objects) {
		super(context, layoutResourceId, objects);
		mLayoutResourceId = layoutResourceId;
		mImageLoader = new ImageManagerHelper();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(mLayoutResourceId, null);

			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}

		MTripIdea tripIdea = getItem(position);
		holder.title.setText(tripIdea.title);

		// Stays null when the trip idea has no overview picture or no small picture, which leads
		// to the placeholder.
		Bitmap thumbnail = null;
		if (tripIdea.mPictureOverview != null && tripIdea.mPictureOverview.smallPicture != null) {
			// Looks in the memory cache first, then decodes the stored file, and caches a hit.
			thumbnail = mImageLoader.getThumbnailLocallyForListView(tripIdea.mPictureOverview.smallPicture);
		}
		if (thumbnail != null) {
			holder.thumbnail.setImageBitmap(thumbnail);
		}
		else {
			// Set every time, so a recycled row never keeps the previous trip idea's thumbnail.
			holder.thumbnail.setImageResource(R.drawable.tour_stop_placeholder);
		}

		return convertView;
	}

	private static class ViewHolder {
		TextView title;
		ImageView thumbnail;
	}
}
