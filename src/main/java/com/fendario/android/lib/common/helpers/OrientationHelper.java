package com.fendario.android.lib.common.helpers;

import android.content.Context;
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
		// Uses rotation from the display's natural orientation, not a width-versus-height
		// comparison.
		int displayRotation = display.getOrientation();
		isLandscape = (displayRotation == Surface.ROTATION_90 || displayRotation == Surface.ROTATION_270);

		return isLandscape;
	}
}
