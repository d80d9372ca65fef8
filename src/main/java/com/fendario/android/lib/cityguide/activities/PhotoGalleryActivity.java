/*
 * Shows pictures one at a time in a swipeable gallery, looked up by the ordered media ids in the
 * intent and opened at the selected id. The header fades out after eight seconds without touches
 * and a single tap toggles it. A touch-down cancels the pending hide and touch-up restarts the
 * countdown; the countdown runs on a Timer thread and posts the hide back to the UI thread.
 * Selection changes are counted and reported to analytics when the screen is destroyed.
 */
package com.fendario.android.lib.cityguide.activities;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.adapters.PhotoGalleryAdapter;
import com.fendario.android.lib.cityguide.helpers.AnalyticsHelper;
import com.fendario.android.lib.cityguide.models.MMedia;
import com.fendario.android.lib.cityguide.models.MPicture;
import com.fendario.android.lib.cityguide.views.PhotoGalleryView;
import com.fendario.android.lib.common.utils.TAAnimationUtil;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PhotoGalleryActivity extends CGActivity {

   /**
    * Milliseconds without touches before the header is hidden.
    */
   private static final int FADE_OUT_TIMER = 8000;

   public static final String INTENT_MEDIA_IDS = "media_ids";
   public static final String INTENT_SELECTED_MEDIA_ID = "selected_media_id";
   /**
    * Fade duration in milliseconds for showing or hiding the header.
    */
   private static final int ANIMATION_TIME = 400;

   private GestureDetector mGestureDetector;
   private PhotoGalleryAdapter mPhotoGalleryAdapter;
   /**
    * Holds at most one pending hide; each reschedule cancels and replaces it.
    */
   private Timer mFulScreenModeTimer;

   private List<MMedia> mPictures;
   private int mSelectedPictureId;
   private LinearLayout mHeader;

   /**
    * True while the header is hidden; no hide countdown is scheduled in that state.
    */
   private boolean mFullScreenMode = false;
   /**
    * Counts onItemSelected calls and is reported in onDestroy.
    */
   private int mSwipeCount = 0;

   @Override
   public void onCreate(Bundle savedInstancemState) {
      super.onCreate(savedInstancemState);
      setContentView(R.layout.photo_gallery);

      // Get Intent Data
      List<Integer> mediaIds = getIntent().getIntegerArrayListExtra(INTENT_MEDIA_IDS);
      // 0 means no selection was given; initView only scrolls when the id is above 0.
      mSelectedPictureId = getIntent().getIntExtra(INTENT_SELECTED_MEDIA_ID, 0);
      mPictures = MPicture.getPicturesByOrder(mediaIds);

      if (mPictures == null || mPictures.size() == 0) {
         finish();
         return;
      }

      mGestureDetector = new GestureDetector(new MyGestureDetector());

      initHeader();
      initView();
   }

   @Override
   protected void onDestroy() {
      AnalyticsHelper.trackEvent(PhotoGalleryActivity.this, "photoSwipeCount", mSwipeCount + "");
      // Cancels any pending hide so it cannot fire after the activity is gone.
      if (mFulScreenModeTimer != null) {
         mFulScreenModeTimer.cancel();
         mFulScreenModeTimer = null;
      }
      super.onDestroy();
   }

   private void initHeader() {
      mHeader = (LinearLayout) findViewById(R.id.header);

      // Photo Name
      TextView headerTitle = (TextView) mHeader.findViewById(R.id.headerTitle);
      headerTitle.setText(getString(R.string.photo));

      // Close Button
      Button headerRightButton = (Button) mHeader.findViewById(R.id.headerRightButton);
      headerRightButton.setText(getString(R.string.close));
      headerRightButton.setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v) {
            PhotoGalleryActivity.this.setResult(RESULT_OK);
            PhotoGalleryActivity.this.finish();
         }
      });
   }

   private void initView() {
      final PhotoGalleryView photoView = (PhotoGalleryView) findViewById(R.id.gallery);

      mPhotoGalleryAdapter = new PhotoGalleryAdapter(this, R.id.gallery, mPictures, photoView);
      photoView.setAdapter(mPhotoGalleryAdapter);

      // Scroll to the selected photo
      if (mSelectedPictureId > 0) {
         // Figure out the selected position
         int selectedPicPosition = 0;
         // The position counts items before the first matching id; ids 5, 9, 12 with 12 selected
         // give position 2.
         for (MMedia pic : mPictures) {
            if (pic.mediaId == mSelectedPictureId) {
               break;
            }
            selectedPicPosition += 1;
         }
         photoView.setSelection(selectedPicPosition);
      }

      photoView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

         @Override
         public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            mSwipeCount++;
         }

         @Override
         public void onNothingSelected(AdapterView<?> arg0) {
         }

      });

      // Starts the first hide countdown as soon as the gallery opens.
      scheduleFullScreenLayoutTimer();
   }

   @Override
   public boolean dispatchTouchEvent(MotionEvent ev) {
      // The header stays while a finger is down; lifting it restarts the full countdown.
      switch (ev.getAction()) {
         case MotionEvent.ACTION_DOWN:
            if (mFulScreenModeTimer != null) {
               mFulScreenModeTimer.cancel();
            }
            break;
         case MotionEvent.ACTION_UP:
            scheduleFullScreenLayoutTimer();
            break;
         default:
            break;
      }
      // The gesture detector sees every event first, then normal dispatch runs so the gallery
      // still receives swipes.
      mGestureDetector.onTouchEvent(ev);
      return super.dispatchTouchEvent(ev);
   }

   private void showFullScreenMode(boolean enableFullScreen) {
      if (enableFullScreen) {
         // Acts only on a real state change, so repeated calls do not replay the fade.
         if (mHeader.getVisibility() == View.VISIBLE) {
            TAAnimationUtil.fadeout(mHeader, ANIMATION_TIME);
            mHeader.setVisibility(View.GONE);
            mFullScreenMode = true;
         }
      } else {
         if (mHeader.getVisibility() == View.GONE) {
            TAAnimationUtil.fadein(mHeader, ANIMATION_TIME);
            mHeader.setVisibility(View.VISIBLE);
            mFullScreenMode = false;

            // After the header is shown again, a new countdown starts to hide it.
            scheduleFullScreenLayoutTimer();
         }
      }
   }

   private void scheduleFullScreenLayoutTimer() {
      if (!mFullScreenMode) {
         TimerTask myTimerTask = new TimerTask() {
            @Override
            public void run() {
               // TimerTask runs on the Timer's own thread, and views may only be changed on the UI
               // thread.
               PhotoGalleryActivity.this.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                     showFullScreenMode(true);
                     // The timer is used for a single task, so it is cancelled and dropped once
                     // the hide has run.
                     if (mFulScreenModeTimer != null) {
                        mFulScreenModeTimer.cancel();
                     }
                     mFulScreenModeTimer = null;
                  }
               });
            }
         };

         // Replaces any earlier countdown so only the latest touch-up counts.
         if (mFulScreenModeTimer != null) {
            mFulScreenModeTimer.cancel();
         }

         mFulScreenModeTimer = new Timer();
         mFulScreenModeTimer.schedule(myTimerTask, FADE_OUT_TIMER);
      }
   }

   private class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

      @Override
      public boolean onSingleTapConfirmed(MotionEvent e) {
         // A confirmed single tap flips between header shown and hidden.
         if (!mFullScreenMode) {
            showFullScreenMode(true);
         } else {
            showFullScreenMode(false);
         }
         return super.onSingleTapConfirmed(e);
      }
   }
}
