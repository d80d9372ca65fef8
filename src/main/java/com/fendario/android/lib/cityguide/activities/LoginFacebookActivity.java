/*
 * Shows the login or sign-up prompt: a web sign-in, a web sign-up, a Facebook login and, when
 * opened from the initial screen, a skip link. Two intent flags shape the screen. hide_header
 * marks a launch from the initial screen: it hides the header and footer and shows the skip link.
 * hide_footer also hides the skip link. The web links open LoginWebViewActivity for a result. A
 * RESULT_OK return, a Facebook login success or a skip all end in onLoginSuccessful, which updates
 * bookmark shares, starts a user-content sync, returns RESULT_OK and finishes. Each action logs an
 * analytics event labelled with the parent screen's name.
 */
package com.fendario.android.lib.cityguide.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.helpers.AnalyticsHelper;
import com.fendario.android.lib.cityguide.helpers.ContentSyncHelper;
import com.fendario.android.lib.cityguide.helpers.FacebookHelper;
import com.fendario.android.lib.cityguide.models.MBookmark;
import com.fendario.android.lib.cityguide.views.HeaderActionBarView;

/**
 * Activity to show the login or signup prompt
 *
 */
public class LoginFacebookActivity extends CGActivity {
	
	public final static String INTENT_HIDE_FOOTER = "hide_footer";
	public final static String INTENT_HIDE_HEADER = "hide_header";
	private final static String HOME_ACTIVITY = "InitialScreen";
	private final static String SETTINGS_ACTIVITY = "SettingsScreen";
	/**
	 * Request code for LoginWebViewActivity; onActivityResult acts only on this code.
	 */
	private final static int RESULT_TA_LOGIN = 1;
	private FacebookHelper mFacebookHelper;
	private boolean mHideHeader;
	private boolean mHideFooter;
	/**
	 * Used only as the analytics label for the screen that opened this one.
	 */
	private String mParentActivityName;
	private ContentSyncHelper mContentSyncService = null;
		
	  @Override
	  public void onCreate(Bundle savedInstancemState) {
	    super.onCreate(savedInstancemState);
	    setContentView(R.layout.login_facebook);
	    mFacebookHelper = new FacebookHelper();
	    mHideHeader = getIntent().getBooleanExtra(INTENT_HIDE_HEADER, false);
	    mHideFooter = getIntent().getBooleanExtra(INTENT_HIDE_FOOTER, false);
	    // A hidden header stands for a launch from the initial screen, so that screen's name is
	    // the label; any other launch is labelled as coming from settings.
	    if(mHideHeader){
	    	mParentActivityName = HOME_ACTIVITY;
	    }else{
	    	mParentActivityName = SETTINGS_ACTIVITY;
	    }
	    mContentSyncService = ContentSyncHelper.getInstance(getApplicationContext());
	    initHeader(getString(R.string.login_sign_up));
	    initView();
	  }
	  
