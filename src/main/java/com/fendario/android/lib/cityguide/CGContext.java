package com.fendario.android.lib.cityguide;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.util.Log;

import com.android.lib.map.osm.helpers.OsmDatabaseHelper;
import com.android.lib.map.osm.models.OsmModel;
import com.fendario.android.lib.cityguide.helpers.AnalyticsHelper;
import com.fendario.android.lib.cityguide.helpers.CGLocationListenerHelper;
import com.fendario.android.lib.cityguide.helpers.CGStorageManagerHelper;
import com.fendario.android.lib.cityguide.helpers.DatabaseHelper;
import com.fendario.android.lib.cityguide.helpers.ImageManagerHelper;
import com.fendario.android.lib.cityguide.helpers.POIPhotoHelper;
import com.fendario.android.lib.cityguide.helpers.RateApplicationHelper;
import com.fendario.android.lib.cityguide.helpers.ReportIncorrectLocationHelper;
import com.fendario.android.lib.cityguide.helpers.ReportIncorrectWikipediaArticleHelper;
import com.fendario.android.lib.cityguide.helpers.WriteReviewPromptHelper;
import com.fendario.android.lib.cityguide.models.MCityStat;
import com.fendario.android.lib.cityguide.models.MMedia;
import com.fendario.android.lib.cityguide.models.MRecent;
import com.fendario.android.lib.common.BaseApplicationContext;
import com.fendario.android.lib.common.helpers.PreferenceHelper;
import com.fendario.android.lib.common.utils.FileUtils;
import com.fendario.android.lib.common.utils.NetworkInfoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Properties;

/**
 * This is a singleton class that keeps information about the application state as well as
 * methods to perform various tasks like getting the connection to the data base to get the
 * User Location, etc.
 * 
 * Basic idea behind this class is to have a single point to access or store information used by
 * the app.
 * 
 */
public class CGContext extends BaseApplicationContext {
  private static final String CONFIG_FILENAME = "city_guide_config.properties";
  private static final String CONFIG_FILENAME_GLOBAL = "global_city_guide_config.properties";
  private static final String CONFIG_FILE_PATH = "com/fendario/android/apps/cityguide/";

  /************************************************************************/
  /************************************************************************/
  /********************************** Fields ******************************/
  /************************************************************************/
  /************************************************************************/
  private static CGContext mCityGuideContext = null;
  /**
   * Only the listener passed to the call that creates the singleton is stored, and later
   * getInstance calls never replace it. It is invoked just before any database import from assets.
   */
  private CGContextListener mListener;
  
  /*
   * Database used by the app to store and retrieve data from
   */
  public DatabaseHelper mDatabaseHelper;
  
  /*
   * Location listener that is used by all the application to get user location
   */
  public CGLocationListenerHelper mLocationListener;

  /*
   * Storage helper handles the folders/files used by the app 
   */
  public CGStorageManagerHelper mStorageManager;

  /*
   * City guide info
   */
  public String mCityName;
  public int mCityGuideId;
  public String mMarket;
  public boolean mIsFreshInstall;
  public int mAppDatabaseVersion;
  public String mAppVersion;

  /*
   * Crittercism App id key
   */
  public static final String CRITTERCISM_APP_ID = "YOUR_CRITTERCISM_APP_ID";

  /*
   * Used for asking to rate this application!
   */
  public RateApplicationHelper mRateAppHelper;
  public WriteReviewPromptHelper mWriteReviewPromptHelper;
  
  /*
   * Holds as current object with city stats
   */
  public MCityStat mCityStats;
  
  public interface CGContextListener {
    /**
     * Call back will let the host activity know that a dabase import from assets is
     * about to start and the activity should request it self not to be destroyed
     * as long as this callback does not returns.
     */
    public void onDatabaseImportFromAssets();
  }
  
  /**************************************************************************/
  /***************************** Constructors *******************************/
  /**************************************************************************/

