/*
 * Decides when to ask the user to rate the app and records the answer. A start counter persisted
 * under COUNT_APP_STARTED_FOR_RATING and an in-memory page-view counter drive the check in
 * showRateAppDialogIfNeeded. That check opens CustomDialogActivity for a result, and
 * handleActivityResult routes the pressed button to rateIt, noThanks or remindMeLater. A stored
 * value of -1 marks a final answer and stops both counting and prompting.
 */
package com.fendario.android.lib.cityguide.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.fendario.android.lib.cityguide.CGContext;
import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.activities.CustomDialogActivity;
import com.fendario.android.lib.common.helpers.PreferenceHelper;

public class RateApplicationHelper {
    /**
     * Starts needed before the prompt can show, together with SHOW_RATING_APP_PAGE_VIEW page views
     * in the current run.
     */
    public static final int SHOW_RATING_APP_DIALOG_COUNT = 2;
    public static final int SHOW_RATING_APP_PAGE_VIEW = 20;

    /**
     * Request code that handleActivityResult matches to recognise the dialog's result.
     */
    public static final int INTENT_REQUEST_CODE = 6666;

    public int mAppStartedCount;
    /**
     * Page views in the current run; reset by appStarted and remindMeLater and compared in
     * showRateAppDialogIfNeeded.
     */
    public int mAppPageViewCount;

    // Counts app starts for deciding when to show the rating dialog
    public void appStarted(Context c) {
        // Page views are counted from 0 on each app start
        mAppPageViewCount = 0;

        Integer appStarted = (Integer) PreferenceHelper.get(c, "COUNT_APP_STARTED_FOR_RATING");
        mAppStartedCount = appStarted == null ? 0 : appStarted;

        // A stored -1 is left as it is, so once the user has rated or declined the counter never
        // restarts; otherwise a stored 1 becomes 2, and so on.
        if (mAppStartedCount >= 0) {
            mAppStartedCount = mAppStartedCount + 1;
            PreferenceHelper.set(c, "COUNT_APP_STARTED_FOR_RATING", mAppStartedCount);
        }
    }

    public void showRateAppDialogIfNeeded(Activity a) {
        // Builds for the THIRDPARTY market never show the prompt.
        if ("THIRDPARTY".equals(CGContext.getInstance().mMarket)) {
            return;
        }

        // Shows from the second start on after 20 page views, or on the first start only after 40;
        // a count of 0 or -1 never qualifies.
        boolean showRatingPopup = (mAppStartedCount >= SHOW_RATING_APP_DIALOG_COUNT && mAppPageViewCount >= SHOW_RATING_APP_PAGE_VIEW)
                || (mAppStartedCount == 1 && mAppPageViewCount >= SHOW_RATING_APP_PAGE_VIEW * 2);

        if (showRatingPopup) {
            String appName = a.getString(R.string.app_name) + " " + a.getString(R.string.city_guide);
            Intent intent = new Intent(a, CustomDialogActivity.class);
            intent.putExtra("DIALOG_TITLE", a.getString(R.string.rate_app_title, appName));
            intent.putExtra("DIALOG_MESSAGE_1",
                    a.getString(R.string.rate_app_text, appName));

            intent.putExtra("INTENT_DIALOG_BUTTON_TITLE_POSITIVE", a.getString(R.string.rate_it));
            intent.putExtra("INTENT_DIALOG_BUTTON_TITLE_NEGATIVE", a.getString(R.string.no_thanks));

            Integer value = (Integer) PreferenceHelper.get("AB_TESTING_USER_PREFERENCE");
            if (value == null) {
                // Picks 0 or 1 with even odds from the digits 0 to 9 and stores it, so each
                // install stays in one group; group 1 also gets the remind-me-later button.
                value = ((int) (Math.random() * 10)) % 2;
                PreferenceHelper.set("AB_TESTING_USER_PREFERENCE", value);
            }

            if (value == 1) {
                intent.putExtra("INTENT_DIALOG_BUTTON_TITLE_NEUTRAL",
                        a.getString(R.string.remind_me_later));
            }
            intent.putExtra("INTENT_DIALOG_BUTTON_STACKABLE_IN_PORTRAIT_MODE", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            a.startActivityForResult(intent, INTENT_REQUEST_CODE);
            a.overridePendingTransition(R.anim.fade_in, 0);
        }
    }

    public void handleActivityResult(Activity a, int requestCode, int resultCode) {
        if (requestCode == INTENT_REQUEST_CODE) {
            // The dialog reports its button by result code: OK for rate, CANCELED for no thanks,
            // FIRST_USER for remind later; any other code is ignored.
            switch (resultCode) {
                case Activity.RESULT_OK:
                    rateIt(a);
                    break;
                case Activity.RESULT_CANCELED:
                    noThanks(a);
                    break;
                case Activity.RESULT_FIRST_USER:
                    remindMeLater(a);
                    break;
            }
        }
    }

    public void rateIt(Activity a) {
        // Storing -1 stops all further counting and prompting.
        mAppStartedCount = -1;
        PreferenceHelper.set(a.getApplicationContext(), "COUNT_APP_STARTED_FOR_RATING", mAppStartedCount);

        try {
            a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MarketHelper
                    .getApplicationLink(a.getPackageName()))));
        } catch (Exception e) {
            Toast.makeText(a, a.getString(R.string.no_app_can_perform_this_action), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }

        // save analytics for "Rate It"
        try {
            // The analytics label tells the two groups apart, with #3 for users who were shown the
            // remind-me-later button.
            Integer value = (Integer) PreferenceHelper.get("AB_TESTING_USER_PREFERENCE");
            if (value == 1) {
                AnalyticsHelper.trackPopupEvent(a, "Rate App", "Rate It#3", "", 0);
            } else {
                AnalyticsHelper.trackPopupEvent(a, "Rate App", "Rate It#2", "", 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void remindMeLater(Activity a) {
        // Resetting to 0 restarts the count. The next appStarted makes it 1, so the prompt returns
        // after 40 page views in that run, or after 20 views from the start after that.
        PreferenceHelper.set(a.getApplicationContext(), "COUNT_APP_STARTED_FOR_RATING", 0);

        // save analytics for "Remind Me Later"
        mAppPageViewCount = 0;
        mAppStartedCount = 0;
        try {
            AnalyticsHelper.trackPopupEvent(a, "Rate App", "Rate Later#3", "", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void noThanks(Activity a) {
        mAppStartedCount = -1;
        PreferenceHelper.set(a.getApplicationContext(), "COUNT_APP_STARTED_FOR_RATING", mAppStartedCount);
        // save analytics for "No Thanks"
        try {
            Integer value = (Integer) PreferenceHelper.get("AB_TESTING_USER_PREFERENCE");
            // Only group 1 is tracked for this answer.
            if (value == 1) {
                AnalyticsHelper.trackPopupEvent(a, "Rate App", "No Thanks#2", "", 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
