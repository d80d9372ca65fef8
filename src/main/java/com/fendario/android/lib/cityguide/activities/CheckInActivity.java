/*
 * Records a check-in at a point of interest, optionally with a comment, a photo and a Facebook
 * share. onCreate resolves the POI from the intent extras: a new custom POI built from a name,
 * address and coordinates, a stored custom POI, or a stored POI by id. initView then wires the
 * comment hint, the photo picker, the Facebook toggle and the check-in button. A picked photo
 * comes back through onActivityResult to ImageCaptureHelper, which runs
 * CheckInLoadThumbnailAsyncTask to build the preview and save the large and thumbnail files. The
 * check-in button saves the POI if needed, then the check-in, its picture and any share, and
 * DelayAsyncTask syncs and closes the screen; the check-in and file names survive configuration
 * changes through onRetainNonConfigurationInstance.
 */
package com.fendario.android.lib.cityguide.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Time;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.helpers.AnalyticsHelper;
import com.fendario.android.lib.cityguide.helpers.ContentSyncHelper;
import com.fendario.android.lib.cityguide.helpers.ImageCaptureHelper;
import com.fendario.android.lib.cityguide.helpers.ImageManagerHelper;
import com.fendario.android.lib.cityguide.helpers.UserLoginHelper;
import com.fendario.android.lib.cityguide.models.MCheckIn;
import com.fendario.android.lib.cityguide.models.MLocationDetail;
import com.fendario.android.lib.cityguide.models.MMedia;
import com.fendario.android.lib.cityguide.models.MPointOfInterest;
import com.fendario.android.lib.cityguide.models.MRecent;
import com.fendario.android.lib.cityguide.models.MShare;
import com.fendario.android.lib.cityguide.views.HeaderActionBarView;
import com.fendario.android.lib.common.helpers.ImageHelper;
import com.fendario.android.lib.common.helpers.KeyboardHelper;
import com.fendario.android.lib.common.helpers.PreferenceHelper;
import com.fendario.android.lib.common.services.thrift.gen.MediaType;
import com.fendario.android.lib.common.services.thrift.gen.SearchEntityType;
import com.fendario.android.lib.common.services.thrift.gen.ShareStatusType;
import com.fendario.android.lib.common.services.thrift.gen.ShareType;
import com.fendario.android.lib.common.utils.DateUtil;
import com.fendario.android.lib.common.utils.NetworkInfoUtils;

import java.io.IOException;

/**
 * A basic screen to add check-in with no or some basic information.
 */
public class CheckInActivity extends CGActivity {

  /**
   * onCreate checks these extras in a fixed order: a non-empty custom name wins over a custom id,
   * and a custom id wins over the plain POI id.
   */
  public static final String INTENT_POI_ID = "INTENT_POI_ID";
  public static final String INTENT_CUSTOM_POI_ID = "INTENT_CUSTOM_POI_ID";
  public static final String INTENT_CUSTOM_POI_NAME = "INTENT_CUSTOM_POI_NAME";
  public static final String INTENT_CUSTOM_POI_ADDRESS = "INTENT_CUSTOM_POI_ADDRESS";
  public static final String INTENT_CUSTOM_POI_LAT = "INTENT_CUSTOM_POI_LAT";
  public static final String INTENT_CUSTOM_POI_LON = "INTENT_CUSTOM_POI_LON";
  /**
   * The key's text differs from the constant's name, so callers must pass the constant; both
   * onPostExecute and openHomeActivityIfNeeded read it.
   */
  public static final String INTENT_GO_HOME_ON_FINISH = "INTENT_GO_HOME";

  /**
   * Pixel budgets handed to ImageHelper.createDownSampledBitmap in loadThumbnail; 65536 equals a
   * 256 by 256 square.
   */
  public static final int MAX_PIXELS_FOR_PREVIEW_IMAGE = 1000000;
  public static final int MAX_PIXELS_FOR_THUMBNAIL_IMAGE = 65536;
  /**
   * Keeps the Facebook login result apart from the image capture results in onActivityResult.
   */
  public static final int REQUEST_CODE_FOR_FACEBOOK_LOGIN = 10009;

