package com.fendario.android.lib.common.utils;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

/**
 * Free space on the external storage and in the application's internal files folder, in MB.
 */
public class StorageUtil {

    private static final long MB = 1024 * 1024;

    public static long getSDCardAvailableSpace() {
        return getAvailableSpace(Environment.getExternalStorageDirectory().getPath());
    }

    public static long getFreeSpaceOnInternalStorage(Context context) {
        return getAvailableSpace(context.getFilesDir().getPath());
    }

    private static long getAvailableSpace(String path) {
        StatFs statFs = new StatFs(path);
        return statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong() / MB;
    }
}
