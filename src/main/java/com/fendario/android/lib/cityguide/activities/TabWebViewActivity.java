/*
 * Shows a horizontal strip of tab buttons above one WebView, where each tab loads its own URL.
 * mTabTitles and mUrls are parallel lists matched by index, and if both are empty no tabs are
 * built and nothing loads. Selecting a different tab destroys the WebView and builds a new one
 * before loading, so back navigation stays within the current tab. The lists and the selected
 * position carry across configuration changes through onRetainNonConfigurationInstance and
 * getLastNonConfigurationInstance.
 */
package com.fendario.android.lib.cityguide.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.helpers.AnalyticsHelper;
import com.fendario.android.lib.cityguide.views.HeaderActionBarView;
import com.fendario.android.lib.cityguide.views.TabButtonView;

import java.util.ArrayList;
import java.util.List;

public class TabWebViewActivity extends CGActivity {
    /**
     * Intent extra key for the header title.
     */
    public static final String INTENT_TAB_WEBVIEW_TITLE = "tab_webview_title";

    private class MyWebViewClient extends WebViewClient {
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                if (url.startsWith("market://")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // NO_HISTORY keeps the opened store activity off the back stack.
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
            }

            return false;
        }
    }


    /**
     * Carries the same list objects, not copies, and the selected index across a configuration
     * change.
     */
    private class MyRetainInstanceObject {
        int mTabPosition;
        List<String> mTabTitles;
        List<String> mUrls;
    }


    private WebView mWebView;
    private HorizontalScrollView mHorizontalScrollView;

    protected List<String> mUrls;
    protected List<String> mTabTitles;
    /**
     * The index is shared by mTabTitles, mUrls and mTabButtons. It is 0 on a fresh start and
     * restored from the retained object otherwise.
     */
    private int mTabSelected = 0;
    private List<TabButtonView> mTabButtons;

    @Override
    public void onCreate(Bundle savedInstancemState) {
        super.onCreate(savedInstancemState);

        setContentView(R.layout.tab_webview);

        mUrls = new ArrayList<String>();
        mTabTitles = new ArrayList<String>();
        mTabButtons = new ArrayList<TabButtonView>();

        try {
            // This returns null on a fresh start. Any failure, including a bad cast, is logged and
            // leaves the empty lists in place.
            MyRetainInstanceObject myRetainInstanceObject = (MyRetainInstanceObject) getLastNonConfigurationInstance();

            if (myRetainInstanceObject != null) {
                mTabTitles = myRetainInstanceObject.mTabTitles;
                mUrls = myRetainInstanceObject.mUrls;
                mTabSelected = myRetainInstanceObject.mTabPosition;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // initWebView must run before loadContent, which loads the selected URL into mWebView.
        // initView sets the scroll view that the tab click handler uses.
        initHeader(getIntent().getStringExtra(INTENT_TAB_WEBVIEW_TITLE));
        initWebView();
        initView();
        loadContent();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        MyRetainInstanceObject myRetainInstanceObject = new MyRetainInstanceObject();
        myRetainInstanceObject.mTabTitles = mTabTitles;
        myRetainInstanceObject.mUrls = mUrls;
        myRetainInstanceObject.mTabPosition = mTabSelected;

        return myRetainInstanceObject;
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Once the window has focus, the layout has positions. If the selected tab lies outside
        // the visible strip, it scrolls so the tab starts 100 px in. For example, tab left 900,
        // WebView width 480 and scrollX 0 gives 900 > 480, so it scrolls to 800. The WebView width
        // stands in for the strip's visible width.
        if (hasFocus) {
            try {
                if (mTabButtons != null && mTabButtons.size() != 0) {
                    TabButtonView tabButton = mTabButtons.get(mTabSelected);
                    int rightPositionView = tabButton.getLeft();
                    int RightScrollX = mWebView.getWidth() + mHorizontalScrollView.getScrollX();

                    if (rightPositionView > RightScrollX ||
                        mHorizontalScrollView.getScrollX() > tabButton.getRight()) {
                        // leave a margin to the left of the selected tab
                        mHorizontalScrollView.scrollTo(tabButton.getLeft() - 100, 0);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back moves through the WebView's history first and leaves the activity only when there
        // is none.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (mWebView != null) && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initHeader(String title) {
        HeaderActionBarView header = (HeaderActionBarView) findViewById(R.id.header);
        header.setTitle(title);
        header.showRightButton();

        Button rightButton = header.getRightButton();
        rightButton.setText(getString(R.string.close));
        // Close reports RESULT_OK to the caller and finishes.
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);

                finish();
            }
        });
    }

    /**
     * Removes and destroys any previous WebView and adds a new one filling the layout. The
     * progress bar restarts at 0, tracks page progress and hides at 100.
     */
    private void initWebView() {
        LinearLayout webViewLayout = (LinearLayout) findViewById(R.id.webviewLayout);
        webViewLayout.removeAllViews();

        if (mWebView != null) {
            mWebView.stopLoading();
            mWebView.setWebChromeClient(null);
            mWebView.destroy();
        }

        mWebView = new WebView(TabWebViewActivity.this);
        webViewLayout.addView(mWebView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

        // webview settings
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mWebView.setWebViewClient(new MyWebViewClient());

        // progress bar
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setMax(100);
        progressBar.setProgress(0);

        mWebView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                progressBar.setProgress(progress);

                if (progress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void initView() {
        mHorizontalScrollView = (HorizontalScrollView) findViewById(R.id.scrollViewTabs);
    }

    /**
     * Rebuilds every tab button from mTabTitles, tagging each one with its URL. mUrls must be at
     * least as long as mTabTitles. Only the selected tab's URL loads. FirstTabLoad is logged only
     * when the selected index is 0.
     */
    protected void loadContent() {
        LinearLayout tabsLayout = (LinearLayout) findViewById(R.id.tabsLayout);
        tabsLayout.removeAllViews();
        mTabButtons.clear();
        int i = 0;

        for (final String title : mTabTitles) {
            final TabButtonView tabButton = (TabButtonView) getLayoutInflater().inflate(R.layout.tab_button, null);
            tabButton.setTabText(title);
            tabButton.setTag(mUrls.get(i));
            tabButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the tab that is already selected does nothing.
                    if (mTabSelected != mTabButtons.indexOf(v)) {
                        mTabSelected = mTabButtons.indexOf(v);

                        String url = (String) v.getTag();
                        unselectTabs();
                        ((TabButtonView) v).setSelected(true);

                        // make sure the selected button is visible
                        int margin = 100;
                        int rightPositionView = v.getRight();
                        int rightScrollX = mHorizontalScrollView.getScrollX() + mWebView.getWidth();

                        // Example: right edge 700, scrollX 100 and width 480 give a visible right
                        // edge of 580, so the strip scrolls by 700 - 580 + 100 = 220.
                        if (rightPositionView > rightScrollX) {
                            mHorizontalScrollView.smoothScrollBy(rightPositionView - rightScrollX + margin, 0);
                        }

                        int leftPositionView = v.getLeft();
                        // Example: left edge 50 and scrollX 200 scroll the strip by -(200 - 50 +
                        // 100) = -250.
                        if (leftPositionView < mHorizontalScrollView.getScrollX()) {
                            mHorizontalScrollView.smoothScrollBy(-(mHorizontalScrollView.getScrollX() - leftPositionView + margin), 0);
                        }

                        mWebView.clearView();
                        mWebView.clearHistory();
                        // The new WebView starts with no history, so back cannot return to pages
                        // from the previous tab.
                        TabWebViewActivity.this.initWebView(); // recreate the web view
                        mWebView.loadUrl(url);

                        try {
                            AnalyticsHelper.trackEvent(TabWebViewActivity.this, "TabClick", mTabTitles.get(mTabSelected), "NULL", 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            if (i == mTabSelected) {
                mWebView.loadUrl(mUrls.get(i));

                tabButton.setSelected(true);

                // analytics
                if (i == 0) {
                    try {
                        AnalyticsHelper.trackEvent(this, "FirstTabLoad", mTabTitles.get(i), "NULL", 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                tabButton.setSelected(false);
            }

            mTabButtons.add(tabButton);
            tabsLayout.addView(tabButton);

            i++;
        }
    }

    private void unselectTabs() {
        for (TabButtonView tabButton : mTabButtons) {
            tabButton.setSelected(false);
        }
    }
}
