package com.fendario.android.lib.cityguide.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.helpers.AnalyticsHelper;
import com.fendario.android.lib.cityguide.helpers.UserLoginHelper;
import com.fendario.android.lib.cityguide.views.HeaderActionBarView;

import java.net.SocketTimeoutException;

import org.apache.commons.lang.WordUtils;
import org.json.JSONObject;

/**
 * View to allow login and signup. The sign up/ registration page will open in
 * external browser if 'market://details..' is found. In return, app should 
 * receive 'ta' + <clientId>://fendario.com' in the URL.
 *
 */
public class LoginWebViewActivity extends CGActivity{
	
	private WebView mWebView;
	private String mClientId;
	private ViewGroup mLoading;
	public static final String INTENT_SIGN_IN = "sign_in";
	public static final String INTENT_SIGN_UP = "sign_up";
	/**
	 * True while the start page is showing; any in-page navigation sets it false, and Back then
	 * reloads the start page instead of leaving.
	 */
	private boolean isLoginHome;
	/**
	 * Static, so it outlives the activity instance. It is set when the success popup is shown and
	 * cleared when it is confirmed, and onCreate shows the popup again while it is set.
	 */
	private static boolean mShowLoginSuccessfulPopPup = false; 
	@Override
	public void onCreate(Bundle savedInstancemState){
        super.onCreate(savedInstancemState);
        setContentView(R.layout.webview);
        // The client id is used to build the login URLs and to recognise the callback URL.
        mClientId = mAppContext.mConfig.getProperty("TA_API_CLIENT_ID");
        initHeader(getString(R.string.login_sign_up));
        initWebView();
        if(mShowLoginSuccessfulPopPup){
        	showSuccessfulLoginPopUp();
        }
    }

	
	/** Initialize the web view. */
	private void initWebView()
	{
		mWebView = (WebView) findViewById(R.id.webview);
		mLoading = (ViewGroup) findViewById(R.id.loadingIndeterminateLayout);
		mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        startLoginPage();
        // Upload stored analytics
		AnalyticsHelper.uploadAnalytics();
	}
	
	/** Calls the login page depending on the intent(sign_in or sign_up). */
	private void startLoginPage(){
		isLoginHome = true;
		boolean signIn = getIntent().getBooleanExtra(INTENT_SIGN_IN, false);
        boolean signUp = getIntent().getBooleanExtra(INTENT_SIGN_UP, false);
		String url;
		// sign_in wins when both extras are set; with neither, the general login URL is loaded.
		if(signIn){
			 url = UserLoginHelper.getSignInUrl(mClientId);
		}else if(signUp){
			 url = UserLoginHelper.getSignUpUrl(mClientId);
		 }else{
			 url = UserLoginHelper.getLoginUrl(mClientId);
		 }
        mWebView.loadUrl(url);
	}
	
