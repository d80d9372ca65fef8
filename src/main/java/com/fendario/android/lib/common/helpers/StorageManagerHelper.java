package com.fendario.android.lib.common.helpers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.util.Properties;

/** responsible of how the application access the storage and how it manages the folders structure/hierarchy */
public class StorageManagerHelper {

	private static final String HIDDEN_DIR_NAME = ".hidden";
	private static final String DATABASES_DIR_NAME = "databases";
	private static final String PICTURES = "Pictures";
	private static final String USER_MEDIA_DIR_NAME = "TripAdvisor City Guides";

	public File mOsmDbDir;
	public File mExternalDbDir;
	public File mMediaDir;
	public File mTmpDir;

	//user media - public folders
	public File mUserMediasDir;
	
	//private folders
	protected File mFilesDir;
	protected File mCacheDir;

    /**
     * prepares the root folders of all application resources/folders(files and cache).
     * It uses the external storage when it is mounted, otherwise the internal storage.
     * Once the folders were determined, if they don't exist, they are created by this method
     *
     * @param context           the applications' context. It is needed for getting application's package when using the external storage
     * @return                  always {@code true}
     */
    public boolean createBaseStorageFolders(Context context) {
    	String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			File externalRoot = Environment.getExternalStorageDirectory();
			mFilesDir = new File(externalRoot.getAbsolutePath() + getFilesFolderForExternalStorage(context));
			mCacheDir = new File(externalRoot.getAbsolutePath() + getCacheFolderForExternalStorage(context));
			mExternalDbDir = new File(mFilesDir.getAbsolutePath() + File.separator + DATABASES_DIR_NAME);
			//user media files
			if (Build.VERSION.SDK_INT > 7) {
				// for api >= 8 we use a perm public dir(but taking care of not adding the package name)
				mUserMediasDir = new File(android.os.Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath(), USER_MEDIA_DIR_NAME);
			} else {
				// for versions prior to 2.2 we cannot have a perm public dir (like the one on SD Card in root/pictures)
				// therefore we put it as if it is the public dir on SD
				mUserMediasDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), PICTURES + File.separator + USER_MEDIA_DIR_NAME);
			}
			
		} else {
			mFilesDir = new File(context.getFilesDir().getPath() + File.separator + HIDDEN_DIR_NAME);
			mCacheDir = new File(context.getCacheDir().getPath() + File.separator + HIDDEN_DIR_NAME);
			// user media directory inside the application's internal files folder
			mUserMediasDir = new File(context.getFilesDir().getPath() + File.separator + PICTURES + File.separator + USER_MEDIA_DIR_NAME);
		}
		
		if (!mFilesDir.exists()) {
			mFilesDir.mkdirs();
		}
		if (!mCacheDir.exists()) {
			mCacheDir.mkdirs();
		}
		if (mExternalDbDir != null && !mExternalDbDir.exists()) {
			mExternalDbDir.mkdirs();
		}
		if (mUserMediasDir != null && !mUserMediasDir.exists()) {
			mUserMediasDir.mkdirs();
		}
    	return true;
    }

    public void createApplicationFolders(Properties mProperties) {
    	//private folders
    	mOsmDbDir = new File(mFilesDir.getAbsolutePath() + File.separator + mProperties.getProperty("STORAGE_OFFLINE_MAP_DB_PATH"));
		mMediaDir = new File(mCacheDir.getAbsolutePath() + File.separator + "medias");
		mTmpDir = new File(mCacheDir.getAbsolutePath() + File.separator + "tmp");
		
		if (!mOsmDbDir.exists()) {
			mOsmDbDir.mkdirs();
		}
		if (!mMediaDir.exists()) {
			mMediaDir.mkdirs();
		}
		if (!mTmpDir.exists()) {
			mTmpDir.mkdirs();
		}
    }

    public File getFileDir() {
        return mFilesDir;
    }

    /** returns a String representing the files folder path(relative to external storage),
     * including the application package
     * @param context the application context to extract package name from
     * @return the path as {@code String}
     */
    private String getFilesFolderForExternalStorage(Context context) {
		return "/Android/data/" + getAppPackageName(context) + "/files/.hidden/";
	}
    
    /** returns a String representing the cache folder path(relative to external storage), 
     * including the application package
     * @param context the application context to extract package name from
     * @return the path as {@code String}
     */
	private String getCacheFolderForExternalStorage(Context context) {
		return "/Android/data/" + getAppPackageName(context) + "/cache/.hidden/";
	}

    /** retrieves the the app package name
     * @param context the application context to extract package name from
     * @return the package name as {@code String}
     */
	private String getAppPackageName(Context context) {
        String packageName;
		try {
	        PackageManager pm = context.getPackageManager();
	        PackageInfo pi;
			pi = pm.getPackageInfo(context.getPackageName(), 0);
			packageName = pi.packageName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
            packageName = "tmp";
		}
        return packageName;
	}

}
