/*
 * Keeps one process-wide controller that syncs the city guide's user content and then refreshes
 * its downloaded content. An upload task pushes pending custom locations, photo deletions,
 * check-ins and bookmark actions to the platform over Thrift, and can pull the user's check-ins
 * and saves back. A download task then fetches the app configuration and replaces the offline map
 * database and the main content database, and fetches missing pictures. The upload task's
 * onPostExecute either starts the download task or ends the run through uploadFinished; the
 * download task ends through syncFinished, and both of these stop the background service started
 * with the run. Progress and outcome live in public per-step status fields shared by both tasks
 * and their callers, and isSyncing reads them to decide whether a new upload run may start.
 */
package com.fendario.android.lib.cityguide.helpers;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.util.Log;

import com.android.lib.map.osm.models.OsmModel;
import com.fendario.android.lib.cityguide.CGContext;
import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.activities.ContentSyncActivity;
import com.fendario.android.lib.cityguide.models.MBookmark;
import com.fendario.android.lib.cityguide.models.MCheckIn;
import com.fendario.android.lib.cityguide.models.MMedia;
import com.fendario.android.lib.cityguide.models.MPicture;
import com.fendario.android.lib.cityguide.models.MPointOfInterest;
import com.fendario.android.lib.cityguide.models.MShare;
import com.fendario.android.lib.cityguide.models.MTour;
import com.fendario.android.lib.cityguide.models.MTripIdeaSectionPointOfInterest;
import com.fendario.android.lib.cityguide.services.ContentSyncService;
import com.fendario.android.lib.common.helpers.PreferenceHelper;
import com.fendario.android.lib.common.services.thrift.TProtocolService;
import com.fendario.android.lib.common.services.thrift.gen.AppConfig;
import com.fendario.android.lib.common.services.thrift.gen.CheckIn;
import com.fendario.android.lib.common.services.thrift.gen.CheckInPicture;
import com.fendario.android.lib.common.services.thrift.gen.CityGuideService;
import com.fendario.android.lib.common.services.thrift.gen.ConfigGroup;
import com.fendario.android.lib.common.services.thrift.gen.ConfigOption;
import com.fendario.android.lib.common.services.thrift.gen.Coordinate;
import com.fendario.android.lib.common.services.thrift.gen.CustomLocation;
import com.fendario.android.lib.common.services.thrift.gen.ErrorResolution;
import com.fendario.android.lib.common.services.thrift.gen.FacebookApiException;
import com.fendario.android.lib.common.services.thrift.gen.PictureUpload;
import com.fendario.android.lib.common.services.thrift.gen.Save;
import com.fendario.android.lib.common.services.thrift.gen.SearchEntityType;
import com.fendario.android.lib.common.services.thrift.gen.ShareEvent;
import com.fendario.android.lib.common.services.thrift.gen.ShareStatusType;
import com.fendario.android.lib.common.services.thrift.gen.ShareType;
import com.fendario.android.lib.common.services.thrift.gen.TaApiException;
import com.fendario.android.lib.common.services.thrift.gen.TourSave;
import com.fendario.android.lib.common.services.thrift.gen.TripJournalException;
import com.fendario.android.lib.common.services.thrift.gen.TripJournalExceptionErrorCode;
import com.fendario.android.lib.common.utils.DateUtil;
import com.fendario.android.lib.common.utils.FileUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;
import org.apache.thrift.TException;

/**
 * Syncs the user content with the platform and downloads content updates: the offline map database, the main content
 * database and the missing pictures.
 */
public class ContentSyncHelper {

    /**
     * Text matched against an extraction failure's message in updateMainDbContent to tell a full
     * disk (ERROR_STATUS_STORAGE_FULL) from a damaged archive (ERROR_STATUS_FILE_CORRUPTED).
     */
    private static final String NO_SPACE_LEFT_AVAILABLE = "No space left on device";
    /**
     * Connect timeout in milliseconds, handed to URLConnection.setConnectTimeout for the map and
     * content database downloads.
     */
    private static final int TIMEOUT = 15000;
    /**
     * Number of picture requests in a row that may throw before downloadPictures gives up. Any
     * successful request resets the counter to zero, so scattered failures between successes never
     * end the step.
     */
    private static final int PICTURE_CONNECTION_ERROR_LIMIT = 10;
    private static final String LOG_TAG = "ContentUpdateService";
    /**
     * Scale of the sync progress bar. The upload task publishes its values against this total and
     * splits the range between uploading and downloading check-ins through
     * mCheckinSyncProgressLimit.
     */
    private static final int SYNC_PROGRESS_MAX = 100;

    // Steps
    public static final int STEP_SYNC = 0;
    /**
     * Step identifiers passed to stepSuccessfullyComplete, reportError and
     * IContentSyncListener.onStepCompleteSuccessfully. STEP_SYNC is reported only by the upload
     * task; the other three are reported by the download task.
     */
    public static final int STEP_MAP = 1;
    public static final int STEP_DB = 2;
    public static final int STEP_PHOTO = 3;

    // Status
    public static final int STATUS_NONE = 0;
    /**
     * Status values shared by the four step fields. The map, database and picture steps use
     * NEED_TO_UPDATE, DOWNLOADING, DOWNLOAD_FAILED and UP_TO_DATE, while mSyncStatus uses
     * NEED_SYNC, SYNCING, SYNC_FAILED and SYNC_COMPLETE. STATUS_NONE is the value before
     * setStatusForSync has run, and the value a running step gets back after a cancel.
     */
    public static final int STATUS_NEED_TO_UPDATE = 1;
    public static final int STATUS_DOWNLOADING = 2;
    public static final int STATUS_DOWNLOAD_FAILED = 3;
    public static final int STATUS_UP_TO_DATE = 4;
    public static final int STATUS_SYNC_COMPLETE = 5;
    public static final int STATUS_NEED_SYNC = 6;
    public static final int STATUS_SYNCING = 7;
    public static final int STATUS_SYNC_FAILED = 8;

    // Error Status
    public static final int ERROR_STATUS_NONE = 0;
    /**
     * Reason codes kept in the m*ErrorStatus fields next to a failed status. NETWORK is also the
     * fallback for any unexpected exception in a download step. SYNC is only used for
     * mSyncErrorStatus, when the upload task captured a platform error.
     */
    public static final int ERROR_STATUS_IO = 1;
    public static final int ERROR_STATUS_NETWORK = 2;
    public static final int ERROR_STATUS_FILE_CORRUPTED = 3;
    public static final int ERROR_STATUS_STORAGE_FULL = 4;
    public static final int ERROR_STATUS_SYNC = 5;

    /**
     * Screen-level listener whose presence also changes behaviour. syncFinished builds the "up to
     * date" notification only when it is null, and the upload task's onPostExecute marks a sync as
     * failed only when it is set.
     */
    public IContentSyncListener mListener;
    /**
     * Told by checkIfNewAppOrDatabaseIsCompatibleWithCurrentVersion whether the platform config
     * announces a newer app or database. That check is skipped entirely while this is null.
     */
    public IApplicationSyncListener mApplicationUpdateListener;
    /**
     * Current notification. Each initNotification* call replaces it with a fresh
     * NotificationHelper, so every step that sets up its own progress notification drops the
     * previous object.
     */
    public NotificationHelper mNotification;
    /**
     * Per-step state read by the is* queries and getUpdateAvalaibleCount. It is written by the
     * tasks' background and post-execute methods, and also by main-thread calls such as
     * setStatusForSync and cancelContentSync.
     */
    public int mMapStatus;
    public int mDbStatus;
    public int mPhotoStatus;
    public int mSyncStatus;
    /**
     * Reason code for each step, meaningful only while the matching status is a failed one.
     * reportError sets the first three and the upload task's onPostExecute sets the last; only
     * setDefaultStatusValues puts them back to NONE.
     */
    public int mMapErrorStatus;
    public int mDbErrorStatus;
    public int mPhotoErrorStatus;
    public int mSyncErrorStatus;
    /**
     * Intent for ContentSyncService. It is created by the first method that starts the service and
     * reused to stop it in cancelContentSync, syncFinished and uploadFinished.
     */
    private Intent mServiceUpdateIntent;
    /**
     * Share of SYNC_PROGRESS_MAX given to uploading check-ins. The upload task lowers it to 5 when
     * it will also download check-ins, leaving 5 to 100 for their images. No line here raises it
     * back, so later runs of the singleton keep 5.
     */
    private int mCheckinSyncProgressLimit = SYNC_PROGRESS_MAX;
    /**
     * Handles to the last started tasks, kept so that a new start or cancelContentSync can cancel
     * one that is still running.
     */
    private AsyncTask<Void, Integer, Void> mDownloadContentUpdateTask = null;
    private AsyncTask<Boolean, Integer, Void> mUploadContentTask = null;
    /**
     * Singleton instance, set in the private constructor and returned by getInstance.
     */
    private static ContentSyncHelper mContentSyncService;
    private String mThriftUrl = "";
    /**
     * Last progress pair published by either task, kept so a screen can read it between callbacks.
     * mTotalSize is a size in Kb for the map and database downloads and a URL count for the
     * picture step. For the upload task it is SYNC_PROGRESS_MAX, or mItemsToSyncCount in
     * syncSaves.
     */
    public int mCurrentProgress = 0;
    public int mTotalSize = 0;
    /**
     * Number of pending local changes, refreshed by setStatusForSync and at the end of every
     * upload run that reaches onPostExecute.
     */
    public long mItemsToSyncCount = 0;
    /**
     * Photo-count suffix appended to the sync notification title. It is filled at the start of a
     * logged-in upload run and reset to an empty string at its end.
     */
    public String mCountPhotosString = "";
    /**
     * Platform copies of the user's check-ins, saves and tour saves from the last download. After
     * updateMainDbContent swaps in a new content database, it rebuilds the bookmark and check-in
     * rows from these lists and skips any list that is still null.
     */
    public List<CheckIn> mCheckIns = null;
    public List<Save> mSaves = null;
    public List<TourSave> mTourSaves = null;
    /**
     * First platform error of the current upload run that is not marked ignorable, captured by
     * logError and cleared in onPreExecute. onPostExecute hands both values to onContentSyncError.
     */
    public String mErrorMessage = null;
    public Integer mResolution = null;
    private CGContext mAppContext = CGContext.getInstance();
    /**
     * Parsed when the singleton is built. Field order matters, because mAppContext must already be
     * set. A missing or non-numeric CITY_GUIDE_ID property makes new Integer throw
     * NumberFormatException, which then propagates out of getInstance.
     */
    private int mCityGuideId = new Integer(mAppContext.mConfig.getProperty("CITY_GUIDE_ID"));

    /**
     * The Context argument is not used; the app is reached through the CGContext instance.
     * Assigning mContentSyncService here makes this object the singleton before the constructor
     * body finishes.
     */
    private ContentSyncHelper(Context context) {
        mContentSyncService = this;
        setDefaultStatusValues();
        mThriftUrl = mAppContext.mConfig.getProperty("API_THRIFT_URL");
    }