  private CGContext(Context context, CGContextListener listener) {
    super(context);
    mListener = listener;
    // Published before the init steps below, so a getInstance call made during them returns this
    // partly built instance instead of constructing a second one.
    mCityGuideContext = this;
    
    // Both files must be loaded before initGlobalValues, which parses CITY_GUIDE_ID and DB_VERSION
    // from mConfig. The global file is loaded first and the city file second.
    loadConfigProperties(CONFIG_FILE_PATH + CONFIG_FILENAME_GLOBAL);
    loadConfigProperties(CONFIG_FILE_PATH + CONFIG_FILENAME);
    
    initGlobalValues();
    // Storage folders and file paths must exist before the city guide and OSM databases are
    // located below.
    initStorage();

    initLocationListener();
    initCityGuideDb();
    // Runs after initCityGuideDb so the stats are read from the database just opened.
    initCityStats();
    initOsmDatabase();
    
    mRateAppHelper = new RateApplicationHelper();
    mRateAppHelper.appStarted(context);
    mWriteReviewPromptHelper = new WriteReviewPromptHelper(context);

    // Remove stored thumbnails that are no longer referenced by the db
    new CleanExtraThumbnailsFromStorage();
    
    // Copy images from assets to storage if they are not there yet
    new CopyThumbnailsFromAssetsToStorageDir().execute();
    
    // Clean out old recent items
    new CleanRecents();
    
    // Remove photos from cache directory
    POIPhotoHelper.cleanPhotosCacheFolder(this);
    
    // Report history of wrong locations and wikipedia articles
    reportWrongLocationsAndWikiArticles();

    // Start analytics tracking
    AnalyticsHelper.startTracking(context);
    
  }

  /**************************************************************************/
  /**************************** Public Methods ******************************/
  /**************************************************************************/

  /**
   * Returns a reference to the current instance, if an instance of
   * CGContext has already been initialized
   * 
   * @return
   *      current CGContext instance
   */
  public static CGContext getInstance() {
    return getInstance(null);
  }
  
  public static CGContext getInstance(CGContextListener listener) {
    // Creates the instance only while none exists, which needs CGApplication.onCreate to have run
    // already. Otherwise the stored instance is returned and the listener is ignored.
    return mCityGuideContext == null ? new CGContext(CGApplication.getInstance().getApplicationContext(), listener) : mCityGuideContext;
  }
  
  /**************************************************************************/
  /**************************** Inner Class *********************************/
  /**************************************************************************/
  
  private class CleanExtraThumbnailsFromStorage extends Thread {
    
    /**
     * Starts itself on construction at minimum priority, so creating the object is enough to run
     * it.
     */
    public CleanExtraThumbnailsFromStorage(){
      setPriority(Thread.MIN_PRIORITY);
      start();
    }
    
    @Override
    public void run() {
      super.run();
      
      long time = System.currentTimeMillis();
      
      try
      {        
        int deletedPictureCount = 0;
        List<String> picUrlsInDb = MMedia.getAllSmallPictureUrls();
        picUrlsInDb.addAll(MMedia.getAllLargePictureUrls());
        // list() gives null if the media dir is missing. The loop below then throws, the catch
        // absorbs it, and nothing is deleted.
        String[] localPictures = mStorageManager.mMediaDir.list();
        
        // Nows lets translate our list to match what you see on SD Card
        for (int i = 0; i < picUrlsInDb.size(); i++) {
          // Turns each db URL, in place, into the file name used in the media dir so the directory
          // listing can be matched. Null URLs stay null.
          String picUrlInDb = picUrlsInDb.get(i);
          if (picUrlInDb != null){
            picUrlsInDb.set(i, ImageManagerHelper.getImageFormatedName(picUrlInDb));
          }
        }
        
        //Remove pictures not in db from external storage
        for (String localPicture : localPictures) {
          // Any file in the media dir whose name matches no small or large picture URL in the db
          // is deleted.
          if (localPicture != null && picUrlsInDb != null && !picUrlsInDb.contains(localPicture)) {
            ImageManagerHelper.deleteImageFromStorage(localPicture);
            deletedPictureCount++;
          }
        }
               
        Log.i("", "CleanExtraThumbnailsFromStorage finished in " + (System.currentTimeMillis() - time) + "ms");
        Log.i("", "CleanExtraThumbnailsFromStorage pics deleted: " + deletedPictureCount);
      }
      catch (Exception e){
        e.printStackTrace();
      }
      catch (OutOfMemoryError e){
        e.printStackTrace();
      }
      
    }
  }

  /**************************************************************************/
  /**************************** Private Methods *****************************/
  /**************************************************************************/

