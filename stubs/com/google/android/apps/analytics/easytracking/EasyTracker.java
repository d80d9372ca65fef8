// Stand-in for the Google Analytics SDK's EasyTracker: there is no analytics service here, so the
// tracker only logs what it is given.
package com.google.android.apps.analytics.easytracking;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class EasyTracker {

    private static final String TAG = "EasyTracker";

    private static EasyTracker mInstance = null;

    public static EasyTracker getTracker() {
        if (mInstance == null) {
            mInstance = new EasyTracker();
        }
        return mInstance;
    }

    public void setContext(Context pContext, String pAccountId, boolean pDebug) {
        Log.i(TAG, "setContext account=" + pAccountId + " debug=" + pDebug);
    }

    public void setCustomVar(int pIndex, String pName, String pValue, int pScope) {
        Log.i(TAG, "setCustomVar " + pIndex + " " + pName + "=" + pValue + " scope=" + pScope);
    }

    public void trackPageView(String pPageUrl) {
        Log.i(TAG, "trackPageView " + pPageUrl);
    }

    public void trackEvent(String pCategory, String pAction, String pLabel, int pValue) {
        Log.i(TAG, "trackEvent " + pCategory + " / " + pAction + " / " + pLabel + " / " + pValue);
    }

    public void trackActivityStart(Activity pActivity) {
        Log.i(TAG, "trackActivityStart " + pActivity.getClass().getSimpleName());
    }

    public void trackActivityStop(Activity pActivity) {
        Log.i(TAG, "trackActivityStop " + pActivity.getClass().getSimpleName());
    }

    /**
     * Only writes a log line in this stub, while the real EasyTracker's dispatch sends queued hits
     * to Google Analytics; here no tracking call queues anything.
     */
    public void dispatch() {
        Log.i(TAG, "dispatch");
    }
}
