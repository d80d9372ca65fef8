package com.android.lib.map.osm.helpers;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.android.lib.map.osm.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Connection to one tile database file: a table "tiles" keyed by zoom, x and y (the slippy-map
 * numbering) holding each 256 px tile as a PNG blob.
 */
public class OsmDatabaseHelper {

	private static final String TAG = "OsmDatabaseHelper";

	private static final String TILE_TABLE_QUERY = "SELECT count(*) FROM sqlite_master WHERE type = 'table' AND name = 'tiles'";
	private static final String TILE_QUERY = "SELECT image FROM tiles WHERE zoom = ? AND x = ? AND y = ?";

	private Context mContext;
	private File mDatabaseFile;
	private SQLiteDatabase mDatabase;

	public OsmDatabaseHelper(Context context) {
		mContext = context;
	}

	public void setDatabaseFile(File databaseFile) {
		mDatabaseFile = databaseFile;
	}

	public File getDatabaseFile() {
		return mDatabaseFile;
	}

	/**
	 * Opens the existing file read-only; false when it is missing, not a database or has no tile
	 * table. Any connection open before is closed first.
	 */
	public boolean openDatabase() {
		close();
		if (!mDatabaseFile.exists()) {
			return false;
		}
		try {
			mDatabase = SQLiteDatabase.openDatabase(mDatabaseFile.getPath(), null,
					SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			if (DatabaseUtils.longForQuery(mDatabase, TILE_TABLE_QUERY, null) > 0) {
				return true;
			}
			Log.w(TAG, "No tile table in " + mDatabaseFile);
		} catch (Exception e) {
			Log.e(TAG, "Cannot open " + mDatabaseFile, e);
		}
		close();
		return false;
	}

	/**
	 * Opens the file, creating it when missing, and creates the tile table when it lacks one.
	 */
	public boolean openOrCreateDatabase() {
		close();
		try {
			mDatabase = SQLiteDatabase.openOrCreateDatabase(mDatabaseFile, null);
			mDatabase.execSQL(readRawResource(R.raw.sql_osm_maptile));
			return true;
		} catch (Exception e) {
			Log.e(TAG, "Cannot create " + mDatabaseFile, e);
		}
		close();
		return false;
	}

	public boolean isOpen() {
		return mDatabase != null && mDatabase.isOpen();
	}

	public void close() {
		if (mDatabase != null) {
			mDatabase.close();
			mDatabase = null;
		}
	}

	/**
	 * @return the PNG of the tile, or null when the database has none
	 */
	public byte[] getTile(int zoom, int x, int y) {
		Cursor cursor = mDatabase.rawQuery(TILE_QUERY,
				new String[] { String.valueOf(zoom), String.valueOf(x), String.valueOf(y) });
		try {
			return cursor.moveToFirst() ? cursor.getBlob(0) : null;
		} finally {
			cursor.close();
		}
	}

	private String readRawResource(int resourceId) throws IOException {
		InputStream in = mContext.getResources().openRawResource(resourceId);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
