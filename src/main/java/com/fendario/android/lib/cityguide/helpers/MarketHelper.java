package com.fendario.android.lib.cityguide.helpers;

import android.net.Uri;

import com.fendario.android.lib.cityguide.CGContext;
import com.fendario.android.lib.cityguide.R;

/**
 * Store links of this and the other city guides.
 */
public class MarketHelper {

	/**
	 * The store page of the application with the given package name.
	 */
	public static String getApplicationLink(String packageName) {
		return "market://details?id=" + packageName;
	}

	/**
	 * The store listing of every application of the publisher (R.string.publisher_name).
	 */
	public static String getPublisherLink() {
		return "market://search?q=pub:" + Uri.encode(CGContext.getInstance().mContext.getString(R.string.publisher_name));
	}
}
