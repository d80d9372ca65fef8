package com.fendario.android.lib.cityguide.helpers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.android.AndroidDatabaseConnection;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.fendario.android.lib.cityguide.CGContext;
import com.fendario.android.lib.common.helpers.PreferenceHelper;
import com.fendario.android.lib.common.utils.FileUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.SQLException;
import java.sql.Savepoint;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Opens an existing SQLite file directly instead of letting the ORMLite helper create one. The
 * schema comes from a bundled asset, so onCreate and onUpgrade are left empty.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	public AndroidDatabaseConnection mDb = null;

	private AndroidConnectionSource mConnectionSource;

	public SQLiteDatabase mSqliteDatabase;

	public File mDbPathName;

	public DatabaseHelper(Context context, String name, File dbFileStorage, int dbVersion) {
		// dbVersion goes to the superclass, but onCreate and onUpgrade do nothing. Version changes
		// are handled by the asset import below.
		super(context, name, null, dbVersion);
		try {
			mDbPathName = dbFileStorage;
			// this may throw if the database doesn't exist
            mSqliteDatabase = SQLiteDatabase.openDatabase(dbFileStorage.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);

            // if mSqliteDatabase exists, get a connection
            if (mDbPathName != null && mDbPathName.exists()) {
				// The first call builds a source around mSqliteDatabase. Storing it makes later
				// getConnectionSource calls return this same instance.
				mConnectionSource = (AndroidConnectionSource) getConnectionSource();
				mDb = (AndroidDatabaseConnection) mConnectionSource.getReadWriteConnection();
			}
		} catch (Exception e) {
		    // on any failure leave mDb null so no connection is used
			e.printStackTrace();
			mDb = null;
		}
	}

	@Override
	public ConnectionSource getConnectionSource() {
		// Before the constructor stores a source, each call wraps mSqliteDatabase in a new
		// AndroidConnectionSource.
		if (mConnectionSource == null) {
			return new AndroidConnectionSource(mSqliteDatabase);
		} else {
			return mConnectionSource;
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		// Not using the ORMLite onCreate to create db
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		// Not using the ORMLite onUpgrade to upgrade db
	}

	@SuppressWarnings("unchecked")
	@Override
	public <D extends Dao<T, ?>, T> D getDao(Class<T> clazz) {
		Dao<T, ?> dao = null;
		try {
			// Any failure returns null instead of throwing, so callers must null-check the DAO.
			dao = super.getDao(clazz);
		} catch (Exception e) {
			e.printStackTrace();
			dao = null;
		}
		return (D) dao;
	}

	@Override
	public void close() {
		try {
			if (mDb != null) {
				mDb.close();
			}
			if (mConnectionSource != null) {
				mConnectionSource.close();
			}
		} catch (java.sql.SQLException e) {
			e.printStackTrace();
		}
		super.close();
	}

	/**
	 * Returns null if the savepoint cannot be set. Pass the result to commit or rollback on this
	 * helper.
	 */
	public Savepoint setSavePoint() {
		Savepoint savePoint = null;
		try {
			savePoint = mDb.setSavePoint("savePoint");
		} catch (java.sql.SQLException e) {
			e.printStackTrace();
			savePoint = null;
		}
		return savePoint;
	}

	public void commit(Savepoint a_savePoint) {
		try {
			mDb.commit(a_savePoint);
		} catch (java.sql.SQLException e) {
			e.printStackTrace();
		}
	}

	public void rollback(Savepoint a_savePoint) {
		try {
			mDb.rollback(a_savePoint);
		} catch (java.sql.SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * True only when the app version is strictly greater than the file's version. For example,
	 * file v3 with app v4 gives true, and v4 with v4 gives false. A missing or unreadable file
	 * gives false.
	 */
	public static boolean doesDatabaseNeedUpdate(File a_db, int a_applicationDabaseVersion) {
		boolean l_isUpdateNeeded = false;
		try {
			SQLiteDatabase l_sqLiteDatabase = SQLiteDatabase.openDatabase(a_db.getAbsolutePath(), null,
					SQLiteDatabase.OPEN_READWRITE);
			int l_databaseVersion = l_sqLiteDatabase.getVersion();
			l_sqLiteDatabase.close();
			if (a_applicationDabaseVersion > l_databaseVersion) {
				Log.i("DatabaseHelper", "Database needs to be upgraded from v" + l_databaseVersion + " to v" + a_applicationDabaseVersion);
				l_isUpdateNeeded = true;
			}
		} catch (Exception e) {
			// exception may be thrown if folder doesn't exist, i.e. first time install and database doesn't exist
			e.printStackTrace();
		}
		return l_isUpdateNeeded;
	}

	/*
	 * Steps:
	 * 1.) dump user modifiable tables to a file,
	 * 2.) import assets DB
	 * 3.) persist only user modifiable tables to imported DB
	 * 4.) set app to use imported DB
	 * 5.) delete old DB
	 */
	public static void importDBFromAssetAndMergeDataFromOldDB(Context context) {
	    CGContext cgContext = CGContext.getInstance();
		File oldDatabase = cgContext.mStorageManager.getDatabasePath(cgContext.mContext, cgContext.getCityGuideDbName());
		File userDataDb = new File(cgContext.mStorageManager.mTmpDir + "/current_db_dump.sql");

		// Dump all user bookmarks, recents, recentcontexts, userreviews and userprofiles data into a file.
		try {

			// If the dump throws, the method returns with the old file still in place.
			dumpUserDataFromMainDatabaseToFile(userDataDb);

		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		// Open DB from assets and persist only user data on this database
		String databaseName = "city_guide_" + System.currentTimeMillis() + ".sqlite";
		File newDatabase = cgContext.mStorageManager.getDatabasePath(cgContext.mContext, databaseName);
		importDbFromAssets(context, newDatabase, databaseName);

		SQLiteDatabase newDB = null;
		BufferedReader bufferedReader = null;
		try {

		    newDB = SQLiteDatabase.openDatabase(newDatabase.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);

			// Read and insert all user data into new DB
			FileInputStream userDataDbStream = new FileInputStream(userDataDb);
			bufferedReader = new BufferedReader(new InputStreamReader(userDataDbStream), 8192);

			String strLine;
			// Each line is one INSERT statement, matching the one-line-per-row format written by
			// dumpTableToFile.
			while ((strLine = bufferedReader.readLine()) != null) {
				newDB.execSQL(strLine);
			}

			if (bufferedReader != null) {
				bufferedReader.close();
			}

			if (newDB != null) {
				newDB.close();
			}

			// The app is pointed at the new file only after every dumped row has been replayed.
			PreferenceHelper.set("DB_NAME", databaseName);
			PreferenceHelper.set("DB_LAST_UPDATED_TIME", null);

			// The old file is removed only after the app points at the new one.
			oldDatabase.delete();

			// The dump file is removed only on success.
			userDataDb.delete();

		} catch (Exception e) {

			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
			if (newDB != null && newDB.isOpen()) {
				newDB.close();
			}

			// If the replay fails, the partly filled new file is removed. The preferences still
			// name the previous database.
			if (newDatabase != null && newDatabase.exists()) {
				newDatabase.delete();
			}

			e.printStackTrace();

		}

	}

	public static boolean importDbFromAssets(Context context, File dbPath, String dbName) {

		boolean isImported = false;

		InputStream myInput;
		try {
			// The asset file name comes from the DB_NAME config property, not from dbName.
			myInput = context.getResources().getAssets().open("databases/" + CGContext.getInstance().mConfig.getProperty("DB_NAME"));
		} catch (IOException e1) {
			e1.printStackTrace();
			return isImported;
		}

		// Datafile location where the database will be extracted
		try {

			// Creating destination folder
			File dataDirectory = new File(dbPath.getAbsolutePath().replace(dbName, ""));
			// The parent folder is the target path with dbName removed from it.
			dataDirectory.mkdirs();

			// Open the empty db as the output stream
			OutputStream myOutput = new FileOutputStream(dbPath);

			// transfer bytes from the inputfile to the outputfile
			FileUtils.extractFileToDestination(myInput, myOutput);

			isImported = true;

		} catch (Exception e) {
			// A partially copied file is removed so it is never opened as a database.
			if (dbPath != null && dbPath.exists()) {
				dbPath.delete();
			}
			e.printStackTrace();
		}

		return isImported;
	}

	public static void dumpUserDataFromMainDatabaseToFile(File a_destinationFile) throws Exception {

	    CGContext cgContext = CGContext.getInstance();
	    String databaseName = cgContext.getCityGuideDbName();
		File currentSqliteDatabase = cgContext.mStorageManager.getDatabasePath(cgContext.mContext, databaseName);

		BufferedOutputStream l_writerdata = new BufferedOutputStream(new FileOutputStream(a_destinationFile));
		SQLiteDatabase l_database = null;
		Cursor cursor1 = null;
		try {

		// Open old database
		Log.i("", "Opening database: " + currentSqliteDatabase.getAbsolutePath());

		l_database = SQLiteDatabase.openDatabase(currentSqliteDatabase.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);

		// Dump bookmarks table
		cursor1 = l_database.rawQuery("SELECT * FROM Bookmarks", null);

		while (cursor1.moveToNext()) {
			dumpTableToFile(cursor1, l_writerdata, "Bookmarks");
		}
		cursor1.close();

		// Dump recents table
		cursor1 = l_database.rawQuery("SELECT * FROM Recents", null);
		while (cursor1.moveToNext()) {
            dumpTableToFile(cursor1, l_writerdata, "Recents");
		}
		cursor1.close();

		// Dump recentcontexts table
		try {
			// If this table is absent, the SQLiteException is logged and the dump goes on without
			// it.
			cursor1 = l_database.rawQuery("SELECT * FROM RecentKeywordContexts", null);
			while (cursor1.moveToNext()) {
	            dumpTableToFile(cursor1, l_writerdata, "RecentKeywordContexts");
			}
			cursor1.close();
		} catch (android.database.sqlite.SQLiteException e) {
			e.printStackTrace();
		}

		// Dump userreviews table
		try {
			cursor1 = l_database.rawQuery("SELECT * FROM UserReviews", null);
			while (cursor1.moveToNext()) {
	            dumpTableToFile(cursor1, l_writerdata, "UserReviews");
			}
			cursor1.close();
		} catch (android.database.sqlite.SQLiteException e) {
			e.printStackTrace();
		}

		// Dump currently logged in user's profile if exists
		String l_userId = UserLoginHelper.getUserId();
		if (l_userId != null) {
			// Only the logged-in user's row is kept. escapeSql doubles single quotes so the id
			// stays inside the literal.
			cursor1 = l_database.rawQuery("SELECT * FROM Users WHERE userId LIKE '" + StringEscapeUtils.escapeSql(l_userId) + "'", null);
			// Only the first matching row is written.
			if(cursor1.moveToNext()) {
	            dumpTableToFile(cursor1, l_writerdata, "Users");
			}
			cursor1.close();
		}

		} finally {
		if (cursor1 != null) {
		    cursor1.close();
		}

		if (l_database != null) {
		    l_database.close();
		}

		if (l_writerdata != null) {
            l_writerdata.close();
		}
		}
	}

	/**
	 * Writes one row as a single line. For example, columns id,name with values 5 and O'Hare give
	 * INSERT OR IGNORE INTO Bookmarks (id,name) VALUES ('5','O''Hare');
	 */
	private static void dumpTableToFile(Cursor cursor, BufferedOutputStream writerdata, String tableName) throws Exception {
        // OR IGNORE skips a row that conflicts with a key already in the asset database, so the
        // asset row wins.
        String insertStatement = "INSERT OR IGNORE INTO " + tableName + " (";

        for (int ii = 0; ii < cursor.getColumnCount(); ii++) {
            String colName = cursor.getColumnName(ii);
            insertStatement += colName + ",";
        }

        // Drops the comma after the last column name.
        insertStatement = insertStatement.substring(0, insertStatement.length() - 1);
        insertStatement += ") VALUES (";

        for (int ii = 0; ii < cursor.getColumnCount(); ii++) {
            String val = cursor.getString(ii);
            // Every non-NULL value is written as a quoted text literal, whatever its column type.
            // Line breaks are written as char() calls so the statement stays on one line.
            if (val == null) {
                insertStatement += "NULL,";
            } else {
                insertStatement += "'" + StringEscapeUtils.escapeSql(val).replace("\r", "' || char(13) || '").replace("\n", "' || char(10) || '") + "',";
            }
        }

        insertStatement = insertStatement.substring(0, insertStatement.length() - 1);
        insertStatement += ");\n";

        writerdata.write(insertStatement.getBytes());
    }
}
