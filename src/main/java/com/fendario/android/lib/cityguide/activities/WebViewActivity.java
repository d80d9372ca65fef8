package com.fendario.android.lib.cityguide.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.helpers.AnalyticsHelper;
import com.fendario.android.lib.cityguide.views.HeaderActionBarView;

public class WebViewActivity extends CGActivity {
	public static final String INTENT_URL = "url";
	public static final String INTENT_HEADER_TITLE = "header_title";
	
	private WebView mWebView;
	private String mUrl;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		
		String headerTitle = this.getIntent().getStringExtra(INTENT_HEADER_TITLE);
	    mUrl = this.getIntent().getStringExtra(INTENT_URL);
	    
	    initHeader(headerTitle);
	    
	    mWebView = (WebView) findViewById(R.id.webview);
	    // Pages get JavaScript; link handling is taken over by MyWebClient on the next line.
	    mWebView.getSettings().setJavaScriptEnabled(true);
	    mWebView.setWebViewClient(new MyWebClient());
	    
	    // Final so the anonymous chrome client below can update it.
	    final ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressBar);
	    
	    progressBar.setVisibility(View.VISIBLE);
        progressBar.setMax(100);
        progressBar.setProgress(0);
	    
	    mWebView.setWebChromeClient(new WebChromeClient() {
           public void onProgressChanged(WebView view, int progress) {
        	   // set progress bar
        	   progressBar.setProgress(progress);

               // The bar hides at 100 and shows again when a new load reports less.
               if (progress == 100) {
            	   progressBar.setVisibility(View.GONE);
               } else {
            	   progressBar.setVisibility(View.VISIBLE);
               }
           }
        });
	    
	    mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	    mWebView.loadUrl(mUrl);
	    
	    try {
            // An upload failure is caught and printed so it cannot stop the screen from opening.
            AnalyticsHelper.uploadAnalytics();
	    } catch (Exception e) {
            e.printStackTrace();
	    }
	}
	
	private void initHeader(String title) {
		final HeaderActionBarView header = (HeaderActionBarView) findViewById(R.id.header);
		
		header.setTitle(title);
		header.showRightButton();
		
		Button rightButton = header.getRightButton();
		rightButton.setText(getString(R.string.close));
		rightButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(Activity.RESULT_OK);
		        finish();
			}
		});
	}
	
	private class MyWebClient extends WebViewClient {
		/**
		 * Returning true stops the WebView from loading the link itself. If starting the outside
		 * activity throws, false is returned and the WebView loads the URL as usual.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			try {
				if (url.startsWith("market://")) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					// NO_HISTORY keeps the opened activity off the back stack once the user leaves
					// it.
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					startActivity(intent);
					return true;
				} else if (url.startsWith("tel:")) {
		            Intent intent = new Intent();

		            intent.setAction(Intent.ACTION_VIEW);
		            intent.setData(Uri.parse(url));

		            startActivity(intent);
		            return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			
			return false;
		}
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
	    // A back press first goes back within the page history; only at the first page does it go
	    // to the default handling that closes the screen.
	    if((keyCode == KeyEvent.KEYCODE_BACK) && mWebView != null && mWebView.canGoBack()) {
	    	mWebView.goBack();
	    	
	    	return true; 
	    }
	    
	    return super.onKeyDown(keyCode, event);
	}
}
