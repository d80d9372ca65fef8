/*
 * Reports whether the screen size class is large or xlarge, and reads the default display's width
 * and height in pixels.
 */
package com.fendario.android.lib.common.helpers;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Display;
import android.view.WindowManager;

public class ScreenSizeHelper
{
    public static boolean isTablet(Context context)
    {
    	return (((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)==Configuration.SCREENLAYOUT_SIZE_LARGE)
    		|| ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)==Configuration.SCREENLAYOUT_SIZE_XLARGE));
    }
    
    public static int getWidth(Context context)
    {
    	int result=0;
    	
		try {
			// If anything here throws, the exception is printed and the method returns 0, so
			// callers must handle a width or height of 0.
			WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			result=display.getWidth();
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
		return result;
    }
    
    public static int getHeight(Context context)
    {
    	int result=0;
    	
		try {
			WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			result=display.getHeight();
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
		return result;
    }
}
