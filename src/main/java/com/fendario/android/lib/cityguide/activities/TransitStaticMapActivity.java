package com.fendario.android.lib.cityguide.activities;

import android.os.Bundle;
import android.webkit.WebView;

import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.views.HeaderActionBarView;

/**
 * The static metro map. The config METRO_MAP_TILES names the map's file in the assets (an image,
 * or a page that lays out its tiles); the WebView pans and zooms it.
 */
public class TransitStaticMapActivity extends CGActivity {

	@Override
	public void onCreate(Bundle savedInstancemState) {
		super.onCreate(savedInstancemState);
		setContentView(R.layout.transit_static_map);

		HeaderActionBarView header = (HeaderActionBarView) findViewById(R.id.header);
		header.showHomeButton(this);
		header.setTitle(getString(R.string.subway_system_map));

		WebView webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.loadUrl("file:///android_asset/" + mAppContext.mConfig.getProperty("METRO_MAP_TILES"));
	}
}