	/** Initialize header. */
	private void initHeader(String title){
		HeaderActionBarView header = (HeaderActionBarView) findViewById(R.id.header);
		// Set header title

		header.setTitle(title);
		header.showRightButton();
		Button rightButton = header.getRightButton();
		rightButton.setText(getString(R.string.close));
		rightButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back away from the start page reloads it and consumes the key; on the start page it
		// falls through to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			if(!isLoginHome){
				startLoginPage();
				return true;
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Login using the url.
	 * @param url
	 */
	private void login(String url)
	{
		// Start the login task.
		new loginAsync().execute(url);
	}
	
	/**
	 * @return UserName for display purposes
	 */
	public static String getFormattedUsername(){
		String firstName = UserLoginHelper.getFirstName();
		String lastName = UserLoginHelper.getLastName();
		String userName = UserLoginHelper.getUserName();
		// Both names are needed for the short form: "mary ann" and "smith" give "Mary Ann S",
		// because capitalize uppercases the first letter of each word and only the last name's
		// initial is kept.
		if(firstName!=null && firstName.length()>0 && lastName!=null && lastName.length()>0){
			userName = WordUtils.capitalize(firstName)+" "+lastName.substring(0, 1).toUpperCase();
		}else if(userName ==null || userName.length()<=0){
			userName=null;
		}
		
		return userName;
		
	}
	
	private void showSuccessfulLoginPopUp(){

		String userName = getFormattedUsername();
		String dialogMsg;
		if(userName == null || userName.length()==0){
			dialogMsg = getString(R.string.login_successful_prompt_no_username);
		}else {
			dialogMsg = getString(R.string.login_successful_prompt, userName);
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(dialogMsg)
				.setCancelable(false)
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
					public void onClick(DialogInterface dialog, int id) {
						// Cleared before finishing, so a later instance of this activity does not
						// show the popup again.
						mShowLoginSuccessfulPopPup = false;
						dialog.dismiss();
						setResult(RESULT_OK);
						finish();
					}
				});
		final AlertDialog alert = builder.create();
		alert.show();
		// Set after show(), so a recreation of the activity while the popup is open brings it back
		// through onCreate.
		mShowLoginSuccessfulPopPup = true;
	}
	

	
	private class loginAsync extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			// Show the loading view.
			mLoading.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// Parse the URL, get access code and get token from access code.
				Uri uri = Uri.parse(params[0]);
				String accessCode = uri.getQueryParameter("access_code");
				// Get user details and store it in the database.
				if(accessCode!=null && accessCode.length()!=0){
					// Get the user data using the token.
					UserLoginHelper userHelper = new UserLoginHelper();		
					// The token and expiry come from this JSON; a missing key or a non-numeric
					// expiry throws, which the catch below turns into false.
					JSONObject jsonToken = userHelper.getUserAuth(accessCode);
					String userToken = jsonToken.getString("token");
					String userTokenExpires = jsonToken.getString("expires");
					JSONObject userInfo = userHelper.getUserInfo(userToken);
					// Only a non-empty user info object logs the user in; a missing access code or
					// empty info falls through to false.
					if(userInfo!=null && userInfo.length()>0){
						UserLoginHelper.login(getApplicationContext(), userToken, Long.parseLong(userTokenExpires), userInfo);
						return true;
					}
				}
					
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Every failure path, timeouts included, ends here and leads to the
			// network-unavailable dialog.
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);			
			try{
				if(result){
					// Show the login successful popup.
					showSuccessfulLoginPopUp();
					AnalyticsHelper.trackEvent("LoginEvent", "Login", "LoginSuccessful", "", 0);
				}else{
					final AlertDialog.Builder builder = new AlertDialog.Builder(LoginWebViewActivity.this);
					builder.setTitle(getString(R.string.network_unavailable));
					builder.setMessage(getString(R.string.network_unavailable_msg))
					       .setCancelable(false)
					       .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					        	   dialog.dismiss();
					   			   setResult(RESULT_CANCELED);
					   			   finish();
					           }
					       });
					final AlertDialog alert = builder.create();
					alert.show();
				}
				
				// Cookies are removed after either outcome, so the WebView keeps no session from
				// this attempt for the next login.
				CookieSyncManager.createInstance(LoginWebViewActivity.this);
				CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.removeAllCookie();
			}catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	}
	
	/**
	 * WebViewClient to load the login page, external market page
	 *
	 */
	private class MyWebViewClient extends WebViewClient{
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			try{
				mLoading.setVisibility(View.VISIBLE);
			}catch (Exception e) {
			e.printStackTrace();
			}
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			try{
				// On the callback URL the spinner stays up while loginAsync runs; the activity
				// finishes from one of its dialogs.
				if(url.startsWith("ta"+mClientId+"://fendario.com?")){
					// Do not remove the loading screen here, until login is successful, login page is shown
				}else{
					mLoading.setVisibility(View.GONE);
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			try{
			// Any navigation the page itself starts counts as leaving the start page, even when
			// the URL is then handled here.
			isLoginHome = false;
			if (url.startsWith("market://")) {
				try {
					// Open the market page
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					// NO_HISTORY keeps the market page off the back stack once the user leaves it;
					// if no app can open it, the exception is printed and the URL falls through.
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					startActivity(intent);
					return true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Callback URL carrying the access code.
			if ((url.startsWith("ta"+mClientId+"://fendario.com?"))){
				login(url);
				// Stop further handling of this URL.
				return true;
			}
			}catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
		
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// An SSL error cancels the page load rather than going on with it.
				if(handler!=null){
					handler.cancel();
				}
		}
	}

}
