package com.fendario.android.lib.cityguide.helpers;

import android.content.Context;

import com.fendario.android.lib.cityguide.CGContext;
import com.fendario.android.lib.common.helpers.PreferenceHelper;
import com.fendario.android.lib.common.helpers.StorageManagerHelper;

import java.io.File;
import java.util.Properties;

/**
 * Adds the POI photo cache folder and the paths of the offline map databases.
 */
public class CGStorageManagerHelper extends StorageManagerHelper {

	public File mMediaPOIPhotos;
	public File mOsmDbLightFile;

	@Override
	public void createApplicationFolders(Properties appConfig) {
		super.createApplicationFolders(appConfig);
		// This reads mCacheDir, so it must come after the superclass call.
		mMediaPOIPhotos = new File(mCacheDir.getAbsolutePath() + "/media_poi_photos");
		if (!mMediaPOIPhotos.exists()) {
			mMediaPOIPhotos.mkdirs();
		}
	}

	/**
	 * Get the name of the OSM DATABASE FOR FULL OFFLINE MAP
	 * 
	 * @return the stored database name, or the configured default
	 */
	public String getNameForFullOsmDb() {
		// A name stored in preferences overrides the configured default.
		String databaseName = (String) PreferenceHelper.get("MAP_DB_NAME");
		if (databaseName == null) {
			databaseName = CGContext.getInstance().mConfig.getProperty("STORAGE_OFFLINE_MAP_DB_NAME_FULL");
		}
		return databaseName;
	}

	/**
	 * Return the file for an external application database, if available
	 * 
	 * @return the external database file, or null if there is no external database directory
	 */
	public File getExternalDatabaseFile(String dbName) {
		// The file is only a path and may not exist yet.
		return (mExternalDbDir == null ? null : new File(mExternalDbDir.getAbsolutePath() + "/" + dbName));
	}

	/**
	 * Return the file for an internal application database
	 * 
	 * @return the internal database file
	 */
	public File getInternalDatabaseFile(Context c, String dbName) {
		return c.getDatabasePath(dbName);
	}

	public File getDatabasePath(Context context, String dbName) {
		// The external location is preferred whenever an external database directory is set;
		// otherwise the context's database path is used.
		return (getExternalDatabaseFile(dbName) != null ? getExternalDatabaseFile(dbName) : getInternalDatabaseFile(context, dbName));
	}

	/*
	 * OPEN STREET MAP SPECIFIC Initialize all paths for the osm map database files we are using
	 */
	public void initOsmDatabaseFiles(Properties appConfig) {
		// mOsmDbDir must already be set when this is called.
		mOsmDbLightFile = new File(mOsmDbDir.getAbsolutePath() + "/" + appConfig.getProperty("STORAGE_OFFLINE_MAP_DB_NAME"));
	}

}
