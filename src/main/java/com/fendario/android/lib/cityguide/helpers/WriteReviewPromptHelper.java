/*
 * Decides when to ask the user to write a review, counting page views in a preference. The
 * constructor loads the count. showWriteReviewPromptDialogIfNeeded fires at 20 or more: it
 * remembers the activity, resets the count and starts HaveBeenThereTask. That task opens
 * CustomDialogActivity for a result only if enough have-been-there places exist and the location
 * listener reports the user has been in the city. handleActivityResult maps the dialog's answer to
 * positiveResponse or negativeResponse, and both of those switch the prompt off for good by
 * storing -1.
 */
package com.fendario.android.lib.cityguide.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.fendario.android.lib.cityguide.CGContext;
import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.activities.CustomDialogActivity;
import com.fendario.android.lib.cityguide.activities.HaveBeenThereActivity;
import com.fendario.android.lib.cityguide.models.MPointOfInterest;
import com.fendario.android.lib.cityguide.models.MRecent;
import com.fendario.android.lib.common.helpers.PreferenceHelper;

import java.util.List;

public class WriteReviewPromptHelper {

    /**
     * Minimum number of have-been-there results before the dialog may show; also passed to
     * MRecent.getHaveBeenThere.
     */
    private static final int MIN_LIMIT = 3;
    public static final int INTENT_REQUEST_CODE = 66668;
    public static final int SHOW_WRITE_REVIEW_PROMPT_PAGE_VIEW = 20; // After a user has viewed 'X' pages in the app, prompt write review dialog on launch of a new activity/page load

    private Activity mActivity;

    /**
     * -1 marks the prompt as disabled: it never reaches the threshold, and saveCount will not
     * overwrite it.
     */
    public int mAppPageViewCount = 0;

    public WriteReviewPromptHelper(Context c) {
        Integer appPageViewCount = (Integer) PreferenceHelper.get(c, "COUNT_PAGE_VIEW_FOR_WRITE_REVIEW");
        if (appPageViewCount != null) {
            mAppPageViewCount = appPageViewCount;
        }
    }

    public void showWriteReviewPromptDialogIfNeeded(Activity a) {
        if (mAppPageViewCount >= SHOW_WRITE_REVIEW_PROMPT_PAGE_VIEW) {
            this.mActivity = a;
            new HaveBeenThereTask().execute();
            // Reset only in memory; the stored value changes on the next saveCount.
            mAppPageViewCount = 0; // Restart the page view count once the prompt check has been triggered.
        }
    }

    class HaveBeenThereTask extends AsyncTask<Void, Void, Void> {

        int mResultCount = 0;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                List<MPointOfInterest> results = MRecent.getHaveBeenThere(MIN_LIMIT, HaveBeenThereActivity.MAX_ROWS);
                // mResultCount stays 0 unless at least MIN_LIMIT items come back, and any
                // exception also leaves it at 0, so no dialog shows.
                if (results != null && results.size() >= MIN_LIMIT) {
                    mResultCount = results.size();
                }
                results.clear();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // Both checks must pass; the dialog is started for result so its answer comes back
                // through handleActivityResult with INTENT_REQUEST_CODE.
                if (mResultCount >= MIN_LIMIT && CGContext.getInstance().mLocationListener.isUserHasBeenInCity()) {
                    Intent intent = new Intent(mActivity, CustomDialogActivity.class);
                    intent.putExtra("DIALOG_TITLE", mActivity.getString(R.string.write_a_review));
                    intent.putExtra("DIALOG_MESSAGE_3", mActivity.getString(R.string.write_review_prompt_msg));
                    intent.putExtra("INTENT_DIALOG_BUTTON_TITLE_POSITIVE", mActivity.getString(R.string.ok));
                    intent.putExtra("INTENT_DIALOG_BUTTON_TITLE_NEGATIVE", mActivity.getString(R.string.not_now));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    mActivity.startActivityForResult(intent, INTENT_REQUEST_CODE);
                    mActivity.overridePendingTransition(R.anim.fade_in, 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onPostExecute(result);
        }
    };

    public void positiveResponse(Activity a) {
        disablePrompt(a.getApplicationContext());

        try {
            // Starts from mActivity, stored when the prompt was triggered, not from a; if
            // mActivity is null the exception is caught and the tracking call is skipped, after
            // disablePrompt has already run.
            Intent intent = new Intent(mActivity, HaveBeenThereActivity.class);
            mActivity.startActivity(intent);
            AnalyticsHelper.trackPopupEvent(a, "ReviewPromptButtonClick", "WriteReview", "", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void negativeResponse(Activity a) {
        disablePrompt(a.getApplicationContext());

        try {
            AnalyticsHelper.trackPopupEvent(a, "ReviewPromptButtonClick", "NotNow", "", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores -1 right away, so the prompt stays off across restarts after either answer.
     */
    public void disablePrompt(Context c) {
        mAppPageViewCount = -1;
        PreferenceHelper.set(c, "COUNT_PAGE_VIEW_FOR_WRITE_REVIEW", mAppPageViewCount);
    }

    public void saveCount(Context c) {
        if (mAppPageViewCount >= 0) {
            PreferenceHelper.set(c, "COUNT_PAGE_VIEW_FOR_WRITE_REVIEW", mAppPageViewCount);
        }
    }

    /**
     * Other result codes, and any other request code, are ignored and leave the counter unchanged.
     */
    public void handleActivityResult(Activity a, int requestCode, int resultCode) {
        if (requestCode == INTENT_REQUEST_CODE) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    positiveResponse(a);
                    break;
                case Activity.RESULT_CANCELED:
                    negativeResponse(a);
                    break;
                default:
                    break;
            }
        }
    }
}
