/*
 * Counts how often the user has been seen in each cell of a grid laid over the city's bounding
 * box, keeping one row per cell index in a local SQLite table. The constructor opens or creates
 * the database, on external storage when that directory exists, and then sizes the grid from the
 * city bounds; the grid width must be set before any cell index is computed. Location updates are
 * throttled to one per minute, turned into a cell index from metre distances to the north-west
 * corner, and counted on a background thread. Lookups return the stored count of the cell holding
 * a coordinate or each point of interest.
 */
package com.fendario.android.lib.cityguide.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.util.Log;

import com.fendario.android.lib.cityguide.CGContext;
import com.fendario.android.lib.cityguide.models.MPointOfInterest;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class UserGridLocationHelper {
  /**
   * Cell edge in metres; grid widths, heights and point offsets are divided by it and rounded up.
   */
  private static final int CITY_GRID_CASE_SIZE = 50;
  private static final String DATABASE_NAME = "user_data.sqlite";
  private static final String TABLE_USER_GRID_LOCATIONS = "UserGridLocations";
  private static final int TIME_INTERVAL_STORE_LOCATION = 60000; // In milliseconds;

  private SQLiteDatabase mDb = null;
  private int mGridXSize = 0;
  private int mGridYSize = 0;
  private double mCityMaxLat;
  private double mCityMinLat;
  private double mCityMaxLon;
  private double mCityMinLon;
  /**
   * Wall-clock time of the last stored sample; 0 means none yet, so the first call always stores.
   */
  private long mLastStoredLocationTime = 0;

  /**
   * Constructor
   * 
   */
  public UserGridLocationHelper(Context context) {
    try {
      CGContext appContext = CGContext.getInstance();
      File dbFile;

      if (appContext.mStorageManager.mExternalDbDir != null
          && appContext.mStorageManager.mExternalDbDir.exists()) {
        dbFile = new File(appContext.mStorageManager.mExternalDbDir.getAbsolutePath()
            + "/" + DATABASE_NAME);
      } else {
        dbFile = context.getDatabasePath(DATABASE_NAME);
        File dbDirectory = new File(dbFile.getParent());
        dbDirectory.mkdirs();
      }

      // The table is only created when the file is new, so an existing file at this path is opened
      // as it is.
      if (dbFile.exists()) {
        mDb = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null,
            SQLiteDatabase.OPEN_READWRITE);
      } else {
        mDb = SQLiteDatabase.openOrCreateDatabase(dbFile, null);

        String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_USER_GRID_LOCATIONS
            + " (" + "userGridLocationId INTEGER PRIMARY KEY ASC, locationCount INTEGER)";

        mDb.execSQL(sql);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    // Runs even if opening failed, so the grid sizes are set; mDb then stays null and later
    // database calls throw inside their own try blocks.
    initCityBounds();
  }

  /**
   * Computes the grid dimensions from the city bounds.
   */
  private void initCityBounds() {
    try {
      mCityMaxLat = CityLocationHelper.CITY_MAX_LAT;
      mCityMinLat = CityLocationHelper.CITY_MIN_LAT;
      mCityMaxLon = CityLocationHelper.CITY_MAX_LON;
      mCityMinLon = CityLocationHelper.CITY_MIN_LON;

      float[] results = new float[4];

      // Width is measured along the northern edge and height along the eastern edge, each
      // truncated to whole metres. Example: 1,230 m wide gives ceil(1230 / 50) = 25 columns.
      Location.distanceBetween(mCityMaxLat, mCityMinLon, mCityMaxLat, mCityMaxLon, results);
      int distX = (int) results[0];
      Location.distanceBetween(mCityMinLat, mCityMaxLon, mCityMaxLat, mCityMaxLon, results);
      int distY = (int) results[0];
      mGridXSize = (int) Math.ceil(distX / (double) CITY_GRID_CASE_SIZE);
      mGridYSize = (int) Math.ceil(distY / (double) CITY_GRID_CASE_SIZE);

      Log.i("", "distWidth = " + distX + "m");
      Log.i("", "distHeight = " + distY + "m");
      Log.i("", "mGridXSize = " + mGridXSize);
      Log.i("", "mGridYSize = " + mGridYSize);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Builds a map from each point with both coordinates to its cell, fetches all those cells in one
   * IN query, then matches every returned row against every point, so several points in one cell
   * all get that cell's count. Points without coordinates, or whose cell has no row yet, are left
   * out of the result.
   */
  public Map<MPointOfInterest, Integer> getGridCountForLocation(List<MPointOfInterest> locations) {
    Map<MPointOfInterest, Integer> poiBucketPosition = new HashMap<MPointOfInterest, Integer>();
    Map<MPointOfInterest, Integer> result = new HashMap<MPointOfInterest, Integer>();
    
    if (locations != null) {
      try {
        int bucketPosition;

        for (MPointOfInterest poi : locations) {
          if (poi.latitude != null && poi.longitude != null) {
            bucketPosition = getGridPosition(poi.latitude, poi.longitude);
            poiBucketPosition.put(poi, bucketPosition);
          }
        }

        if (poiBucketPosition != null && poiBucketPosition.size() > 0) {
          // The IN list is the comma-joined cell indices; repeated indices are harmless.
          String sql = "SELECT * FROM " + TABLE_USER_GRID_LOCATIONS + " WHERE "
              + "userGridLocationId IN (" + StringUtils.join(poiBucketPosition.values(), ",") + ")";

          Cursor c = query(sql);

          while (c != null && c.moveToNext()) {
            int locationCount = c.getInt(c.getColumnIndex("locationCount"));
            int userGridLocationId = c.getInt(c.getColumnIndex("userGridLocationId"));

            for (Map.Entry<MPointOfInterest, Integer> entry : poiBucketPosition.entrySet()) {
              MPointOfInterest poi = entry.getKey();
              bucketPosition = entry.getValue().intValue();
              
              if (bucketPosition == userGridLocationId) {
                result.put(poi, locationCount);
              }
            }
          }
          
          c.close();
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    
    return result;
  }

  /**
   * Returns the count stored for the cell holding lat/lon, or 0 when either value is null, the
   * cell has no row, or the lookup fails.
   */
  public int getGridCountForLocation(Double lat, Double lon) {
    int locationCount = 0;
    
    if (lat != null && lon != null) {
      try {
        int bucketPosition;
        
        bucketPosition = getGridPosition(lat, lon);
        
        Cursor c = get(TABLE_USER_GRID_LOCATIONS, "userGridLocationId = " + bucketPosition, "1");
  
        if (c.moveToNext()) {
          locationCount = c.getInt(c.getColumnIndex("locationCount"));
        }

        c.close();
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    
    return locationCount;
  }

  /**
   * Converts coordinates to a row-major cell index: x from the east-west distance from the west
   * bound along the northern edge, y from the north-south distance from the northern bound.
   * Example: 120 m east and 75 m south with a grid width of 25 gives x = 3, y = 2, index 25 * 2 +
   * 3 = 53.
   */
  private int getGridPosition(Double lat, Double lon) {
    float[] results = new float[4];

    Location.distanceBetween(mCityMaxLat, mCityMinLon, mCityMaxLat, lon, results);
    int distX = (int) results[0];
    Location.distanceBetween(mCityMaxLat, mCityMinLon, lat, mCityMinLon, results);
    int distY = (int) results[0];

    int x = (int) Math.ceil(distX / (double) CITY_GRID_CASE_SIZE);
    int y = (int) Math.ceil(distY / (double) CITY_GRID_CASE_SIZE);

    // Position in the grid
    int gridPosition = mGridXSize * y + x;

    return gridPosition;
  }

  /**
   * Same index as the coordinate version, but from metre offsets the caller has already measured.
   */
  private int getGridPosition(int distX, int distY) {
    int x = (int) Math.ceil(distX / (double) CITY_GRID_CASE_SIZE);
    int y = (int) Math.ceil(distY / (double) CITY_GRID_CASE_SIZE);

    // Position in the grid
    return mGridXSize * y + x;
  }

  /**
   * Increments the stored count of the given grid cell on a background thread.
   */
  private void addLocationsToFileAsync(final int bucketPosition) {
    // The work runs off the caller's thread, so the method returns before the count has changed.
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          Cursor c = get(TABLE_USER_GRID_LOCATIONS, "userGridLocationId = " + bucketPosition, "1");
          ContentValues contentValues = new ContentValues();

          // An existing row has its count incremented; a missing cell gets a new row starting at
          // 1.
          if (c.moveToNext()) {
            int locationCount = c.getInt(c.getColumnIndex("locationCount"));
            int userGridLocationId = c.getInt(c.getColumnIndex("userGridLocationId"));

            contentValues.put("locationCount", locationCount + 1);

            update(TABLE_USER_GRID_LOCATIONS, contentValues, "userGridLocationId ="
                + userGridLocationId);
          } else {
            contentValues.put("userGridLocationId", bucketPosition);
            contentValues.put("locationCount", 1);

            insert(TABLE_USER_GRID_LOCATIONS, contentValues);
          }

          c.close();
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    }).start();
  }

  /**
   * Records the device's cell at most once per TIME_INTERVAL_STORE_LOCATION; calls inside the
   * interval and null locations are ignored.
   */
  public void storeUserLocationInsideCity(Location location) {
    if (location != null) {
      try {
        long locationTime = System.currentTimeMillis();

        if (mLastStoredLocationTime <= 0 || locationTime - mLastStoredLocationTime >= TIME_INTERVAL_STORE_LOCATION) {
          float[] results = new float[4];

          // Offsets are measured the same way as in getGridPosition(Double, Double), so stored and
          // looked-up indices agree.
          Location.distanceBetween(mCityMaxLat, mCityMinLon, mCityMaxLat, location.getLongitude(),
              results);
          int distX = (int) results[0];
          Location.distanceBetween(mCityMaxLat, mCityMinLon, location.getLatitude(), mCityMinLon,
              results);
          int distY = (int) results[0];

          int position = getGridPosition(distX, distY);
          addLocationsToFileAsync(position);
          
          // The timestamp is taken when the write is scheduled, not when it finishes.
          mLastStoredLocationTime = locationTime;
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  /**************************************************************************************
   * DATABASE ACCESS METHODS
   **************************************************************************************/
  private Cursor get(String table, String selection, String limit) throws Exception {
    // Distinct query over all columns; limit is passed as SQL text, such as "1".
    return mDb.query(true, table, null, selection, null, null, null, null, limit);
  }

  private long insert(String table, ContentValues contentValues) {
    long id = 0;
    
    try {
      // insertOrThrow reports failure as an exception, which is caught here, so the caller sees 0
      // instead of a row id.
      id = mDb.insertOrThrow(table, null, contentValues);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    
    return id;
  }

  private int update(String table, ContentValues contentValues, String selection) throws Exception {
    return mDb.update(table, contentValues, selection, null);
  }

  /**
   * Returns null when the SQL fails, so callers must check before using the cursor.
   */
  public Cursor query(String sql) {
    Cursor c = null;
    
    try {
      c = mDb.rawQuery(sql, null);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    
    return c;
  }
}
