/*
 * Shows a grid of thumbnails for one POI from a photo container passed in the intent, and pages in
 * more photos from the server as the user scrolls. The scroll listener works out the next offset
 * from the container's mOffset plus mLimit and starts a GetMorePhotos task unless one is already
 * running. That task fetches up to 20 photos on a background thread, appends them to the same list
 * the adapter shows, copies the new offset and limit, and refreshes the grid. The footer is
 * visible while a page loads. Tapping a thumbnail hands the whole container to the gallery screen
 * and closes this one.
 */
package com.fendario.android.lib.cityguide.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.adapters.POIPhotoGridAdapter;
import com.fendario.android.lib.cityguide.helpers.AnalyticsHelper;
import com.fendario.android.lib.cityguide.helpers.POIPhotoHelper;
import com.fendario.android.lib.cityguide.io.POIPhotoContainerIO;
import com.fendario.android.lib.cityguide.models.MMedia;
import com.fendario.android.lib.common.utils.DrawUtils;
import com.fendario.android.lib.common.utils.NetworkInfoUtils;

import java.io.Serializable;

public class POIPhotoGridActivity extends CGActivity {
   /**
    * onCreate closes the screen when this is missing or 0.
    */
   public static final String INTENT_POI_ID = "POI_ID";   // POI Id
   public static final String INTENT_PHOTOS_CONTAINER = "INTENT_PHOTOS_CONTAINER";  // POIPhotoContainer Object

   public static final String INTENT_SELECTED_MEDIA_POSITION = "SELECTED_MEDIA_POSITION";  // Selected photo position in the array

   /**
    * Page size for each request; onScroll also uses it to widen the "near the end" window.
    */
   private static final int REQUEST_PHOTO_LIMIT = 20;

   /**
    * Its mPhotos list is the list handed to the adapter, so photos appended in onPostExecute
    * appear after notifyDataSetChanged.
    */
   private POIPhotoContainerIO mPhotosContainer = new POIPhotoContainerIO();
   private POIPhotoGridAdapter mPictureGridAdapter;
   /**
    * Edge length of one grid cell in pixels, used to estimate how many cells fit on screen.
    */
   private int mItemSize;
   private int mPoiId;
   private ViewGroup mFooter;
   /**
    * The most recently started load, kept so needToLoadMorePhoto can skip while it is still
    * running.
    */
   private GetMorePhotos mGetMorePhotosAsyncTask;

   @Override
   public void onCreate(Bundle savedInstancemState) {
      super.onCreate(savedInstancemState);
      setContentView(R.layout.photo_grid);

      // Get POI Id
      mPoiId = getIntent().getIntExtra(INTENT_POI_ID, 0);

      // Get Photos Container
      Serializable photosSerialized = getIntent().getSerializableExtra(INTENT_PHOTOS_CONTAINER);
      // Both extras are required; 0 is the default for a missing id, so it counts as absent.
      if (photosSerialized == null || mPoiId == 0) {
         this.finish();
      } else {
         // initialize the container
         mPhotosContainer = (POIPhotoContainerIO) photosSerialized;
         // Runs only with valid input; otherwise the adapter stays null, which is why onStart and
         // onStop check for null.
         initHeader();
         initView();
      }
   }

   @Override
   protected void onStart() {
      super.onStart();
      if (mPictureGridAdapter != null) {
         mPictureGridAdapter.startThreads();
      }
   }

   @Override
   protected void onStop() {
      super.onStop();
      if (mPictureGridAdapter != null) {
         mPictureGridAdapter.stopThreads();
      }
   }

