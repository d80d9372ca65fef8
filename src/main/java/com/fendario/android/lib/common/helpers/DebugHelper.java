/*
 * Reports native heap use in whole megabytes as a toast, a log line or a plain int, and checks
 * whether the app carries the debuggable flag.
 */
package com.fendario.android.lib.common.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Debug;
import android.util.Log;

public class DebugHelper {
	public static void showMemoryUsed(Activity a)
	{
		// The division by 1024*1024 converts bytes to MB and truncates, so 5.9 MB shows as 5 and
		// anything under 1 MB shows as 0.
		int memoryUsed = (int)(Debug.getNativeHeapAllocatedSize()/(1024*1024));
		String message = String.format(" - Memory Used: %d MB", memoryUsed);
		DialogHelper.toast(a, message, false);
	}
	
	public static void LogMemoryUsed()
	{
		int memoryUsed = (int)(Debug.getNativeHeapAllocatedSize()/(1024*1024));
		String message = String.format("MEMORY USED= %d MB", memoryUsed);
		Log.i("LogMemoryUsed",message);
	}
	
	public static int getMemoryUsed()
	{
		int memoryUsed = (int)(Debug.getNativeHeapAllocatedSize()/(1024*1024));
		return memoryUsed;
	}

    public static boolean isApplicationDebuggable(Context context) {
        boolean isDebuggable = (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        Log.i("","APP IS DEBUGGABLE = "+isDebuggable);
        return isDebuggable;
    }

}
