/*
 * Runs a three-page onboarding gallery that ends in an optional Facebook login before moving on to
 * the home screen. The gallery's selection listener keeps mItemPosition, the header title and the
 * button text in step with the page shown. The header's right button reads that position to page
 * forward or, on the last page, to finish. Finishing shows the login dialog when a network is
 * available and goes straight home otherwise. A login button inside a gallery page can also start
 * login through MyFacebookLoginButton and FacebookHelper, and every login path ends in
 * startHomeActivity.
 */
package com.fendario.android.lib.cityguide.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.adapters.WelcomeScreenListItemAdapter;
import com.fendario.android.lib.cityguide.helpers.AnalyticsHelper;
import com.fendario.android.lib.cityguide.helpers.ContentSyncHelper;
import com.fendario.android.lib.cityguide.helpers.FacebookHelper;
import com.fendario.android.lib.cityguide.models.MBookmark;
import com.fendario.android.lib.cityguide.views.HeaderActionBarView;
import com.fendario.android.lib.cityguide.views.SwipeGalleryView;
import com.fendario.android.lib.common.utils.NetworkInfoUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.WordUtils;

public class WelcomeActivity extends CGActivity{

    /**
     * Request code passed to startActivityForResult for the login screen and checked again in
     * onActivityResult.
     */
    private static final int RESULT_LOGIN = 1;
    private FacebookHelper mFacebookHelper;
    private SwipeGalleryView mGalleryView; 
    private HeaderActionBarView mHeader;  
    /**
     * Index of the selected gallery page, written only by the selection listener; 2 is the last of
     * the three pages.
     */
    private int mItemPosition = 0;
    private ContentSyncHelper mContentSyncService = null;;
    
    @Override
    public void onCreate(Bundle savedInstancemState) {
        super.onCreate(savedInstancemState);  
        setContentView(R.layout.welcome_gallery); 
        // The helper must exist before initView builds the adapter, because the page's Facebook
        // button and onActivityResult both use it; initHeader runs before initView so the
        // selection listener finds mHeader set.
        mFacebookHelper = new FacebookHelper();
        mContentSyncService = ContentSyncHelper.getInstance(this.getApplicationContext());
        initHeader();
        initView();
    }
  
    private void initHeader(){
        mHeader = (HeaderActionBarView)findViewById(R.id.header);
        mHeader.setTitle(getString(R.string.new_features));
        mHeader.showRightButton();
        Button rightButton = mHeader.getRightButton();
        rightButton.setText(getString(R.string.next_button));
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 // On the last page the button acts as "done"; elsewhere it selects the next page,
                 // which fires onItemSelected and so updates mItemPosition and the header.
                 if(mItemPosition == 2){
                     if(NetworkInfoUtils.isNetworkConnectivityAvailable(WelcomeActivity.this))
                         showPopUp();
                     else
                         startHomeActivity();
                 }else{
                     mGalleryView.setSelection(mItemPosition + 1);
                 }
            }
        });
    }
    
    private void initView(){
        mGalleryView = (SwipeGalleryView)findViewById(R.id.gallery);
        // Each integer is one page index handed to the adapter; the last value, 2, must match the
        // last-page checks in the header button and the selection listener.
        List<Integer> contentList = new ArrayList<Integer>();
        contentList.add(0);
        contentList.add(1);
        contentList.add(2);
        
        WelcomeScreenListItemAdapter adapter = new WelcomeScreenListItemAdapter(this, 0, contentList, new MyFacebookLoginButton());
        mGalleryView.setAdapter(adapter);
        mGalleryView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                Button rightButton = mHeader.getRightButton();
                mItemPosition = position;
                if(position == 2){
                    // capitalize upper-cases the first letter of each whitespace-separated word.
                    mHeader.setTitle(WordUtils.capitalize(getString(R.string.login)));
                    rightButton.setText(getString(R.string.done));
                }else{
                    mHeader.setTitle(getString(R.string.new_features));
                    rightButton.setText(getString(R.string.next_button));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                   
            }
        });
        
    }
    
	/**
	 * Asks the user to log in with Facebook or to skip to the home screen.
	 * Only shown when network connectivity is available.
	 */
	private void showPopUp() {		
		AlertDialog.Builder builder = new AlertDialog.Builder(WelcomeActivity.this);		
		builder.setTitle(R.string.login);
		builder.setMessage(R.string.you_need_to_sign_in_text_msg);
		builder.setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				Intent intent = new Intent(WelcomeActivity.this, LoginFacebookActivity.class);
				startActivityForResult(intent,RESULT_LOGIN);
				AnalyticsHelper.trackEvent(WelcomeActivity.this, "OnboardingScreenPopUpLoginButton", "");
			}
		});
		builder.setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				startHomeActivity();
				AnalyticsHelper.trackEvent(WelcomeActivity.this, "OnboardingScreenPopUpSkipNowButton", "");
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
		AnalyticsHelper.trackEvent(WelcomeActivity.this, "OnboardingScreenPopUp", "");
	}	

	private void startHomeActivity() {
	    Intent intent = new Intent(this, HomeActivity.class);
	    intent.putExtra("INTENT_CALLED_FROM_WELCOME_SCREEN", true);
	    startActivity(intent); 
	    // Reports success to whatever started this activity, then finishes so Back from home does
	    // not return to onboarding.
	    setResult(Activity.RESULT_OK);
	    finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is first forwarded to the Facebook object so its own login flow can
		// complete, whatever the request code.
		mFacebookHelper.mFacebook.authorizeCallback(requestCode, resultCode, data);	
		// Any result for the login request leads home, whatever its result code.
		if (requestCode == RESULT_LOGIN)
			startHomeActivity();		
	}	
	
	private class MyFacebookLoginProcessListener implements FacebookHelper.FacebookLoginProcessListener{
		@Override
		public void onFacebookLoginSuccess() {
			// If marking shares or the sync throws, the exception is only printed and the user
			// stays on this screen.
			try {
				MBookmark.setSharesForAllBookmarks();
				mContentSyncService.uploadAndDownloadUserContentOnly();
				startHomeActivity();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private class MyFacebookLoginButton implements FacebookLoginButtonListener{
		@Override
		public void onFacebookLoginButtonClicked(View v) {
			mFacebookHelper.loginToFacebook(WelcomeActivity.this, new MyFacebookLoginProcessListener(), "WelcomeScreen");				
			AnalyticsHelper.trackEvent(WelcomeActivity.this, "OnboardingFacebookButton", "");
		}
	}

	/**
	 * Passed into WelcomeScreenListItemAdapter so a page's login button can call back into this
	 * activity.
	 */
	public interface FacebookLoginButtonListener {
        public void onFacebookLoginButtonClicked(View v);
    }
}