  private MPointOfInterest mPoi = null;
  private MCheckIn mCheckIn = null;
  private ToggleButton mFBShareButton;
  private Button mCheckInButton;
  private TextView mComment;
  private ImageView mAddPhoto;
  private ContentSyncHelper mContentSyncService = null;
  /**
   * Both names are set by loadThumbnail on the background thread and read when the check-in button
   * builds the picture record; they stay null until a photo has been processed.
   */
  private String mPreviewImageFileName;
  private String mThumbnailFileName;
  /**
   * True only when onCreate built a new POI from the name extra; it makes the button save the POI
   * before the check-in and makes the back button ask before leaving.
   */
  private boolean mIsCustomPOIToBeCreatedForCheckIn = false;

  @Override
  public void onCreate(Bundle savedInstancemState) {
    super.onCreate(savedInstancemState);

    setContentView(R.layout.check_in);

    // Missing extras default to 0, which the branches below treat as no custom id; a POI id of 0
    // is still passed to getById.
    int poiId = getIntent().getIntExtra(INTENT_POI_ID, 0);
    int customPoiId = getIntent().getIntExtra(INTENT_CUSTOM_POI_ID, 0);

    // a check-in is being added to a custom POI
    String name = getIntent().getStringExtra(INTENT_CUSTOM_POI_NAME);
    if(name != null && name.length() > 0) {
      mPoi = new MPointOfInterest();
      mPoi.name = getIntent().getStringExtra(INTENT_CUSTOM_POI_NAME);

      // With a custom name, the coordinates and the optional address come from the extras rather
      // than from storage.
      if (mPoi.name != null) {
        mIsCustomPOIToBeCreatedForCheckIn = true;

        //address for the custom poi
        String address =  getIntent().getStringExtra(INTENT_CUSTOM_POI_ADDRESS);
        // A location detail is attached only for a non-blank address, so addCustomPointOfInterest
        // sees either null or a non-empty address.
        if(address != null && address.trim().length() > 0) {
          mPoi.mLocationDetail = new MLocationDetail();
          mPoi.mLocationDetail.address = address;
        }

        // Missing coordinates default to 0.0.
        mPoi.latitude = getIntent().getDoubleExtra(INTENT_CUSTOM_POI_LAT, 0);
        mPoi.longitude = getIntent().getDoubleExtra(INTENT_CUSTOM_POI_LON, 0);
      }
    } else if(customPoiId != 0) {
      mPoi = MPointOfInterest.getCustomPOIById(customPoiId);
    }
    else {
      mPoi = MPointOfInterest.getById(poiId);
    }

    // Obtained here so that sync can start the upload once the check-in is saved.
    mContentSyncService = ContentSyncHelper.getInstance(getApplicationContext());
    initView();

    AnalyticsHelper.trackEvent(this, "NewCheckIn", "");
  }

  @Override
  public Object onRetainNonConfigurationInstance() {
    // The array order must match the indices initView reads back: 0 the check-in, 1 the preview
    // name, 2 the thumbnail name.
    return new Object[] { mCheckIn, mPreviewImageFileName, mThumbnailFileName };
  }