   private void initHeader() {

      // Photo Count
      TextView headerTitle = (TextView) findViewById(R.id.headerTitle);
      // Shows the server's total count, not the number of photos loaded so far.
      headerTitle.setText(mPhotosContainer.mTotal + " " + getString(R.string.photos));

      // Done Button
      Button headerRightButton = (Button) findViewById(R.id.headerRightButton);
      headerRightButton.setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v) {
            POIPhotoGridActivity.this.setResult(RESULT_OK);
            POIPhotoGridActivity.this.finish();
         }
      });
      headerRightButton.setText(getString(R.string.done));
   }

   private void initView() {

      // 98dp converted to pixels for the current screen density.
      mItemSize = (int) DrawUtils.getPixelsFromDip(98, getResources());
      mFooter = (ViewGroup) findViewById(R.id.footer);
      GridView gridview = (GridView) findViewById(R.id.gridview);
      gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // The grid position indexes straight into the shared list the adapter displays.
            MMedia photo = mPhotosContainer.mPhotos.get(position);
            Intent intent = new Intent(POIPhotoGridActivity.this, POIPhotoGalleryActivity.class);
            // Brings an existing gallery instance to the front instead of stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("SELECTED_MEDIA_ID", photo.mediaId);
            intent.putExtra(INTENT_POI_ID, mPoiId);
            // Passes the whole container, including pages appended while scrolling here.
            intent.putExtra(INTENT_PHOTOS_CONTAINER, mPhotosContainer);
            POIPhotoGridActivity.this.startActivity(intent);
            POIPhotoGridActivity.this.setResult(RESULT_OK);
            POIPhotoGridActivity.this.finish();

            //tracking
            AnalyticsHelper.trackEvent(POIPhotoGridActivity.this, "ClickedOnThumbNail", "");
         }
      });

      gridview.setOnScrollListener(new MyScrollListener());
      mPictureGridAdapter = new POIPhotoGridAdapter(this, gridview, mPhotosContainer.mPhotos);
      gridview.setAdapter(mPictureGridAdapter);

      // A missing extra gives 0 and a negative value is clamped to 0, so the grid starts at the
      // first photo.
      int selectedPosition = getIntent().getIntExtra(INTENT_SELECTED_MEDIA_POSITION, 0);
      if (selectedPosition < 0) {
         selectedPosition = 0;
      }
      gridview.setSelection(selectedPosition);
   }

   private void showFooter(boolean show) {
      if (show) {
         mFooter.setVisibility(View.VISIBLE);
      } else {
         // GONE rather than INVISIBLE, so the hidden footer takes no space.
         mFooter.setVisibility(View.GONE);
      }
   }

   /**
    * Loads more photos asynchronously. Params[0]: offset
    */
   private class GetMorePhotos extends AsyncTask<Integer, Void, POIPhotoContainerIO> {

      /**
       * Runs on the UI thread before the background work and shows the footer as a loading
       * indicator.
       */
      @Override
      protected void onPreExecute() {
         super.onPreExecute();
         showFooter(true);
      }

      @Override
      protected POIPhotoContainerIO doInBackground(Integer... params) {

         // Get offset from params
         int offset = 0;
         // A missing or null offset falls back to 0.
         if (params.length > 0 && params[0] != null) {
            offset = params[0];
         }

         POIPhotoHelper poiPhotoHelper = new POIPhotoHelper();
         POIPhotoContainerIO photosContainer = null;
         // Without a connection the task returns null and onPostExecute only hides the footer.
         if (NetworkInfoUtils.isNetworkConnectivityAvailable(getApplicationContext())) {
            photosContainer = poiPhotoHelper.getPhotos(mPoiId, offset, REQUEST_PHOTO_LIMIT);
            // Stamps the request's offset and limit on the result so onPostExecute can copy them;
            // with offset 40 and limit 20 the next request starts at 60.
            photosContainer.mOffset = offset;
            photosContainer.mLimit = REQUEST_PHOTO_LIMIT;
         }

         return photosContainer;
      }

      @Override
      protected void onPostExecute(POIPhotoContainerIO result) {
         super.onPostExecute(result);
         showFooter(false);
         if (result != null) {
            try {
               // Add the newly loaded photos to the list
               if (result.mPhotos.size() != 0) {
                  mPhotosContainer.mPhotos.addAll(result.mPhotos);

                  // Set offset and limit
                  mPhotosContainer.mOffset = result.mOffset;
                  mPhotosContainer.mLimit = result.mLimit;
                  if (mPictureGridAdapter != null) {
                     mPictureGridAdapter.notifyDataSetChanged();
                  }
                  showFooter(false);
               }
            } catch (Exception e) {
               e.printStackTrace();
            }
         }

      }
   }

   /**
    * Decides on every scroll callback whether another page is needed.
    */
   private class MyScrollListener implements AbsListView.OnScrollListener {
      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
      }

      @Override
      public void onScroll(AbsListView view, int firstVisibleItemPos, int visibleItemCount,
                           int totalItemCount) {
         // Get some screen info
         int height = view.getHeight();
         int width = view.getWidth();

         // Cells that fit in rows times columns; for example a 1080 by 1500 pixel grid with 294
         // pixel cells gives 3 times 5, so 15.
         int totalItemsThatWillFitView = (width / mItemSize) * (height / mItemSize);

         // Don't do any loading if there's no items in the grid
         if (totalItemCount != 0) {
            // What would the next offset be
            int offset = mPhotosContainer.mOffset + mPhotosContainer.mLimit;

            // Load more while the grid is not yet filled and more photos are available
            if (totalItemsThatWillFitView > visibleItemCount
                  && mPhotosContainer.mTotal > totalItemCount) {
               // Taken while the screen is not yet filled and the server reports more photos than
               // are loaded.
               needToLoadMorePhoto(offset);

               // The visible items are within one request of the next offset
            } else if (firstVisibleItemPos + visibleItemCount + REQUEST_PHOTO_LIMIT >= offset &&
                  // This is to make sure it's at the bottom of the list
                  firstVisibleItemPos + visibleItemCount >= totalItemCount &&
                  // Make sure that there's photos to be downloaded
                  mPhotosContainer.mTotal > totalItemCount) {
               // Example: 40 loaded, next offset 40, first visible 28, 12 visible: 28 + 12 + 20 =
               // 60 is at least 40, 40 reaches the end of the list, and a total of 55 is above 40,
               // so offset 40 is requested.
               needToLoadMorePhoto(offset);
            }
         }
      }

      /**
       * Starts loading more photos unless a load is already running.
       *
       * @param offset offset of the first photo to load
       */
      private void needToLoadMorePhoto(int offset) {
         // Only a RUNNING task blocks; a finished task lets a new one start, so at most one load
         // runs at a time.
         if (mGetMorePhotosAsyncTask != null) {
            AsyncTask.Status status = mGetMorePhotosAsyncTask.getStatus();
            if (status == AsyncTask.Status.RUNNING) {
               return;
            }
         }
         // Call load more photos if there is a network connection
         if (NetworkInfoUtils.isNetworkConnectivityAvailable(getApplicationContext())) {
            mGetMorePhotosAsyncTask = new GetMorePhotos();
            mGetMorePhotosAsyncTask.execute(offset);
         }
      }
   }
}
