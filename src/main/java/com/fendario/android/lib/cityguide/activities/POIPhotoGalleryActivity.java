package com.fendario.android.lib.cityguide.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.adapters.PhotoGalleryAdapter;
import com.fendario.android.lib.cityguide.constants.AnalyticsConst;
import com.fendario.android.lib.cityguide.helpers.AnalyticsHelper;
import com.fendario.android.lib.cityguide.helpers.POIPhotoHelper;
import com.fendario.android.lib.cityguide.io.POIPhotoContainerIO;
import com.fendario.android.lib.cityguide.models.MMedia;
import com.fendario.android.lib.cityguide.models.MPointOfInterest;
import com.fendario.android.lib.cityguide.views.PhotoGalleryView;
import com.fendario.android.lib.common.utils.DateUtil;
import com.fendario.android.lib.common.utils.NetworkInfoUtils;

import java.util.ArrayList;

/**
 * A POI's photos one at a time: its own pictures first, then the traveller photos paged from the
 * server (or the cached first page when offline), REQUEST_PHOTO_LIMIT per request. "See all"
 * opens POIPhotoGridActivity, which brings this screen back with the photo tapped there.
 */
public class POIPhotoGalleryActivity extends CGActivity {

	public static final String INTENT_POI_ID = POIPhotoGridActivity.INTENT_POI_ID;
	public static final String INTENT_SELECTED_MEDIA_ID = "SELECTED_MEDIA_ID";

	private static final int REQUEST_PHOTO_LIMIT = 20;

	private int mPoiId;
	private POIPhotoContainerIO mPhotosContainer;
	private PhotoGalleryView mGallery;
	private TextView mHeaderTitle;
	private TextView mPhotoCaption;
	private TextView mPhotoDateAndUser;
	private GetPhotos mGetPhotosAsyncTask;
	private int mSwipeCount = 0;

	@Override
	public void onCreate(Bundle savedInstancemState) {
		super.onCreate(savedInstancemState);
		setContentView(R.layout.poi_photo_gallery);
		initHeader();
		initView();
		showPhotos(getIntent());
	}

	/**
	 * The grid reopens this screen with REORDER_TO_FRONT, its photo list and the photo tapped.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		showPhotos(intent);
	}

	@Override
	protected void onDestroy() {
		AnalyticsHelper.trackEvent(this, AnalyticsConst.PHOTO_SWIPE_COUNT, mSwipeCount + "");
		super.onDestroy();
	}

	private void initHeader() {
		mHeaderTitle = (TextView) findViewById(R.id.headerTitle);

		Button closeButton = (Button) findViewById(R.id.headerRightButton);
		closeButton.setText(getString(R.string.close));
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});

		Button gridButton = (Button) findViewById(R.id.leftButton);
		gridButton.setText(getString(R.string.see_all));
		gridButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPhotosContainer != null) {
					Intent intent = new Intent(POIPhotoGalleryActivity.this, POIPhotoGridActivity.class);
					intent.putExtra(POIPhotoGridActivity.INTENT_POI_ID, mPoiId);
					intent.putExtra(POIPhotoGridActivity.INTENT_PHOTOS_CONTAINER, mPhotosContainer);
					intent.putExtra(POIPhotoGridActivity.INTENT_SELECTED_MEDIA_POSITION, mGallery.getSelectedItemPosition());
					startActivity(intent);
				}
			}
		});
	}

	private void initView() {
		mPhotoCaption = (TextView) findViewById(R.id.photoCaption);
		mPhotoDateAndUser = (TextView) findViewById(R.id.photoDateAndUser);
		mGallery = (PhotoGalleryView) findViewById(R.id.gallery);
		mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				mSwipeCount++;
				showCaption(position);
				// Near the end of the loaded photos, the next page is asked for
				int offset = mPhotosContainer.mOffset + mPhotosContainer.mLimit;
				if (position >= mPhotosContainer.mPhotos.size() - 2 && mPhotosContainer.mTotal > mPhotosContainer.mPhotos.size()
						&& offset > 0) {
					loadPhotos(offset);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	private void showPhotos(Intent intent) {
		mPoiId = intent.getIntExtra(INTENT_POI_ID, 0);
		int selectedMediaId = intent.getIntExtra(INTENT_SELECTED_MEDIA_ID, 0);
		POIPhotoContainerIO photosContainer = (POIPhotoContainerIO) intent.getSerializableExtra(POIPhotoGridActivity.INTENT_PHOTOS_CONTAINER);

		if (photosContainer == null) {
			// The POI's own pictures hold the photo tapped on the detail screen
			MPointOfInterest poi = MPointOfInterest.getById(mPoiId);
			if (poi == null) {
				finish();
				return;
			}
			poi.fetchPictures();
			photosContainer = new POIPhotoContainerIO();
			photosContainer.mPhotos = new ArrayList<MMedia>(poi.mPictures);
			photosContainer.mTotal = photosContainer.mPhotos.size();
			setPhotos(photosContainer, selectedMediaId);
			loadPhotos(0);
		} else {
			setPhotos(photosContainer, selectedMediaId);
		}
	}

	private void setPhotos(POIPhotoContainerIO photosContainer, int selectedMediaId) {
		mPhotosContainer = photosContainer;
		mGallery.setAdapter(new PhotoGalleryAdapter(this, R.id.gallery, mPhotosContainer.mPhotos, mGallery));

		int selectedPosition = 0;
		for (int i = 0; i < mPhotosContainer.mPhotos.size(); i++) {
			if (mPhotosContainer.mPhotos.get(i).mediaId == selectedMediaId) {
				selectedPosition = i;
				break;
			}
		}
		mGallery.setSelection(selectedPosition);
		showCaption(selectedPosition);
	}

	private void showCaption(int position) {
		if (position < 0 || position >= mPhotosContainer.mPhotos.size()) {
			mHeaderTitle.setText(getString(R.string.photos));
			mPhotoCaption.setText("");
			mPhotoDateAndUser.setText("");
			return;
		}
		mHeaderTitle.setText((position + 1) + " " + getString(R.string.of) + " " + mPhotosContainer.mTotal);

		MMedia photo = mPhotosContainer.mPhotos.get(position);
		mPhotoCaption.setText(photo.title != null ? photo.title : "");
		String dateAndUser = DateUtil.formatDate(photo.publishedDate, "yyyy-MM-dd HH:mm:ss", "MMM dd, yyyy");
		if (photo.mTAUser != null && photo.mTAUser.username != null) {
			dateAndUser = getString(R.string.by) + " " + photo.mTAUser.username + "  " + dateAndUser;
		}
		mPhotoDateAndUser.setText(dateAndUser);
	}

	private MMedia getSelectedPhoto() {
		int position = mGallery.getSelectedItemPosition();
		if (position >= 0 && position < mPhotosContainer.mPhotos.size()) {
			return mPhotosContainer.mPhotos.get(position);
		}
		return null;
	}

	/**
	 * Starts loading the page at offset unless a load is already running.
	 */
	private void loadPhotos(int offset) {
		if (mGetPhotosAsyncTask != null && mGetPhotosAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
			return;
		}
		mGetPhotosAsyncTask = new GetPhotos();
		mGetPhotosAsyncTask.execute(offset);
	}

