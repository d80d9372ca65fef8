/*
 * Shows a grid of thumbnails for pictures given as ordered media ids in the intent, and closes at
 * once when none are found. Tapping a thumbnail opens PhotoGalleryActivity with the same ordered
 * id list and the tapped id. The adapter's threads run only between onStart and onStop.
 */
package com.fendario.android.lib.cityguide.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.adapters.PhotoGridAdapter;
import com.fendario.android.lib.cityguide.helpers.AnalyticsHelper;
import com.fendario.android.lib.cityguide.models.MMedia;
import com.fendario.android.lib.cityguide.models.MPicture;

import java.util.ArrayList;
import java.util.List;

public class PhotoGridActivity extends CGActivity {

   private PhotoGridAdapter mPhotoGridAdapter;
   private List<MMedia> mPictures;

   /**
    * Key for an ArrayList of Integer media ids; the same value as the gallery's key.
    */
   public static final String INTENT_MEDIA_IDS = "media_ids";

   @Override
   public void onCreate(Bundle savedInstancemState) {
      super.onCreate(savedInstancemState);
      setContentView(R.layout.photo_grid);

      // Initialize Photo Media
      List<Integer> mediaIds = getIntent().getIntegerArrayListExtra(INTENT_MEDIA_IDS);
      System.out.println("mediaIds = " + mediaIds.size());
      mPictures = MPicture.getPicturesByOrder(mediaIds);

      // With no pictures the screen closes and the adapter stays null, which the onStart and
      // onStop null checks cover.
      if (mPictures == null || mPictures.size() == 0) {
         finish();
         return;
      }

      initHeader();
      initView();
   }

   @Override
   protected void onStart() {
      super.onStart();
      // Adapter threads run only while the activity is visible.
      if (mPhotoGridAdapter != null) {
         mPhotoGridAdapter.startThreads();
      }
   }

   @Override
   protected void onStop() {
      super.onStop();
      if (mPhotoGridAdapter != null) {
         mPhotoGridAdapter.stopThreads();
      }
   }

   private void initHeader() {
      ViewGroup header = (ViewGroup) findViewById(R.id.header);

      // Photo Name
      TextView headerTitle = (TextView) header.findViewById(R.id.headerTitle);
      headerTitle.setText(getString(R.string.photo));

      // Close Button
      Button headerRightButton = (Button) header.findViewById(R.id.headerRightButton);
      headerRightButton.setText(getString(R.string.close));
      headerRightButton.setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v) {
            PhotoGridActivity.this.finish();
            PhotoGridActivity.this.setResult(RESULT_OK);
         }
      });
   }

   private void initView() {
      GridView grideView = (GridView) findViewById(R.id.gridview);
      mPhotoGridAdapter = new PhotoGridAdapter(this, grideView, mPictures);

      grideView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            try {
               MMedia photo = mPictures.get(position);
               // The id list is rebuilt from mPictures in grid order, so the gallery pages through
               // photos in the same order.
               ArrayList<Integer> mediaIds = new ArrayList<Integer>();
               for (MMedia m : mPictures) {
                  mediaIds.add(m.mediaId);
               }
               Intent intent = new Intent(PhotoGridActivity.this, PhotoGalleryActivity.class);
               intent.putIntegerArrayListExtra(PhotoGalleryActivity.INTENT_MEDIA_IDS, mediaIds);
               // Passes the tapped photo's id, not its position; the gallery finds the position by
               // searching the list.
               intent.putExtra(PhotoGalleryActivity.INTENT_SELECTED_MEDIA_ID, photo.mediaId);
               PhotoGridActivity.this.startActivity(intent);

               //tracking
               AnalyticsHelper.trackEvent(PhotoGridActivity.this, "ClickedOnThumbNail", "");

            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      });
      grideView.setAdapter(mPhotoGridAdapter);
   }

}
