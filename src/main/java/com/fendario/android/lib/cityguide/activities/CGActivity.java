/*
 * Base activity for the app's screens. On create it fetches the shared CGContext, starts
 * Crittercism crash reporting and raises the page-view counters. It reports starts and stops to
 * analytics and listens for content-sync notices while resumed. The listener is set on resume and
 * removed on pause, so only the foreground activity opens ApplicationUpdateDialogActivity for an
 * out-of-date database. It also rebuilds the options menu through CGMenu and sends the search key
 * to InstantSearchActivity.
 */
package com.fendario.android.lib.cityguide.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.crittercism.app.Crittercism;
import com.fendario.android.lib.cityguide.CGContext;
import com.fendario.android.lib.cityguide.CGMenu;
import com.fendario.android.lib.cityguide.helpers.AnalyticsHelper;
import com.fendario.android.lib.cityguide.helpers.ContentSyncHelper;

public class CGActivity extends Activity implements ContentSyncHelper.IApplicationSyncListener {

	
	public CGContext mAppContext;
	private ContentSyncHelper mContentUpdateHelper;
	
	@Override
	public void onCreate(Bundle savedInstancemState) {
		super.onCreate(savedInstancemState);
		
		mAppContext = CGContext.getInstance();
		
		try {
			// connect or create crittercism
			Crittercism.init(getApplicationContext(), "YOUR_CRITTERCISM_APP_ID");
			
			// increase the app page count
			mAppContext.mRateAppHelper.mAppPageViewCount ++;
			// The rate counter always increases, but the review-prompt counter only while
			// non-negative, so a negative value stays fixed. Exceptions here are caught so
			// onCreate still completes.
			if (mAppContext.mWriteReviewPromptHelper.mAppPageViewCount >= 0){
				mAppContext.mWriteReviewPromptHelper.mAppPageViewCount ++;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Subclasses override this to name the screen in analytics; it is empty by default.
	 */
	protected String getAnalyticsString() {
		return "";
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsHelper.trackActivityView(this, getAnalyticsString());
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		AnalyticsHelper.trackActivityStop(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		mContentUpdateHelper = ContentSyncHelper.getInstance(this);
		mContentUpdateHelper.setApplicationUpdateListener(this);	
		 
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		if (mContentUpdateHelper != null) {
			mContentUpdateHelper.removeApplicationUpdateListener();
		}
	}
	
	@Override
	 public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// dynamically construct menu items
		menu.clear();
		CGMenu.initMenu(menu, this);
 
		return true;
	}
	
	@Override
    public boolean onSearchRequested() {
        Intent intent = new Intent(this,InstantSearchActivity.class);
        startActivity(intent);
        // Opens InstantSearchActivity directly and returns false, reporting that no system search
        // was started.
        return false;
    }
	
	@Override
	public void onApplicationOutOfDate(boolean appVersionOutOfDate, boolean dbVersionOutOfDate) {
		// appVersionOutOfDate is not acted on; only a stale database opens the update dialog.
		if (dbVersionOutOfDate) {
			Intent intent = new Intent(this, ApplicationUpdateDialogActivity.class);
			intent.putExtra("INTENT_DATABASE_OUT_OF_DATE", true);
			
			startActivity(intent);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
