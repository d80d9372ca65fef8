package com.fendario.android.lib.cityguide.helpers;

import android.app.Activity;

import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.common.helpers.DialogHelper;

/**
 * Tells the user that a feature needs a network connection.
 */
public class OnlineAccessHelper {

	public static void showAlertDialogNoInternetConnection(Activity activity) {
		DialogHelper.alertDialog(activity, activity.getString(R.string.currently_offline_title),
				activity.getString(R.string.currently_offline_text));
	}
}
