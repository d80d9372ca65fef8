/*
 * Shows a block of text passed in the intent inside a WebView, under a header whose title also
 * comes from the intent. The same title is URL-encoded into the analytics string the activity
 * reports.
 */
package com.fendario.android.lib.cityguide.activities;

import android.os.Bundle;
import android.webkit.WebView;

import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.views.HeaderActionBarView;
import com.fendario.android.lib.common.helpers.WebViewHelper;

import java.net.URLEncoder;

public class OfflineWebViewActivity extends CGActivity
{
    
    public static final String INTENT_HEADER_TITLE = "header_title";
    public static final String INTENT_TEXT = "text";

    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        // The layout must be set before the findViewById calls for the header and the WebView.
        setContentView(R.layout.webview);
                
        String title = getIntent().getStringExtra(INTENT_HEADER_TITLE);
        String text = getIntent().getStringExtra(INTENT_TEXT);
        
        // Set the header view
        initHeader(title);
        
        WebView webView = (WebView)findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        WebViewHelper.loadTextToWebView(webView, text);
    }
    
    
    private void initHeader(String title) 
    {
        // Home
        HeaderActionBarView headerActionBarView = (HeaderActionBarView)findViewById(R.id.header);
        headerActionBarView.showHomeButton(this);
        
        headerActionBarView.setTitle(title);
    }


    @Override
    protected String getAnalyticsString()
    {
        String analyticsHeaderTitle = getIntent().getStringExtra(INTENT_HEADER_TITLE);
        try
        {
            // For example, a title of "Opening hours" becomes
            // "entity=information&title=Opening+hours". If encoding throws, for example because
            // the title extra is missing, the raw extra is returned unchanged, possibly null.
            analyticsHeaderTitle = "entity=information&title=" + URLEncoder.encode(analyticsHeaderTitle);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        return analyticsHeaderTitle;
    }
    
}