  private void initLocationListener() {
    mLocationListener = new CGLocationListenerHelper(mContext);
  }

  private void initGlobalValues() {
    mCityName = mConfig.getProperty("CITY_NAME");
    // Throws NumberFormatException, aborting construction, if CITY_GUIDE_ID or DB_VERSION is
    // missing or not an integer.
    mCityGuideId = Integer.parseInt(mConfig.getProperty("CITY_GUIDE_ID"));
    mMarket = mConfig.getProperty("MARKET");
    mAppDatabaseVersion = Integer.parseInt(mConfig.getProperty("DB_VERSION"));
    mAppVersion = getAppVersion();

    /*
     * if null, it means there is no city guide in the storage so it should be
     * new install/fresh for this city. If not null, it means there is a city
     * guide in the storage since a value has been stored before.
     */
    String cityGuideVersionFromInternalStorage = (String) PreferenceHelper.get("APP_VERSION");
    // Only the presence of APP_VERSION counts. The stored value is never compared with
    // mAppVersion.
    mIsFreshInstall = cityGuideVersionFromInternalStorage == null ? true : false;
  }

  private String getAppVersion() {
    String versionName;
    try {
      PackageInfo pinfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
      versionName = pinfo.versionName;
    } catch (Exception e) {
      e.printStackTrace();
      // Returned instead of failing construction when package info can't be read.
      versionName = "UNKNOWN";
    }
    return versionName;
  }