	/**
	 * Loads a page of server photos. Params[0]: offset. The first page is cached, and read from
	 * the cache when offline.
	 */
	private class GetPhotos extends AsyncTask<Integer, Void, POIPhotoContainerIO> {

		private int mOffset;
		private boolean mOnline;

		@Override
		protected POIPhotoContainerIO doInBackground(Integer... params) {
			mOffset = params[0];
			POIPhotoHelper poiPhotoHelper = new POIPhotoHelper();
			POIPhotoContainerIO photosContainer = null;

			mOnline = NetworkInfoUtils.isNetworkConnectivityAvailable(getApplicationContext());
			if (mOnline) {
				photosContainer = poiPhotoHelper.getPhotos(mPoiId, mOffset, REQUEST_PHOTO_LIMIT);
				// A failed call comes back without photos
				if (photosContainer.mPhotos == null || photosContainer.mPhotos.size() == 0) {
					photosContainer = null;
				} else if (mOffset == 0) {
					poiPhotoHelper.cachePhotosResponse(photosContainer, mPoiId);
				}
			}
			if (photosContainer == null && mOffset == 0) {
				photosContainer = poiPhotoHelper.getPhotosResponseFromCache(mPoiId);
			}
			return photosContainer;
		}

		@Override
		protected void onPostExecute(POIPhotoContainerIO result) {
			super.onPostExecute(result);
			try {
				if (result == null || result.mPhotos == null) {
					if (!mOnline && mOffset == 0) {
						Toast.makeText(POIPhotoGalleryActivity.this, getString(R.string.photo_gallery_offline_msg), Toast.LENGTH_LONG).show();
					}
					return;
				}
				MMedia selectedPhoto = getSelectedPhoto();
				ArrayList<MMedia> photos = new ArrayList<MMedia>(mPhotosContainer.mPhotos);
				photos.addAll(result.mPhotos);
				POIPhotoHelper.removeDuplicatedPhotos(photos);

				if (mOffset == 0) {
					// The POI's own pictures that the server list lacks count on top of its total
					result.mTotal += photos.size() - result.mPhotos.size();
				} else {
					result.mTotal = mPhotosContainer.mTotal;
					result.mOffset = mOffset;
					result.mLimit = REQUEST_PHOTO_LIMIT;
				}
				result.mPhotos = photos;
				setPhotos(result, selectedPhoto != null ? selectedPhoto.mediaId : 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