    /**
     * Creates the singleton on the first call. Later calls return the same object and ignore their
     * context argument.
     */
    public static ContentSyncHelper getInstance(Context context) {
        if (mContentSyncService == null) {
            Log.i("ContentSyncService", "ContentSyncService not created, creating it....");
            mContentSyncService = new ContentSyncHelper(context);
        }

        return mContentSyncService;
    }

    /**
     * syncContent only delegates to uploadAndDownloadContent, so the request made here goes
     * through that method twice, and each pass is gated by isSyncing.
     */
    public void scheduleSync() {

        uploadAndDownloadContent();
        syncContent();
    }

    /**
     * Same work as uploadAndDownloadContent: upload pending changes, download the user's content,
     * then run the content update.
     */
    public void syncContent() {

        uploadAndDownloadContent();
    }

    /**
     * Downloads the image synchronously and saves it locally. This method should not be used in the UI thread.
     */
    private void downloadImage(ImageManagerHelper imageLoader, String stringUrl) throws Exception {
        // synchronousRequest does the network fetch on the calling thread. A null buffer leaves
        // nothing saved and raises no error; the buffer is cleared after saving.
        ByteArrayBuffer byteArray = imageLoader.synchronousRequest(stringUrl);

        if (byteArray != null) {
            imageLoader.saveLocally(stringUrl, byteArray);
            byteArray.clear();
        }
    }

    public void downloadContentUpdate() {
        // Only one content download runs at a time, so a running task is cancelled before the new
        // one starts. The old task checks isCancelled between its steps and inside its read loops.
        if (mDownloadContentUpdateTask != null && mDownloadContentUpdateTask.getStatus() == Status.RUNNING) {
            mDownloadContentUpdateTask.cancel(true);
        }
        // Analytics failures are caught and printed, so they never keep the download from
        // starting.
        try {
            AnalyticsHelper.trackEvent("Settings", "Update Data", "Update Now", "", 0);
            AnalyticsHelper.uploadAnalytics();

        } catch (Exception e) {
            e.printStackTrace();
        }
        // A new task object is created for each run, because an AsyncTask instance can only be
        // executed once.
        mDownloadContentUpdateTask = new DownloadContentUpdate();
        mDownloadContentUpdateTask.execute();
        // The service is started alongside the task. It is stopped again by syncFinished when the
        // task completes, or by cancelContentSync.
        if(mServiceUpdateIntent == null){
        mServiceUpdateIntent = new Intent(mAppContext.mContext, ContentSyncService.class);
        }
        mAppContext.mContext.startService(mServiceUpdateIntent);
    }

    /**
     * Runs the upload task with both flags true, which is the same work as
     * uploadAndDownloadContent. Unlike that method, it neither cancels an earlier task nor starts
     * ContentSyncService.
     */
    public void downloadUserContentOnly() {
        if (!isSyncing()) {

            mUploadContentTask = new UploadContentTask();
            mUploadContentTask.execute(true, true);
        }
    }

    /**
     * The first execute argument asks for the content update (map, database, pictures) after the
     * upload; the second asks for downloading the user's check-ins and saves. Nothing starts while
     * any step is in a syncing or downloading state.
     */
    public void uploadAndDownloadContent() {
        if (!isSyncing()) {
            // isSyncing only sees statuses a task has already set. A task that is running but has
            // not yet set mSyncStatus to SYNCING is therefore cancelled here before the new one
            // starts.
            if (mUploadContentTask != null && mUploadContentTask.getStatus() == Status.RUNNING) {
                mUploadContentTask.cancel(true);
            }
            mUploadContentTask = new UploadContentTask();
            mUploadContentTask.execute(true, true);
            if(mServiceUpdateIntent == null){
            mServiceUpdateIntent = new Intent(mAppContext.mContext, ContentSyncService.class);
            }
            mAppContext.mContext.startService(mServiceUpdateIntent);
        }
    }

    /**
     * A single false argument means: upload pending changes only. The second flag keeps its
     * default of false, so no user content is downloaded, and uploadFinished ends the run without
     * the completion notification.
     */
    public void uploadUserContentOnly() {
        try {
            if (!isSyncing()) {
                if (mUploadContentTask != null && mUploadContentTask.getStatus() == Status.RUNNING) {
                    mUploadContentTask.cancel(true);
                }
                mUploadContentTask = new UploadContentTask();
                mUploadContentTask.execute(false);
                if(mServiceUpdateIntent == null){
                mServiceUpdateIntent = new Intent(mAppContext.mContext, ContentSyncService.class);
                }
                mAppContext.mContext.startService(mServiceUpdateIntent);
            }
        } catch (Exception e) {
            // Failures to start the task or the service are printed and otherwise ignored, leaving
            // the statuses unchanged.
            e.printStackTrace();
        }
    }