  private void initCityGuideDb() {

    String dbName = getCityGuideDbName();

    // When both files exist, the internal copy is deleted. When only the internal one exists, it
    // is copied to external storage. The asset db is imported only when neither file exists.
    File internalStorageDbFile = mStorageManager.getInternalDatabaseFile(mContext, dbName);
    File externalStorageDbFile = mStorageManager.getExternalDatabaseFile(dbName);

    /*
     * Internal storage db file exists, or there is no external storage available.
     */
    if ((internalStorageDbFile != null && internalStorageDbFile.exists()) || mStorageManager.mExternalDbDir == null
        || !mStorageManager.mExternalDbDir.exists()) {

      /*
       * Neither db file exists: import database from assets to internal storage
       */
      if (internalStorageDbFile != null && !internalStorageDbFile.exists()
          && (externalStorageDbFile == null || !externalStorageDbFile.exists())) {
        if (!internalStorageDbFile.exists()) {

          // Fires before the import so the host activity can keep itself alive until the callback
          // returns. The same applies in the external branch below.
          if (mListener != null) {
            mListener.onDatabaseImportFromAssets();
          }
          DatabaseHelper.importDbFromAssets(mContext, internalStorageDbFile, dbName);
        }
        mDatabaseHelper = getCityGuideDbConnection(internalStorageDbFile, dbName);
      }

      /*
       * If internal storage db file exists and external storage db file exists both at the same time then delete
       * internal storage db file. If internal storage db file exists and external storage db file doesn't then move
       * internal db to external.
       */
      else if (internalStorageDbFile != null && externalStorageDbFile != null) {
        try {
          // Both present: the external copy is kept and the internal one deleted.
          if (externalStorageDbFile.exists() && internalStorageDbFile.exists()) {
            internalStorageDbFile.delete();
          } else if (internalStorageDbFile.exists() && !externalStorageDbFile.exists()) {
            System.out.println("Moving Database from ..... internal  to external");

            // The internal file is deleted only when copyFile reports success. The external file
            // is opened either way.
            boolean status = FileUtils.copyFile(new FileInputStream(internalStorageDbFile), new FileOutputStream(externalStorageDbFile));

            if (status) {
              internalStorageDbFile.delete();
            }
            System.out.println("Move Completed!!   status = " + status);              
          }
          
          /*
           * Get database helper for external storage
           */
          mDatabaseHelper = getCityGuideDbConnection(externalStorageDbFile, dbName);
        } catch (Exception e) {
          e.printStackTrace();
        }
      } else {
        try {
          // Reached when either file reference came back null from the storage manager.
          mDatabaseHelper = getCityGuideDbConnection(internalStorageDbFile, dbName);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

    } 

    /*
     * Internal storage db file doesn't exist and external storage is available: use external storage.
     */
    else {

      /*
       * Import database from assets to external storage
       */
      if (!externalStorageDbFile.exists()) {
        if (mListener != null) {
          mListener.onDatabaseImportFromAssets();
        }
        // Reached when the external db dir exists and the internal file is missing or null. The
        // asset db is imported straight to external storage if absent.
        DatabaseHelper.importDbFromAssets(mContext, externalStorageDbFile, dbName);
      }
      mDatabaseHelper = getCityGuideDbConnection(externalStorageDbFile, dbName);
    }
  }

  /**
   * Returns the name of the DB used for user's city
   * Defaults to value in our config file if it is not yet set
   * 
   * @return dbName
   */
  public String getCityGuideDbName() {
	  // A DB_NAME stored in preferences overrides the config DB_NAME.
	  String dbName = (String) PreferenceHelper.get("DB_NAME");
	  if (dbName == null) {
	    dbName = mConfig.getProperty("DB_NAME");
	  }
	  return dbName;
  }

  /**
   * Returns a connection to the city guide DB, first attempting a soft upgrade of the DB
   * from the ASSETS folder if it needs an update
   * 
   * @param databaseFile
   * @param dbName
   * @return
   */
  public DatabaseHelper getCityGuideDbConnection(File databaseFile, String dbName) {
    // Compares the file against DB_VERSION from the config, so initGlobalValues must run before
    // any connection is made.
    if (DatabaseHelper.doesDatabaseNeedUpdate(databaseFile, mAppDatabaseVersion)) {
      /*
       * Try doing soft upgrade
       */
      DatabaseHelper.importDBFromAssetAndMergeDataFromOldDB(mContext);

      // Get the database name for database to use from now on
      dbName = getCityGuideDbName();

      // Get file for new database to use from now on
      databaseFile = mStorageManager.getDatabasePath(mContext, dbName);
    }

    // After a merge, the name and file are re-read because the merge may switch to another
    // database, possibly at a different path than the one passed in.
    return new DatabaseHelper(mContext, dbName, databaseFile, mAppDatabaseVersion);
  }

  /**
   * Will try to pull our city stat item from the db
   */
  public void initCityStats() {
    // Reads the stat row with id 1. Whatever getById returns, including null, is stored.
    mCityStats = MCityStat.getById(1);
  }
  
  /**************************************************************************
   **************************************************************************
   ******************************** OSM DB **********************************
   **************************************************************************
   **************************************************************************/

  private void initOsmDatabase() {
    /**
     * check if small sqlite database is present in the external storage.
     * if it is not present then create it from the assets folder.  
     */
    
    if(!mStorageManager.mOsmDbLightFile.exists()) {
      // The light OSM db is copied from assets only when missing. An existing copy is never
      // refreshed here.
      copyOsmLightDBfromAssetToExternalStorage();
    }
    
    /**
     * open connexion to the full osm database, falling back to the light one
     */
    openDatabaseConnexionForOsm(mStorageManager.getNameForFullOsmDb());
    
  }

  /**
   * Opens the database of the Osm layer and assigns it to OsmModel.mDbHelper
   * 
   * @param dbFileName
   *          name of the full osm database file
   */
  public boolean openDatabaseConnexionForOsm(String dbFileName) {
    boolean result = false;

    // Create db helper for the given database file in the osm folder
    OsmDatabaseHelper dbHelper = new OsmDatabaseHelper(mContext);
    // The full db file is looked up in mOsmDbDir under the given name.
    dbHelper.setDatabaseFile(new File(mStorageManager.mOsmDbDir.getPath() + "/" + dbFileName));
    
    result = dbHelper.openDatabase();

    // Fallback order: full db, then light db, then a fresh light copy from assets with
    // openOrCreateDatabase. Whichever one opens is assigned to OsmModel.mDbHelper.
    if(!result) {
      // Couldn't open better DB, try lower DB.
      dbHelper.setDatabaseFile(mStorageManager.mOsmDbLightFile);
      
      result = dbHelper.openDatabase();
      if(!result) {
        copyOsmLightDBfromAssetToExternalStorage();
        result = dbHelper.openOrCreateDatabase();
      }
    }
    
    if (result) {
      // Cache old reference before assigning new one
      OsmDatabaseHelper oldDatabaseHelper = OsmModel.mDbHelper;

      // Re-assign database
      OsmModel.mDbHelper = dbHelper;
      
      // Close connection if old one is no longer used
      if (oldDatabaseHelper != null && oldDatabaseHelper.isOpen()) {
        oldDatabaseHelper.close();
      }
    }

    return result;
  }

  /**
   * request to copy the osm lighter database from assets to external storage
   */
  private void copyOsmLightDBfromAssetToExternalStorage() {
    try {
      // This config key names the light db file in the databases asset folder. Failures are only
      // logged, which can leave the file missing or partial.
      String dbLightFileNameInAssets = mConfig.getProperty("STORAGE_OFFLINE_MAP_DB_NAME");
      InputStream localFileInAssets = mContext.getAssets().open("databases/" + dbLightFileNameInAssets);
      FileOutputStream fileInExternalStorage = new FileOutputStream(mStorageManager.mOsmDbLightFile.getAbsoluteFile());
      FileUtils.copyFile(localFileInAssets, fileInExternalStorage);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void initStorage() {
    // Folder creation precedes initOsmDatabaseFiles. The OSM and city guide db setup later read
    // mMediaDir, mOsmDbDir and the db paths set up here.
    mStorageManager = new CGStorageManagerHelper();
    mStorageManager.createBaseStorageFolders(mContext);
    mStorageManager.createApplicationFolders(mConfig);
    mStorageManager.initOsmDatabaseFiles(mConfig);
  }
  
  private void reportWrongLocationsAndWikiArticles() {
    // Verify network availability and report wrong Locations 
    if(NetworkInfoUtils.isNetworkConnectivityAvailable(mContext)){
      // Sends only when connectivity is reported. Otherwise nothing is sent on this start.
      ReportIncorrectLocationHelper.getInstance().sendStoredLocationsAsync();
      ReportIncorrectWikipediaArticleHelper.getInstance().sendStoredLocationsAsync();
    }
  }

  /**
   * Loads the city guide config properties, or returns null if they can't be read
   * 
   * @param classLoader
   * @return
   */
  static public Properties getCityGuideConfigProperties(ClassLoader classLoader){
    Properties p;
    try {
      p = new Properties();
      // Reads only the city-specific file, not the global one, and returns null on IOException.
      // Being static, it can be called before the singleton exists.
      InputStream in = classLoader.getResourceAsStream(CONFIG_FILE_PATH + "city_guide_config.properties");
      try {
        p.load(in);
      } finally {
        if (in != null) {
          in.close();
        }
      }
    } catch (IOException e) {
      p = null;
      e.printStackTrace();
    }
    return p;
  }

  /**
   *  Task that copies all the thumbnails from the assets to the media dir
   *  but only if they don't already exist
   */
  private class CopyThumbnailsFromAssetsToStorageDir extends AsyncTask<Void, Void, Void>{
    @Override
    protected Void doInBackground(Void... params) {
      AssetManager assetManager = mContext.getResources().getAssets();
      String thumbnailFolder = "thumbnails";
      try {
        String[] thumbnails = assetManager.list(thumbnailFolder);
        InputStream in = null;
        OutputStream out = null;
        for (int i = 0; i < thumbnails.length; i++){ 
          File filePath = new File(mStorageManager.mMediaDir.getAbsolutePath() + "/" + thumbnails[i]);
          // Existing files are skipped, so thumbnails already in the media dir are never
          // overwritten.
          if (!filePath.exists()) {
            in = assetManager.open(thumbnailFolder + "/" + thumbnails[i]);
            out = new FileOutputStream(filePath.getAbsoluteFile());
            FileUtils.copyFile(in, out);
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      
      return null;
    }
  }
  
  private class CleanRecents extends Thread {
    
    /**
     * Self-starting at minimum priority like CleanExtraThumbnailsFromStorage. Errors, including
     * OutOfMemoryError, are only logged.
     */
    public CleanRecents(){
      setPriority(Thread.MIN_PRIORITY);
      start();
    }
    
    @Override
    public void run() {
      super.run();
      
      try
      {
        MRecent.cleanRecents();
      }
      catch (Exception e){
        e.printStackTrace();
      }
      catch (OutOfMemoryError e){
        e.printStackTrace();
      }
      
    }
  }
}
