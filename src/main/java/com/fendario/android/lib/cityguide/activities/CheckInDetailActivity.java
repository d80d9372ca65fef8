/*
 * Shows and edits one check-in, loaded by the id in the launching intent: its comment, its
 * attached photo, its Facebook share state and a card for the linked point of interest. onCreate
 * loads the check-in and its related records, or reuses the instance retained across a
 * configuration change, then initHeader and initView wire the widgets. Every handler and
 * background task reads and mutates the same MCheckIn object. Leaving through back, the save
 * button or a Facebook post writes the comment via saveCheckIn and, when a network is available,
 * starts an upload of user content. A new photo comes back through onActivityResult, where a
 * background task downsamples, rotates and stores it before the photo button is rebuilt.
 */
package com.fendario.android.lib.cityguide.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fendario.android.lib.cityguide.CGContext;
import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.helpers.AnalyticsHelper;
import com.fendario.android.lib.cityguide.helpers.CGDateHelper;
import com.fendario.android.lib.cityguide.helpers.ContentSyncHelper;
import com.fendario.android.lib.cityguide.helpers.ImageCaptureHelper;
import com.fendario.android.lib.cityguide.helpers.ImageManagerHelper;
import com.fendario.android.lib.cityguide.helpers.UserLoginHelper;
import com.fendario.android.lib.cityguide.models.MCheckIn;
import com.fendario.android.lib.cityguide.models.MMedia;
import com.fendario.android.lib.cityguide.models.MShare;
import com.fendario.android.lib.cityguide.views.HeaderActionBarView;
import com.fendario.android.lib.cityguide.views.POIListItemView;
import com.fendario.android.lib.common.helpers.ImageHelper;
import com.fendario.android.lib.common.helpers.KeyboardHelper;
import com.fendario.android.lib.common.services.thrift.gen.MediaType;
import com.fendario.android.lib.common.services.thrift.gen.SearchEntityType;
import com.fendario.android.lib.common.services.thrift.gen.ShareStatusType;
import com.fendario.android.lib.common.services.thrift.gen.ShareType;
import com.fendario.android.lib.common.utils.DateUtil;
import com.fendario.android.lib.common.utils.DrawUtils;
import com.fendario.android.lib.common.utils.NetworkInfoUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Check-in detail screen: shows the comment, photo and Facebook sharing for a single check-in
 *
 */
public class CheckInDetailActivity extends CGActivity {
    /**
     * Extra key for the caller's list position. On back or save it is put into the launching
     * intent again, with -1 as the default when it was never supplied.
     */
    public static final String INTENT_CHECK_IN_LIST_POSITION = "check_in_postion";
    /**
     * Pixel limit passed to createDownSampledBitmap for the on-screen preview; 1000000 is, for
     * example, about a 1000x1000 image.
     */
    public static final int MAX_PIXELS_FOR_PREVIEW_IMAGE = 1000000;
    /**
     * Pixel limit for the small upload copy; 65536 equals 256x256 pixels.
     */
    public static final int MAX_PIXELS_FOR_THUMBNAIL_IMAGE = 65536;
    
    /**
     * Extra key for the check-in id; a missing extra yields 0, which is passed unchanged to
     * MCheckIn.getById.
     */
    public static final String INTENT_CHECK_IN_ID = "check_in_id";

    /**
     * Request code that onActivityResult matches so a successful Facebook login resumes the
     * pending post.
     */
    public static final int REQUEST_CODE_FOR_FACEBOOK_LOGIN = 10009;

    /**
     * The check-in being edited, shared by all listeners and both async tasks, and handed across
     * configuration changes by onRetainNonConfigurationInstance.
     */
    private MCheckIn mCheckIn;
    /**
     * Set in initView when any share has the Facebook type; it only chooses the analytics label in
     * postToFacebook.
     */
    private boolean mCheckInAlreadySharedOnFB = false;

    /**
     * mPhoto shows the preview bitmap; mAddDeletePhoto switches between the plus icon and the
     * delete icon depending on whether a picture exists.
     */
    private ImageView mPhoto, mAddDeletePhoto;
    private EditText mComment;
    private LinearLayout mPhotoButtonLayout;
    private Button mSaveButton;
    