	  /** Init header. */
	  private void initHeader(String title){
			HeaderActionBarView header = (HeaderActionBarView) findViewById(R.id.header);
			// From the initial screen there is no header and no close button, so leaving goes
			// through login or the skip link.
			if(mHideHeader){
				header.setVisibility(View.GONE);
			}else{
				header.setTitle(title);
				header.showRightButton();
				Button rightButton = header.getRightButton();
				rightButton.setText(getString(R.string.close));
				rightButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Closing returns RESULT_CANCELED, so the caller can tell it apart from a
						// login or a skip.
						setResult(RESULT_CANCELED);
						finish();
					}
				});
			}
	  }
	  
	  /** Intialize the views. */
	  private void initView(){
		  TextView skipNowLink = (TextView)findViewById(R.id.skip);
		  if(mHideHeader){
			  
			  skipNowLink.setText(Html.fromHtml("<u>" + getString(R.string.skip_for_now) + "</u>"));
			  ViewGroup footer = (ViewGroup) findViewById(R.id.loginFooter);
			  footer.setVisibility(View.GONE);
		  }else{
			  skipNowLink.setVisibility(View.GONE);
		  }
		  // The footer flag overrides the branch above, so the skip link stays hidden even when
		  // launched from the initial screen.
		  if(mHideFooter){
			  skipNowLink.setVisibility(View.GONE);
		  }
		  TextView signInLink = (TextView) findViewById(R.id.signIn);
		  // The opening bracket is on the sign-in link and the closing one on the sign-up link, so
		  // the two links read as one bracketed pair.
		  signInLink.setText(Html.fromHtml("(<u>"+getString(R.string.login)+"</u>"));
		  TextView signUpLink = (TextView) findViewById(R.id.signUp);
		  signUpLink.setText(Html.fromHtml("<u>"+getString(R.string.sign_up)+"</u>)"));
		  ImageButton facebookSignIn = (ImageButton) findViewById(R.id.facebookSignIn);
		  
		  signInLink.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(LoginFacebookActivity.this, LoginWebViewActivity.class);
					intent.putExtra(LoginWebViewActivity.INTENT_SIGN_IN, true);
					startActivityForResult(intent, RESULT_TA_LOGIN);
					// The login screen has already been started, so an analytics failure is only
					// printed and does not affect the flow.
					try{
						AnalyticsHelper.trackEvent(LoginFacebookActivity.this,"SignInUsingTripAdvisor", mParentActivityName, "", 0);
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		  signUpLink.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(LoginFacebookActivity.this, LoginWebViewActivity.class);
				intent.putExtra(LoginWebViewActivity.INTENT_SIGN_UP, true);
				startActivityForResult(intent, RESULT_TA_LOGIN);
				try{
					AnalyticsHelper.trackEvent(LoginFacebookActivity.this,"SignUpUsingTripAdvisor", mParentActivityName, "", 0);
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		  facebookSignIn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				mFacebookHelper.loginToFacebook(LoginFacebookActivity.this, new MyFacebookLoginProcessListener(),mParentActivityName);
			}
		});
		  skipNowLink.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Skipping takes the same path as a real login, so the caller also gets RESULT_OK
				// and the content sync still runs.
				onLoginSuccessful();
				try{
					AnalyticsHelper.trackEvent(LoginFacebookActivity.this,"SkipSignIn", mParentActivityName, "", 0);
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	  }
	  
	  /**
	   * Method will be called if login is successful.
	   */
	  private void onLoginSuccessful(){
		// Redirect to HomeActivity when opened from the initial screen.
		  
		  if(mHideHeader && !mHideFooter){
			  
			  Intent intent  = new Intent(this, HomeActivity.class);
			  startActivity(intent);
		  }
		  // Bookmark shares are updated before the user-content sync, on every success path,
		  // including a skip.
		  MBookmark.setSharesForAllBookmarks();
		  mContentSyncService.uploadAndDownloadUserContentOnly();
		  setResult(RESULT_OK);
		  finish();
	  }
	  
      @Override
      public void onActivityResult(int requestCode, int resultCode, Intent data) {
              super.onActivityResult(requestCode, resultCode, data);
              // Each result goes to the Facebook object's authorizeCallback first, whatever the
              // request code; only then is the web login result checked.
              mFacebookHelper.mFacebook.authorizeCallback(requestCode, resultCode, data);
              switch (requestCode) {
		            case RESULT_TA_LOGIN:
						// A cancelled web login leaves this prompt open so the user can pick
						// another option.
						if (resultCode == RESULT_OK){
		                    try{
		                    	AnalyticsHelper.trackEvent(LoginFacebookActivity.this,"LoginSuccessful", "TripAdvisor", "", 0);
		                    }catch (Exception e) {
		                    	e.printStackTrace();
		                    }
		                    onLoginSuccessful();
		            }
						break;

				default:
						break;
              }
      }

      /**
       * Connects the Facebook helper's success callback to onLoginSuccessful; an exception there
       * is printed rather than passed back to the helper.
       */
      private class MyFacebookLoginProcessListener implements FacebookHelper.FacebookLoginProcessListener{

		@Override
		public void onFacebookLoginSuccess() {
			try{
				onLoginSuccessful();
			}catch (Exception e) {
			e.printStackTrace();
			}
		}
    	  
      }
    }
