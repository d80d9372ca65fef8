package com.fendario.android.lib.common.helpers;

import android.content.Context;
import android.content.res.Configuration;

public class OrientationHelper
{
	public static boolean isLandscape(Context context)
	{
		// Uses the current configuration's orientation, which does not depend on the
		// display's natural orientation.
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}
}
