/*
 * Supplies the image views for a CoverFlow gallery of other city guides, one per
 * OtherCityGuidesListItemIO, each showing that guide's hero image. getView builds or reuses a
 * fixed-width ImageView and passes it to loadImg. loadImg shows a cached bitmap, a file decoded
 * from the image's local path, or the placeholder, and starts a download when the cache misses. A
 * finished download is placed by looking inside the gallery for the view whose tag equals the
 * item's hash code, so the gallery given to the constructor must be the one showing these views.
 */
package com.fendario.android.lib.cityguide.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.helpers.ImageManagerHelper;
import com.fendario.android.lib.cityguide.helpers.LauncherImageManagerHelper;
import com.fendario.android.lib.cityguide.views.CoverFlow;
import com.fendario.android.lib.common.io.OtherCityGuidesListItemIO;
import com.fendario.android.lib.common.utils.DrawUtils;

import java.util.List;

public class CoverFlowGalleryAdapter extends ArrayAdapter<OtherCityGuidesListItemIO> {

	private LayoutInflater mLayoutInflater;
	private LauncherImageManagerHelper mImageLoader;
	private Context mContext;
	/**
	 * Searched in the download callback for the view still tagged with the downloaded item's hash
	 * code.
	 */
	private CoverFlow mCoverFlowGallery;
	private BitmapDrawable mPlaceHolderImage;
	/**
	 * Item width in pixels: 200 dip converted by DrawUtils for this context's resources. Each
	 * item's height fills the gallery.
	 */
	private int mSize = 0;

	public CoverFlowGalleryAdapter(Context context, int textViewResourceId, List<OtherCityGuidesListItemIO> objects,
			CoverFlow coverFlowGallery) {
		super(context, textViewResourceId, objects);

		mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mImageLoader = new LauncherImageManagerHelper(context);
		mCoverFlowGallery = coverFlowGallery;
		mContext = context;
		mPlaceHolderImage = (BitmapDrawable)mContext.getResources().getDrawable(
				R.drawable.android_catalog_hero_placeholder);
		mSize = (int)DrawUtils.getPixelsFromDip(200.0F, mContext.getResources());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			holder.imageView = new ImageView(mContext);
			holder.imageView.setLayoutParams(new Gallery.LayoutParams(mSize, ViewGroup.LayoutParams.FILL_PARENT));
			holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// The placeholder is set when the view is created, and again when a recycled view has
			// no image to show for its new item.
			holder.imageView.setImageBitmap(mPlaceHolderImage.getBitmap());
			holder.imageView.setAdjustViewBounds(true);
			convertView = holder.imageView;
			convertView.setTag(holder);
		}
		else {
			// loadImg may have replaced this view's tag with an Integer hash code, so a reused
			// view is wrapped in a fresh holder instead of having a holder read back from its tag.
			holder = new ViewHolder();
			holder.imageView = (ImageView)convertView;
		}

		OtherCityGuidesListItemIO cityguide = getItem(position);

		try {
			if (cityguide.mHeroImageUrl != null) {
				loadImg(cityguide, holder);
			}
			else {
				holder.imageView.setImageBitmap(mPlaceHolderImage.getBitmap());
			}
		}
		catch (OutOfMemoryError e) {
			// An OutOfMemoryError while loading or decoding is printed, and the view is returned
			// with whatever bitmap it already held.
			e.printStackTrace();
		}

		return convertView;
	}

	private void loadImg(OtherCityGuidesListItemIO cityguide, final ViewHolder holder) {

		Bitmap bitmapCached = mImageLoader.getLocally(cityguide.mHeroImageUrl);
		// The callback finds the view later through this tag. Once the view is rebound to another
		// item, its tag changes, so a late bitmap is not applied to it.
		holder.imageView.setTag(Integer.valueOf(cityguide.hashCode()));

		if (bitmapCached == null) {
			mImageLoader.getRemotely(cityguide.mHeroImageUrl, cityguide.hashCode(), true, true,
					new ImageManagerHelper.IImageDownloader() {

						@Override
						public void onMediaLoaded(Bitmap bitmap, String url, Object tag) {
							if (bitmap != null) {
								try {
									Integer itemHashCode = (Integer)tag;
									// The lookup matches the callback's tag by equal Integer
									// value. A null result means no view in the gallery shows that
									// item now, and the bitmap is dropped.
									ImageView imageViewThumbnail = (ImageView)mCoverFlowGallery
											.findViewWithTag(itemHashCode);
									if (imageViewThumbnail != null) {
										imageViewThumbnail.setImageBitmap(bitmap);
										((BitmapDrawable)imageViewThumbnail.getDrawable()).setAntiAlias(true);
										imageViewThumbnail.setVisibility(View.VISIBLE);
										imageViewThumbnail.invalidate();
									}
								}
								catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					});
		}

		// A cache hit is shown at once, and no download was started for it.
		if (bitmapCached != null) {
			holder.imageView.setImageBitmap(bitmapCached);
		}
		else {
			// While the download is pending, the image is decoded from its local path if a file is
			// already there. decodeFile gives null when it is not, and the placeholder is shown.
			Bitmap thumbnailBitmap = BitmapFactory.decodeFile(mImageLoader.getLocalImagePath(cityguide.mHeroImageUrl));
			if (thumbnailBitmap != null) {
				holder.imageView.setImageBitmap(thumbnailBitmap);
			}
			else {
				holder.imageView.setImageBitmap(mPlaceHolderImage.getBitmap());
			}
		}

	}

	private class ViewHolder {

		ImageView imageView;

	}
}