    /**
     * Uploads pending changes and downloads the user's check-ins and saves, but skips the map,
     * database and picture update. uploadFinished is then called with true, so the completion
     * notification may appear.
     */
    public void uploadAndDownloadUserContentOnly() {
        try {
            if (!isSyncing()) {
                if (mUploadContentTask != null && mUploadContentTask.getStatus() == Status.RUNNING) {
                    mUploadContentTask.cancel(true);
                }
                mUploadContentTask = new UploadContentTask();
                mUploadContentTask.execute(false, true);
                if(mServiceUpdateIntent == null){
                mServiceUpdateIntent = new Intent(mAppContext.mContext, ContentSyncService.class);
                }
                mAppContext.mContext.startService(mServiceUpdateIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the service, both tasks and the notification. It then resets to STATUS_NONE only the
     * steps caught mid-transfer; finished, failed and pending steps keep their status.
     */
    public void cancelContentSync() {
        if (mServiceUpdateIntent != null) {
            mAppContext.mContext.stopService(mServiceUpdateIntent);
        }

        if (mUploadContentTask != null) {
            mUploadContentTask.cancel(true);
        }

        if (mDownloadContentUpdateTask != null) {
            mDownloadContentUpdateTask.cancel(true);
        }

        if (mNotification != null) {
            mNotification.cancel();
        }

        if (mMapStatus == STATUS_DOWNLOADING) {
            mMapStatus = STATUS_NONE;
        }

        if (mDbStatus == STATUS_DOWNLOADING) {
            mDbStatus = STATUS_NONE;
        }

        if (mPhotoStatus == STATUS_DOWNLOADING) {
            mPhotoStatus = STATUS_NONE;
        }

        if (mSyncStatus == STATUS_SYNCING) {
            mSyncStatus = STATUS_NONE;
        }
    }

    /**
     * Puts every step and error field back to NONE. The constructor calls it, and it is the way to
     * forget earlier failures, which setStatusForSync otherwise keeps.
     */
    public void setDefaultStatusValues() {
        mMapStatus = ContentSyncHelper.STATUS_NONE;
        mDbStatus = ContentSyncHelper.STATUS_NONE;
        mPhotoStatus = ContentSyncHelper.STATUS_NONE;
        mSyncStatus = ContentSyncHelper.STATUS_NONE;
        mDbErrorStatus = ContentSyncHelper.ERROR_STATUS_NONE;
        mPhotoErrorStatus = ContentSyncHelper.ERROR_STATUS_NONE;
        mMapErrorStatus = ContentSyncHelper.ERROR_STATUS_NONE;
        mSyncErrorStatus = ContentSyncHelper.ERROR_STATUS_NONE;
    }

    /**
     * Derives each step's status from stored timestamps, but only while nothing is running. A step
     * already in a failed state keeps that state, except the map step, which becomes up to date as
     * soon as any positive map time is stored. The photo step only counts as up to date when the
     * database step does.
     */
    public void setStatusForSync() {
        if (!isSyncing()) {
            Long mapDbUpdatedDate = (Long) PreferenceHelper.get("MAP_DB_LAST_UPDATED_TIME");
            Long picturesUpdatedDate = (Long) PreferenceHelper.get("PICTURES_LAST_UPDATED_TIME");
            Long syncDate = (Long) PreferenceHelper.get("LAST_SYNC_TIME");

            // getInstance returns this same singleton, so these calls read and write this object's
            // fields. Example: with no DB_LAST_UPDATED_TIME stored and mDbStatus NONE,
            // isDbUpdateAvailable is true and the status becomes NEED_TO_UPDATE. With a stored
            // time in the current cycle, the status becomes UP_TO_DATE unless the last attempt
            // failed.
            if (ContentSyncHelper.getInstance(mAppContext.mContext).isDbUpdateAvailable()
                    && ContentSyncHelper.getInstance(mAppContext.mContext).mDbStatus != ContentSyncHelper.STATUS_DOWNLOAD_FAILED) {
                ContentSyncHelper.getInstance(mAppContext.mContext).mDbStatus = ContentSyncHelper.STATUS_NEED_TO_UPDATE;
            }
            else if (ContentSyncHelper.getInstance(mAppContext.mContext).mDbStatus != ContentSyncHelper.STATUS_DOWNLOAD_FAILED) {
                ContentSyncHelper.getInstance(mAppContext.mContext).mDbStatus = ContentSyncHelper.STATUS_UP_TO_DATE;
            }

            // Any stored positive map time counts as up to date here; the server's map date is
            // only compared when downloadOsmMap runs.
            if (mapDbUpdatedDate != null && mapDbUpdatedDate > 0) {
                ContentSyncHelper.getInstance(mAppContext.mContext).mMapStatus = STATUS_UP_TO_DATE;
            }
            else if (ContentSyncHelper.getInstance(mAppContext.mContext).mMapStatus != ContentSyncHelper.STATUS_DOWNLOAD_FAILED) {
                ContentSyncHelper.getInstance(mAppContext.mContext).mMapStatus = STATUS_NEED_TO_UPDATE;
            }

            // Example: pictures were downloaded earlier (positive time), but mDbStatus was just
            // set to NEED_TO_UPDATE above, so the photo step becomes NEED_TO_UPDATE as well.
            if (picturesUpdatedDate != null && picturesUpdatedDate > 0 && ContentSyncHelper.getInstance(mAppContext.mContext).mDbStatus == STATUS_UP_TO_DATE) {
                ContentSyncHelper.getInstance(mAppContext.mContext).mPhotoStatus = STATUS_UP_TO_DATE;
            }
            else if (ContentSyncHelper.getInstance(mAppContext.mContext).mPhotoStatus != ContentSyncHelper.STATUS_DOWNLOAD_FAILED) {
                ContentSyncHelper.getInstance(mAppContext.mContext).mPhotoStatus = STATUS_NEED_TO_UPDATE;
            }

            // Sync counts as complete once LAST_SYNC_TIME is positive. The upload task stores that
            // time at the end of each run, including runs with errors, and the pending items
            // counted below play no part.
            if (syncDate != null && syncDate > 0 && ContentSyncHelper.getInstance(mAppContext.mContext).mSyncStatus != ContentSyncHelper.STATUS_SYNC_FAILED) {
                ContentSyncHelper.getInstance(mAppContext.mContext).mSyncStatus = STATUS_SYNC_COMPLETE;
            }
            else if (ContentSyncHelper.getInstance(mAppContext.mContext).mSyncStatus != ContentSyncHelper.STATUS_SYNC_FAILED) {
                ContentSyncHelper.getInstance(mAppContext.mContext).mSyncStatus = STATUS_NEED_SYNC;
            }
            // Refreshed here so the count matches the statuses just computed.
            setItemsToSyncCount();
        }
    }

    private void setItemsToSyncCount() {
        mItemsToSyncCount = getItemsToSyncCount();
    }

    /**
     * Sum of the four pending-item queries on the local database. Example: 2 from
     * countPendingCheckins, 1 from countPendingSaves and 0 from the other two give 3. It is
     * static, so callers can read it without the singleton.
     */
    public static long getItemsToSyncCount() {
        return MCheckIn.countPendingCheckins() + MBookmark.countPendingSaves() + MCheckIn.countPendingUpdatedCheckins() + MCheckIn.countDeletePhotosForCheckins();

    }

    /**
     * The content database is stale once the cycle version of the current time is above the cycle
     * version of the stored update time; with no stored time it is always stale. Example: a stored
     * time in cycle 7 and a current time in cycle 8 give true; both in cycle 8 give false.
     */
    private boolean isDbUpdateAvailable() {
        // Check if we are in a new cycle
        Long dbUpdateDate = (Long) PreferenceHelper.get("DB_LAST_UPDATED_TIME");
        if (dbUpdateDate != null) {

            if (dbUpdateDate != null) {
                int lastDbUpdateDateCycleVersion = DateUtil.getCycleVersion(dbUpdateDate);
                int currentCycleVersion = DateUtil.getCycleVersion(System.currentTimeMillis());

                if (currentCycleVersion > lastDbUpdateDateCycleVersion) {
                    return true;
                }
            }

            return false;
        }

        return true;
    }

    /**
     * All four conditions must hold at once, so a step still in STATUS_NONE makes this false.
     */
    public boolean isAllContentUpToDate() {
        return mDbStatus == STATUS_UP_TO_DATE && mMapStatus == STATUS_UP_TO_DATE && mPhotoStatus == STATUS_UP_TO_DATE && mSyncStatus == STATUS_SYNC_COMPLETE;
    }

    /**
     * True only when every step is pending. setStatusForSync produces this state when no update
     * time is stored for any step and none has failed.
     */
    public boolean isAllContentNeedUpdate() {
        return mDbStatus == STATUS_NEED_TO_UPDATE && mMapStatus == STATUS_NEED_TO_UPDATE && mPhotoStatus == STATUS_NEED_TO_UPDATE && mSyncStatus == STATUS_NEED_SYNC;
    }

    public boolean isAtLeastOneContentNeedUpdate() {
        return mDbStatus == STATUS_NEED_TO_UPDATE || mMapStatus == STATUS_NEED_TO_UPDATE || mPhotoStatus == STATUS_NEED_TO_UPDATE || mSyncStatus == STATUS_NEED_SYNC;
    }

    public boolean isAtLeastOneContentSyncHasFailed() {
        return mDbStatus == STATUS_DOWNLOAD_FAILED || mMapStatus == STATUS_DOWNLOAD_FAILED || mPhotoStatus == STATUS_DOWNLOAD_FAILED || mSyncStatus == STATUS_SYNC_FAILED;
    }

    /**
     * Any one of the four running states is enough to return true. Outside the tasks, only
     * cancelContentSync and setDefaultStatusValues move a step out of these states.
     */
    public boolean isSyncing() {
        return mDbStatus == STATUS_DOWNLOADING || mMapStatus == STATUS_DOWNLOADING || mPhotoStatus == STATUS_DOWNLOADING || mSyncStatus == STATUS_SYNCING;

    }

    /**
     * Counts the steps that are neither unset nor finished, so pending, running and failed steps
     * all count. Example: sync SYNC_COMPLETE, map NEED_TO_UPDATE, database DOWNLOAD_FAILED and
     * photos NONE give 2.
     */
    public int getUpdateAvalaibleCount() {
        int count = 0;

        if (mSyncStatus != STATUS_NONE && mSyncStatus != STATUS_SYNC_COMPLETE) {
            count += 1;
        }

        if (mMapStatus != STATUS_NONE && mMapStatus != STATUS_UP_TO_DATE) {
            count += 1;
        }

        if (mDbStatus != STATUS_NONE && mDbStatus != STATUS_UP_TO_DATE) {
            count += 1;
        }

        if (mPhotoStatus != STATUS_NONE && mPhotoStatus != STATUS_UP_TO_DATE) {
            count += 1;
        }

        return count;
    }

    /**
     * Needs to be called when the content update is over.
     */
    public void syncFinished() {

        // Ends a run started by downloadContentUpdate. The download task calls it from
        // onPostExecute, so it runs on the main thread after all three steps.
        mAppContext.mContext.stopService(mServiceUpdateIntent);

        if (mNotification != null) {
            mNotification.cancel();
        }

        // The listener is told first. The success notification below is only built when no
        // listener is attached, so a run with a listener gets the callback instead of the
        // notification.
        if (mListener != null) {
            mListener.contentUpdateComplete();
        }
        // If all steps have been ok
        if (mDbStatus != STATUS_DOWNLOAD_FAILED && mMapStatus != STATUS_DOWNLOAD_FAILED && mPhotoStatus != STATUS_DOWNLOAD_FAILED
                && mSyncStatus != STATUS_SYNC_FAILED && mNotification != null && isAllContentUpToDate() && mListener == null) {
            // Replaces the just-cancelled progress notification with an auto-cancelling one at
            // 100%. The mNotification check above means some step created a notification earlier.
            initNotificationForProgressUpdates(mAppContext.mContext.getString(R.string.contents_up_to_date_title), false);
            mNotification.setNotificationFlags(Notification.FLAG_AUTO_CANCEL);
            mNotification.updateProgress(100, mAppContext.mContext.getString(R.string.contents_up_to_date_title) + " (100%)", "");
        }
    }

    /**
     * Same ending as syncFinished, for runs that skip the content update. The flag comes from the
     * upload task's mIsDownloadUserContent, so a pure upload never shows the completion
     * notification.
     */
    public void uploadFinished(boolean isNotificationToBeShown) {

        mAppContext.mContext.stopService(mServiceUpdateIntent);

        if (mNotification != null) {
            mNotification.cancel();
        }

        if (mListener != null) {
            mListener.contentUpdateComplete();
        }

        // If all steps have been ok
        if (mDbStatus != STATUS_DOWNLOAD_FAILED && mMapStatus != STATUS_DOWNLOAD_FAILED && mPhotoStatus != STATUS_DOWNLOAD_FAILED
                && mSyncStatus != STATUS_SYNC_FAILED && mNotification != null&& isAllContentUpToDate() && mListener == null&&isNotificationToBeShown ) {
            initNotificationForProgressUpdates(mAppContext.mContext.getString(R.string.contents_up_to_date_title), false);
            mNotification.setNotificationFlags(Notification.FLAG_AUTO_CANCEL);
            mNotification.updateProgress(100, mAppContext.mContext.getString(R.string.contents_up_to_date_title) + " (100%)", "");
        }
    }

    /**
     * Listener set by the application to be told whether the application or its database is out of date.
     * 
     * @param listener
     */
    public void setApplicationUpdateListener(IApplicationSyncListener listener) {
        mApplicationUpdateListener = listener;
    }

    public void removeApplicationUpdateListener() {
        mApplicationUpdateListener = null;
    }

    public void setListener(IContentSyncListener listener) {
        mListener = listener;
    }

    public void removeListener() {
        mListener = null;
    }

    /**
     * Builds a progress-bar notification from the given layout and view ids; tapping it opens
     * ContentSyncActivity. Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one
     * PendingIntent and refresh its extras. showNotification is passed on to
     * createNotificationForProgressUpdates.
     */
    private void initNotificationForProgressUpdates(String title, boolean showNotification) {
        mNotification = new NotificationHelper(mAppContext.mContext, title, R.layout.notification_progress_bar,
                R.drawable.icon_notification_update, R.id.title, R.id.progressDetail, R.id.progressBar);
        PendingIntent pendingIntent = PendingIntent.getActivity(mAppContext.mContext,0,new Intent(mAppContext.mContext,ContentSyncActivity.class),PendingIntent.FLAG_UPDATE_CURRENT);
        mNotification.setPendingIntent(pendingIntent);
        mNotification.createNotificationForProgressUpdates(showNotification);
    }

    /**
     * Plain message variant. The flag goes to createNotificationForMessage, and tapping opens the
     * same ContentSyncActivity PendingIntent.
     */
    private void initNotificationForMessage(String title, boolean showNotification, int flag) {
        mNotification = new NotificationHelper(mAppContext.mContext, title, R.drawable.icon_notification_update);
        PendingIntent pendingIntent = PendingIntent.getActivity(mAppContext.mContext,0,new Intent(mAppContext.mContext,ContentSyncActivity.class),PendingIntent.FLAG_UPDATE_CURRENT);
        mNotification.setPendingIntent(pendingIntent);
        mNotification.createNotificationForMessage(showNotification, flag);
    }

    /**
     * Shows a notification telling that a content update is available.
     */
    public void showUpdateAvailableNotification() {
        // FLAG_AUTO_CANCEL removes the notification once the user taps it.
        initNotificationForMessage(mAppContext.mContext.getString(R.string.content_update_available), true, Notification.FLAG_AUTO_CANCEL);
    }

    public void cancelUpdateAvailableNotification() {
        try {
            if (mNotification != null) {
                mNotification.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Callbacks from both tasks, on two threads. onAppConfigDownloaded, onContentUpdateError and
     * onStepCompleteSuccessfully for the map, database and picture steps come from doInBackground,
     * on a worker thread. contentUpdateProgress, contentUpdateComplete, onContentSyncError and
     * STEP_SYNC completion come from main-thread callbacks.
     */
    public interface IContentSyncListener {
        public void onAppConfigDownloaded();

        public void onStepCompleteSuccessfully(int step);

        public void contentUpdateComplete();

        public void contentUpdateProgress(int progress, int totalSize);

        public void onContentUpdateError();

        public void onContentSyncError(String errorMessage, int resolution);

    }

    public interface IApplicationSyncListener {
        /**
         * Callback method raised once the app config is known, telling whether the application or the database is out
         * of date.
         * 
         * @param appUpdate
         * @param dbUpdate
         */
        public void onApplicationOutOfDate(boolean appUpdate, boolean dbUpdate);
    }

    /**
     * Returns a new task downloading the content updates.
     */
    public DownloadContentUpdate getDownloadContentUpdateNewInstance() {
        // Gives the caller a fresh task object, since each AsyncTask instance can run only once.
        // The caller must start it, and its end still calls syncFinished.
        return new DownloadContentUpdate();
    }

    /**
     * Reads ANDROID_APP_VERSION_STRING from the config as an integer and compares it with the
     * installed versionCode. The break only leaves the inner loop, so a later group holding the
     * same key overwrites the value. A null config or a non-numeric value throws inside the try;
     * the error is printed and the listener is not called.
     */
    private void checkIfNewAppOrDatabaseIsCompatibleWithCurrentVersion(AppConfig appConfig) {
        boolean appVersionOutOfDate = false;
        boolean dbVersionOutOfDate = false;
        try {
            Integer configFileAppVersionCode = null;

            for (ConfigGroup configGroup : appConfig.groups) {
                for (ConfigOption configOption : configGroup.options) {
                    if ("ANDROID_APP_VERSION_STRING".equals(configOption.key)) {
                        configFileAppVersionCode = Integer.parseInt(configOption.value);
                        break;
                    }
                }
            }

            // Example: a config value of 42 with an installed versionCode of 41 gives appUpdate
            // true; a value of 41 or a missing key leaves it false.
            if (mApplicationUpdateListener != null) {
                PackageInfo pinfo = mAppContext.mContext.getPackageManager().getPackageInfo(mAppContext.mContext.getPackageName(), 0);

                int versionCode = pinfo.versionCode;

                if (configFileAppVersionCode != null && configFileAppVersionCode > versionCode) {
                    appVersionOutOfDate = true;
                }

                // dbUpdate is the inverse of the compatibility check, so it is true only when the
                // config names a database version above the one this app supports.
                dbVersionOutOfDate = !isNewDatabaseCompatibleWithCurrentVersion(appConfig);

                mApplicationUpdateListener.onApplicationOutOfDate(appVersionOutOfDate, dbVersionOutOfDate);
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Returns false only when ANDROID_CONTENT_DB_VERSION parses and exceeds mAppDatabaseVersion; a
     * missing key, a bad number or a null config all fall through to true. Example: config 5 with
     * app database version 4 gives false, and config 4 gives true.
     */
    private boolean isNewDatabaseCompatibleWithCurrentVersion(AppConfig appConfig) {
        try {
            Integer configFileDBVersionName = null;
            for (ConfigGroup configGroup : appConfig.groups) {
                for (ConfigOption configOption : configGroup.options) {
                    if ("ANDROID_CONTENT_DB_VERSION".equals(configOption.key)) {
                        configFileDBVersionName = Integer.parseInt(configOption.value);
                        break;
                    }
                }
            }

            if (configFileDBVersionName != null && configFileDBVersionName > mAppContext.mAppDatabaseVersion) {

                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Task running in background to download
     */
    private class DownloadContentUpdate extends AsyncTask<Void, Integer, Void> {
        /**
         * Temporary target of the map download. Any earlier file at the path is deleted before
         * writing, and the finished file is renamed into the map directory.
         */
        private File mTmpOsmDbFile;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs the three steps in order (map, main database, pictures) and skips each one once the
         * task is cancelled. A failed config fetch leaves appConfig null: the map and database
         * steps then report a network error, while the picture step still works from the local
         * database. The compatibility check informs the application listener before
         * updateMainDbContent, which itself skips a database this app cannot read.
         */
        @Override
        protected Void doInBackground(Void... params) {
            AppConfig appConfig = getAppConfig();

            if (mListener != null) {
                // Called on the worker thread right after the fetch, even when the fetch failed
                // and appConfig is null.
                mListener.onAppConfigDownloaded();
            }
            long time = System.currentTimeMillis();

            if (!isCancelled()) {
                downloadOsmMap(appConfig);
            }
            checkIfNewAppOrDatabaseIsCompatibleWithCurrentVersion(appConfig); // If there is a
                                                                              // new
                                                                              // db, the
                                                                              // application
                                                                              // may not work
                                                                              // anymore with
                                                                              // this db
            time = System.currentTimeMillis();

            if (!isCancelled()) {
                updateMainDbContent(appConfig);
            }
            time = System.currentTimeMillis();

            if (!isCancelled()) {
                downloadPictures();
            }

            return null;
        }

        /**
         * Runs on the main thread after all the steps. A cancelled task does not get here, because
         * onCancelled runs instead, so syncFinished is skipped.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            syncFinished();
        }

        /**
         * progress[0] is a percentage and progress[1] the matching total. Only values up to 99
         * reach the notification, where the steps write their own final 100% text; the listener
         * gets every value.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            try {
                mCurrentProgress = progress[0];
                mTotalSize = progress[1];
                String progressDetail = "(" + mCurrentProgress + "%)";
                if (mCurrentProgress <= 99) {
                    mNotification.updateProgress(mCurrentProgress, mNotification.getTitle(), progressDetail);
                }
                if (mListener != null) {
                    mListener.contentUpdateProgress(mCurrentProgress, mTotalSize);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Only hides the notification; the step statuses stay as they were, and syncFinished is
         * not called.
         */
        @Override
        protected void onCancelled() {
            if (mNotification != null) {
                mNotification.cancel();
            }
        }

        /**
         * Stores the completion time for the step and marks it up to date. setStatusForSync and
         * the next downloadOsmMap or getDbContentUrl compare against these times. Any step other
         * than MAP or DB lands in the picture branch.
         */
        private void stepSuccessfullyComplete(int step) {
            if (step == STEP_MAP) {
                PreferenceHelper.set("MAP_DB_LAST_UPDATED_TIME", System.currentTimeMillis());
                mMapStatus = STATUS_UP_TO_DATE;
            } else if (step == STEP_DB) {
                PreferenceHelper.set("DB_LAST_UPDATED_TIME", System.currentTimeMillis());
                mDbStatus = STATUS_UP_TO_DATE;
            } else {
                PreferenceHelper.set("PICTURES_LAST_UPDATED_TIME", System.currentTimeMillis());
                mPhotoStatus = STATUS_UP_TO_DATE;
            }

            if (mListener != null) {
                mListener.onStepCompleteSuccessfully(step);
            }
        }

        /**
         * Builds the list of wanted picture URLs, compares it with the files already in the media
         * directory by their formatted names, and downloads only the missing ones. With nothing
         * missing, the step completes at once without creating a notification.
         */
        private void downloadPictures() {
            mPhotoStatus = STATUS_DOWNLOADING;
            long time = System.currentTimeMillis();
            int connectionErrorCount = 0;
            List<String> picUrlsInDb = new ArrayList<String>();
            List<MPointOfInterest> poisTripIdeas = new ArrayList<MPointOfInterest>();

            // From each trip-idea point of interest, only the first picture is wanted, in its
            // large size. Every small picture URL that MMedia returns is added after these.
            poisTripIdeas = MTripIdeaSectionPointOfInterest.getPointOfInterestsForAllTripIdeas();
            for (MPointOfInterest poi : poisTripIdeas) {
                poi.fetchPictures();
                if(poi.mPictures.size()>0){
                picUrlsInDb.add(poi.mPictures.get(0).largePicture);
                }
            }
           
            picUrlsInDb.addAll(MMedia.getAllSmallPictureUrls());

            // File.list returns null when the directory is missing or cannot be read. That case is
            // reported as an I/O error before any picture is touched.
            String[] localPictures = mAppContext.mStorageManager.mMediaDir.list();

            if (localPictures == null || picUrlsInDb == null) {
                reportError(null, STEP_PHOTO, ERROR_STATUS_IO);
            } else {

                final List<String> localPicFileNames = Arrays.asList(localPictures);

                final List<String> picUrlsToDownload = new ArrayList<String>();
                for (String url : picUrlsInDb) {
                    // Null or empty URLs are skipped rather than failing the step.
                    if (url == null || url.length() == 0) {
                        continue;
                    }
                    // Looks if the image already exists
                    String localPicName = ImageManagerHelper.getImageFormatedName(url);
                    if (!localPicFileNames.contains(localPicName)) {
                        picUrlsToDownload.add(url);
                    }
                }

                if (picUrlsToDownload.size() > 0) {
                    ImageManagerHelper imageLoader = new ImageManagerHelper();
                    // The notification is only created when something will be downloaded, and
                    // false is passed as showNotification.
                    initNotificationForProgressUpdates(mAppContext.mContext.getString(R.string.third_step_update), false);
                    int count = 0;
                    int lastProgress = -1;
                    for (String url : picUrlsToDownload) {
                        count++;
                        // Pictures already present count as done. Example: 200 wanted and 50
                        // missing give (150 + 1) * 100 / 200 = 75 for the first download and 100
                        // for the last. Integer division lets several pictures share one
                        // percentage, and lastProgress keeps the same value from being published
                        // twice in a row.
                        int progress = ((picUrlsInDb.size() - picUrlsToDownload.size() + count) * 100) / picUrlsInDb.size();
                        ByteArrayBuffer byteArray = null;
                        if (lastProgress != progress) {
                            publishProgress(progress, picUrlsInDb.size());
                        }
                        try {
                            byteArray = imageLoader.synchronousRequest(url);
                            // A successful request resets the run of consecutive failures. A
                            // failed request leaves byteArray null, so that picture is skipped and
                            // the loop goes on, until PICTURE_CONNECTION_ERROR_LIMIT failures in a
                            // row end the step with a network error.
                            connectionErrorCount = 0;
                        } catch (Exception e) {
                            connectionErrorCount++;
                            if (connectionErrorCount >= PICTURE_CONNECTION_ERROR_LIMIT) {
                                reportError(e, STEP_PHOTO, ERROR_STATUS_NETWORK);
                                return;
                            }
                        }

                        // Unlike request failures, a single save failure ends the step at once
                        // with an I/O error.
                        if (byteArray != null) {
                            try {
                                imageLoader.saveLocally(url, byteArray);
                                byteArray.clear();
                            } catch (Exception e) {
                                reportError(e, STEP_PHOTO, ERROR_STATUS_IO);
                                return;
                            }
                        }
                        lastProgress = progress;
                        // A cancelled task stops between pictures. Pictures saved so far stay on
                        // disk, and the DOWNLOADING status is left for cancelContentSync to reset.
                        if (isCancelled()) {
                            return;
                        }
                    }
                }
                // Pictures skipped after individual request failures do not block completion. The
                // comparison is redone from the directory listing on every run, so they count as
                // missing again next time.
                stepSuccessfullyComplete(STEP_PHOTO);
                Log.i("", "Download all pictures time = " + (System.currentTimeMillis() - time) + "ms");
            }

        }

        /**
         * Looks up the map archive URL and its server update date in the config, downloads the
         * file unless the stored map time is newer, then switches the map database to it. If
         * either key is missing, the step ends silently and its status is unchanged.
         */
        private void downloadOsmMap(AppConfig appConfig) {
            try {
                String mapDbUrl = null;
                String mapDbUpdatedDate = null;
                if (appConfig == null) {
                    this.reportError(null, STEP_MAP, ERROR_STATUS_NETWORK);
                    return;
                }

                for (ConfigGroup configGroup : appConfig.groups) {
                    for (ConfigOption configOption : configGroup.options) {
                        if ("ANDROID_MAP_DB_FULL".equals(configOption.key)) {

                            mapDbUrl = configOption.value;
                        } else if ("ANDROID_MAP_DB_FULL_UPDATED".equals(configOption.key)) {

                            mapDbUpdatedDate = configOption.value;
                        }
                    }
                }

                if (mapDbUrl == null || mapDbUpdatedDate == null) {
                    return;
                }

                Long mapDbUpdatedDateLong = DateUtil.sqlDateToMilli(mapDbUpdatedDate);
                Long currentMapDbLong = (Long) PreferenceHelper.get("MAP_DB_LAST_UPDATED_TIME");

                // Example: a map stored after the server's ANDROID_MAP_DB_FULL_UPDATED date means
                // nothing newer exists, so the step completes without downloading and its stored
                // time moves forward. If either time is null, the download runs.
                if (currentMapDbLong != null && mapDbUpdatedDateLong != null && currentMapDbLong > mapDbUpdatedDateLong) {
                    stepSuccessfullyComplete(STEP_MAP);

                    return;
                }

                // The notification and the DOWNLOADING status are only set once a download will
                // really happen, so a skipped map step never shows as running.
                initNotificationForProgressUpdates(mAppContext.mContext.getString(R.string.first_step_update), true);
                mMapStatus = STATUS_DOWNLOADING;

                publishProgress(0, 0);

                int count;
                URL url = new URL(mapDbUrl);
                URLConnection conexion = url.openConnection();
                conexion.connect();
                conexion.setConnectTimeout(TIMEOUT);
                // Example: a content length of 1,048,576 bytes gives (int)(1,048,576 * 0.00097656)
                // = 1023 Kb for lenghtOfFile.
                double factor = 0.00097656; // Multiplier : Bytes->Kb
                int lenghtOfFile = (int) (conexion.getContentLength() * factor);
                int progress = 0;
                publishProgress(progress, lenghtOfFile);
                Log.v(LOG_TAG, "lenghtOfFile = " + lenghtOfFile + " Kb");
                // The file is read through a second connection opened by openStream; the first
                // connection only supplied the content length.
                InputStream is = url.openStream();

                mTmpOsmDbFile = new File(mAppContext.mStorageManager.mTmpDir + "/" + mAppContext.mConfig.getProperty("STORAGE_OFFLINE_MAP_DB_NAME_FULL"));

                // A temporary file left by an earlier interrupted download is deleted before the
                // new one is written.
                this.deleteTmpOsmDbFile();

                FileOutputStream fos = new FileOutputStream(mTmpOsmDbFile);

                byte data[] = new byte[1024];

                double totalDownloaded = 0.0;

                while ((count = is.read(data)) != -1) {
                    totalDownloaded += count * factor;
                    // Example: with lenghtOfFile 1023, once 512 Kb have arrived, progressTemp is
                    // (512 * 100) / 1023 = 50. A new value is published only when the whole
                    // percentage changes.
                    final int progressTemp = (int) ((totalDownloaded * 100) / lenghtOfFile);
                    if (progress != progressTemp) {
                        progress = progressTemp;
                        publishProgress(progressTemp, lenghtOfFile);
                    }
                    // Write data to file
                    try {
                        {
                            fos.write(data, 0, count);
                        }
                    } catch (IOException e) {
                        reportError(e, STEP_MAP, ERROR_STATUS_IO);
                        return;
                    }

                    // When the task is cancelled between chunks, the partial temporary file stays
                    // on disk until the next map download deletes it.
                    if (isCancelled()) {
                        return;
                    }
                }

                // Close streams
                is.close();
                fos.close();

                Log.v(LOG_TAG, "Downloading finished, total=" + totalDownloaded + " Kb" + " lenghtOfFile=" + lenghtOfFile + " Kb");
                // A timestamped name keeps the new map file apart from the file the current map
                // connection uses.
                String newOsmDbName = "osm_full_" + System.currentTimeMillis() + ".sqlite";
                File newOsmDbFull = new File(mAppContext.mStorageManager.mOsmDbDir.getPath() + "/" + newOsmDbName);
                mTmpOsmDbFile.renameTo(newOsmDbFull);

                // mNotification was created at the start of this step. Its final 100% text is set
                // before the database switch below, which can still fail.
                mNotification.setNotificationFlags(Notification.FLAG_AUTO_CANCEL);
                mNotification.updateProgress(100, mAppContext.mContext.getString(R.string.map_content_downloaded_with_success), "");

                File oldOsmDbFile = null;
                // The current map file is taken from the existing helper before the new connection
                // is opened. It is deleted only after that open succeeds, so a failed open leaves
                // the old map file in place.
                if (OsmModel.mDbHelper != null) {
                    oldOsmDbFile = OsmModel.mDbHelper.getDatabaseFile();
                }

                if (!mAppContext.openDatabaseConnexionForOsm(newOsmDbName)) {
                    this.reportError(null, STEP_MAP, ERROR_STATUS_IO);
                    return;
                }

                if (oldOsmDbFile != null && oldOsmDbFile.exists()) {
                    oldOsmDbFile.delete();
                }

                PreferenceHelper.set("MAP_DB_NAME", newOsmDbName);
                stepSuccessfullyComplete(STEP_MAP);
            } catch (FileNotFoundException e) {
                // An HTTP 404 from openStream or an unwritable temporary file surfaces as
                // FileNotFoundException and counts as an I/O error. Every other exception, such as
                // a malformed URL or a dropped connection, counts as a network error.
                this.reportError(null, STEP_MAP, ERROR_STATUS_IO);
                return;
            } catch (Exception e) {
                this.reportError(null, STEP_MAP, ERROR_STATUS_NETWORK);
                return;
            }

        }

        private void deleteTmpOsmDbFile() {
            if (mTmpOsmDbFile != null && mTmpOsmDbFile.exists()) {
                mTmpOsmDbFile.delete();
            }
        }

        /**
         * Replaces the main content database. It downloads a gzip archive and extracts it into a
         * new timestamped file, replays the user's data from the current database into it through
         * a SQL dump, then moves the app's connection to the new file and deletes the old one. The
         * status is DOWNLOADING from the first line, even when the step ends up skipped.
         */
        private void updateMainDbContent(AppConfig appConfig) {
            mDbStatus = STATUS_DOWNLOADING;
            try {
                if (appConfig == null) {
                    this.reportError(null, STEP_DB, ERROR_STATUS_NETWORK);
                    return;
                }

                // A database newer than this app supports is not downloaded. The step still counts
                // as complete and stores the current time, which the next getDbContentUrl compares
                // against.
                if (!(isNewDatabaseCompatibleWithCurrentVersion(appConfig))) {
                    stepSuccessfullyComplete(STEP_DB);
                    return;
                }

                // Null means nothing newer is published, so the step completes and its stored time
                // is refreshed.
                String dbContentUrl = getDbContentUrl(appConfig);
                if (dbContentUrl == null) {
                    stepSuccessfullyComplete(STEP_DB);
                    return;
                }

                initNotificationForProgressUpdates(mAppContext.mContext.getString(R.string.second_step_update), true);

                publishProgress(0, 0);

                int count;
                URL url = new URL(dbContentUrl);
                URLConnection conexion = url.openConnection();
                conexion.connect();
                conexion.setConnectTimeout(TIMEOUT);
                double factor = 0.00097656; // Multiplier : Bytes->Kb
                int lenghtOfFile = (int) (conexion.getContentLength() * factor);
                Log.v(LOG_TAG, "lenghtOfFile = " + lenghtOfFile + " Kb");
                int progress = 0;
                publishProgress(progress, lenghtOfFile);
                InputStream is = url.openStream();

                // Fixed temporary name. Any old archive is removed first, and the downloaded one
                // is deleted only after a successful extraction.
                File updateDbFile = new File(mAppContext.mStorageManager.mTmpDir + "/db_update.gzip");

                if (updateDbFile.exists()) {
                    updateDbFile.delete();
                }

                BufferedOutputStream bos;
                try {
                    bos = new BufferedOutputStream(new FileOutputStream(updateDbFile));
                } catch (FileNotFoundException e1) {
                    reportError(e1, STEP_DB, ERROR_STATUS_IO);
                    return;
                }

                byte data[] = new byte[1024];

                double totalDownloaded = 0.0;

                while ((count = is.read(data)) != -1) {
                    totalDownloaded += count * factor;
                    final int progressTemp = (int) ((totalDownloaded * 100) / lenghtOfFile);
                    // Only even percentages below 100 are published. Example: with lenghtOfFile
                    // 1000, 15 Kb gives 1 (skipped) and 20 Kb gives 2 (published). The final 100
                    // is published only after the user data has been replayed into the new
                    // database.
                    if (progressTemp % 2 == 0) {
                        if (progress != progressTemp) {
                            progress = progressTemp;
                            if (progress < 100) {
                                publishProgress(progressTemp, lenghtOfFile);
                            }
                        }
                    }
                    // Write data to file
                    try {
                        {
                            bos.write(data, 0, count);
                        }
                    } catch (Exception e) {
                        reportError(e, STEP_DB, ERROR_STATUS_IO);
                        return;
                    }

                    if (isCancelled()) {
                        return;
                    }
                }

                // Close streams
                if (is != null) {
                    is.close();
                }

                if (bos != null) {
                    bos.close();
                }

                // unzip the file
                String newDbName = "city_guide_" + System.currentTimeMillis() + ".sqlite";
                // The timestamped name keeps the extracted file apart from the database currently
                // open through mDatabaseHelper.
                File newDbFile = mAppContext.mStorageManager.getDatabasePath(mAppContext.mContext, newDbName);

                try {
                    FileUtils.extractFileToDestination(new FileInputStream(updateDbFile), new FileOutputStream(newDbFile));
                } catch (Exception e) {
                    // The exception message decides the reason: text containing
                    // NO_SPACE_LEFT_AVAILABLE means storage is full, anything else a corrupted
                    // archive. In both cases the downloaded archive stays in the temporary
                    // directory.
                    if (e.getMessage().contains(NO_SPACE_LEFT_AVAILABLE)) {
                        reportError(e, STEP_DB, ERROR_STATUS_STORAGE_FULL);
                    } else {
                        reportError(e, STEP_DB, ERROR_STATUS_FILE_CORRUPTED);
                    }
                    return;
                }

                updateDbFile.delete();

                // 1- Back up the user data of the current database
                File dumpFile = new File(mAppContext.mStorageManager.mTmpDir + "/current_db_dump.sql");

                // The dump is taken from the database still in use, so it holds the user's current
                // rows. A failed dump has already been reported by dumpTables, and the step then
                // stops without opening the new file.
                if (this.dumpTables(dumpFile)) {
                    // 2- Insert backup data in the new Db
                    SQLiteDatabase db;
                    BufferedReader br;

                    try {
                        db = SQLiteDatabase.openDatabase(newDbFile.getAbsolutePath(), null, 0);
                        // The new file must contain a PointOfInterests table. A missing table or
                        // an unreadable file is treated as a corrupted download: the extracted
                        // file is deleted and the current database stays in use.
                        Cursor c = db.rawQuery("SELECT * FROM sqlite_master WHERE name LIKE 'PointOfInterests'", null);
                        if (c.getCount() > 0) {

                        } else {

                            throw new SQLException();
                        }
                        if (c != null) {
                            c.close();
                        }
                    } catch (Exception e) {
                        reportError(e, STEP_DB, ERROR_STATUS_FILE_CORRUPTED);

                        if (newDbFile != null && newDbFile.exists()) {
                            newDbFile.delete();
                        }

                        return;
                    }

                    // Each line of the dump is executed as one statement, so the dump file must
                    // hold exactly one complete SQL statement per line. A failing statement ends
                    // in the outer catch.
                    br = new BufferedReader(new InputStreamReader(new FileInputStream(dumpFile)), 8192);

                    String line = new String();

                    while (true) {
                        if (!((line = br.readLine()) != null)) {
                            break;
                        }
                        db.execSQL(line);
                    }

                    publishProgress(100, lenghtOfFile);
                    br.close();
                    db.close();
                    dumpFile.delete();

                    // The old name is fetched before DB_NAME is overwritten. The new helper is
                    // published in mAppContext.mDatabaseHelper and the city stats are rebuilt
                    // before the old connection is closed and its file deleted.
                    String oldDbName = mAppContext.getCityGuideDbName();
                    PreferenceHelper.set("DB_NAME", newDbName);
                    DatabaseHelper oldConnection = mAppContext.mDatabaseHelper;

                    DatabaseHelper newDbHelper = mAppContext.getCityGuideDbConnection(newDbFile, newDbName);

                    mAppContext.mDatabaseHelper = newDbHelper;

                    mAppContext.initCityStats();
                    oldConnection.close();

                    File oldDbFile = mAppContext.mStorageManager.getDatabasePath(mAppContext.mContext, oldDbName);
                    if (oldDbFile != null && oldDbFile.exists()) {
                        oldDbFile.delete();
                    }

                    // The dump carried the local user rows over. For a logged-in user, bookmarks
                    // and check-ins are then rebuilt from the platform copies that an earlier
                    // user-content download left in the shared lists.
                    if (UserLoginHelper.isUserLoggedIn()) {
                        // A list not downloaded in this process is null: its rows are not rebuilt,
                        // and the bookmarks carried over into the new database stay.
                        if (mSaves != null && mTourSaves != null) {
                            MBookmark.deleteAll();
                            saveMySaves();
                            saveTourSaves();
                        }
                        if (mCheckIns != null) {
                            saveCheckins();
                        }
                    }
                    
                    stepSuccessfullyComplete(STEP_DB);
                    Log.v(LOG_TAG, "Downloading finished, total=" + totalDownloaded + " Kb" + " lenghtOfFile=" + lenghtOfFile + " Kb");
                }
            } catch (Exception e) {

                // Any other failure, including the network read, the SQL replay or the database
                // switch, is reported as a network error.
                reportError(e, STEP_DB, ERROR_STATUS_NETWORK);
                return;
            }
        }

        /**
         * Returns false after reporting an I/O error, so the caller only needs to stop.
         * DatabaseHelper writes the dump itself.
         */
        private boolean dumpTables(File destFile) {
            boolean result = true;
            try {
                DatabaseHelper.dumpUserDataFromMainDatabaseToFile(destFile);
            } catch (Exception e1) {
                reportError(e1, STEP_DB, ERROR_STATUS_IO);
                result = false;
            }
            return result;
        }

        /**
         * Scans the config for the archive URL and its update date, and converts the stored
         * DB_LAST_UPDATED_TIME to GMT so both sides are compared in GMT. Example: a stored time T
         * and a server date one day after T return the URL; a server date before T, or a missing
         * or unparseable date, returns null.
         */
        private String getDbContentUrl(AppConfig appConfig) {
            String dbFullUrl = null;
            String dbUpdatedDate = null;
            for (ConfigGroup configGroup : appConfig.groups) {
                for (ConfigOption configOption : configGroup.options) {
                    if ("ANDROID_CONTENT_DB_FULL".equals(configOption.key)) {
                        dbFullUrl = configOption.value;
                    } else if ("ANDROID_CONTENT_DB_FULL_UPDATED".equals(configOption.key)) {
                        dbUpdatedDate = configOption.value;
                    }
                }
            }

            // After the first completed database step, the stored time is the moment of completion
            // rather than the server's date. A database published before that moment is therefore
            // not downloaded again.
            Long currentLastUpdateTime = (Long) PreferenceHelper.get("DB_LAST_UPDATED_TIME");
            if (currentLastUpdateTime != null) {
                currentLastUpdateTime = DateUtil.getGMTTime(currentLastUpdateTime);
            }

            // Without a previous update time, the full database is always downloaded
            if (currentLastUpdateTime != null || dbFullUrl == null) {
                if (dbUpdatedDate != null && currentLastUpdateTime != null && dbFullUrl != null) {
                    Long dbUpdatedDateLong = DateUtil.sqlDateToMilliGMT(dbUpdatedDate);
                    if (dbUpdatedDateLong != null && currentLastUpdateTime != null && dbUpdatedDateLong > currentLastUpdateTime) {
                        return dbFullUrl;
                    }
                }
                dbFullUrl = null;
            }

            return dbFullUrl;
        }

        /**
         * Do not call in the UI thread. Fetch Config from the platform.
         * 
         * @return AppConfig
         */
        private AppConfig getAppConfig() {
            AppConfig appConfig = null;

            try {

                // A new client and HTTP protocol are built for each fetch, and the call blocks
                // this worker thread until the platform answers.
                CityGuideService.Client cityGuideClient = new CityGuideService.Client(TProtocolService.getHttpProtocol(CityGuideService.class, mThriftUrl));

                appConfig = cityGuideClient.getConfiguration(mCityGuideId, null, mAppContext.mConfig.getProperty("CONFIG_VERSION"));
            } catch (Exception e) {

                // Any failure, including an OutOfMemoryError while reading the response, leaves
                // null. The map and database steps treat null as a network error.
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                AnalyticsHelper.trackEvent("ContentSyncHelper", "THRIFT_OUT_OF_MEMORY_ERROR", e.getMessage(), "", 0);
            }
            return appConfig;
        }

        /**
         * Marks the step failed with the given reason. STEP_SYNC or an unknown step changes no
         * status, but the listener is still told. The exception is only printed.
         */
        private void reportError(Exception e, int step, int errorStatus) {
            if (step == STEP_DB) {
                mDbStatus = STATUS_DOWNLOAD_FAILED;
                mDbErrorStatus = errorStatus;
            } else if (step == STEP_MAP) {
                mMapStatus = STATUS_DOWNLOAD_FAILED;
                mMapErrorStatus = errorStatus;
            } else if (step == STEP_PHOTO) {
                mPhotoStatus = STATUS_DOWNLOAD_FAILED;
                mPhotoErrorStatus = errorStatus;
            }

            if (e != null) {
                e.printStackTrace();
            }

            if (mListener != null) {
                mListener.onContentUpdateError();
            }
        }
    }

    private class UploadContentTask extends AsyncTask<Boolean, Integer, Void> {
        /**
         * Set from the execute arguments in doInBackground. The first decides whether the content
         * update follows; the second decides whether the user's check-ins and saves are downloaded
         * and the notification is shown. With no arguments, the content update still follows.
         */
        private boolean mIsDownloadContent = true;
        private boolean mIsDownloadUserContent = false;
        private CityGuideService.Client mCityGuideClient = null;
        private String mAccessToken = "";

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the work. The sync status is reset to complete, the
            // user token is read once for every call in this run, and the shared error fields are
            // cleared, because logError keeps only the first error of a run.
            mSyncStatus = STATUS_SYNC_COMPLETE;
            mAccessToken = UserLoginHelper.getUserToken();
            mErrorMessage = null;
            mResolution = null;
            super.onPreExecute();
        }

        /**
         * Uploads the check-in's picture, then renames the cached files from names built on the
         * local paths to names built on the returned URLs, so later lookups by URL find them. The
         * check-in must already have its checkInServerId.
         */
        private void addPictureToCheckin(MCheckIn checkinDbObject) throws Exception {

            // Only a picture the platform does not hold yet (no mediaServerId) is sent.
            if (checkinDbObject.mPicture != null && checkinDbObject.mPicture.mediaServerId == 0 && checkinDbObject.mPicture.largePicture != null && checkinDbObject.mPicture.largePicture.length() > 0) {
                PictureUpload pictureUpload = new PictureUpload();

                ImageManagerHelper imageHelper = new ImageManagerHelper();
                pictureUpload.setData(imageHelper.getMediaFromStorageInBytes(checkinDbObject.mPicture.largePicture));

                CheckInPicture pic = mCityGuideClient.addPictureToCheckIn(mAccessToken, checkinDbObject.checkInServerId, pictureUpload, true);

                checkinDbObject.mPicture.mediaServerId = pic.objId;

                // if picture path are local, replace with the one returned by the platform
                String prefix = mAppContext.mStorageManager.mMediaDir.getAbsolutePath();
                File largePictureFile = new File(prefix + "/" + ImageManagerHelper.getImageFormatedName(checkinDbObject.mPicture.largePicture));

                // Each file is renamed only when it exists; if the large or small file is missing,
                // that URL field keeps its local value.
                if (largePictureFile.exists()) {
                    checkinDbObject.mPicture.largePicture = pic.fullsizeUrl;
                    largePictureFile.renameTo(new File(prefix + "/"
                            + ImageManagerHelper.getImageFormatedName(checkinDbObject.mPicture.largePicture)));
                }

                File smallPictureFile = new File(prefix + "/" + ImageManagerHelper.getImageFormatedName(checkinDbObject.mPicture.smallPicture));

                if (smallPictureFile.exists()) {
                    checkinDbObject.mPicture.smallPicture = pic.thumbnailUrl;
                    smallPictureFile.renameTo(new File(prefix + "/"
                            + ImageManagerHelper.getImageFormatedName(checkinDbObject.mPicture.smallPicture)));
                }
                // Saving the picture row with its new mediaServerId is what the upload condition
                // above checks, so a saved picture is not uploaded again. A failure before this
                // line leaves the id at zero in storage.
                checkinDbObject.mPicture.save();
            }
        }

        private void deletePhotos() {
            // Remove on the platform the checkin photos pending deletion
            List<MShare> deletePhotos = MShare.fetchPendingSharesByShareEntityType(4);

            // Each deletion is tried on its own. A success, or a platform answer of
            // INVALID_PICTURE_ID, marks the share as done; any other error leaves the share's
            // status unchanged.
            for (MShare deletePhoto : deletePhotos) {
                try {
                    mCityGuideClient.removeCheckInPicture(mAccessToken, deletePhoto.shareEntityId);
                    deletePhoto.status = ShareStatusType.SUCCESS.getValue();
                    deletePhoto.save();
                } catch (TaApiException e) {
                    e.printStackTrace();
                } catch (TripJournalException e) {

                    if (e.errorCode == TripJournalExceptionErrorCode.INVALID_PICTURE_ID) {
                        deletePhoto.status = ShareStatusType.SUCCESS.getValue();
                        deletePhoto.save();
                    }
                    e.printStackTrace();
                } catch (TException e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Creates the pending custom locations on the platform and stores their server ids.
         */
        private void createCustomLocations() {
            try {
                // Each pending share points at a custom point of interest. On success, the
                // returned server id is stored on it, and uploadCheckins needs that id before it
                // can send a check-in for the place.
                List<MShare> customPOIShares = MShare.fetchPendingSharesByShareEntityType(5);
                for (MShare customPOIShare : customPOIShares) {
                    try {
                        MPointOfInterest poi = MPointOfInterest.getCustomPOIById(customPOIShare.shareEntityId);
                        String address = "";
                        // The address is sent only when the place has location details; otherwise
                        // an empty string is sent.
                        if (poi.locationDetailId != null) {
                            poi.fetchLocationDetail();
                            address = poi.mLocationDetail.address;
                        }

                        CustomLocation customLocation = mCityGuideClient.createCustomLocation(mAccessToken, poi.name, address, new Coordinate(
                                poi.latitude, poi.longitude), mAppContext.mCityGuideId);
                        if (customLocation != null) {

                            poi.pointOfInterestServerId = customLocation.objId;
                            poi.save();
                            customPOIShare.status = ShareStatusType.SUCCESS.getValue();
                            customPOIShare.save();
                        }

                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    } catch (TaApiException e) {
                        this.logError(e, e.getFriendlyMessage(), e.getResolution());
                    } catch (TripJournalException e) {
                        this.logError(e, e.getFriendlyMessage(), e.getResolution());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {

                e.printStackTrace();
            }
        }

        /**
         * Sends new check-ins first, regular ones and then those of entity type 131072, which go
         * through customCheckIn. It then handles the pending shares of edited check-ins. Each item
         * has its own try, so one failing item does not stop the others.
         */
        private void uploadCheckins() {
            try {

                List<MCheckIn> checkins = MCheckIn.fetchAllPendingCheckInsByEntityType(SearchEntityType.POI.getValue());
                List<MCheckIn> customCheckins = MCheckIn.fetchAllPendingCheckInsByEntityType(131072);
                List<MShare> updatedCheckinsToBeShared = MShare.fetchPendingSharesForUpdatedCheckins();
                // create a list of checkins

                checkins.addAll(customCheckins);

                // Progress covers both lists. Example: 3 new and 1 edited check-in with the limit
                // at 100 give 25, 50, 75 and 100. With the limit at 5, the same run gives 1, 2, 3
                // and 5, leaving the rest of the bar to the image downloads.
                int totalCheckins = checkins.size() + updatedCheckinsToBeShared.size();

                Log.i("Checkins", "Syncing......checkins ........");

                int count = 0;
                publishProgress(0, SYNC_PROGRESS_MAX);
                for (int i = 0; i < checkins.size(); i++) {
                    try {
                        MCheckIn checkinDbObject = checkins.get(i);
                        String utcTime = checkinDbObject.date;
                        CheckIn checkIn = null;
                        if (checkinDbObject.entityType == 131072L) {
                            MPointOfInterest poi = MPointOfInterest.getCustomPOIById(checkinDbObject.entityId);
                            // A custom place without a server id is skipped here and checkIn stays
                            // null. Once createCustomLocations has given the place an id, a later
                            // run can send it.
                            if (poi != null && poi.pointOfInterestServerId != 0) {
                                checkIn = mCityGuideClient.customCheckIn(mAccessToken, poi.pointOfInterestServerId, utcTime, true,
                                        checkinDbObject.comment, new Coordinate(checkinDbObject.latitude, checkinDbObject.longitude));
                            }
                        } else {
                            checkIn = mCityGuideClient.checkIn(mAccessToken, checkinDbObject.entityId, utcTime, true, checkinDbObject.comment,
                                    new Coordinate(checkinDbObject.latitude, checkinDbObject.longitude));
                        }

                        // A check-in only counts as sent when the answer carries a non-zero id.
                        // That id is saved first; then the picture and shares are loaded and
                        // handled.
                        if (checkIn != null && checkIn.objId != 0) {
                            checkinDbObject.checkInServerId = checkIn.objId;
                            checkinDbObject.save();
                            checkinDbObject.fetchPicture();
                            checkinDbObject.fetchShares();

                            addPictureToCheckin(checkinDbObject);

                            // Facebook shares are posted with the user's Facebook token and marked
                            // done when the answer has an id. A TripAdvisor share needs no extra
                            // call and is marked done because the check-in now has a server id.
                            for (MShare share : checkinDbObject.mShares) {

                                if (share.shareType == ShareType.FACEBOOK.getValue()) {
                                    Log.i("Checkins", "posting to Facebook......create checkins ........" + checkinDbObject.checkInServerId);
                                    ShareEvent shareEvent;

                                    shareEvent = mCityGuideClient.shareCheckInToFacebook(UserLoginHelper.getUserFBToken(),
                                            checkinDbObject.checkInServerId);

                                    if (shareEvent != null && shareEvent.objId != null) {

                                        share.status = ShareStatusType.SUCCESS.getValue();
                                        share.save();
                                    }
                                } else if (share.shareType == ShareType.TRIPADVISOR.getValue()) {
                                    if (checkinDbObject.checkInServerId != 0) {
                                        share.status = ShareStatusType.SUCCESS.getValue();
                                        share.save();
                                    }
                                }

                            }
                        }

                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    } catch (TaApiException e) {
                        this.logError(e, e.getFriendlyMessage(), e.getResolution());
                    } catch (TripJournalException e) {
                        this.logError(e, e.getFriendlyMessage(), e.getResolution());
                    } catch (FacebookApiException e) {
                        this.logError(e, e.getFriendlyMessage(), e.getResolution());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    count++;
                    publishProgress((int) ((count / (double) totalCheckins) * mCheckinSyncProgressLimit), SYNC_PROGRESS_MAX);
                }
                // update updatedCheckins

                for (MShare share : updatedCheckinsToBeShared) {
                    try {
                        // Edited check-ins are found through their pending share. A TripAdvisor
                        // share uploads any new picture, then sends the new comment and time; a
                        // Facebook share posts the existing server check-in.
                        MCheckIn checkinDbObject = MCheckIn.getById(share.shareEntityId);
                        if (share.shareType == ShareType.TRIPADVISOR.getValue()) {
                            checkinDbObject.fetchPicture();
                            addPictureToCheckin(checkinDbObject);
                            CheckIn checkIn = new CheckIn();
                            String utcDate = checkinDbObject.date;
                            checkIn.actionTime = utcDate;
                            checkIn.objId = checkinDbObject.checkInServerId;
                            checkIn.comment = checkinDbObject.comment;
                            CheckIn checkin = mCityGuideClient.updateCheckIn(mAccessToken, checkIn);
                            if (checkin != null) {
                                share.status = ShareStatusType.SUCCESS.getValue();
                                share.save();
                            }
                        } else if (share.shareType == ShareType.FACEBOOK.getValue()) {

                            // share Checkin to FB
                            System.out.println("checkinDbObject.checkInServerId =" + checkinDbObject.checkInServerId);
                            ShareEvent shareEvent = mCityGuideClient.shareCheckInToFacebook(UserLoginHelper.getUserFBToken(),
                                    checkinDbObject.checkInServerId);

                            if (shareEvent != null && shareEvent.objId != null) {

                                share.status = ShareStatusType.SUCCESS.getValue();
                                share.save();
                            }
                        }
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    } catch (TaApiException e) {
                        this.logError(e, e.getFriendlyMessage(), e.getResolution());
                    } catch (TripJournalException e) {
                        this.logError(e, e.getFriendlyMessage(), e.getResolution());
                    } catch (FacebookApiException e) {
                        this.logError(e, e.getFriendlyMessage(), e.getResolution());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    count++;
                    publishProgress((int) ((count / (double) totalCheckins) * mCheckinSyncProgressLimit), SYNC_PROGRESS_MAX);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Downloads the large and small pictures of each check-in that are not yet in the media
         * directory. Each check-in has its own try, so one failed picture does not stop the rest.
         */
        private void downloadAllCheckInImages(List<MCheckIn> checkIns) {
            int count = 0;
            ImageManagerHelper imageLoader = new ImageManagerHelper();
            for (MCheckIn cin : checkIns) {
                try {
                    if (cin.mPicture != null && cin.mPicture.largePicture != null && cin.mPicture.largePicture.length() > 0) {

                        String prefix = mAppContext.mStorageManager.mMediaDir.getAbsolutePath();
                        File file = new File(prefix + "/" + ImageManagerHelper.getImageFormatedName(cin.mPicture.largePicture));
                        if (!file.exists()) {
                            downloadImage(imageLoader, cin.mPicture.largePicture);
                        }

                        if (cin.mPicture.smallPicture != null && cin.mPicture.smallPicture.length() > 0) {
                            file = new File(prefix + "/" + ImageManagerHelper.getImageFormatedName(cin.mPicture.smallPicture));
                            if (!file.exists()) {
                                downloadImage(imageLoader, cin.mPicture.smallPicture);
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
                count++;

                // Second part of the bar. Example: limit 5, 20 check-ins, after 10 gives 5 + 0.5 *
                // 95 = 52.5, published as 52. The divisor is mCheckIns.size(), which matches
                // checkIns because saveCheckins builds one row per downloaded check-in.
                publishProgress((int) (mCheckinSyncProgressLimit + (count / (double) mCheckIns.size()) * (SYNC_PROGRESS_MAX - mCheckinSyncProgressLimit)),
                        SYNC_PROGRESS_MAX);
            }

            // Clears only the local list returned by saveCheckins; mCheckIns keeps the platform
            // data for updateMainDbContent.
            checkIns.clear();
        }

        private void downloadAndSaveCheckins() {

            try {
                // The downloaded list stays in mCheckIns, so a later database replacement by this
                // singleton can rebuild the check-in rows from it.
                mCheckIns = mCityGuideClient.getCheckIns(mAccessToken, mAppContext.mCityGuideId);

                List<MCheckIn> savedCheckIns = saveCheckins();
                downloadAllCheckInImages(savedCheckIns);
                System.out.println(mCheckIns);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }

        }

        /**
         * Maps each pending share to one platform call by its entity type and share type. Type 2
         * saves or shares a location, 3 unsaves a location, 6 saves or shares a tour and 7 unsaves
         * a tour; any other pair makes no call. Only a true answer marks the share as done.
         */
        private void syncSaves() {

            List<MShare> shares = MShare.fetchPendingBookmarks();

            int count = 0;
            for (MShare share : shares) {
                try {
                    boolean isSuccess = false;
                    if (share.shareEntityType == 2 && share.shareType == ShareType.TRIPADVISOR.getValue()) {
                        isSuccess = mCityGuideClient.saveLocation(mAccessToken, share.shareEntityId);
                    } else if (share.shareEntityType == 2 && share.shareType == ShareType.FACEBOOK.getValue()) {
                        isSuccess = mCityGuideClient.shareSaveToFacebook(UserLoginHelper.getUserFBToken(), share.shareEntityId);
                    } else if (share.shareEntityType == 3 && share.shareType == ShareType.TRIPADVISOR.getValue()) {
                        isSuccess = mCityGuideClient.unsaveLocation(mAccessToken, share.shareEntityId);

                    } else if (share.shareEntityType == 6 && share.shareType == ShareType.TRIPADVISOR.getValue()) {
                        isSuccess = mCityGuideClient.saveTour(mAccessToken, share.shareEntityId);
                    } else if (share.shareEntityType == 6 && share.shareType == ShareType.FACEBOOK.getValue()) {
                        isSuccess = mCityGuideClient.shareTourSaveToFacebook(UserLoginHelper.getUserFBToken(), share.shareEntityId);
                    } else if (share.shareEntityType == 7 && share.shareType == ShareType.TRIPADVISOR.getValue()) {
                        isSuccess = mCityGuideClient.unsaveTour(mAccessToken, share.shareEntityId);
                    }
                    if (isSuccess) {
                        share.status = ShareStatusType.SUCCESS.getValue();
                        share.save();
                    }

                    {
                        publishProgress(count, (int) mItemsToSyncCount);

                    }
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                } catch (TaApiException e) {
                    this.logError(e, e.getFriendlyMessage(), e.getResolution());
                } catch (TripJournalException e) {
                    this.logError(e, e.getFriendlyMessage(), e.getResolution());
                } catch (FacebookApiException e) {
                    this.logError(e, e.getFriendlyMessage(), e.getResolution());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        /**
         * Replaces the local bookmarks with the platform's: location saves first, after deleteAll,
         * then tour saves. Both lists stay in the shared fields for updateMainDbContent.
         */
        private void downloadSaves() {

            try {

                Log.i("Saves", "getting......saves ........");
                mSaves = mCityGuideClient.getSaves(mAccessToken, mAppContext.mCityGuideId);
                MBookmark.deleteAll();
                saveMySaves();
                mTourSaves = mCityGuideClient.getTourSaves(mAccessToken, mAppContext.mCityGuideId);
                saveTourSaves();

                Log.i("Saves", mTourSaves.toString());
            } catch (TaApiException e) {
                this.logError(e, e.getFriendlyMessage(), e.getResolution());
            } catch (TripJournalException e) {
                this.logError(e, e.getFriendlyMessage(), e.getResolution());
            } catch (TException e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * Runs on a worker thread and sends nothing for a logged-out user. Custom places get
         * server ids before the check-ins for them are sent. Local changes are pushed before the
         * platform copies are pulled back and the local bookmarks are rebuilt from them.
         */
        @Override
        protected Void doInBackground(Boolean... params) {
            if (mListener != null) {
                mListener.onAppConfigDownloaded();
            }
            long time = System.currentTimeMillis();

            // Missing arguments keep the field defaults: the content update runs, and the
            // user-content download does not.
            if (params != null && params.length > 0) {
                mIsDownloadContent = params[0];
            }

            if (params != null && params.length > 1) {
                mIsDownloadUserContent = params[1];
            }

            Log.i("Checkins", "checkins ........");

            if (UserLoginHelper.isUserLoggedIn()) {
                mSyncStatus = STATUS_SYNCING;

                mCityGuideClient = new CityGuideService.Client(TProtocolService.getHttpProtocol(CityGuideService.class, mThriftUrl));
                // Example: 3 pending photos give "( 3 " plus the plural photos string plus " )",
                // and one photo uses the singular string. With zero, the field keeps its value,
                // which is an empty string after any earlier logged-in run.
                long checkInPendingPhotosCount = MPicture.countPendingCheckInPhotos();
                if (checkInPendingPhotosCount > 1) {
                    mCountPhotosString = "( " + checkInPendingPhotosCount + " " + mAppContext.mContext.getString(R.string.photos) + " )";
                } else if (checkInPendingPhotosCount == 1) {
                    mCountPhotosString = "( " + checkInPendingPhotosCount + " " + mAppContext.mContext.getString(R.string.photo) + " )";
                }

                if (mIsDownloadUserContent) {
                    initNotificationForProgressUpdates(mAppContext.mContext.getString(R.string.syncing_my_trip) + mCountPhotosString, false);
                    // Check-in uploads now use 0 to 5 of the bar, and the image downloads use 5 to
                    // 100.
                    mCheckinSyncProgressLimit = 5;
                }

                if (!isCancelled()) {
                    createCustomLocations();
                }

                if (!isCancelled()) {
                    deletePhotos();
                }

                if (!isCancelled()) {
                    uploadCheckins();
                }

                if (!isCancelled()) {
                    syncSaves();
                }
                if (mIsDownloadUserContent && !isCancelled()) {
                    downloadAndSaveCheckins();
                    downloadSaves();
                }
                mCountPhotosString = "";

            }
            return null;

        }

        /**
         * A null resolution, or one with the IGNORE bit set, is only printed and tracked in
         * analytics. Otherwise only the first such error of the run is kept: once mErrorMessage or
         * mResolution is set, later errors leave both alone. Example: with two failing check-ins,
         * the first one's message is kept.
         */
        private void logError(Exception e, String friendlyMessage, Integer resolution) {
            try {
                if (e != null) {
                    e.printStackTrace();
                }
                if (resolution == null || (resolution & ErrorResolution.IGNORE.getValue()) == ErrorResolution.IGNORE.getValue()) {
                    if (e != null) {
                        e.printStackTrace();
                        AnalyticsHelper.trackEvent("Content Sync Error", "ERROR", e.getMessage(), "", 0);
                    }
                } else {
                    if (mErrorMessage == null && mResolution == null) {
                        if (friendlyMessage != null) {
                            mErrorMessage = friendlyMessage;
                        }
                        mResolution = resolution;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread. LAST_SYNC_TIME is stored even when errors occurred. The run
            // is marked failed only when a listener is attached and a non-empty message with a
            // resolution was captured; without a listener, errors leave the status complete.
            super.onPostExecute(result);
            setItemsToSyncCount();
            PreferenceHelper.set("LAST_SYNC_TIME", System.currentTimeMillis());
            mSyncStatus = STATUS_SYNC_COMPLETE;
            if (mListener != null && mErrorMessage != null && mErrorMessage.length() > 0 && mResolution != null) {
                mSyncStatus = STATUS_SYNC_FAILED;
                mSyncErrorStatus = ERROR_STATUS_SYNC;
                mListener.onContentSyncError(mErrorMessage, mResolution);
            }

            // Either chains to the content update, whose end calls syncFinished, or ends the run
            // here through uploadFinished. STEP_SYNC is reported after that choice, also for runs
            // marked failed above.
            if (mIsDownloadContent) {
                downloadContentUpdate();
            }

            else {
                uploadFinished(mIsDownloadUserContent);
            }

            if (mListener != null) {
                mListener.onStepCompleteSuccessfully(STEP_SYNC);
            }

        }

        /**
         * The notification only exists when user content is downloaded, so it is updated only in
         * that mode; listeners get every value.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            try {
                mCurrentProgress = progress[0];
                mTotalSize = progress[1];
                String progressDetail = "(" + mCurrentProgress + "%)";
                if (mCurrentProgress <= 99) {
                    if (mNotification!=null && mIsDownloadUserContent) {
                    mNotification.updateProgress(mCurrentProgress, mNotification.getTitle(), progressDetail);
                    }
                }
                if (mListener != null) {
                    mListener.contentUpdateProgress(mCurrentProgress, mTotalSize);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * A cancelled run skips onPostExecute, so the item count, LAST_SYNC_TIME and the chained
         * content update are all left out.
         */
        @Override
        protected void onCancelled() {
            if (mNotification != null) {
                mNotification.cancel();
            }
        }
    }

    /**
     * Turns every platform check-in in mCheckIns into a local row and flags it as shared on
     * Facebook when any of its share events has that type. A row is stored only if it does not
     * exist yet. mCheckIns must be non-null, and the returned list keeps its order.
     */
    private List<MCheckIn> saveCheckins() {

        List<MCheckIn> checkDBObjects = new ArrayList<MCheckIn>();

        for (CheckIn checkIn : mCheckIns) {
            MCheckIn cin = new MCheckIn(checkIn);

            boolean isCheckInSharedOnFB = false;
            // find if checkin has been posted to fb.
            if (checkIn.shareEvents != null && checkIn.shareEvents.size() > 0) {
                for (ShareEvent shareEvent : checkIn.shareEvents) {
                    if (shareEvent.shareType == ShareType.FACEBOOK) {
                        isCheckInSharedOnFB = true;
                    }
                }

            }

            cin.saveAllOnlyIfNotExists(isCheckInSharedOnFB);

            checkDBObjects.add(cin);
        }
        return checkDBObjects;

    }

    private void saveMySaves() {
        for (Save save : mSaves) {
            MBookmark bookmark = new MBookmark(save);
            // Saves for places that are absent from the local content database are skipped. Each
            // stored save gets a matching share of entity type 2, marked as succeeded.
            if (MPointOfInterest.getById(save.locationId) != null) {
                bookmark.saveIfNotExist();

                MShare tripAdvisorShare = new MShare();
                tripAdvisorShare.shareEntityId = bookmark.bookmarkEntityTypeId;
                tripAdvisorShare.shareEntityType = 2;
                tripAdvisorShare.shareType = ShareType.TRIPADVISOR.getValue();
                tripAdvisorShare.status = ShareStatusType.SUCCESS.getValue();
                tripAdvisorShare.saveOrUpdateMySavesIfExist();
            }
        }
    }

    private void saveTourSaves() {

        for (TourSave save : mTourSaves) {
            MBookmark bookmark = new MBookmark(save);
            // Same as saveMySaves, but for tours: only tours present locally are kept, each with a
            // succeeded share of entity type 6.
            if (MTour.getById(save.tourId) != null) {
                bookmark.saveIfNotExist();
                // MShare TA save
                MShare tripAdvisorShare = new MShare();
                tripAdvisorShare.shareEntityId = bookmark.bookmarkEntityTypeId;
                tripAdvisorShare.shareEntityType = 6;
                tripAdvisorShare.shareType = ShareType.TRIPADVISOR.getValue();
                tripAdvisorShare.status = ShareStatusType.SUCCESS.getValue();
                tripAdvisorShare.saveOrUpdateMySavesIfExist();
            }

        }
    }
}