  @Override
  public void onBackPressed() {
    CharSequence commentText = mComment.getText();
    // A comment or a preview photo triggers the discard question; failing that, an unsaved custom
    // POI triggers its own warning; only when neither applies does back leave at once.
    if ( ( commentText != null && commentText.length() > 0 ) ||
         ( mCheckIn != null && mCheckIn.mImagePreview != null ) ) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage(getString(R.string.discard_check_in));
      builder.setPositiveButton(getString(R.string.discard), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          dialog.cancel();
          CheckInActivity.this.finish();
        }
      });
      builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          dialog.cancel();
        }
      });

      AlertDialog alert = builder.create();
      alert.show();
    } else if (mIsCustomPOIToBeCreatedForCheckIn) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage(getString(R.string.custom_poi_exit_msg));
      builder.setPositiveButton(getString(R.string.discard), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          dialog.cancel();
          CheckInActivity.this.finish();
        }
      });
      builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          dialog.cancel();
        }
      });

      AlertDialog alert = builder.create();
      alert.show();
    } else {
      super.onBackPressed();
    }
  }

  private void initView() {
    // Header Actionbar
    HeaderActionBarView headerView = (HeaderActionBarView) findViewById(R.id.header);
    // mPoi must be non-null here, since its name is formatted into the title.
    headerView.setTitle(getString(R.string.check_in_at_poi, mPoi.name));

    // Content
    mComment = (TextView) findViewById(R.id.comment);

    mAddPhoto = (ImageView) findViewById(R.id.photo);

    mFBShareButton = (ToggleButton) findViewById(R.id.fbShare);
    mCheckInButton = (Button) findViewById(R.id.checkInButton);

    final TextView commentsText1 = (TextView) findViewById(R.id.commentsText1);

    // After a rotation the retained array restores the same check-in object, so a picked photo and
    // its file names are not lost.
    Object[] retained = (Object[]) getLastNonConfigurationInstance();
    mCheckIn = retained != null ? (MCheckIn) retained[0] : null;
    if (retained != null) {
      mPreviewImageFileName = (String) retained[1];
      mThumbnailFileName = (String) retained[2];
    }
    if (mCheckIn != null) {
      if (mCheckIn.mImagePreview != null) {
        mAddPhoto.setImageBitmap(mCheckIn.mImagePreview);
      }

      // The restored check-in takes the text view's current text, which is written back; the hint
      // hides if that text is non-empty.
      mCheckIn.comment = mComment.getText().toString();
      mComment.setText(mCheckIn.comment);
      if (mCheckIn.comment.length() > 0) {
        commentsText1.setVisibility(View.GONE);
      }
    } else {
      mCheckIn = new MCheckIn();
    }

    // commentsText1 acts as a hint over the comment field: tapping it hides it, focuses the field
    // and toggles the keyboard.
    commentsText1.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        v.setVisibility(View.GONE);
        mComment.requestFocus();
        KeyboardHelper.toggle(CheckInActivity.this);
        AnalyticsHelper.trackEvent(CheckInActivity.this, "AddCheckAddComment", "", "", 0);
      }
    });

    mComment.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // count > 0 means characters were inserted; deletions leave the hint hidden until the
        // focus listener below brings it back.
        if (count > 0) {
          commentsText1.setVisibility(View.GONE);
        }
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });

    mComment.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        // The hint returns only when the field loses focus while empty.
        if (!hasFocus && mComment.getText().toString().length() == 0) {
          commentsText1.setVisibility(View.VISIBLE);
          KeyboardHelper.hide(CheckInActivity.this, v);
        }
      }
    });

    mAddPhoto.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The picker receives mCheckIn, and its result arrives through onActivityResult.
        ImageCaptureHelper.showImageSourcesPopup(CheckInActivity.this, mCheckIn);
        AnalyticsHelper.trackEvent(CheckInActivity.this, "AddCheckInPhoto", "", "", 0);
      }
    });

    mCheckInButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        try {
          // Disabling the button before saving stops a second tap from saving a second check-in;
          // nothing in this class enables it again, and on success the activity finishes.
          mCheckInButton.setClickable(false);
          mCheckInButton.setEnabled(false);
          KeyboardHelper.hide(CheckInActivity.this, mComment);

          // The custom POI must be saved first, because the entity id below reads its
          // pointOfInterestId.
          if (mIsCustomPOIToBeCreatedForCheckIn) {
            addCustomPointOfInterest();
          }

          // custom POIs are referenced by their local id, TripAdvisor POIs by their server id
          if(mIsCustomPOIToBeCreatedForCheckIn ||
             mPoi.pointOfInterestType.intValue() == 131072) {
            mCheckIn.entityType = 131072;
            mCheckIn.entityId = mPoi.pointOfInterestId;
          }
          else {
            mCheckIn.entityType = SearchEntityType.POI.getValue();
            mCheckIn.entityId = mPoi.pointOfInterestServerId;
          }

          // Every field is filled before saveAll, so the stored row carries user, comment,
          // position and date.
          mCheckIn.userId = UserLoginHelper.getUserId();
          mCheckIn.comment = mComment.getText().toString();
          // Position is optional: with no listener or no last fix, latitude and longitude keep
          // their MCheckIn defaults.
          if (mAppContext.mLocationListener != null) {
            Location location = mAppContext.mLocationListener.getLastKnownLocation();
            if (location != null) {
              mCheckIn.latitude = location.getLatitude();
              mCheckIn.longitude = location.getLongitude();
            }
          }

          Time time = new Time();
          time.setToNow();

          // The current time in milliseconds is formatted as a UTC string by DateUtil.
          mCheckIn.date = DateUtil.longToUTCFormat(time.toMillis(false));
          mCheckIn.mPointOfInterest = mPoi;

          // Save
          mCheckIn.saveAll();

          // mImageFile is set only once a photo was picked; the picture record follows saveAll
          // because it points at checkInId.
          if (mCheckIn.mImageFile != null) {
            mCheckIn.mPicture = new MMedia();
            mCheckIn.mPicture.largePicture = mPreviewImageFileName;
            mCheckIn.mPicture.smallPicture = mThumbnailFileName;
            mCheckIn.mPicture.entityType = 7;
            mCheckIn.mPicture.entityTypeId = mCheckIn.checkInId;
            mCheckIn.mPicture.captureTime =
                DateUtil.longToSqlDateFormat(mCheckIn.mImageFile.lastModified());
            mCheckIn.mPicture.mediaType = MediaType.PICTURE.getValue();
            mCheckIn.mPicture.save();
          }

          // The share row also uses checkInId, so it must follow saveAll; the stored preference
          // remembers the choice for the next screen and for sync's analytics.
          if (mFBShareButton.isChecked()) {
            MShare facebook = new MShare();
            facebook.shareEntityId = mCheckIn.checkInId;
            facebook.status = ShareStatusType.PENDING.getValue();
            facebook.shareType = ShareType.FACEBOOK.getValue();
            facebook.shareEntityType = 1;
            facebook.save();
            PreferenceHelper.set("FACEBOOK_SHARE_PREFERENCE", true);
          }
          else {
            PreferenceHelper.set("FACEBOOK_SHARE_PREFERENCE", false);
          }

          // Logged with the server id even when the check-in used the custom POI's local id.
          MRecent.logRecentDataAsync(1, mPoi.pointOfInterestServerId, 9);

          // Starts the upload and closes the screen; see DelayAsyncTask.
          new DelayAsyncTask().execute();
        } catch (Exception e) {
          // Any exception is only printed, so the screen stays open with the button disabled.
          e.printStackTrace();
        }
      }
    });

    // Initial toggle state: a Facebook login with no stored value turns sharing on; no Facebook
    // login forces it off and adds a click handler; otherwise the stored value is restored, e.g.
    // stored false while logged in leaves it unchecked.
    Boolean fbShareOn = (Boolean) PreferenceHelper.get("FACEBOOK_SHARE_PREFERENCE");
    if ( fbShareOn == null && UserLoginHelper.isUserLoggedInWithFacebook() ) {
      PreferenceHelper.set("FACEBOOK_SHARE_PREFERENCE", true);
      mFBShareButton.setChecked(true);
    }
    else if ( !UserLoginHelper.isUserLoggedInWithFacebook() ) {
      PreferenceHelper.set("FACEBOOK_SHARE_PREFERENCE", false);
      mFBShareButton.setChecked(false);

      // Added only when the user was not logged in with Facebook at creation; the login outcome
      // sets the toggle in onActivityResult.
      mFBShareButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          if ( !UserLoginHelper.isUserLoggedInWithFacebook() ) {
            Intent intent =new Intent(CheckInActivity.this, LoginFacebookActivity.class);
            intent.putExtra("hide_header", true);
            intent.putExtra("hide_footer", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivityForResult(intent, REQUEST_CODE_FOR_FACEBOOK_LOGIN);
          }
        }
      });
    }
    else {
      // fbShareOn is non-null here, because the null case with a Facebook login took the first
      // branch and every case without one took the second.
      mFBShareButton.setChecked(fbShareOn);
    }
  }

  /**
   * onPreExecute shows the loading overlay and calls sync on the UI thread, doInBackground only
   * sleeps, and onPostExecute closes the screen.
   */
  private class DelayAsyncTask extends ImageCaptureHelper.LoadThumbnailAsyncTask {

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      RelativeLayout loading = (RelativeLayout) findViewById(R.id.loading);
      loading.setVisibility(View.VISIBLE);
      sync();
    }

    @Override
    protected Void doInBackground(Void... params) {
      try {
        // Keeps the overlay up for one second before onPostExecute runs.
        Thread.sleep(1000);
      } catch (Exception e) {
        e.printStackTrace();
      }

      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      // The toast appears only when the screen was opened to return home afterwards.
      if (getIntent().getBooleanExtra(INTENT_GO_HOME_ON_FINISH, false)) {
        showCheckInToast();
      }

      openHomeActivityIfNeeded();
      CheckInActivity.this.finish();

      super.onPostExecute(result);
    }
  }

  /**
   * Uploads only when a network is available; either way the outcome and the Facebook choice are
   * sent as analytics events.
   */
  private void sync() {
    // 1. Sync
    if(NetworkInfoUtils.isNetworkConnectivityAvailable(getApplicationContext())) {
      mContentSyncService.uploadUserContentOnly();
      AnalyticsHelper.trackEvent(this, "CheckInSubmitted", "SubmittedOnline", "", 0);
    } else {
      AnalyticsHelper.trackEvent(this, "CheckInSubmitted", "SubmittedOffline", "", 0);
    }

    // 2. Check if FB-enabled
    try {
      Boolean isFacebookChecked =
          (Boolean) PreferenceHelper.get("FACEBOOK_SHARE_PREFERENCE");
      // A missing preference counts as disabled.
      if(isFacebookChecked!=null && isFacebookChecked) {
        AnalyticsHelper.trackEvent(this, "CheckInSubmitted", "FBShareEnabled", "", 0);
      } else {
        AnalyticsHelper.trackEvent(this, "CheckInSubmitted", "FBShareDisabled", "", 0);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void showCheckInToast() {
    Context context = getApplicationContext();
    String[] toastMessages = getResources().getStringArray(R.array.check_in_success_array);
    // The count minus one picks the message index, capped at 5; with 3 the index moves to 4 when
    // sharing is off. Example: a count of 4 gives 3, then 4 if unchecked; a count of 9 gives 8,
    // capped to 5.
    long checkIns = new MCheckIn().countOf() - 1;
    int duration = Toast.LENGTH_LONG;

    if (checkIns >= 5) {
      checkIns = 5;
    }
    else if (checkIns == 3 && !mFBShareButton.isChecked()){
      checkIns++;
    }

    String message = toastMessages[(int) checkIns];
    // The message strings carry the placeholders city_name and poi_name, replaced here by the app
    // name and the POI name.
    message = message.replace("city_name", getString(R.string.app_name));
    message = message.replace("poi_name", mPoi.name);

    Toast toast = Toast.makeText(context, message, duration);
    toast.show();
  }

  /**
   * Handed to ImageCaptureHelper from onActivityResult: loadThumbnail runs off the UI thread, and
   * the preview is shown on the UI thread afterwards.
   */
  private class CheckInLoadThumbnailAsyncTask extends ImageCaptureHelper.LoadThumbnailAsyncTask {
    @Override
    protected Void doInBackground(Void... params) {
      loadThumbnail();
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      mAddPhoto.setImageBitmap(mCheckIn.mImagePreview);
      super.onPostExecute(result);
    }
  }

  private void loadThumbnail() {
    try {
      // The rotation ImageCaptureHelper reports for the file is applied to the down-sampled
      // preview; zero keeps the bitmap as decoded.
      float rotation = ImageCaptureHelper.rotationForImage(this, Uri.fromFile(mCheckIn.mImageFile));
      Bitmap image =
          ImageHelper.createDownSampledBitmap(mCheckIn.mImageFile.getAbsolutePath(),
                                              MAX_PIXELS_FOR_PREVIEW_IMAGE);
      if (rotation != 0) {
        mCheckIn.mImagePreview = ImageHelper.rotate(image, (int) rotation);
      } else {
        mCheckIn.mImagePreview = image;
      }
      
      // If the EXIF data cannot be read, null is passed to the save calls below and processing
      // continues.
      ExifInterface exifInterface = null;
      try {
        exifInterface = new ExifInterface(mCheckIn.mImageFile.getAbsolutePath());
      } catch (IOException e) {
        e.printStackTrace();
      }
      
      mPreviewImageFileName = ImageCaptureHelper.getNameForLargeImage(mCheckIn.mImageFile);
      // The preview bitmap is saved under the formatted large-image name, and the thumbnail is
      // decoded from that saved file rather than from the original.
      String fileName = ImageCaptureHelper.saveResizedImageForUploadIfRequired(mCheckIn.mImagePreview,
                                                                               exifInterface,
                                                                               ImageManagerHelper.getImageFormatedName(mPreviewImageFileName));
      Bitmap thumb = ImageHelper.createDownSampledBitmap(fileName, MAX_PIXELS_FOR_THUMBNAIL_IMAGE);

      mThumbnailFileName = ImageCaptureHelper.getNameForThumbnail(mCheckIn.mImageFile);
      ImageCaptureHelper.saveResizedImageForUploadIfRequired(thumb, exifInterface,
                                                             ImageManagerHelper.getImageFormatedName(mThumbnailFileName).toString());
    } catch (Exception e) {
      // A failure leaves the preview and file names as far as they were set before it.
      e.printStackTrace();
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only an OK result turns sharing on; a cancelled or failed login turns both the toggle and
    // the stored preference off.
    if(requestCode == REQUEST_CODE_FOR_FACEBOOK_LOGIN) {
      if(resultCode == Activity.RESULT_OK) {
        mFBShareButton.setChecked(true);
        PreferenceHelper.set("FACEBOOK_SHARE_PREFERENCE", true);
      }
      else {
        // this user had cancelled Facebook login
        mFBShareButton.setChecked(false);
        PreferenceHelper.set("FACEBOOK_SHARE_PREFERENCE", false);
      }
    } else {
      // Every other request code is an image result, passed on with the check-in and a fresh
      // preview task.
      ImageCaptureHelper.handleActivityResult(this,
                                              mCheckIn,
                                              requestCode,
                                              resultCode,
                                              data,
                                              new CheckInLoadThumbnailAsyncTask());
    }
  }

  // Returns to the home screen when the starting intent asked for it.
  private void openHomeActivityIfNeeded() {
    // CLEAR_TOP removes activities above an existing home screen instance, so it comes to the
    // front instead of stacking.
    if (getIntent().getBooleanExtra(CheckInActivity.INTENT_GO_HOME_ON_FINISH, false)) {
      Intent intent = new Intent(this, HomeActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(intent);
    }
  }

  /**
   * Add a custom poi for the check-in which has locationDetail details
   */
  private void addCustomPointOfInterest() {
    // The location detail is saved first so that its id can be linked to the POI before the POI is
    // saved.
    if(mPoi.mLocationDetail != null && mPoi.mLocationDetail.address.length() > 0) {
      mPoi.mLocationDetail.save();
      mPoi.locationDetailId = mPoi.mLocationDetail.locationDetailId;
    }

    // This is the same type value the check-in button tests to choose the local id.
    mPoi.pointOfInterestType = 131072;
    mPoi.numReviews = 0;
    mPoi.save();

    // A pending share of TripAdvisor type is queued for the new POI, keyed by the id the POI save
    // just set.
    MShare tripadvisor = new MShare();
    tripadvisor.status = ShareStatusType.PENDING.getValue();
    tripadvisor.shareEntityId = mPoi.pointOfInterestId;
    tripadvisor.shareEntityType = 5;
    tripadvisor.shareType = ShareType.TRIPADVISOR.getValue();
    tripadvisor.saveOrUpdateCustomPOIIfExist();
  }
}
