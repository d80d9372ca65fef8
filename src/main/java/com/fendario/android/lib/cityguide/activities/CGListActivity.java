/*
 * Gives list screens built on ListActivity the same behaviour as CGActivity. On create it gets the
 * shared CGContext, starts Crittercism and raises the page-view counters. Start and stop go to
 * analytics, and the content-sync listener is held only between onResume and onPause. While
 * registered, it opens ApplicationUpdateDialogActivity when the database is out of date. The
 * options menu is rebuilt through CGMenu, and the search key opens InstantSearchActivity.
 */
package com.fendario.android.lib.cityguide.activities;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.crittercism.app.Crittercism;
import com.fendario.android.lib.cityguide.CGContext;
import com.fendario.android.lib.cityguide.CGMenu;
import com.fendario.android.lib.cityguide.helpers.AnalyticsHelper;
import com.fendario.android.lib.cityguide.helpers.ContentSyncHelper;

public class CGListActivity extends ListActivity implements ContentSyncHelper.IApplicationSyncListener {

	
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
            // The review-prompt counter grows only while it is zero or more, so a negative value
            // freezes it; the rate counter above always grows. Any exception is printed and
            // onCreate goes on.
            if (mAppContext.mWriteReviewPromptHelper.mAppPageViewCount >= 0){
                mAppContext.mWriteReviewPromptHelper.mAppPageViewCount ++;
            }
			
        } catch (Exception e) {
        	e.printStackTrace();
		}
		
	}
	
	/**
	 * Screen name for analytics tracking in onStart; subclasses override the empty default.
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
		// Re-registered on every resume because onPause removes the listener.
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
        Intent intent = new Intent(this, InstantSearchActivity.class);
        startActivity(intent);
        // The result reports that no system search was started; InstantSearchActivity has already
        // been launched instead.
        return false;
    }
	
	@Override
	public void onApplicationOutOfDate(boolean appVersionOutOfDate, boolean dbVersionOutOfDate) {
		// Only the database flag triggers the update dialog; the app-version flag is ignored here.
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
