/*
 * Splash screen that builds the shared CGContext on a background task, then opens HomeActivity or
 * WelcomeActivity, or shows an error dialog when the database is missing. The running task is
 * passed to the next instance across configuration changes through the retained non-configuration
 * instance, and its mActivity is repointed so that onPostExecute acts on the live activity. As a
 * CGContext listener, it shows the loading spinner when the context reports an import from assets.
 * The app version is stored only after a successful route, which is what lets the next launch of
 * the same version skip WelcomeActivity.
 */
package com.fendario.android.lib.cityguide.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fendario.android.lib.cityguide.CGContext;
import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.helpers.UserLoginHelper;
import com.fendario.android.lib.common.activities.InitApplicationActivity;
import com.fendario.android.lib.common.helpers.PreferenceHelper;
import com.fendario.android.lib.common.services.thrift.gen.DestinationGeographyClass;
import com.fendario.android.lib.common.utils.TAAnimationUtil;

import java.util.Properties;

public class InitCityGuideActivity extends InitApplicationActivity implements 
	CGContext.CGContextListener {
	
	private InitApplicationContextTask mInitApplicationContextTask;

	@Override
	public void onCreate(Bundle savedBundle) {
		super.onCreate(savedBundle);
		setContentView(R.layout.init_city_guide);
		
		// Reuse the init task across configuration changes; if it is still running, keep showing the loading indicator
		mInitApplicationContextTask = (InitApplicationContextTask) getLastNonConfigurationInstance();
		// A retained task that is no longer running is replaced by a new one that runs the
		// initialization again.
		if(mInitApplicationContextTask != null && mInitApplicationContextTask.getStatus().equals(AsyncTask.Status.RUNNING)){
			mInitApplicationContextTask.mActivity = this;
			showLoadingLayout();
		}else{
			mInitApplicationContextTask = new InitApplicationContextTask();
			mInitApplicationContextTask.execute();
		}
		initSplashscreen();
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		return mInitApplicationContextTask;
	}
	
	private class InitApplicationContextTask extends AsyncTask<Void, Void, Void>{

		// The activity that currently owns the task; updated when a new instance takes it over.
		InitCityGuideActivity mActivity = InitCityGuideActivity.this;

		@Override
		protected Void doInBackground(Void... arg0) {
			// Called only for its effect of creating the shared context; the created instance is
			// not kept here.
			CGContext.getInstance(InitCityGuideActivity.this);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			try{
				// mActivity is used rather than the outer instance, so after a rotation the new
				// activity is the one that navigates.
				mActivity.startMainActivity();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	private void initSplashscreen(){
		TextView appNameTextView = (TextView) this.findViewById(R.id.appName);	
		appNameTextView.setText(getString(R.string.app_name));
		try{
			Properties dbProperties = CGContext.getCityGuideConfigProperties(this.getClass().getClassLoader());
			if(dbProperties != null){
				// A missing or non-numeric property throws here; the catch below then also skips
				// the text-size adjustment.
				Integer geographyClass = Integer.valueOf(dbProperties.getProperty("DESTINATION_GEOGRAPHY_CLASS"));
				if(geographyClass == DestinationGeographyClass.Area.getValue()){
					TextView appNameCategory = (TextView) this.findViewById(R.id.appNameCategory);
					appNameCategory.setText(getString(R.string.travel_guide).toUpperCase()); // Area destinations use the travel guide label
				}
			}

			float textSize = appNameTextView.getTextSize();
			int textLength = appNameTextView.getText().toString().length();
			// More than 13 characters shrinks the text to 88% and fewer than 8 enlarges it to
			// 130%; for example, 40px with 15 characters becomes 35.2px, while 8 to 13 characters
			// stay unchanged.
			if(textLength> 13){
				textSize *= 0.88;
			}
			else if(textLength <8){
				textSize *= 1.3;
			}
			// getTextSize returns pixels, so the size is set back in pixel units to avoid scaling
			// it a second time.
			appNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private void startMainActivity() {
		// Skips navigation if the activity is already finishing.
		if(this.isFinishing()){
			return;
		}
		CGContext appContext = CGContext.getInstance();
		// The stored version is compared to the current version case-insensitively.
		String appVersion = (String) PreferenceHelper.get("APP_VERSION");
		// Both the helper and its database handle must exist before the app can continue.
		if(appContext.mDatabaseHelper != null && appContext.mDatabaseHelper.mDb!=null){
			// We go directly to the HomeActivity if the user is logged or if this version of the application has been already launched
			if (UserLoginHelper.isUserLoggedIn() || (appVersion != null && appVersion.equalsIgnoreCase(appContext.mAppVersion))) {			
				Intent intent = new Intent(this, HomeActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				overridePendingTransition(0, 0);		
				setResult(RESULT_OK);
				finish();
			} else { // First launch of this version without a logged-in user: show the WelcomeActivity
				Intent intent = new Intent(this, WelcomeActivity.class);		
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				overridePendingTransition(0, 0);			
				setResult(RESULT_OK);
				finish();		
			}
		}
		else{// the database is null
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Error");
			builder.setMessage("Application cannot be launched. No space left on device!")
			.setCancelable(false)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					InitCityGuideActivity.this.finish();				
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
			// Returning here skips storing the version, so the next launch is still treated as the
			// first for this version.
			return;
		}
		// Stored only when the database is available. The next launch of the same version
		// then skips WelcomeActivity if the database is present.
		PreferenceHelper.set("APP_VERSION", appContext.mAppVersion);
	}
	
	@Override
	public void onDatabaseImportFromAssets() {
		showLoadingLayout();	
	}
	
	private void showLoadingLayout(){
		// Posted to the UI thread, so it can be called from the init task's background thread.
		runOnUiThread(new Runnable() {
			public void run() {
				try{
					ProgressBar progressBar = (ProgressBar) InitCityGuideActivity.this.findViewById(R.id.loadingSpinner);
					TextView text = (TextView) InitCityGuideActivity.this.findViewById(R.id.loadingText);
					progressBar.setVisibility(View.VISIBLE);
					text.setVisibility(View.VISIBLE);
					TAAnimationUtil.fadein(progressBar, 150);
					TAAnimationUtil.fadein(text, 150);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});
	}
}
