package com.fendario.android.lib.cityguide.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.helpers.ImageManagerHelper;
import com.fendario.android.lib.cityguide.helpers.LauncherImageManagerHelper;
import com.fendario.android.lib.common.io.OtherCityGuidesListItemIO;

import java.util.List;

/**
 * Rows of the other city guides: the city's icon, its name ("You are here" under the city the user
 * is in) and, on the right, an open button for the installed guides or a download button for the
 * others. Icons not yet cached are downloaded
 * and put in the row that still shows that guide.
 */
public class OtherCityGuidesListItemAdapter extends ListItemAdapter<OtherCityGuidesListItemIO> {

	private int mLayoutResourceId;
	private ListView mListView;
	private boolean mIsInstalled;
	private LauncherImageManagerHelper mImageLoader;

	public OtherCityGuidesListItemAdapter(Context context, int layoutResourceId,
			List<OtherCityGuidesListItemIO> objects, ListView listView, boolean isInstalled) {
		super(context, layoutResourceId, objects);
		mLayoutResourceId = layoutResourceId;
		mListView = listView;
		mIsInstalled = isInstalled;
		mImageLoader = new LauncherImageManagerHelper(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(mLayoutResourceId, null);

			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.iconCityList);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.here = convertView.findViewById(R.id.subTitle);
			holder.action = (ImageView) convertView.findViewById(R.id.imageRight);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}

		OtherCityGuidesListItemIO cityGuide = getItem(position);
		holder.title.setText(cityGuide.mTitle);
		holder.here.setVisibility(cityGuide.mIsUserInThisCity ? View.VISIBLE : View.GONE);
		holder.action.setImageResource(mIsInstalled ? R.drawable.catalog_button_open_selector
				: R.drawable.catalog_button_download_selector);

		// The icon is tagged with its URL so the download callback finds the row still showing it.
		holder.icon.setTag(cityGuide.mImageLeftUrl);
		holder.icon.setImageResource(R.drawable.launcher_city_icon_place_holder);
		if (cityGuide.mImageLeftUrl != null) {
			Bitmap bitmap = mImageLoader.getLocally(cityGuide.mImageLeftUrl);
			if (bitmap != null) {
				holder.icon.setImageBitmap(bitmap);
			}
			else {
				mImageLoader.getRemotely(cityGuide.mImageLeftUrl, cityGuide.mImageLeftUrl, true, true,
						new ImageManagerHelper.IImageDownloader() {
							@Override
							public void onMediaLoaded(Bitmap bitmap, String url, Object tag) {
								ImageView icon = (ImageView) mListView.findViewWithTag(tag);
								if (bitmap != null && icon != null) {
									icon.setImageBitmap(bitmap);
								}
							}
						});
			}
		}

		return convertView;
	}

	private static class ViewHolder {
		ImageView icon;
		TextView title;
		View here;
		ImageView action;
	}
}