    /**
     * Set by loadThumbnail and stored as the largePicture and smallPicture names of the new MMedia
     * record.
     */
    private String mPreviewImageFileName;
    private String mThumbnailFileName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.check_in_detail);
        
        // A retained check-in from the previous instance skips reloading from storage and keeps
        // its cached mImagePreview; related data is fetched only when nothing was retained.
        mCheckIn = (MCheckIn) getLastNonConfigurationInstance();
        if (mCheckIn == null) {
            int checkInId = getIntent().getIntExtra(INTENT_CHECK_IN_ID, 0);
    
            mCheckIn = MCheckIn.getById(checkInId);
            if (mCheckIn != null) {
                mCheckIn.fetchPicture();
                // Entity type 131072 loads through fetchCustomPointOfInterest and every other type
                // through fetchPointOfInterest; both fill mPointOfInterest, which the header and
                // the POI card read.
                if (mCheckIn.entityType == 131072) {
                    mCheckIn.fetchCustomPointOfInterest();
                }
                else {
                    mCheckIn.fetchPointOfInterest();
                }
    
                mCheckIn.fetchShares();
    
                // Location detail can be fetched only after a point of interest was actually
                // found.
                if (mCheckIn.mPointOfInterest != null) {
                    mCheckIn.mPointOfInterest.fetchLocationDetail();
                }
            }
        }
        // The result is RESULT_OK even when no check-in exists. In that case the activity finishes
        // at once, so initHeader and initView never run with a null check-in.
        setResult(RESULT_OK, getIntent());
        if (mCheckIn == null) {
            finish();
        }
        else {
            initHeader();
            initView();
    
            AnalyticsHelper.trackEvent(this, "EditCheckIn", "");
        }
    }
    
    /**
     * Keep the check-in across configuration changes
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Returns the same object that onCreate reads back through getLastNonConfigurationInstance
        // after a rotation.
        return mCheckIn;
    }

    /**
     * Initialize the header
     */
    private void initHeader() {
        final HeaderActionBarView header = (HeaderActionBarView) findViewById(R.id.header);
        header.showHomeButton(this);

        // The title is set only for a POI-typed or 131072-typed check-in whose point of interest
        // loaded; otherwise the header keeps its layout default.
        if ((mCheckIn.entityType == SearchEntityType.POI.getValue() || mCheckIn.entityType == 131072L)
                && mCheckIn.mPointOfInterest != null) {
            header.setTitle(mCheckIn.mPointOfInterest.name);
        }
    }

    /**
     * Handle the back button clicks. Finish out this Activity.
     */
    @Override
    public void onBackPressed() {
        // save the check in
        getIntent().putExtra(INTENT_CHECK_IN_LIST_POSITION, getIntent().getIntExtra(INTENT_CHECK_IN_LIST_POSITION, -1));
        // The comment is saved before sync so the upload includes the edited text.
        saveCheckIn();
        sync();

        super.onBackPressed();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Initialize the view for this activity
     */
    private void initView() {
        mPhoto = (ImageView) findViewById(R.id.photo);
        mComment = (EditText) findViewById(R.id.comment);
        final TextView checkinInfo = (TextView) findViewById(R.id.checkInInfo);
        final Button postToFacebook = (Button) findViewById(R.id.postToFacebookButton);
        mPhotoButtonLayout = (LinearLayout) findViewById(R.id.photoButtonLayout);
        mAddDeletePhoto = (ImageView) findViewById(R.id.addPhoto);
        mSaveButton = (Button) findViewById(R.id.saveButton);

        // Same condition as the header title; without a loaded point of interest no card is added
        // to poiLayout.
        if ((mCheckIn.entityType == SearchEntityType.POI.getValue() || mCheckIn.entityType == 131072L)
                && mCheckIn.mPointOfInterest != null) {
            initPOIView();
        }

        if (mCheckIn.mShares != null) {
            // The loop does not break, so several Facebook shares just repeat the same icon setup;
            // one is enough to set the flag.
            for (MShare share : mCheckIn.mShares) {
                if (share.shareType == ShareType.FACEBOOK.getValue()) {
                    checkinInfo.setCompoundDrawablesWithIntrinsicBounds(
                            getResources().getDrawable(R.drawable.icon_facebook_mini), null, null, null);
                    // Value 5 is converted through DrawUtils.getDipFromPixels and used as the gap
                    // between the icon and the text.
                    checkinInfo.setCompoundDrawablePadding((int) DrawUtils.getDipFromPixels(5, getResources()));
                    mCheckInAlreadySharedOnFB = true;
                }
            }
        }

        String dateText = CGDateHelper.getFormatedUTCDateShort(getApplicationContext(), mCheckIn.date);
        // The helper's output is compared case-insensitively with the literal Just Now. That case
        // gets its own string; any other date is appended after the you_check_in_here_at prefix.
        if (!dateText.equalsIgnoreCase("Just Now")) {
            checkinInfo.setText(getString(R.string.you_check_in_here_at) + " " + dateText);
        }
        else {
            checkinInfo.setText(R.string.just_checked_in_here);
        }

        // Logs an analytics event each time the comment field gains focus, not only the first
        // time.
        mComment.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    AnalyticsHelper.trackEvent(CheckInDetailActivity.this, "UpdateCheckIn", "UpdateComment");
                }
            }
        });

        // check in comment
        if (mCheckIn.comment != null && mCheckIn.comment.length() > 0) {
            // A null or empty comment leaves the field blank and shows the hint instead.
            mComment.setText(mCheckIn.comment);
        }
        else {
            mComment.setHint(getString(R.string.add_your_thoughts_here));
        }

        initAddDeletePhotoButton();

        postToFacebook.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Logged-in users post at once. Otherwise a dialog offers login, and
                // onActivityResult calls postToFacebook again when the login returns RESULT_OK.
                if (UserLoginHelper.isUserLoggedInWithFacebook()) {
                    postToFacebook();
                }
                else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(CheckInDetailActivity.this);
                    builder.setMessage(R.string.facebook_sign_in_required)
                            .setCancelable(false)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The login screen is opened with header and footer hidden and
                                    // without a transition animation.
                                    Intent intent = new Intent(CheckInDetailActivity.this, LoginFacebookActivity.class);
                                    intent.putExtra("hide_header", true);
                                    intent.putExtra("hide_footer", true);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    startActivityForResult(intent, REQUEST_CODE_FOR_FACEBOOK_LOGIN);
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }

            }
        });

        mSaveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Save first, then set the list position on the result intent, upload and finish;
                // analytics is sent after finish has been requested.
                saveCheckIn();
                getIntent().putExtra(INTENT_CHECK_IN_LIST_POSITION, getIntent().getIntExtra(INTENT_CHECK_IN_LIST_POSITION, -1));
                sync();
                finish();
                AnalyticsHelper.trackEvent(CheckInDetailActivity.this, "SaveCheckIn", "");
            }
        });
    }
    
    private void saveCheckIn() {
        // The field text is always copied, so clearing the field stores an empty string over the
        // previous comment.
        mCheckIn.comment = mComment.getText().toString();
        mCheckIn.saveAndShare();
    }

    private void postToFacebook() {
        // The task's onPreExecute saves the check-in, records the Facebook share and syncs on the
        // main thread. Its background step only waits, and its onPostExecute shows a toast and
        // finishes the activity.
        DelayAsyncTask mDelayAsyncTask = new DelayAsyncTask();
        mDelayAsyncTask.execute();
        if (mCheckInAlreadySharedOnFB) {
            AnalyticsHelper.trackEvent(this, "ReshareToFB", "PreviouslyShared");
        }
        else {
            AnalyticsHelper.trackEvent(this, "ReshareToFB", "NotPreviouslyShared");
        }
    }

    private void sync() {
        // Without connectivity nothing is uploaded here; the changes are only in the local records
        // written by saveCheckIn.
        if (NetworkInfoUtils.isNetworkConnectivityAvailable(getApplicationContext())) {
            final ContentSyncHelper contentSyncService = ContentSyncHelper.getInstance(getApplicationContext());
            contentSyncService.uploadUserContentOnly();
        }
    }

    private void initAddDeletePhotoButton() {
        // A picture counts as present only when largePicture is non-null and non-empty; the click
        // handler below uses the same test to choose between delete and add.
        if (mCheckIn.mPicture != null && mCheckIn.mPicture.largePicture != null
                && mCheckIn.mPicture.largePicture.length() > 0) {
            // The full path is the media directory plus the formatted name of the stored large
            // picture.
            final String largePictureFile = mAppContext.mStorageManager.mMediaDir.getAbsolutePath() + File.separator
                    + ImageManagerHelper.getImageFormatedName(mCheckIn.mPicture.largePicture);

            mAddDeletePhoto.setImageResource(R.drawable.btn_icon_delete);

            // The preview is decoded only once and cached on the check-in. Both a retained
            // instance and a freshly captured photo from loadThumbnail reach the else branch
            // without decoding again.
            if (mCheckIn.mImagePreview == null) {
                Bitmap bitmap = ImageHelper.createDownSampledBitmap(largePictureFile, MAX_PIXELS_FOR_PREVIEW_IMAGE);
                // If decoding fails, the delete icon is still shown, but the photo view gets no
                // bitmap and no click listener.
                if (bitmap != null) {
                    mCheckIn.mImagePreview = bitmap;
                    mPhoto.setImageBitmap(bitmap);
                    mPhoto.setVisibility(View.VISIBLE);
                    mPhoto.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Checked at click time because the picture may have been deleted
                            // after this listener was attached.
                            if (mCheckIn.mPicture != null) {
                                Intent mIntent = new Intent(CheckInDetailActivity.this, PhotoGalleryActivity.class);
                                ArrayList<Integer> mediaIds = new ArrayList<Integer>();
                                mediaIds.add(mCheckIn.mPicture.mediaId);
                                mIntent.putIntegerArrayListExtra("media_ids", mediaIds);
                                startActivity(mIntent);
                            }
                        }
                    });
                }
            }
            else {
                // Used both for a retained preview and for the bitmap that loadThumbnail stored
                // after a capture or pick.
                mPhoto.setImageBitmap(mCheckIn.mImagePreview);
                mPhoto.setVisibility(View.VISIBLE);
                mPhoto.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (mCheckIn.mPicture != null) {
                            Intent mIntent = new Intent(CheckInDetailActivity.this, PhotoGalleryActivity.class);
                            ArrayList<Integer> mediaIds = new ArrayList<Integer>();
                            mediaIds.add(mCheckIn.mPicture.mediaId);
                            mIntent.putIntegerArrayListExtra("media_ids", mediaIds);
                            startActivity(mIntent);
                        }
                    }
                });
            }
        }
        else {
            // No picture: show the add icon and collapse the photo view.
            mAddDeletePhoto.setImageResource(R.drawable.btn_icon_plus);
            mPhoto.setVisibility(View.GONE);
        }

        // Re-registered on every call; whether a tap deletes or adds is decided when the tap
        // happens, not when the listener is set.
        mPhotoButtonLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mCheckIn.mPicture != null && mCheckIn.mPicture.largePicture != null
                        && mCheckIn.mPicture.largePicture.length() > 0) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(CheckInDetailActivity.this);
                    builder.setMessage(R.string.check_in_photo_delete_msg)
                            .setCancelable(false)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // delete from file system
                                    final String smallPictureFile = mAppContext.mStorageManager.mMediaDir.getAbsolutePath()
                                            + File.separator + ImageManagerHelper.getImageFormatedName(mCheckIn.mPicture.smallPicture);
                                    final String largePictureFile = mAppContext.mStorageManager.mMediaDir.getAbsolutePath()
                                            + File.separator + ImageManagerHelper.getImageFormatedName(mCheckIn.mPicture.largePicture);

                                    // Both local files are removed; the boolean results of delete
                                    // are ignored.
                                    new File(smallPictureFile).delete();
                                    new File(largePictureFile).delete();

                                    // delete from server
                                    if (mCheckIn.mPicture.mediaServerId != 0) {
                                        final MShare deletePhotoShare = new MShare();
                                        deletePhotoShare.shareEntityId = mCheckIn.mPicture.mediaServerId;
                                        deletePhotoShare.shareEntityType = 4;
                                        deletePhotoShare.status = ShareStatusType.PENDING.getValue();
                                        deletePhotoShare.save();
                                    }

                                    // The local media record is deleted and the reference cleared
                                    // before the recursive call, so initAddDeletePhotoButton takes
                                    // the add branch.
                                    mCheckIn.mPicture.delete();
                                    mCheckIn.mPicture = null;

                                    initAddDeletePhotoButton();
                                    // The recursive call hides the view but leaves its bitmap, so
                                    // the bitmap is cleared here.
                                    mPhoto.setImageBitmap(null);
                                    mPhoto.setVisibility(View.GONE);
                                    mPhoto.invalidate();

                                    AnalyticsHelper.trackEvent(CheckInDetailActivity.this, "UpdateCheckIn",
                                            "DeleteCheckInPhoto");
                                }
                            })
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                else {
                    // The helper offers image sources; the chosen image returns through
                    // onActivityResult and CheckInDetailLoadThumbnailAsyncTask.
                    ImageCaptureHelper.showImageSourcesPopup(CheckInDetailActivity.this, mCheckIn);
                    AnalyticsHelper.trackEvent(CheckInDetailActivity.this, "UpdateCheckIn", "AddCheckInPhoto");
                }
            }
        });

        // Invalidated so the changed icon and listener state are redrawn.
        mAddDeletePhoto.invalidate();
        mPhotoButtonLayout.invalidate();
    }
    
    /**
     * Generates a downsampled version of the image we can use as a thumbnail in case the user decides to upload this
     * image at a later time, and also load the image for preview. This is executed in the background.
     *
     */
    private void loadThumbnail() {
        try {
            // The helper returns a rotation in degrees for the file. A nonzero value, for example
            // 90f, rotates the preview by (int) 90, and 0f keeps the downsampled bitmap as it is.
            final float rotation = ImageCaptureHelper.rotationForImage(CheckInDetailActivity.this, Uri.fromFile(mCheckIn.mImageFile));
            final Bitmap resizedBitmap = ImageHelper.createDownSampledBitmap(mCheckIn.mImageFile.getAbsolutePath(),
                    MAX_PIXELS_FOR_PREVIEW_IMAGE);

            if (rotation != 0f) {
                mCheckIn.mImagePreview = ImageHelper.rotate(resizedBitmap, (int) rotation);
            } else {
                mCheckIn.mImagePreview = resizedBitmap;
            }

            // get exif data from file
            ExifInterface exif = null;
            // If ExifInterface fails, exif stays null and is still passed to both save calls.
            try {
                exif = new ExifInterface(mCheckIn.mImageFile.getAbsolutePath());
            } catch (IOException e) {
                e.printStackTrace();
            }

            // write out the large image for later upload, then create a thumbnail of it
            System.out.println("mCheckIn.mImageFile = " + mCheckIn.mImageFile.getAbsolutePath());
            // The preview bitmap is written under the large-image name, and the result of that
            // save is used as the source path for a 65536-pixel thumbnail decode.
            mPreviewImageFileName = ImageCaptureHelper.getNameForLargeImage(mCheckIn.mImageFile);
            final Bitmap thumbnailBitmap = ImageHelper.createDownSampledBitmap(
                    ImageCaptureHelper.saveResizedImageForUploadIfRequired(mCheckIn.mImagePreview, exif,
                            ImageManagerHelper.getImageFormatedName(mPreviewImageFileName)),
                    MAX_PIXELS_FOR_THUMBNAIL_IMAGE);

            // write out the small image for later upload
            mThumbnailFileName = ImageCaptureHelper.getNameForThumbnail(mCheckIn.mImageFile);
            // The thumbnail bitmap is written under the thumbnail name; the returned value is not
            // used.
            ImageCaptureHelper.saveResizedImageForUploadIfRequired(thumbnailBitmap, exif, ImageManagerHelper.getImageFormatedName(mThumbnailFileName).toString());

            // A new MMedia with entity type 7, linked by checkInId, replaces any previous picture
            // reference. Its capture time comes from the file's last-modified time.
            if (mCheckIn.mImageFile != null) {
                mCheckIn.mPicture = new MMedia();
                mCheckIn.mPicture.largePicture = mPreviewImageFileName;
                mCheckIn.mPicture.smallPicture = mThumbnailFileName;
                mCheckIn.mPicture.entityType = 7;
                mCheckIn.mPicture.entityTypeId = mCheckIn.checkInId;
                mCheckIn.mPicture.captureTime = DateUtil.longToSqlDateFormat(mCheckIn.mImageFile.lastModified());
                mCheckIn.mPicture.mediaType = MediaType.PICTURE.getValue();
                mCheckIn.mPicture.save();
            }
        } catch (Exception e) {
            // Any failure is only printed. onPostExecute still runs with whatever fields were set
            // before the exception.
            e.printStackTrace();
        }
    }

    /**
     * Builds out the POI view
     */
    private void initPOIView() {
        // Inflated without a parent, initialised through its ViewHolder, and attached to poiLayout
        // at the end of this method.
        final POIListItemView poiView = (POIListItemView) getLayoutInflater().inflate(R.layout.poi_list_item, null);
        final POIListItemView.ViewHolder poiHolder = poiView.initView();
        // The last known location from the shared CGContext listener is passed to setViewForPOI
        // along with the point of interest.
        final Location lastKnowLocation = CGContext.getInstance().mLocationListener.getLastKnownLocation();
        poiView.setViewForPOI(mCheckIn.mPointOfInterest, poiHolder, lastKnowLocation, false);

        poiView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Type 131072 opens CustomPOIDetailActivity with the local pointOfInterestId; any
                // other type opens POIDetailActivity with pointOfInterestServerId.
                if (mCheckIn.mPointOfInterest.pointOfInterestType.intValue() == 131072L) {
                    Intent intent = new Intent(CheckInDetailActivity.this, CustomPOIDetailActivity.class);
                    intent.putExtra("poi_id", mCheckIn.mPointOfInterest.pointOfInterestId);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                    KeyboardHelper.hide(CheckInDetailActivity.this);
                    // Zero transitions together with FLAG_ACTIVITY_NO_ANIMATION switch screens
                    // without animation.
                    overridePendingTransition(0, 0);
                    // Analytics is wrapped so an exception while building the label cannot escape
                    // the click after navigation has started.
                    try {
                        AnalyticsHelper.trackEvent(CheckInDetailActivity.this, "Map",
                                AnalyticsHelper.getEventLabel(mCheckIn.mPointOfInterest),
                                AnalyticsHelper.getEntityString(mCheckIn.mPointOfInterest), 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else {
                    Intent intent = new Intent(CheckInDetailActivity.this, POIDetailActivity.class);
                    intent.putExtra("poi_id", mCheckIn.mPointOfInterest.pointOfInterestServerId);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                    KeyboardHelper.hide(CheckInDetailActivity.this);
                    overridePendingTransition(0, 0);
                    try {
                        AnalyticsHelper.trackEvent(CheckInDetailActivity.this, "Map",
                                AnalyticsHelper.getEventLabel(mCheckIn.mPointOfInterest),
                                AnalyticsHelper.getEntityString(mCheckIn.mPointOfInterest), 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        final ViewGroup poiLayout = (ViewGroup) findViewById(R.id.poiLayout);
        poiLayout.addView(poiView);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful login resumes the post that the dialog interrupted.
        if (requestCode == REQUEST_CODE_FOR_FACEBOOK_LOGIN && resultCode == RESULT_OK) {
            postToFacebook();
        }

        // Every result, including the login result, is also passed to ImageCaptureHelper, together
        // with a fresh task that runs loadThumbnail.
        ImageCaptureHelper.handleActivityResult(this, mCheckIn, requestCode, resultCode, data, new CheckInDetailLoadThumbnailAsyncTask());
    }


    /**
     * Saves a pending Facebook share for this check-in
     */
    private void saveFacebookShare() {
        // Records a pending Facebook share keyed by checkInId with shareEntityType 1.
        final MShare facebook = new MShare();
        facebook.shareEntityId = mCheckIn.checkInId;
        facebook.status = ShareStatusType.PENDING.getValue();
        facebook.shareType = ShareType.FACEBOOK.getValue();
        facebook.shareEntityType = 1;
        facebook.saveOrUpdateCheckInIfExist();
    }

    /**
     * Async task for displaying a loading image and executing a fake delay for "sending" Facebook posts
     */
    private class DelayAsyncTask extends ImageCaptureHelper.LoadThumbnailAsyncTask {

        @Override
        protected void onPreExecute() {
            // The base class's onPreExecute runs before the spinner is shown and the data is
            // saved.
            super.onPreExecute();

            // Start Spinner
            RelativeLayout loading = (RelativeLayout) findViewById(R.id.loading);
            // The spinner is never hidden again, because onPostExecute finishes the activity.
            loading.setVisibility(View.VISIBLE);
            saveCheckIn();
            saveFacebookShare();
            sync();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The only background work is a one-second wait; an interruption is printed and
                // the task completes anyway.
                Thread.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            final Toast toast = Toast.makeText(CheckInDetailActivity.this, R.string.sharing_to_facebook, Toast.LENGTH_LONG);
            toast.show();
            KeyboardHelper.hide(CheckInDetailActivity.this);
            // finish is requested before the base class's onPostExecute runs.
            finish();

            super.onPostExecute(result);
        }
    }

    /**
     * Background task for loading the thumbnail and initializing the "add photo" button
     */
    private class CheckInDetailLoadThumbnailAsyncTask extends ImageCaptureHelper.LoadThumbnailAsyncTask {

        @Override
        protected Void doInBackground(Void...params) {
            // Decoding, rotating and writing the image files run off the main thread.
            loadThumbnail();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Back on the main thread, the photo button is rebuilt from the new mPicture, and the
            // captured file path is handed to addPicToGallery.
            initAddDeletePhotoButton();
            ImageCaptureHelper.addPicToGallery(CheckInDetailActivity.this, mCheckIn.mImageFile.getAbsolutePath());
            super.onPostExecute(result);
        }
    };
}
