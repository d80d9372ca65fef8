/*
 * Finds the city guides that can be offered to the user, and for each one whether its app is
 * installed and whether the user is inside its bounds. getListOfLiveCities fetches city
 * configurations over Thrift when the network is available and caches them as a serialized list in
 * the app's files directory. Otherwise it reads that cache, seeding it from a bundled asset the
 * first time. Each resulting item then gets its in-city flag from isUserinCity, tested against the
 * last known location. isAppInstalled works on its own and checks for a launchable package per
 * city.
 */
package com.fendario.android.lib.cityguide.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.location.Location;

import com.fendario.android.lib.common.helpers.LocationListenerHelper;
import com.fendario.android.lib.common.io.OtherCityGuidesListItemIO;
import com.fendario.android.lib.common.services.thrift.TProtocolService;
import com.fendario.android.lib.common.services.thrift.gen.AppConfig;
import com.fendario.android.lib.common.services.thrift.gen.CityGuideService;
import com.fendario.android.lib.common.services.thrift.gen.ConfigGroup;
import com.fendario.android.lib.common.services.thrift.gen.ConfigOption;
import com.fendario.android.lib.common.utils.FileUtils;
import com.fendario.android.lib.common.utils.NetworkInfoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class InstalledAppsHelper{
	/**
	 * Endpoint handed to TProtocolService to build the HTTP transport for each configuration
	 * request.
	 */
	public static final String API_THRIFT_URL = "http://www.cityguide-api.example/index/thrift";
	
	/**
	 * The package name is the prefix, a dot, then the normalized city name, so "a.b" and "rome"
	 * give "a.b.rome". The result is true only when the package manager returns a launch intent
	 * for that package, and any exception yields false.
	 */
	public static boolean isAppInstalled(Context context, String packageNamePrefix, String normalizedCityName){
		try{
		Intent i = context.getPackageManager().getLaunchIntentForPackage(packageNamePrefix+"."+normalizedCityName);
		if (i != null){
			return true; 
		} 	
		}catch(Exception e){e.printStackTrace();}
		return false;
	}
	
	public static List<OtherCityGuidesListItemIO> getListOfLiveCities(Context context, boolean isLoadFromCache){
		List<OtherCityGuidesListItemIO> listOfCities = new ArrayList<OtherCityGuidesListItemIO>(); 
		// One version string is used for the request, the cache file name and the asset name, so
		// changing it makes an older cache file be ignored rather than read.
		String configurationVersion = "6";
		File cityConfigurationsCacheFile = new File(context.getFilesDir().getAbsolutePath() + "/cg_all_getConfiguration_v"+configurationVersion);
		try{
			// Only these eight keys are requested, and the loop below maps each of them onto a
			// field of the list item.
			List<String> returnKeys = new ArrayList<String>();
			returnKeys.add("CITY_NAME"); // City Name
			returnKeys.add("APP_ICON_HIGH_RES"); //logo
			returnKeys.add("HERO_IMAGE_HIGH_RES_TITLED"); //city image
			returnKeys.add("CITY_NAME_NORMALIZED"); // city name normalized
			returnKeys.add("CITY_BOUNDS_MAX_LAT");//Max lat
			returnKeys.add("CITY_BOUNDS_MAX_LON");//Max lon
			returnKeys.add("CITY_BOUNDS_MIN_LAT");//Min lat
			returnKeys.add("CITY_BOUNDS_MIN_LON");//Min lon
			// The network is used only when it is reachable and the caller did not ask for the
			// cache; every other case goes to the file branch.
			if(NetworkInfoUtils.isNetworkConnectivityAvailable(context) && !isLoadFromCache){
				CityGuideService.Client cityGuideClient =	new CityGuideService.Client(TProtocolService.getHttpProtocol(CityGuideService.class, API_THRIFT_URL));
				List<AppConfig> cityConfigurations = cityGuideClient.getAllConfigurations (null, returnKeys, configurationVersion);
				if (cityConfigurations != null && cityConfigurations.size()>0){
					for(AppConfig cityObj : cityConfigurations){
						OtherCityGuidesListItemIO otherCityGuidesListItemIO = new OtherCityGuidesListItemIO();
						// Options from all groups are flattened and keys match case-insensitively,
						// so a key that appears twice keeps its later value. A bound that
						// Double.parseDouble rejects throws to the outer catch, which returns the
						// cities collected so far without writing the cache or setting location
						// flags.
						for(ConfigGroup configGroup: cityObj.groups ){
							for(ConfigOption configOption: configGroup.options ){
								if (configOption.key.equalsIgnoreCase("CITY_NAME")){
									otherCityGuidesListItemIO.mTitle = configOption.value;
								}
								if (configOption.key.equalsIgnoreCase("APP_ICON_HIGH_RES")){
									otherCityGuidesListItemIO.mImageLeftUrl = configOption.value;
								}
								if (configOption.key.equalsIgnoreCase("CITY_NAME_NORMALIZED")){
									otherCityGuidesListItemIO.mNormalizedName = configOption.value;
								}
								if (configOption.key.equalsIgnoreCase("CITY_BOUNDS_MAX_LAT")){
									otherCityGuidesListItemIO.mMaxLat = Double.parseDouble(configOption.value);
								}
								if (configOption.key.equalsIgnoreCase("CITY_BOUNDS_MAX_LON")){
									otherCityGuidesListItemIO.mMaxLon = Double.parseDouble(configOption.value);
								}
								if (configOption.key.equalsIgnoreCase("CITY_BOUNDS_MIN_LAT")){
									otherCityGuidesListItemIO.mMinLat = Double.parseDouble(configOption.value);
								}
								if (configOption.key.equalsIgnoreCase("CITY_BOUNDS_MIN_LON")){
									otherCityGuidesListItemIO.mMinLon	= Double.parseDouble(configOption.value);
								}
								if (configOption.key.equalsIgnoreCase("HERO_IMAGE_HIGH_RES_TITLED")){
									otherCityGuidesListItemIO.mHeroImageUrl	= configOption.value;
								}	
							}
						}
						listOfCities.add(otherCityGuidesListItemIO);
					}
					//cache file
					//serialize the List
					FileOutputStream fos = new FileOutputStream(cityConfigurationsCacheFile);
					ObjectOutputStream oos = new ObjectOutputStream(fos);
					oos.writeObject(listOfCities);
					oos.close();
				}
				
			}else{
				//network is not available or the cache was requested: load the file from asset, if it does not already exist in the files area
				if (!cityConfigurationsCacheFile.exists()){
					AssetManager.AssetInputStream ain = (AssetManager.AssetInputStream) context.getAssets().open("cg_all_getConfiguration_v"+configurationVersion);
					FileOutputStream fos = new FileOutputStream(cityConfigurationsCacheFile);
					FileUtils.copyFile(ain, fos);
				}
				///read 
				FileInputStream fin= new FileInputStream(cityConfigurationsCacheFile);
				try{
					ObjectInputStream ios = new ObjectInputStream(fin);
					listOfCities =  (List<OtherCityGuidesListItemIO>) ios.readObject();
					ios.close();
				}finally{
					fin.close();
				}
			}
			//check for user location
			LocationListenerHelper locationListenerHelper = new LocationListenerHelper(context);
			for (OtherCityGuidesListItemIO otherCityGuidesListItemIO : listOfCities){
				otherCityGuidesListItemIO.mIsUserInThisCity = isUserinCity(locationListenerHelper.getLastKnownLocation(), otherCityGuidesListItemIO.mMaxLat, otherCityGuidesListItemIO.mMinLat, otherCityGuidesListItemIO.mMaxLon, otherCityGuidesListItemIO.mMinLon);	
			}
		}catch (Exception e){e.printStackTrace();} catch (OutOfMemoryError e){e.printStackTrace();}
		return listOfCities;
	}
	
	/**
	 * Bounds are inclusive on all four edges: latitude 48.85 with min 48.8 and max 48.9 passes the
	 * latitude test. A null location, or any exception, gives false.
	 */
	public static  boolean isUserinCity(Location location,double maxLat, double minLat, double maxLon,	double minLon){
		boolean isUserLocationInCity = false;
		try{
			if(location!=null){
				if(location.getLatitude()<=maxLat && location.getLatitude()>=minLat
						&& location.getLongitude()<=maxLon && location.getLongitude()>=minLon	){
					isUserLocationInCity = true; 
				}
			}
		}catch(Exception e){e.printStackTrace();}	
		return isUserLocationInCity;
	}
}
