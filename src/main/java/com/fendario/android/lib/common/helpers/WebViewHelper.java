package com.fendario.android.lib.common.helpers;

import android.webkit.WebView;

public class WebViewHelper {

    /**
     * Shows the HTML text. Relative links resolve against the assets' html folder, where the
     * offline pages live.
     */
    public static void loadTextToWebView(WebView webView, String text) {
        webView.loadDataWithBaseURL("file:///android_asset/html/", text, "text/html", "UTF-8", null);
    }
}
