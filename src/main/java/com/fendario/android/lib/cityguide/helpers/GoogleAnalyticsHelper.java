package com.fendario.android.lib.cityguide.helpers;

import android.app.Activity;
import android.content.Context;

import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.fendario.android.lib.cityguide.CGContext;
import com.fendario.android.lib.common.helpers.PreferenceHelper;
import com.fendario.android.lib.common.services.thrift.gen.SearchEntityType;
import com.fendario.android.lib.common.services.thrift.gen.TALocation;
import com.fendario.android.lib.common.utils.DateUtil;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.EnumSet;

/**
 * This class is used for all the Analytics tracking requirements. We are currently using EasyTracker from Google Analytics SDK. 
 * 
 */
public class GoogleAnalyticsHelper 
{
	/**
	 * Must run before any other method here: every call goes through mTracker, which stays null
	 * until this sets it. uploadAnalytics and stopTracking do not catch the resulting exception.
	 * The debug flag picks the account ID and is also passed on as the tracker's debug setting.
	 */
	public static void startTracking(Context c, boolean shouldTrackGoogleAnalyticsInDebugMode)
	{
		mTracker = EasyTracker.getTracker();
		if (shouldTrackGoogleAnalyticsInDebugMode){
			mTracker.setContext(c, DEBUG_GOOGLE_ANALYTICS_ID, shouldTrackGoogleAnalyticsInDebugMode);
		}else{
			mTracker.setContext(c, GOOGLE_ANALYTICS_ID, shouldTrackGoogleAnalyticsInDebugMode);
		}
	}

	//////Starting custom variables////////
	
