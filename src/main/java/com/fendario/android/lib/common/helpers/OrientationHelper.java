package com.fendario.android.lib.common.helpers;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

public class OrientationHelper
{
	public static boolean isLandscape(Context context)
	{
		boolean isLandscape;
		WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		// Uses the current configuration's orientation, which does not depend on the
		// display's natural orientation.
		isLandscape = (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);

		return isLandscape;
	}
}