	private static void setCustomVariablesForEvents(String searchFilterValue)
	{
		// Failures are printed and swallowed, so an event is still sent even if some custom
		// variables were not updated.
		try{
			CGContext mContext = CGContext.getInstance();
			String userLocationVal = "Outside";
			// No last known fix gives "Unknown". With a fix, the value is "Inside" only when the
			// user is in the city, otherwise "Outside".
			if (mContext.mLocationListener.getLastKnownLocation() == null){
				userLocationVal = "Unknown";
			}else{
				if (CityLocationHelper.isUserLocationInCity()) userLocationVal = "Inside";
			}
			mTracker.setCustomVar(CV_LEVEL_1, "City", mContext.mCityName, PAGE_LEVEL_SCOPE);
			mTracker.setCustomVar(CV_LEVEL_2, "User Location", userLocationVal, PAGE_LEVEL_SCOPE);
			mTracker.setCustomVar(CV_LEVEL_3, "SF1", searchFilterValue, PAGE_LEVEL_SCOPE);

			mTracker.setCustomVar(CV_LEVEL_4, "Version", mContext.mAppVersion, PAGE_LEVEL_SCOPE);
			setCustomVar5(mContext);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	private static void setCustomVar5(CGContext cgContext){
		// The cohort is worked out once per process and saved under "ANALYTICS_COHORT_DATE". Every
		// later launch reuses the saved value, so a user stays in the cohort of their first
		// tracked hit.
		if (mAnalyticsCohortDate == null){
			String analyticsCohortString = (String)PreferenceHelper.get("ANALYTICS_COHORT_DATE");
			if (analyticsCohortString == null){
				mAnalyticsCohortDate = getAnalyticsCohortDate();
				PreferenceHelper.set("ANALYTICS_COHORT_DATE", mAnalyticsCohortDate);
			}else{
				mAnalyticsCohortDate = analyticsCohortString;
			}
		}
		// The value is the market, an underscore and the cohort, e.g. market "X" with a weekly
		// cohort gives "X_yyyy_MM_w".
		mTracker.setCustomVar(CV_LEVEL_5, "Market", cgContext.mMarket + "_" + mAnalyticsCohortDate, PAGE_LEVEL_SCOPE);
	}

	private static String getAnalyticsCohortDate(){	
		long currentTime = DateUtil.getGMTTime();
		Date currentDate = new Date(currentTime);
		String date = "";
		// Existing installs get a yearly cohort padded with "_0_0", so both kinds have three
		// underscore-separated parts. Fresh installs get year, month and week-of-year. Both
		// formatters use the device's default locale and time zone.
		if (!CGContext.getInstance().mIsFreshInstall){
			//cohort by year if not fresh install
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy");
			String cohortYearString = formatter.format(currentDate);
			date = cohortYearString + "_0_0";
		}else {
			//otherwise cohort by week.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_w");
			date = formatter.format(currentDate);
		}
		return date;
	}


	/**
	 * This method returns search filter in key value pair, separated by "&".
	 * 
	 * @return String
	 */
	public static String getSearchFilterString(){
		try{
			SearchContextHelper sch = SearchContextHelper.getInstance();

			StringBuffer mSearchFilterStringBuffer = new StringBuffer();

			if (sch != null && sch.mSearchFilter !=null){

				// An unrecognised entity type appends nothing, so the result may then begin with
				// "&".
				if((sch.mSearchFilter.getSearchEntityType() == SearchEntityType.HOTEL.getValue())) {
					mSearchFilterStringBuffer.append("entity=hotel");
				}else if((sch.mSearchFilter.getSearchEntityType() == SearchEntityType.RESTAURANT.getValue())) {
					mSearchFilterStringBuffer.append("entity=restaurant");
				}else if((sch.mSearchFilter.getSearchEntityType() == SearchEntityType.ATTRACTION.getValue())) {
					mSearchFilterStringBuffer.append("entity=attraction");
				}else if((sch.mSearchFilter.getSearchEntityType() == SearchEntityType.TOUR.getValue())) {
					mSearchFilterStringBuffer.append("entity=tour");
				}else if((sch.mSearchFilter.getSearchEntityType() == SearchEntityType.SHOPPING.getValue())) {
					mSearchFilterStringBuffer.append("entity=Shopping");
				}else if((sch.mSearchFilter.getSearchEntityType() == SearchEntityType.NIGHTLIFE.getValue())) {
					mSearchFilterStringBuffer.append("entity=Nightlife");
				}else if((sch.mSearchFilter.getSearchEntityType() == SearchEntityType.BOOKABLE_ATTRACTION.getValue())) {
					mSearchFilterStringBuffer.append("entity=Book Tours");
				}else if((sch.mSearchFilter.getSearchEntityType() == SearchEntityType.TOUR_ATTRACTION.getValue())) {
					mSearchFilterStringBuffer.append("entity=Guided Tours");
				}else if((sch.mSearchFilter.getSearchEntityType() == SearchEntityType.ALL.getValue())) {
					mSearchFilterStringBuffer.append("entity=all");
				}

				// The neighborhood-id check and the mNeighbourhood check are independent, so
				// "&locationsearch=true" can be appended twice.
				if (sch.mSearchFilter.locationFilter!=null) {
					mSearchFilterStringBuffer.append(getLocationFilterString(sch.mSearchFilter.locationFilter));
					if(sch.mSearchFilter.locationFilter.isSetNeighborhoodId()) {
						mSearchFilterStringBuffer.append("&locationsearch=true");
					}
				}

				if(sch.mSearchFilter.mNeighbourhood != null) {
					mSearchFilterStringBuffer.append("&locationsearch=true");
				}
			}
			// Returns an empty string when there is no search context or filter. Any exception
			// also yields an empty string.
			return mSearchFilterStringBuffer.toString();
		}catch (Exception e) {
			e.printStackTrace();
			try{
				return "";
			}catch(Exception e2){
				return "";
			}
		}
	}
	//////Ending custom variables////////
	
	/**
	 * Dispatch all the tracking requests to Google Analytics.
	 */
	public static void uploadAnalytics()
	{
		mTracker.dispatch();
	}
	
	/**
	 * Stop the tracking of events in the given activity.
	 * 
	 * @param activity
	 */
	public static void stopTracking(Activity activity)
	{
		mTracker.trackActivityStop(activity);
	}
	
	/**
	 * This api will track a page view. It takes the activity as parameter which will be
	 * automatically formatted and used for Google analytics tracking.
	 * 
	 * 
	 * @param activity
	 * @param searchFilterString
	 * @param userLocationString
	 */
	public static void trackPageView(Activity activity, String searchFilterString, String userLocationString)
	{
		try{
			CGContext cgContext = CGContext.getInstance();
			String cityName = cgContext.mCityName;

			String activityName = getActivityName(activity);
			//set custom variable prior to analytics tracking.
			mTracker.setCustomVar(CV_LEVEL_1, "City", cityName, PAGE_LEVEL_SCOPE);
			mTracker.setCustomVar(CV_LEVEL_2, "User Location", userLocationString, PAGE_LEVEL_SCOPE);

			try{
				//Truncate search filter strings longer than SPLIT_SIZE characters.
				if (searchFilterString.length() > SPLIT_SIZE){
					searchFilterString = searchFilterString.substring(0, SPLIT_SIZE);
					mTracker.setCustomVar(CV_LEVEL_3, "SF1", searchFilterString, PAGE_LEVEL_SCOPE);
				}else{
					mTracker.setCustomVar(CV_LEVEL_3, "SF1", searchFilterString, PAGE_LEVEL_SCOPE);
				}
			}catch (Exception e){
				e.printStackTrace();
				mTracker.setCustomVar(CV_LEVEL_3, "SF1", "NULL", PAGE_LEVEL_SCOPE);
			}

			mTracker.setCustomVar(CV_LEVEL_4, "Version", cgContext.mAppVersion, PAGE_LEVEL_SCOPE);
			setCustomVar5(cgContext);
			
			// The custom variables are set before the hit is tracked so that they are attached to
			// this page view.
			mTracker.trackPageView(activityName);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * This api will track a page view. It takes in a string, which will be used to make Google Analytics calls.
	 * 
	 * @param pageURL
	 * @param searchFilter
	 * @param userLocationStatus
	 */
	public static void trackPageView(String pageURL, String searchFilter, String userLocationStatus)
	{
		try{
			CGContext cgContext = CGContext.getInstance();
			String cityName = cgContext.mCityName;
			mTracker.setCustomVar(CV_LEVEL_1, "City", cityName, PAGE_LEVEL_SCOPE);
			mTracker.setCustomVar(CV_LEVEL_2, "User Location", userLocationStatus, PAGE_LEVEL_SCOPE);

			try{
				//Truncate search filter strings longer than SPLIT_SIZE characters.
				if (searchFilter.length() > SPLIT_SIZE){
					searchFilter = searchFilter.substring(0, SPLIT_SIZE);
					mTracker.setCustomVar(CV_LEVEL_3, "SF1", searchFilter, PAGE_LEVEL_SCOPE);
				}else{
					mTracker.setCustomVar(CV_LEVEL_3, "SF1", searchFilter, PAGE_LEVEL_SCOPE);
				}
			}catch (Exception e){
				e.printStackTrace();
				mTracker.setCustomVar(CV_LEVEL_3, "SF1", "NULL", PAGE_LEVEL_SCOPE);
			}

			mTracker.setCustomVar(CV_LEVEL_4, "Version", cgContext.mAppVersion, PAGE_LEVEL_SCOPE);
			setCustomVar5(cgContext);

			mTracker.trackPageView(pageURL);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * This method will track an event in Google Analytics, using the activity name as the category.
	 * This method will take all custom variables parameters and set them.
	 * 
	 * 
	 * @param activity
	 * @param action
	 * @param label
	 * @param searchFilter
	 * @param value
	 */
	public static void trackEvent(Activity activity, String action, String label, String searchFilter, int value)
	{
		try{
			String activityName = getActivityName(activity);

			setCustomVariablesForEvents(searchFilter);

			// setCustomVariablesForEvents runs first so the event carries the current city,
			// location, filter, version and market. Unlike trackPageView, it does not truncate the
			// filter.
			mTracker.trackEvent(activityName, action, label, value);	
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Same as the Activity overload, but the caller supplies the category directly.
	 */
	public static void trackEvent(String category, String action, String label, String searchFilter, int value){
		try{
			setCustomVariablesForEvents(searchFilter);
			mTracker.trackEvent(category, action, label, value);	
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Use this method, only if you need to send Google Analytics event with who it came from.
	 * The activity name is used as the event label.
	 * 
	 * @param activity
	 * @param category
	 * @param action
	 * @param searchFilter
	 * @param value
	 */
	public static void trackRateAppEvent(Activity activity, String category, String action, String searchFilter, int value){
		try{
			String comingFromClassName = getActivityName(activity);

			setCustomVariablesForEvents(searchFilter);

			mTracker.trackEvent(category, action, comingFromClassName, value);	
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * A helper method to get activity name. Strip out if any ".", occurs
	 * @param activity
	 * @return
	 */
	private static String getActivityName(Activity activity){
		String activityName = "";
		if (activity != null){
			// getLocalClassName may still contain a sub-package path. Only the part after the last
			// "." is kept. A null activity gives "".
			activityName = activity.getLocalClassName();
			if (activityName.contains(".")){
				activityName = activityName.substring(activityName.lastIndexOf(".")+1);
			}
		}
		return activityName;
	}
	
	/**
	 * This method will provide the key-value pair string for TALocation object
	 * 
	 * @return String
	 */
	private static String getLocationFilterString(TALocation locationFilter){
		StringBuffer locationFilterQueryString = new StringBuffer();
		
		// Walks every TALocation field. Null and numeric zero values are skipped, so a zero is
		// treated as unset. Each pair starts with "&". hotelClass is sent as a range with equal
		// bounds, e.g. 4 gives "&minHotelClass=4&maxHotelClass=4".
		for (TALocation._Fields field : EnumSet.allOf(TALocation._Fields.class)) {
			Object value = locationFilter.getFieldValue(field);
			boolean shouldSkip = false;
			if (value!=null){
				if (value instanceof java.lang.Integer){
					if (((Integer)value).intValue() ==0)
						shouldSkip = true;

				}else if (value instanceof java.lang.Double){
					if (((Double)value).doubleValue() ==0.00)
						shouldSkip = true;
				}else if (value instanceof java.lang.Short){
					if (((Short)value).shortValue() == 0)
						shouldSkip = true;
				}
				if (!shouldSkip){
					if (field.getFieldName().equalsIgnoreCase("hotelClass")){
						locationFilterQueryString.append ("&"+"minHotelClass"+"="+value.toString() + 
								"&"+"maxHotelClass"+"="+value.toString());
					}else{
						locationFilterQueryString.append ("&"+field.getFieldName()+"="+value.toString());
					}
				}
			}
		}
		return locationFilterQueryString.toString();
	}
	
	private static EasyTracker mTracker;
	
	/**
	 * Google Analytics custom-variable scope 3 is page level. The CV_LEVEL constants are the slot
	 * indexes 1 to 5.
	 */
	private static final int PAGE_LEVEL_SCOPE = 3;
	private static final int CV_LEVEL_5 = 5;
	private static final int CV_LEVEL_4 = 4;
	private static final int CV_LEVEL_3 = 3;
	private static final int CV_LEVEL_2 = 2;
	private static final int CV_LEVEL_1 = 1;
	/**
	 * In-memory copy of the persisted cohort string. Null means it has not been loaded yet.
	 */
	private static String mAnalyticsCohortDate = null;
	private static final int SPLIT_SIZE = 45;
	
	private static final String GOOGLE_ANALYTICS_ID = "UA-XXXXXXXX-2";
	private static final String DEBUG_GOOGLE_ANALYTICS_ID = "UA-XXXXXXXX-9";
}
