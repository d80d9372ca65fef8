/*
 * Shows the detail screen for one point of interest, whose id arrives in the launching intent, and
 * links from it to map, compass, review, photo, check-in, booking and location-report screens.
 * onCreate calls init, which loads the model and its synchronous extras and builds the static
 * sections through initView. It then starts four AsyncTasks whose onPostExecute callbacks fill the
 * histogram, photo, review and transit sections on the UI thread. The POI object mPoi is state
 * shared by all of these, and the fetch calls, the bookmark toggle and onActivityResult all change
 * it. Each location fix refreshes a DistanceHelper whose metre value goes with most analytics
 * events, and scroll messages sent to a Handler on the scroll view show or hide the check-in
 * popup.
 */
package com.fendario.android.lib.cityguide.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.adapters.BasicListItemAdapter;
import com.fendario.android.lib.cityguide.constants.PreferenceConst;
import com.fendario.android.lib.cityguide.helpers.AnalyticsHelper;
import com.fendario.android.lib.cityguide.helpers.BookPOIHelper;
import com.fendario.android.lib.cityguide.helpers.CGDateHelper;
import com.fendario.android.lib.cityguide.helpers.CGDistanceHelper;
import com.fendario.android.lib.cityguide.helpers.ContentSyncHelper;
import com.fendario.android.lib.cityguide.helpers.DrawableHelper;
import com.fendario.android.lib.cityguide.helpers.HistogramHelper;
import com.fendario.android.lib.cityguide.helpers.ImageManagerHelper;
import com.fendario.android.lib.cityguide.helpers.ReportIncorrectLocationHelper;
import com.fendario.android.lib.cityguide.helpers.SearchContextHelper;
import com.fendario.android.lib.cityguide.helpers.SegmentControllerHelper;
import com.fendario.android.lib.cityguide.helpers.SensorHelper;
import com.fendario.android.lib.cityguide.helpers.UserLoginHelper;
import com.fendario.android.lib.cityguide.io.SearchFilterIO;
import com.fendario.android.lib.cityguide.models.ISortableModelObject;
import com.fendario.android.lib.cityguide.models.MAmenity;
import com.fendario.android.lib.cityguide.models.MAttractionType;
import com.fendario.android.lib.cityguide.models.MBookmark;
import com.fendario.android.lib.cityguide.models.MCheckIn;
import com.fendario.android.lib.cityguide.models.MCuisine;
import com.fendario.android.lib.cityguide.models.MMedia;
import com.fendario.android.lib.cityguide.models.MPointOfInterest;
import com.fendario.android.lib.cityguide.models.MRecent;
import com.fendario.android.lib.cityguide.models.MReview;
import com.fendario.android.lib.cityguide.models.MTransitStop;
import com.fendario.android.lib.cityguide.models.MWikipediaArticle;
import com.fendario.android.lib.cityguide.views.HeaderActionBarView;
import com.fendario.android.lib.cityguide.views.TAScrollView;
import com.fendario.android.lib.cityguide.views.TransitItemView;
import com.fendario.android.lib.common.helpers.DistanceHelper;
import com.fendario.android.lib.common.helpers.LocationListenerHelper;
import com.fendario.android.lib.common.helpers.PreferenceHelper;
import com.fendario.android.lib.common.helpers.RatingHelper;
import com.fendario.android.lib.common.helpers.ScreenSizeHelper;
import com.fendario.android.lib.common.io.BasicListItemIO;
import com.fendario.android.lib.common.services.thrift.gen.ReviewStatusType;
import com.fendario.android.lib.common.services.thrift.gen.SearchEntityType;
import com.fendario.android.lib.common.utils.DateUtil;
import com.fendario.android.lib.common.utils.DrawUtils;
import com.fendario.android.lib.common.utils.NetworkInfoUtils;
import com.fendario.android.lib.common.utils.TAAnimationUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Listens for location only between onResume and onPause; each fix arrives through onNewLocation
 * and updates the distance text.
 */
public class POIDetailActivity extends CGActivity implements LocationListenerHelper.IMyLocationListener
{

	/**
	 * Intent extra read by init as an int; a launch without it yields 0, which is handed to
	 * MPointOfInterest.getById unchanged.
	 */
	public static final String INTENT_POI_ID = "poi_id";
	/**
	 * Key under which finish writes the final bookmark state into the result intent, for the
	 * caller to read.
	 */
	public static final String INTENT_RESULT_BOOKMARK_FLAG = "bookmark_flag";

	/**
	 * Caps both the number of stops FetchTransitStops asks for and how many of the sorted stops
	 * showNearbyMetroStationsIfAvailable examines.
	 */
	private static final int MAX_TRANSIT_STOPS = 3;
	/**
	 * Half a mile in metres; a transit stop farther than this from the POI is skipped even when it
	 * is among the closest three.
	 */
	private static final float MAX_RADIUS_METERS = 804.672f;
	/**
	 * Keys are upper-case amenity names. setAmenityIcon trims and upper-cases a name before
	 * lookup, getAmenitiesListItem only upper-cases it, and a name with no entry gets no icon.
	 */
	public static final HashMap<String, Integer> AMENITY_TYPE_ICON_MAP;
	
	static {
		// Entries must stay upper case, since every lookup upper-cases the amenity name before
		// matching.
		AMENITY_TYPE_ICON_MAP = new HashMap<String, Integer>();
		AMENITY_TYPE_ICON_MAP.put("FREE BREAKFAST", R.drawable.icon_hotel_amenity_free_breakfast);
		AMENITY_TYPE_ICON_MAP.put("BAR/LOUNGE", R.drawable.icon_hotel_amenity_bar_lounge);
		AMENITY_TYPE_ICON_MAP.put("SUITES", R.drawable.icon_hotel_amenity_suites);
		AMENITY_TYPE_ICON_MAP.put("SHUTTLE BUS SERVICE", R.drawable.icon_hotel_amenity_shuttle);
		AMENITY_TYPE_ICON_MAP.put("PETS ALLOWED", R.drawable.icon_hotel_amenity_pets_allowed);
		AMENITY_TYPE_ICON_MAP.put("WHEELCHAIR ACCESS", R.drawable.icon_hotel_amenity_wheelchair_accessibility);
		AMENITY_TYPE_ICON_MAP.put("BUSINESS CENTER", R.drawable.icon_hotel_amenity_business_services);
		AMENITY_TYPE_ICON_MAP.put("FITNESS CENTER", R.drawable.icon_hotel_amenity_fitness_center);
		AMENITY_TYPE_ICON_MAP.put("FREE HIGH-SPEED INTERNET", R.drawable.icon_hotel_amenity_free_highspeed_internet);
		AMENITY_TYPE_ICON_MAP.put("FREE PARKING", R.drawable.icon_hotel_amenity_free_parking);
		AMENITY_TYPE_ICON_MAP.put("KITCHENETTE", R.drawable.icon_hotel_amenity_kitchenette);
		AMENITY_TYPE_ICON_MAP.put("SWIMMING POOL", R.drawable.icon_hotel_amenity_swimming_pool);
		AMENITY_TYPE_ICON_MAP.put("ROOM SERVICE", R.drawable.icon_hotel_amenity_room_service);
		AMENITY_TYPE_ICON_MAP.put("RESTAURANT", R.drawable.icon_hotel_amenity_restaurant);
		AMENITY_TYPE_ICON_MAP.put("KIDS ACTIVITIES", R.drawable.icon_hotel_amenity_kids_activities);
		AMENITY_TYPE_ICON_MAP.put("BEACH", R.drawable.icon_hotel_amenity_beach);
	}

	/**
	 * Inline review limit; the review task fetches one more than this so showReviews can tell from
	 * the list size whether to reveal the more-reviews link.
	 */
	private static final int MAX_REVIEWS_SHOWED = 5;
	/**
	 * The check-in popup is offered only when the measured distance is above -1 and below this
	 * value, in metres.
	 */
	private static final float MAX_DISTANCE_FOR_CHECKIN_METERS = 152.f;

	/**
	 * Loaded in init and changed in place by the fetch calls, the AsyncTasks, the bookmark toggle
	 * and onActivityResult; every section reads it.
	 */
	protected MPointOfInterest mPoi;

	private TextView mOverviewTextView;
	
	protected TextView mProximity;
	/**
	 * First picture of the POI, chosen in showPhoto; openPhotoGrid passes its media id as the
	 * selected item, so the grid can only open after it is set.
	 */
	private MMedia mThumbnail;

	/**
	 * getLocally returns a cached bitmap or null, and getRemotely downloads and reports through a
	 * callback; used for the header photo and the recent check-in picture.
	 */
	protected ImageManagerHelper mImageLoaderHelper;
	private LinearLayout mHistogramLayout;
	private LinearLayout mMoreReviewLayout;
	private LinearLayout mReviewLayout;
	private ImageView mSaveImageView;
	private TextView mSaveText;
	private LinearLayout mSavedButton;
	private LinearLayout mRankingReviewLayout;
	private Button mWriteReviewButton;
	protected LinearLayout mCheckInButton;
	protected TextView mCheckinText;
	private ImageView disclosure;
	protected ImageView mCheckInImageView;
	protected RelativeLayout mCheckInStatusLayout;
    
    protected TextView  mCheckInStatusText;
    protected ImageView mRecentCheckInImageView;
    protected TextView  mCheckInStatusSubText;
    /**
     * The status text's original layout params and left padding are captured once in initView so
     * the multi-row case in showCheckInStatusIfNeeded can restore them after the single-row case
     * replaced them.
     */
    private ViewGroup.LayoutParams mCheckInStatusTextLayoutParams;
    private int mCheckInStatusTextPaddingLeft;
    private TAScrollView mScrollView;

    /**
     * Stays null until showCheckInPopupIfNeeded decides to offer the popup; hideCheckInPopup and
     * both runnables test for null, so they do nothing where no popup was offered.
     */
    protected LinearLayout mCheckInPopupLayout;
    private LinearLayout overviewLayout;
    private Button mBookNowButton;
    /**
     * Both flags are set by initOverview; launchOverviewActivity reads them to pick which
     * read-more events to send.
     */
    private boolean taDescriptionAvailable;
	private boolean wikipediaArticleAvailable;
    private AlertDialog mDialogGetYourGuide;
	
	/**
	 * Holds the distance last computed by showProximity; click handlers read its metre value, cast
	 * to int, as the analytics value.
	 */
	protected DistanceHelper 	mDistanceHelper;
	
	/**
	 * Created by setPOIType only for hotels whose amenity list is non-null; showAmenitiesPopup
	 * hands it to the dialog.
	 */
	private BasicListItemAdapter mHotelAmenitiesAdapter = null;
	
	/**
	 * Request codes told apart in onActivityResult; each must differ from the others and from
	 * codes the base activity might use.
	 */
	public static final int 	WRITE_REVIEWS_REQUEST_CODE = 9995;
	private static final int	REVIEWS_LIST_REQUEST_CODE = 9996;
	private static final int 	WRONG_LOCATION_PROMPT_REQUEST_CODE = 9997;	
	private static final int 	REPORT_WRONG_LOCATION_REQUEST_CODE = 9998;
	public static final int 	RESULT_SIGNIN_POPUP_REQUEST_CODE = 10002;
	public static final int		RESULT_LOGIN_REQUEST_CODE = 10003; 
	
	/**
	 * Tapping this row starts the report-location flow, which continues in onActivityResult.
	 */
	private ViewGroup 			mWrongLocationLayout;
	
	/**
	 * Interface method that needs to be implemented by the class in order to receive location change results
	 */
	@Override
	public void onNewLocation(Location location)
	{
		// Each fix recomputes the distance, which refreshes both the proximity text and the value
		// later attached to analytics events.
		showProximity(location);
	}
	
	/**
	 * Loads the POI passed in the intent and draws the screen
	 */
	protected void init()
	{
		// The layout must be set before initView and the AsyncTasks look up views by id.
		setContentView(R.layout.poi_detail);
		
		mImageLoaderHelper = new ImageManagerHelper();
		mDistanceHelper = new DistanceHelper();
		
		// Read the poi id passed from the parent
		int poiId = getIntent().getIntExtra(INTENT_POI_ID, 0);
		
		// Fetch the POI object
		mPoi = MPointOfInterest.getById(poiId);
		// An unknown id closes the screen at once; finish wraps its use of mPoi in a try block, so
		// this path still completes.
		if (mPoi == null)
		{
			finish();
			
		} else {
			// Populate the user bookmark - if any
			mPoi.fetchBookmark();

			// Grab the address details if any
			mPoi.fetchLocationDetail();
			
			// Grab the bookable experience if any
			mPoi.fetchBookableExperience();
			
			// Grab the wikipedia article if any
			mPoi.fetchWikipediaArticles();
			
			//get the recent checkIn for this POI
			mPoi.fetchRecentCheckIn();

			// Draw the layout
			initView();
			
			//	load the dynamic sections
			new FetchRatingHistogramAndShowAsync().execute();
			// These fetches run after initView has drawn the static screen. Each task loads in the
			// background and redraws only its own section in onPostExecute, and showPhoto runs a
			// second time here once the pictures are loaded.
			new FetchPicturesAndShowAsync().execute();
			new FetchReviewsAndShowAsync().execute();
			new FetchTransitStops().execute();
			
			// Recent data logging
			MRecent.logRecentDataAsync(1, mPoi.pointOfInterestServerId, 6);
		}
	}
	
	/**
	 * Called when the Activity is first created
	 * 
	 * @param savedInstanceState
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		init();
	}
	
	@Override
	public void onDestroy()
	{
		if ( mDialogGetYourGuide != null ){
			mDialogGetYourGuide.dismiss();
		}
		super.onDestroy();
	}
		
	@Override
	protected void onStart()
	{
		super.onStart();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		//get the recent checkIn again
		mPoi.fetchRecentCheckIn();
		
		// Re-read on every resume so a check-in made after openCheckIn appears on return; with no
		// recent check-in the status row keeps whatever state it had.
		if (mPoi.mRecentCheckIn != null) {
			showCheckInStatusIfNeeded();
		}
		
		// Start location listening
		mAppContext.mLocationListener.startListeningLocation(this);
	}
	
	@Override
	public void onPause()
	{
		// Location updates are stopped here, paired with the start in onResume, so no fixes arrive
		// while the screen is in the background.
		super.onPause();
		
        // Stop the location listener
		mAppContext.mLocationListener.stopListeningLocation();
	}
	
	@Override
	protected String getAnalyticsString() {
		// Depends on mPoi, so it gives a usable label only after init has loaded the POI.
		return AnalyticsHelper.getEntityString(mPoi);
	}
	
	/**
     * Draw all views in the layout
	 */
    private void initView()
    {    	
    	// Runs once from init after the synchronous fetches, since the bookmark, location detail,
    	// bookable experiences, Wikipedia articles and recent check-in are all read below.
    	HeaderActionBarView header = (HeaderActionBarView)findViewById(R.id.header);
    	header.showHomeButton(this);

    	// Set the header text
    	header.setTitle(mPoi.name);
    	
    				
    	// Name
    	final TextView name = (TextView)findViewById(R.id.name);
    	// Overview (Description)
    	mOverviewTextView = (TextView)findViewById(R.id.description);
    	// Review
    	final TextView numReviews = (TextView)findViewById(R.id.numReviews);
    	// Ranking
		final TextView ranking = (TextView)findViewById(R.id.ranking);
		// Review Ranking TExt   		
		final TextView rankingTotal = (TextView)findViewById(R.id.rankingTotal);
		
		final ImageView rating =(ImageView) findViewById(R.id.ratingImageView);
		// Proximity
    	mProximity = (TextView)findViewById(R.id.proximity);
    	final ViewGroup pointMeThereLayout = (ViewGroup)findViewById(R.id.pointMeThereLayout);
    	
    	mBookNowButton = (Button)findViewById(R.id.bookableButton);

    	// Type Icon
    	final ImageView poiTypeIcon = (ImageView)findViewById(R.id.poiTypeIcon);
    	// Type Detail
    	final TextView price = (TextView)findViewById(R.id.price);
    	// Reviews histogram list
    	mHistogramLayout = (LinearLayout)findViewById(R.id.histogramList);
    	// More Review button
    	mMoreReviewLayout = (LinearLayout)findViewById(R.id.moreReviewLayout);
    	// Review list holder
    	mReviewLayout = (LinearLayout)findViewById(R.id.reviews);
    	// Bookmark
    	mSaveImageView = (ImageView)findViewById(R.id.saveIcon);
    	mSaveText = (TextView)findViewById(R.id.saveText);
    	mSavedButton = (LinearLayout)findViewById(R.id.saveLayout);
    	// POI Type Text details - type of cuisine/type of attraction/type of amenities in hotels
    	final TextView poiTypeTextDetail = (TextView)findViewById(R.id.poiTypeTextDetail);
    	// Rating and ranking layout
    	mRankingReviewLayout = (LinearLayout)findViewById(R.id.ratingRankingLayout);
    	
    	mWriteReviewButton = (Button)findViewById(R.id.writeReviewButton);

    	final LinearLayout mapButton = (LinearLayout)findViewById(R.id.mapLayout);
    	final LinearLayout infoButton = (LinearLayout)findViewById(R.id.info);
    	mCheckInButton = (LinearLayout) findViewById(R.id.checkinLayout);
    	mCheckinText = (TextView)findViewById(R.id.checkinText);
    	
    	disclosure = (ImageView)findViewById(R.id.disclosureIcon);
    	
    	overviewLayout = (LinearLayout)findViewById(R.id.overviewLayout);
    	mCheckInImageView = (ImageView)findViewById(R.id.checkinIcon);
    	mScrollView = (TAScrollView) findViewById(R.id.scrollView);    	
    	
    	mCheckInStatusLayout = (RelativeLayout)findViewById(R.id.checkInStatusLayout);
        mCheckInStatusText = (TextView)findViewById(R.id.checkInStatusText);
        // The original params and padding are stored before any change so
        // showCheckInStatusIfNeeded can put them back.
        mCheckInStatusTextLayoutParams = mCheckInStatusText.getLayoutParams();
        mCheckInStatusTextPaddingLeft = mCheckInStatusText.getPaddingLeft();
        mRecentCheckInImageView = (ImageView)findViewById(R.id.recentCheckInImage);          
        mCheckInStatusSubText = (TextView)findViewById(R.id.checkInStatusSubText);
    	
    	LinearLayout ratingLayout=(LinearLayout)findViewById(R.id.ratingLayout);
    	final TextView noReviewMsgText = (TextView)findViewById(R.id.noReviewMsg);    	
    	
    	// Opens the map zoomed on the user without transit stops, then logs and tracks; any
    	// exception in the handler is printed and swallowed so the tap cannot crash the screen.
    	mapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					launchPOIDetailMap(false, true);
					MRecent.logRecentDataAsync(1, mPoi.pointOfInterestServerId, 2);
					// The distance is truncated to whole metres for the event value; for example
					// 123.9 m is sent as 123.
					int meterDistanceVal=(int) mDistanceHelper.get(DistanceHelper.Unit.METER);
					AnalyticsHelper.trackEvent(POIDetailActivity.this, "Map",AnalyticsHelper.getEventLabel(mPoi), AnalyticsHelper.getEntityString(mPoi), meterDistanceVal);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});
    	
    	
    	// Fills or hides the overview block; it needs overviewLayout, disclosure and
    	// mOverviewTextView, all looked up above.
    	initOverview();
       	
    	name.setText(mPoi.name);
    	
    	
    	// Shared by the info row and the name, both of which open the address card for the server
    	// id.
    	View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent locationDetail = new Intent(POIDetailActivity.this, POIAddressCardActivity.class);
				locationDetail.putExtra(POIAddressCardActivity.INTENT_POI_ID, mPoi.pointOfInterestServerId);
				startActivity(locationDetail);
				try{
					int meterDistanceVal=(int) mDistanceHelper.get(DistanceHelper.Unit.METER);
					AnalyticsHelper.trackEvent(POIDetailActivity.this, "Show Info",AnalyticsHelper.getEventLabel(mPoi), AnalyticsHelper.getEntityString(mPoi), meterDistanceVal);
					
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		};
    	
		// The info row is hidden only for a POI whose type equals 131072 and which has no location
		// detail; every other POI keeps it. The name stays clickable either way.
		if (mPoi.mLocationDetail != null || mPoi.pointOfInterestType != 131072)
        {
			infoButton.setOnClickListener(clickListener);	
        }else{
        	infoButton.setVisibility(View.GONE);
        }
    	
		name.setOnClickListener(clickListener);
		
		noReviewMsgText.setVisibility(View.GONE);
    	
		// Zero hides the rating block and shows the be-the-first message instead; 1 uses the
		// singular word, and any other count the plural, e.g. 12 gives "12 reviews".
		if (mPoi.numReviews == 0)
		{
			ratingLayout.setVisibility(View.GONE);
			noReviewMsgText.setText(getString(R.string.be_the_first_to_review, mPoi.name));
			noReviewMsgText.setVisibility(View.VISIBLE);
		} else if (mPoi.numReviews == 1) {
			numReviews.setText(mPoi.numReviews.toString() + " " + getString(R.string.review));
		} else {
			numReviews.setText(mPoi.numReviews.toString() + " " + getString(R.string.reviews));
		}
		
    	//set ranking values for award
    	if(mPoi.ranking != null && mPoi.ranking > 0) {
    		// Rank text is "#" plus the number, e.g. ranking 3 gives "#3"; a null or non-positive
    		// ranking hides the whole ranking layout instead.
    		ranking.setText("#"+mPoi.ranking.toString());
			// The type tests run in order and the first match wins. Restaurant, hotel and tour
			// attraction need all their bits set, while things-to-do matches on any shared bit. A
			// restaurant ranked 3 of 250 reads " of 250 restaurants" before the city suffix.
			String poiTypeName = new String();
			//depends on POI type, generate text
			if((mPoi.pointOfInterestType & SearchEntityType.RESTAURANT.getValue()) == SearchEntityType.RESTAURANT.getValue()) {
				poiTypeName = " "+getString(R.string.of)+" "+mAppContext.mCityStats.numRestaurants+" "+getString(R.string.restaurants).toLowerCase();
			} else if((mPoi.pointOfInterestType & SearchEntityType.HOTEL.getValue()) == SearchEntityType.HOTEL.getValue()) {
				poiTypeName = " "+getString(R.string.of)+" "+mAppContext.mCityStats.numHotels+" "+getString(R.string.hotels).toLowerCase();
			} else if((mPoi.pointOfInterestType & SearchEntityType.TOUR_ATTRACTION.getValue()) == SearchEntityType.TOUR_ATTRACTION.getValue()) {
				poiTypeName = " "+getString(R.string.of);
				// Inside tour attractions the bookable bit switches the count to bookable guided
				// tours instead of all attractions.
				if((mPoi.pointOfInterestType & SearchEntityType.BOOKABLE_ATTRACTION.getValue()) == SearchEntityType.BOOKABLE_ATTRACTION.getValue()) {
					poiTypeName += " "+mAppContext.mCityStats.numBookableGuidedTours+" "+getString(R.string.bookable).toLowerCase()+" "+getString(R.string.tours).toLowerCase();
				} else {
					poiTypeName += " "+mAppContext.mCityStats.numAttractions+" "+getString(R.string.things_to_do).toLowerCase()+ "";
				}
			} else if((mPoi.pointOfInterestType & SearchEntityType.THINGS_TO_DO.getValue()) != 0) {
				poiTypeName = " "+getString(R.string.of)+" "+mAppContext.mCityStats.numAttractions+" ";
				if((mPoi.pointOfInterestType & SearchEntityType.BOOKABLE_ATTRACTION.getValue()) == SearchEntityType.BOOKABLE_ATTRACTION.getValue()) {
					poiTypeName += getString(R.string.bookable).toLowerCase()+" "+getString(R.string.things_to_do).toLowerCase();
				} else {
					poiTypeName += getString(R.string.things_to_do).toLowerCase();
				}
			}
			
			// With no type matched, poiTypeName stays empty and the text is just " in " plus the
			// configured city name.
			rankingTotal.setText(poiTypeName+" "+getString(R.string.in)+" "+mAppContext.mConfig.getProperty("CITY_NAME"));
			rankingTotal.setVisibility(View.VISIBLE);
			
    	} else {
    		ViewGroup rankingLayout=(ViewGroup)findViewById(R.id.rankingLayout);
    		rankingLayout.setVisibility(View.GONE);
    	}
    	
    	

    	// A null rating shows the image for 0.0 rather than leaving the view empty.
    	if(mPoi.rating != null){
    		rating.setImageResource(RatingHelper.getResourceIdForRating(mPoi.rating,false));
    	}else{
    		rating.setImageResource(RatingHelper.getResourceIdForRating(0.0,false));
    	}
    	    	
    	// setPOIType fills subType with a comma-separated list of cuisines, amenities or
    	// attraction types, which the type-specific blocks below show as the detail line.
    	StringBuffer type = new StringBuffer();
		StringBuffer subType = new StringBuffer();
		
    	setPOIType(type, subType);
    	
		
    	if (mPoi.mIsBookmarked)
    	mSaveText.setText(getString(R.string.saved));
        else
        mSaveText.setText(getString(R.string.save));
        
        showBookmarkButtonLeftIcon(mSaveImageView);
        
        mSavedButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saved
				MBookmark bookmark = new MBookmark();
				bookmark.bookmarkEntityType = 1;
				bookmark.bookmarkEntityTypeId = mPoi.pointOfInterestServerId;
				
				// A missing share preference is stored as false, so later reads get a value and
				// the unboxing below never meets null.
				Boolean isFBEnabled = (Boolean) PreferenceHelper.get("FACEBOOK_SAVE_SHARE_PREFERENCE");
				if(isFBEnabled==null){
					isFBEnabled=false;
					PreferenceHelper.set("FACEBOOK_SAVE_SHARE_PREFERENCE", isFBEnabled);
				}
				bookmark.mIsFBEnabled=(isFBEnabled).booleanValue();
				
				// The in-memory flag flips right after the save or delete call and drives the
				// icon, the label and the value that finish returns to the caller.
				if (!mPoi.mIsBookmarked) {
					bookmark.saveAndShareIfNotExist(2);
					mPoi.mIsBookmarked = true;
					showBookmarkButtonLeftIcon(mSaveImageView);
					mSaveText.setText(getString(R.string.saved));
					MRecent.logRecentDataAsync(1, mPoi.pointOfInterestServerId, 5);
				} else {
					bookmark.delete(3);
					mPoi.mIsBookmarked = false;
					showBookmarkButtonLeftIcon(mSaveImageView);
					mSaveText.setText(getString(R.string.save));
				}
				
				//upload all user modified content
				try {
					// The upload is tried only with a network; the analytics event below is sent
					// either way, and any failure in this block is printed and swallowed.
					if(NetworkInfoUtils.isNetworkConnectivityAvailable(getApplicationContext())){
						ContentSyncHelper contentSyncService = ContentSyncHelper.getInstance(getApplicationContext());
						contentSyncService.uploadUserContentOnly();
					}
					int meterDistanceVal=(int) mDistanceHelper.get(DistanceHelper.Unit.METER);
					// The event name follows the state after the toggle: Save when now bookmarked,
					// Unsave otherwise.
					if(mPoi.mIsBookmarked) {
						AnalyticsHelper.trackEvent(POIDetailActivity.this, "Save", AnalyticsHelper.getEventLabel(mPoi), AnalyticsHelper.getEntityString(mPoi), meterDistanceVal);
					}else {	
						AnalyticsHelper.trackEvent(POIDetailActivity.this, "Unsave", AnalyticsHelper.getEventLabel(mPoi), AnalyticsHelper.getEntityString(mPoi), meterDistanceVal);
					}
				}catch (Exception e) {
					 e.printStackTrace();
				}
			}
		});
    	
	   	// POI type detail
        poiTypeTextDetail.setVisibility(View.GONE);
		// Icon
	   	int poiTypeDrawableId = DrawableHelper.getDrawableIdForPOIType(mPoi);
	   	poiTypeIcon.setImageResource(poiTypeDrawableId);
        
        // Restaurants show a currency-symbol price range, hidden when SegmentControllerHelper
        // returns an empty string, plus the cuisine list when it has any non-blank text.
        if((mPoi.pointOfInterestType & SearchEntityType.RESTAURANT.getValue()) == SearchEntityType.RESTAURANT.getValue()) {    		
        	
        	// Price range
        	String priceRange = SegmentControllerHelper.getCurrencySymbols(mPoi.minPrice, mPoi.maxPrice, PreferenceConst.RESTAURANT_PRICE_RANGE);
        	
        	if (priceRange.length() >0){
        		price.setText(priceRange);
        	}else{
        		price.setVisibility(View.GONE);
        	}
        	
        	if(subType.toString().trim().length() > 0){
    			poiTypeTextDetail.setText(subType.toString());
    			poiTypeTextDetail.setVisibility(View.VISIBLE);
    		}
        	
        } else if ((mPoi.pointOfInterestType & SearchEntityType.HOTEL.getValue()) == SearchEntityType.HOTEL.getValue()) {
    		// Hotels use minPrice, falling back to maxPrice; the value is truncated, so minPrice
    		// null and maxPrice 149.99 gives "$149+". With both null the price view is hidden.
    		Double priceRange = mPoi.minPrice;
    		if (priceRange == null ) {
    			priceRange = mPoi.maxPrice;
    		}
    		if (priceRange != null) {
    			price.setText("$" + priceRange.intValue() + "+");
    		}else{
    			price.setVisibility(View.GONE);
    		}
    		
    		// The hotel class line appends coloured star entities from getHotelStars and is
    		// rendered through Html.fromHtml so the font tag and entities take effect.
    		if(mPoi.hotelClass != null && mPoi.hotelClass > 0) {
    			String hotelClass = getString(R.string.class_for_hotel);
    			poiTypeTextDetail.setText(Html.fromHtml(hotelClass + " <font color='#7BA46A'>" + getHotelStars() + "</font>"));
    			poiTypeTextDetail.setVisibility(View.VISIBLE);
    		}
    		

    	} else if ((mPoi.pointOfInterestType & SearchEntityType.THINGS_TO_DO.getValue()) != 0) {
    		// Things-to-do places show their attraction types when non-blank and never show a
    		// price.
    		if(subType.toString().trim().length() > 0){
    			poiTypeTextDetail.setText(subType.toString());
    			poiTypeTextDetail.setVisibility(View.VISIBLE);
    		}
    		price.setVisibility(View.GONE);
    	}
    	
        // "Point Me There" only when the orientation sensor is available
       	if( SensorHelper.isOrientationSensorAvailable(this))
       	{
       		// The compass entry is wired only when the device has an orientation sensor.
       		pointMeThereLayout.setOnClickListener(new View.OnClickListener()
           	{
    			@Override
    			public void onClick(View arg0)
    			{
    				Intent poiDetailCompass = new Intent(POIDetailActivity.this, POICompassActivity.class);
    				// As in launchPOIDetailMap, a POI whose type equals 131072 is sent by its
    				// local pointOfInterestId under custom_poi_id; any other is sent by server id
    				// under poi_id.
    				if (mPoi.pointOfInterestType == 131072)
                    {
    					poiDetailCompass.putExtra("custom_poi_id", mPoi.pointOfInterestId);
                    } else {
                    	poiDetailCompass.putExtra("poi_id", mPoi.pointOfInterestServerId);
                    }                				
    				startActivity(poiDetailCompass);
    				
    				// Recent data logging
    				try{
    					MRecent.logRecentDataAsync(1, mPoi.pointOfInterestServerId, 4);
        				
        				int meterDistanceVal = (int)(mDistanceHelper.get(DistanceHelper.Unit.METER));        				
        				
    					AnalyticsHelper.trackEvent(POIDetailActivity.this, "Point Me There", 
    							AnalyticsHelper.getEventLabel(mPoi), AnalyticsHelper.getEntityString(mPoi), meterDistanceVal);
    				}catch (Exception e) {	
    					e.printStackTrace();
    				}
    			}
       		});
       	}else{
       		ViewGroup pointMeThereMainLayout = (ViewGroup)findViewById(R.id.pointMeThereParentLayout);
       		// INVISIBLE rather than GONE, so the parent still takes up its space in the layout.
       		pointMeThereMainLayout.setVisibility(View.INVISIBLE);
       	}
		
		// Initial location is the last known one
		showProximity(mAppContext.mLocationListener.getLastKnownLocation());
		
		// Opens the full review list with no review preselected.
		mRankingReviewLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				launchReviewListActivity(null);
				try{
					int meterDistanceVal = (int)(mDistanceHelper.get(DistanceHelper.Unit.METER));
					AnalyticsHelper.trackEvent(POIDetailActivity.this, "Reviews Histogram", 
							AnalyticsHelper.getEventLabel(mPoi), AnalyticsHelper.getEntityString(mPoi), meterDistanceVal);
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		
		// Starts the editor for a result; onActivityResult then reloads the user's review and
		// redraws the review list.
		mWriteReviewButton.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				Intent intent = new Intent(POIDetailActivity.this, WriteReviewActivity.class);
				intent.putExtra("INTENT_POI_ID", mPoi.pointOfInterestServerId);
				// The review id is added only when the user's own review has DRAFT status;
				// otherwise the editor gets just the POI id.
				if (mPoi.mUserReview != null &&
					mPoi.mUserReview.status == ReviewStatusType.DRAFT.getValue())
				{
					intent.putExtra("INTENT_REVIEW_ID", mPoi.mUserReview.userReviewId);
				}
				
				startActivityForResult(intent, WRITE_REVIEWS_REQUEST_CODE);
				
				// This event uses a distance from CGDistanceHelper and a trackEvent overload
				// without the activity, unlike the other handlers that read mDistanceHelper.
				AnalyticsHelper.trackEvent("WriteReviewEvent", "ReviewButtonClick", 
		    			"POIDetailsPage", "", CGDistanceHelper.getDistanceBetweenCurrentLocationAndPOI(mPoi));
			}
		});
		
		mCheckInButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openCheckInIfValid();
			}
		});
		
		// Order matters only in part: showPhoto first shows the default frame, since pictures are
		// not fetched yet, and showCheckInPopupIfNeeded needs mScrollView, which is looked up
		// above.
		showPhoto();
		showBookNow();
		showIncorrectLocation();
		showCheckInPopupIfNeeded();
    }
    
    /**
     * A logged-in user goes straight to check-in. Offline, a sign-in-required notice is shown.
     * Online, the login popup starts for a result, and onActivityResult chains it to the login
     * screen and then back to openCheckIn.
     */
    protected void openCheckInIfValid() {
    	try{
    		boolean isLoggedIn = UserLoginHelper.isUserLoggedIn();
			if(isLoggedIn){
				openCheckIn();
			}else{	
				boolean isNetWorkAvailable = NetworkInfoUtils.isNetworkConnectivityAvailable(getApplicationContext());
				if(!isNetWorkAvailable){
					UserLoginHelper.showSignInRequiredForCheckIn(this);
				}else{
					UserLoginHelper.showUserLoginPopUp(this, RESULT_SIGNIN_POPUP_REQUEST_CODE);
				}
			}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * Picks the overview text from the POI's own description and the first Wikipedia article, sets
     * the source logos, and decides whether the block opens the full overview.
     */
    private void initOverview()
	{
		ImageView tripadvisorLogo = (ImageView)findViewById(R.id.tripadvisorLogo);
		ImageView wikipediaLogo = (ImageView)findViewById(R.id.wikipediaLogo);
		TextView comma = (TextView)findViewById(R.id.comma);
		
		// Logos and comma start hidden and the block starts clickable; the checks below turn on
		// only what applies.
		tripadvisorLogo.setVisibility(View.GONE);
		wikipediaLogo.setVisibility(View.GONE);
		comma.setVisibility(View.GONE);
		disclosure.setVisibility(View.VISIBLE);
		overviewLayout.setClickable(true);
		
		MWikipediaArticle wikiArticle = null;
		wikipediaArticleAvailable = false;
		taDescriptionAvailable = false;				
		
		// Only the first article is considered, and only when its overview has non-blank text.
		if ((mPoi.mWikipediaArticles != null) && (mPoi.mWikipediaArticles.size() > 0))
		{
			wikiArticle = mPoi.mWikipediaArticles.get(0);
			if (wikiArticle.overview!=null && wikiArticle.overview.trim().length()>0) {
				wikipediaArticleAvailable = true;
				try{
					AnalyticsHelper.trackEvent(this, "POI_WITH_WIKI_OVERVIEW", AnalyticsHelper.getEventLabel(mPoi), AnalyticsHelper.getEntityString(mPoi), 0);
				}catch(Exception e){ }
			}		
		}
		
		// The description is accepted when it is non-null, non-blank and not the literal text
		// "null" in any case.
		if ( (mPoi.description !=null) && (!mPoi.description.equalsIgnoreCase("")) && (!mPoi.description.equalsIgnoreCase("null")) && (mPoi.description.trim().length()>0) ) {
			taDescriptionAvailable = true;
			mOverviewTextView.setText(mPoi.description);			
			overviewLayout.setVisibility(View.VISIBLE);
			tripadvisorLogo.setVisibility(View.VISIBLE);
			try{
				AnalyticsHelper.trackEvent(this, "POI_WITH_TA_OVERVIEW", AnalyticsHelper.getEventLabel(mPoi), AnalyticsHelper.getEntityString(mPoi), 0);
				if (wikipediaArticleAvailable) {
					AnalyticsHelper.trackEvent(this, "POI_WITH_TA_AND_WIKI_OVERVIEW", AnalyticsHelper.getEventLabel(mPoi), AnalyticsHelper.getEntityString(mPoi), 0);
				}
			}catch(Exception e){ }
		}
		
	
		// With both sources the description stays as the text and both logos show with a comma
		// between them. With only the article its HTML overview is rendered. Either way the text
		// is cut to two ellipsized lines.
		if ((taDescriptionAvailable) || (wikipediaArticleAvailable)){
			if (wikipediaArticleAvailable) {	
				wikipediaLogo.setVisibility(View.VISIBLE);
				if (taDescriptionAvailable) {
					comma.setVisibility(View.VISIBLE);				
				} else{
					mOverviewTextView.setText(Html.fromHtml(wikiArticle.overview));	
					wikipediaLogo.setVisibility(View.VISIBLE);
					overviewLayout.setVisibility(View.VISIBLE);
				}
			} 
			if ((taDescriptionAvailable) && (!wikipediaArticleAvailable)) {
				// A description alone under 200 characters is shown whole, with no disclosure icon
				// and no tap action; e.g. 150 characters stays unclickable, while 250 is cut to
				// two lines and opens the full overview.
				if (mPoi.description.length()<200) {
					disclosure.setVisibility(View.GONE);	
					overviewLayout.setClickable(false);
				} else {
					mOverviewTextView.setMaxLines(2);
					mOverviewTextView.setEllipsize(TextUtils.TruncateAt.END);				
				}
			} else{
				mOverviewTextView.setMaxLines(2);
				mOverviewTextView.setEllipsize(TextUtils.TruncateAt.END);				
			}
			// The listener is attached only while the block is still clickable, so the
			// short-description case gets no tap action.
			if (overviewLayout.isClickable()) {
				overviewLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						launchOverviewActivity();				
					}
				});
			}
		}else{
			// With neither source the whole overview block is removed.
			overviewLayout.setVisibility(View.GONE);
		}
	}
    
    /**
     * Opens the full overview by server id; one read-more event is sent for each available source,
     * so both fire when both texts exist.
     */
    private void launchOverviewActivity(){
		try{
			Intent mIntent = new Intent(POIDetailActivity.this,OverviewActivity.class);
			mIntent.putExtra("poi_id",mPoi.pointOfInterestServerId);
			startActivity(mIntent);
			if (wikipediaArticleAvailable) {
				AnalyticsHelper.trackEvent(POIDetailActivity.this, "ReadMoreWikiOverview", AnalyticsHelper.getEventLabel(mPoi), AnalyticsHelper.getEntityString(mPoi), 0);	
			}
			if (taDescriptionAvailable) {
				AnalyticsHelper.trackEvent(POIDetailActivity.this, "ReadMoreTAOverview", AnalyticsHelper.getEventLabel(mPoi), AnalyticsHelper.getEntityString(mPoi), 0);	
			}
		}catch(Exception e){
			e.printStackTrace();
		}
    }
    
    /**
     * The booking row shows only when the POI has at least one bookable experience; a click always
     * books the first one.
     */
    private void showBookNow() {
    			
		RelativeLayout bookableButtonLayout = (RelativeLayout)findViewById(R.id.bookableButtonLayout);
		
		if ((mPoi.mBookableExperiences != null) && (mPoi.mBookableExperiences.size() > 0)) {

			try {
				final BookPOIHelper bookPOIHelper = new BookPOIHelper(this, mPoi,mBookNowButton);

				bookPOIHelper.setTextForBookButton();
				bookableButtonLayout.setVisibility(View.VISIBLE);
				mBookNowButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							int meterDistanceVal = (int) (mDistanceHelper.get(DistanceHelper.Unit.METER));
							bookPOIHelper.onBookButtonclicked(v, meterDistanceVal, mPoi.mBookableExperiences.get(0));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

			} catch (Exception e) {
				// Any exception while building the helper or the button text hides the row rather
				// than leaving a half-set button.
				bookableButtonLayout.setVisibility(View.GONE);
				e.printStackTrace();
			}
		} else {
			bookableButtonLayout.setVisibility(View.GONE);
		}
    }
    
    /**
     * Called from onResume only when mRecentCheckIn is non-null. A check-in dated today also hides
     * the check-in popup.
     */
    private void showCheckInStatusIfNeeded()
    {
    	try{
	    	if(!hasUserNotCheckedInToday()){
	    		hideCheckInPopup();
	    	}
	    	
	    	mCheckInStatusLayout.setVisibility(View.VISIBLE);
	    	
			// The check-in button icon switches to its checked-in image whenever a recent check-in
			// exists.
			mCheckInImageView.setImageResource(R.drawable.icon_button_poi_details_checked_in);
	    	
	    	String dateText = CGDateHelper.getFormatedUTCDateShort(getApplicationContext(), mPoi.mRecentCheckIn.date);
	    	
	    	// DateHelper's "Just Now" result, in any case, is replaced by a dedicated string
	    	// instead of "at Just Now".
	    	if(!dateText.equalsIgnoreCase("Just Now")) {
	    		mCheckInStatusText.setText(getString(R.string.you_check_in_here_at) +" "+ dateText);
	    	} else {
	    		mCheckInStatusText.setText(R.string.just_checked_in_here);
	    	}
	    	
	    	String status = "";
	    	long count;
	    	
	    	// For a type equal to 131072 the count adds check-ins under the local id and, when it
	    	// is nonzero, under the server id; e.g. 2 local plus 3 server gives 5. Others count by
	    	// server id with the POI entity type.
	    	if (mPoi.pointOfInterestType == 131072) {
	    		count = MCheckIn.countCheckinsById(mPoi.pointOfInterestId, 131072);
	    		if (mPoi.pointOfInterestServerId != 0) {
	    			count += MCheckIn.countCheckinsById(mPoi.pointOfInterestServerId, 131072);
	    		}
	    	} else {
	    		count = MCheckIn.countCheckinsById(mPoi.pointOfInterestServerId,SearchEntityType.POI.getValue());
	    	}
	    	// With a count of 0 or 1 the sub-text row is hidden. The main text is re-anchored,
	    	// vertically centred and right of the check-in image, so it does not sit above an
	    	// empty row. With more, both rows stand as the layout places them.
	    	if(count > 1) {
	    		status = getString(R.string.check_status_sub_msg,count);
	    		mCheckInStatusText.setPadding(mCheckInStatusTextPaddingLeft, 0, 0, 0);
	    		mCheckInStatusText.setLayoutParams(mCheckInStatusTextLayoutParams);
	    		mCheckInStatusSubText.setVisibility(View.VISIBLE);
	    	} else {
	    		//second row is not visible, we need to centre align text with image view
	    		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	    		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
	    		layoutParams.addRule(RelativeLayout.RIGHT_OF,R.id.recentCheckInImage);
	    		mCheckInStatusText.setPadding((int) DrawUtils.getDipFromPixels(10,getResources()), 0, 0,0);
	    		mCheckInStatusText.setLayoutParams(layoutParams);
	    		//hide second row
	    		mCheckInStatusSubText.setVisibility(View.GONE);
	    	}
	    	
	    	// Holds the formatted count only when more than one check-in exists; otherwise it is
	    	// empty and the sub-text row is hidden anyway.
	    	mCheckInStatusSubText.setText(status);
	    	
	    	
	    	// Opens the check-in list focused on the recent check-in; FLAG_ACTIVITY_CLEAR_TOP
	    	// brings back an existing instance of that screen in the task and clears the
	    	// activities above it.
	    	mCheckInStatusLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent checkInList = new Intent(POIDetailActivity.this, CheckInListActivity.class);
					checkInList.putExtra("INTENT_SELECTED_CHECK_IN_ID",mPoi.mRecentCheckIn.checkInId);
					checkInList.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(checkInList);
				}
			});
	    	
	    	// The picture is loaded on demand. A cached small picture is shown at once; otherwise
	    	// a download fills the view when a non-null bitmap arrives, and the view is hidden
	    	// when there is no picture.
	    	mPoi.mRecentCheckIn.fetchPicture();
	    	if (mPoi.mRecentCheckIn.mPicture != null && mRecentCheckInImageView != null) {
		    	mRecentCheckInImageView.setVisibility(View.VISIBLE);
		    	Bitmap mBmpPicture = mImageLoaderHelper.getLocally(mPoi.mRecentCheckIn.mPicture.smallPicture);
				mRecentCheckInImageView.setTag(mPoi.mRecentCheckIn.mPicture.smallPicture);
				if (mBmpPicture != null) {
					mRecentCheckInImageView.setImageBitmap(mBmpPicture);
				} else {
					                							
			        mImageLoaderHelper.getRemotely(mPoi.mRecentCheckIn.mPicture.smallPicture, mPoi.mRecentCheckIn.mPicture.smallPicture, true, false,
			        	new ImageManagerHelper.IImageDownloader() 
			        	{
			        		@Override
			        		public void onMediaLoaded(Bitmap bitmap,
			        								  String imageUrl,
			        								  Object obj) {
			        			if (bitmap != null) {
			        				mRecentCheckInImageView.setImageBitmap(bitmap);	
			        			}
			        		}
			        	});					                
				}
	    	} else {
	    		if (mRecentCheckInImageView != null){
	    			mRecentCheckInImageView.setVisibility(View.GONE);
	    		}
	    	}
	    	
    	} catch (Exception e) {
    		e.printStackTrace();
		}
    }
    
     
    /**
     * The two flags are passed straight to the map screen: the map button sends (false, true), and
     * the stations button sends (true, false).
     */
    protected void launchPOIDetailMap(boolean isMetroToBeDisplayedOnMap, boolean isZoomOnUserLocation)
	{
    	Intent intentDetail = new Intent(this, POIDetailMapActivity.class);
		if (mPoi.pointOfInterestType == 131072)
        {
			intentDetail.putExtra("custom_poi_id", mPoi.pointOfInterestId);
        } else {
        	intentDetail.putExtra("poi_id", mPoi.pointOfInterestServerId);
        }
		intentDetail.putExtra("enable_metro", isMetroToBeDisplayedOnMap);
		intentDetail.putExtra("zoom_on_user_location", isZoomOnUserLocation);
		startActivity(intentDetail);	
	}
    /**
     * The icon follows mPoi.mIsBookmarked, so the flag must be updated before this is called.
     */
    private void showBookmarkButtonLeftIcon(ImageView saveButton) {

		if(mPoi.mIsBookmarked)
			saveButton.setImageResource(R.drawable.icon_button_poi_details_saved);
		else
			saveButton.setImageResource(R.drawable.icon_button_poi_details_save);
		
    	// invalidate asks for a redraw so the new icon appears at once.
    	saveButton.invalidate();
	}
    
    /**
     * Show "Report incorrect location" view
     */
    private void showIncorrectLocation()
    {    	
       	// Only wires the click; the prompt and its follow-up steps live in
       	// showIncorrectLocationPopUp and onActivityResult.
       	mWrongLocationLayout = (ViewGroup)findViewById(R.id.wrongLocationLayout);
       	
       	mWrongLocationLayout.setOnClickListener(new View.OnClickListener()
       	{
			@Override
			public void onClick(View v)
			{
				showIncorrectLocationPopUp();
			}
       	});
    }
    
    /**
     * Started without waiting for a result; the new check-in is picked up when onResume re-reads
     * it.
     */
    protected void openCheckIn(){
    	Intent checkInIntent = new Intent(this,CheckInActivity.class);
    	checkInIntent.putExtra("INTENT_POI_ID", mPoi.pointOfInterestServerId);
    	startActivity(checkInIntent);
    	int meterDistanceVal=(int) mDistanceHelper.get(DistanceHelper.Unit.METER);
		AnalyticsHelper.trackEvent(this, "CheckInBtnClicked",AnalyticsHelper.getEventLabel(mPoi),AnalyticsHelper.getEntityString(mPoi), meterDistanceVal);
    }
    
    /**
     * Asks whether the location is wrong through a custom dialog screen started for a result;
     * onActivityResult acts on RESULT_OK and RESULT_CANCELED and ignores any other code.
     */
    private void showIncorrectLocationPopUp()
    {
			Intent intentDialog = new Intent(this, CustomDialogActivity.class);
			
			intentDialog.putExtra("DIALOG_TITLE", getString(R.string.map_location));
			intentDialog.putExtra("DIALOG_MESSAGE_1", getString(R.string.wrong_location_where_it_is));
			intentDialog.putExtra("INTENT_DIALOG_BUTTON_STACKABLE_IN_PORTRAIT_MODE", true);
			
			intentDialog.putExtra("INTENT_DIALOG_BUTTON_TITLE_POSITIVE", getString(R.string.yes));
			intentDialog.putExtra("INTENT_DIALOG_BUTTON_TITLE_NEGATIVE", getString(R.string.no));
			intentDialog.putExtra("INTENT_DIALOG_BUTTON_TITLE_NEUTRAL", getString(R.string.cancel));
			
			intentDialog.putExtra("INTENT_DIALOG_CANCELABLE", true);
			// The intent flag suppresses the default transition, and overridePendingTransition
			// right after the start applies a fade-in instead.
			intentDialog.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			
			startActivityForResult(intentDialog, WRONG_LOCATION_PROMPT_REQUEST_CODE);
			overridePendingTransition(R.anim.fade_in, 0);
			
			try{
				int meterDistanceVal = (int)(mDistanceHelper.get(DistanceHelper.Unit.METER)); 
				AnalyticsHelper.trackEvent(this, "ReportIncorrectLocationClicked",
						AnalyticsHelper.getEventLabel(mPoi),
						AnalyticsHelper.getEntityString(mPoi),
						meterDistanceVal );
			}catch(Exception e){
				e.printStackTrace();
			} 
						
    }    
    
    /**
     * Builds one review row. isUserReview selects between the user's own review, which can open
     * the editor when it is a draft, and another user's review, which opens the review list at
     * that review.
     */
    private ViewGroup getReviewListItem(
	        final int	reviewId,
	        String reviewTitle,
	        String reviewText,
	        final String	publishedDate,
	        final String 	username,
	        final Short 	ratingValue,
	        final Integer 	status,
	        final boolean	isUserReview)
    {
    	final ViewGroup reviewLayout = (ViewGroup)getLayoutInflater().inflate(R.layout.review_list_item_light, null);
    	final TextView title = (TextView)reviewLayout.findViewById(R.id.title);
    	final TextView subtitleView = (TextView)reviewLayout.findViewById(R.id.subtitle);
    	final ImageView rating = (ImageView)reviewLayout.findViewById(R.id.rating);
    	final TextView description = (TextView)reviewLayout.findViewById(R.id.description);
		final TextView writeReviewsMessage = (TextView)reviewLayout.findViewById(R.id.writeReviewsMessage);
    	
    	// The title is wrapped in typographic quotes as given.
    	title.setText("\u201c" + reviewTitle + "\u201d");
    	
    	if (reviewText != null && reviewText.length() > 0)
    	{
    		// Line breaks are removed rather than replaced, so "Great\nplace" shows as
    		// “Greatplace”; an empty or null text hides the description.
    		description.setText("\u201c" + reviewText.replace("\n", "") + "\u201d");
    		
    	} else {
    		description.setVisibility(View.GONE);
    	}
    	// On tablets the description is held to a single line.
    	if (ScreenSizeHelper.isTablet(this))
    	{
    		description.setSingleLine();
    		description.setMaxLines(1);
    	}
    	
    	// A null rating shows the small image for 0.0.
    	if (ratingValue != null)
    	{
			rating.setBackgroundResource(RatingHelper.getResourceIdForRating(ratingValue.shortValue(), true));
			
		} else {
			rating.setBackgroundResource(RatingHelper.getResourceIdForRating(0.0, true));
		}
    	
    	// User review
    	if (isUserReview)
    	{
    		// The user's own row halves its top padding, e.g. 20 px becomes 10, and shows the
    		// message line.
    		final ViewGroup itemContentLayout = (ViewGroup)reviewLayout.findViewById(R.id.itemContentLayout);
    		itemContentLayout.setPadding(
    			itemContentLayout.getPaddingLeft(),
    			itemContentLayout.getPaddingTop() / 2,
    			itemContentLayout.getPaddingRight(),
    			itemContentLayout.getPaddingBottom());
    		
    		writeReviewsMessage.setVisibility(View.VISIBLE);
    		
    		// status is an Integer unboxed for the compare, so a null status here would throw;
    		// other reviews pass -1 but never reach this branch.
    		if (status == ReviewStatusType.DRAFT.getValue())
    		{
        		reviewLayout.setBackgroundResource(R.drawable.review_drafts_clickable_layout);
				final ImageView iconDisclosure = (ImageView) reviewLayout.findViewById(R.id.iconDisclosure);
				iconDisclosure.setVisibility(View.GONE);
    			writeReviewsMessage.setText(R.string.draft_review_message);
    			
				writeReviewsMessage.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						launchWriteReviewIntent();
					}
				});
    			
    			reviewLayout.setOnClickListener(new View.OnClickListener()
    			{
    				@Override
    				public void onClick(View v)
    				{
    					launchWriteReviewIntent();
    				}
    			});
    		}
    		
    		// The user's row takes its subtitle straight from the stored review date, unformatted,
    		// and ignores the publishedDate and username arguments.
    		subtitleView.setText(mPoi.mUserReview.userReviewDate);
    		
    	} else {
    		
    		// Other users' rows open the review list scrolled to this review id.
    		reviewLayout.setOnClickListener(new View.OnClickListener()
    		{
    			@Override
    			public void onClick(View v)
    			{
    				Intent reviewListIntent = new Intent(POIDetailActivity.this, ReviewListActivity.class);
    				reviewListIntent.putExtra("poi_id", mPoi.pointOfInterestServerId);
    				reviewListIntent.putExtra("review_id", reviewId);
    				startActivityForResult(reviewListIntent, REVIEWS_LIST_REQUEST_CODE);
    				
    				try{
    					int meterDistanceVal = (int)(mDistanceHelper.get(DistanceHelper.Unit.METER));
    					
    					AnalyticsHelper.trackEvent(POIDetailActivity.this, "Reviews List Item", 
    							AnalyticsHelper.getEventLabel(mPoi), AnalyticsHelper.getEntityString(mPoi), meterDistanceVal);
    				}catch (Exception e) {	
    					e.printStackTrace();
    				}
    			}
    		});
    		
			// The date is converted from "yyyy-MM-dd HH:mm:ss" to "MMM dd, yyyy" form.
			String subtitle = DateUtil.formatDate(publishedDate, "yyyy-MM-dd HH:mm:ss", "MMM dd, yyyy");
    		
			// With a username the subtitle becomes "date, name", or just the name when the
			// formatted date is null or empty; a null username leaves the date alone.
			if (username != null)
    		{
    			if (subtitle != null &&
    				subtitle.length() != 0)
    			{
    				subtitle += ", " + username;
    				
    			} else {
    				subtitle = username;
    			}
    			
    		}
    		
    		subtitleView.setText(subtitle);
    	}
    	
    	return (reviewLayout);
    }
    
    
    /**
     * Opens the editor on the user's saved review, so it needs mPoi.mUserReview to be non-null; it
     * is wired only to draft rows.
     */
    private void launchWriteReviewIntent()
	{
		Intent intent = new Intent(POIDetailActivity.this, WriteReviewActivity.class);
		intent.putExtra("INTENT_POI_ID", mPoi.pointOfInterestServerId);
		intent.putExtra("INTENT_REVIEW_ID", mPoi.mUserReview.userReviewId);
		startActivityForResult(intent, WRITE_REVIEWS_REQUEST_CODE);
	}
    
    
    
    /**
     * Puts the user's own review at the top of the list and hides the write-review prompt when one
     * exists; otherwise the prompt is shown.
     */
    private void addUserReviewIfExists()
    {    	    
		final LinearLayout writeReviewLayout = (LinearLayout)findViewById(R.id.writeReviewLayout);
		
    	if (mPoi.mUserReview != null)
    	{
	    	// Index 0 places this row above the other reviews that showReviews has already added.
	    	mReviewLayout.addView(getReviewListItem(
	    		mPoi.mUserReview.userReviewId,
	    		mPoi.mUserReview.title, 
		        mPoi.mUserReview.text, 
		        mPoi.mUserReview.userReviewDate,
		        mPoi.mUserReview.userId,
		        mPoi.mUserReview.rating,
		        mPoi.mUserReview.status,
		        true), 0);
	    	
	    	//hide the write review layout
	    	writeReviewLayout.setVisibility(View.GONE);
    	}
    	else
    	{
    		writeReviewLayout.setVisibility(View.VISIBLE);
    	}
    }
    
    
    /**
     * Redraws the review section from mPoi.mReviews. It is called after the review fetch and again
     * after the review screens return, so it starts by clearing the layout to avoid duplicate
     * rows.
     */
    private void showReviews()
	{
    	mReviewLayout.removeAllViews();
	
    	int count = 0;
		
    	for (MReview review : mPoi.mReviews)
		{
	    	// At most five rows are added; with six fetched, five show and the size check below
	    	// reveals the more link.
	    	if (count == MAX_REVIEWS_SHOWED)
	    	{
	    		break;
	    	}
	    	
	    	String username = "";
	    	
	    	if (review.mUser != null &&
	    		review.mUser.username != null)
	    	{
	    		username = review.mUser.username;
	    	}
	    	// Other users' rows pass -1 as status and false for isUserReview, so the draft branch
	    	// never applies to them.
	    	mReviewLayout.addView(
	    			getReviewListItem(
	        				review.reviewId, 
	        				review.title, 
	    			        review.text, 
	    			        review.publishedDate, 
	    			        username, 
	    			        review.rating,
	    					-1,
	    			        false));
	    	
	    	++count;
	    }
		
		// Added after the loop because it inserts at index 0, above the rows just drawn.
		addUserReviewIfExists();
		
		// No reviews at all hides both the histogram and the rating block; more than five reveals
		// the more-reviews link, which otherwise keeps its state from the layout.
		if (mPoi.mReviews.size() == 0)
		{
			mHistogramLayout.setVisibility(View.GONE);
			mRankingReviewLayout.setVisibility(View.GONE);
		} else if (mPoi.mReviews.size() > MAX_REVIEWS_SHOWED){
			mMoreReviewLayout.setVisibility(View.VISIBLE);			
		} 
		
		mMoreReviewLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				launchReviewListActivity(null);
				try{
					int meterDistanceVal = (int)(mDistanceHelper.get(DistanceHelper.Unit.METER));					
					AnalyticsHelper.trackEvent(POIDetailActivity.this, "More Reviews", 
							AnalyticsHelper.getEventLabel(mPoi), AnalyticsHelper.getEntityString(mPoi), meterDistanceVal);
				}catch (Exception e) {	
					e.printStackTrace();
				}
			}
		});
	}
    
    /**
     * A null reviewId omits the extra so the list opens at its start; the visit is also logged as
     * recent data.
     */
    private void launchReviewListActivity(Integer reviewId)
    {
		Intent reviewListIntent = new Intent(POIDetailActivity.this, ReviewListActivity.class);
		reviewListIntent.putExtra("poi_id", mPoi.pointOfInterestServerId);
		if (reviewId != null)
		{
			reviewListIntent.putExtra("review_id", reviewId); 
		}
		startActivityForResult(reviewListIntent, REVIEWS_LIST_REQUEST_CODE);
		
		//Recent data logging
		MRecent.logRecentDataAsync(1, mPoi.pointOfInterestServerId, 1);
    }
    
    /**
     * Compute and show the distance between 2 locations
     * 
     * @param currentLocation Current user location
     */
    protected void showProximity(Location currentLocation)
    {
    	// A null location throws inside the try and is printed, so the distance text and
    	// mDistanceHelper keep their earlier values.
    	try {
	    	// Compute distance
	    	float distance = DistanceHelper.getDistanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(), mPoi.latitude, mPoi.longitude);
	    	mDistanceHelper.setDistance(distance);
	    	// Show
	    	mProximity.setText(mDistanceHelper.getFormattedDistance() + " " + getString(R.string.away));
    	} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Ensure the bookmark data is returned to the parent
     */
    @Override
    public void finish()
    {
        try
        {
        	// Ensure the update to bookmark data is returned to the parent
        	getIntent().putExtra(INTENT_RESULT_BOOKMARK_FLAG, mPoi.mIsBookmarked);
        	// The launching intent is reused as the result and always returned with RESULT_OK,
        	// carrying the bookmark flag.
        	setResult(RESULT_OK, getIntent());
        } catch (Exception ex) {
        	ex.printStackTrace();
        }
    	
    	super.finish();
    }
	
    /**
     * Display the POI thumbnail feature
     */
    protected void showPhoto()
    {
    	// Thumbnail view
    	final ImageView photoView = (ImageView)findViewById(R.id.photo);
    	
    	// Show reference image
    	showThumbnailFrame();
    	
    	// Picture gradient overlay
    	final ImageView photoOverlay = (ImageView)findViewById(R.id.photoOverlay);
    	// The overlay stays hidden until a real picture is shown, so it never covers the default
    	// frame.
    	photoOverlay.setVisibility(View.INVISIBLE);
    	
    	// Show thumbnail if any
    	if (mPoi.mPictures != null &&
    		mPoi.mPictures.size() != 0)
    	{
    		// Only the first picture is used. A cached copy shows at once; otherwise a download is
    		// attempted only with a network, and offline the default frame stays.
    		mThumbnail = mPoi.mPictures.get(0);
    		if ((mThumbnail != null) &&
	    		(mThumbnail.smallPicture != null))
	    	{
	    		Bitmap bitmapCached = mImageLoaderHelper.getLocally(mThumbnail.smallPicture);
	    		if (bitmapCached != null)
	    		{
	    			photoView.setImageBitmap(bitmapCached);
	    			photoOverlay.setVisibility(View.VISIBLE);
	    			
	    		} else if (NetworkInfoUtils.isNetworkConnectivityAvailable(getApplicationContext())){
	    			
	    			// The downloaded bitmap replaces the frame and reveals the overlay only when
	    			// it is non-null.
	    			mImageLoaderHelper.getRemotely(mThumbnail.smallPicture, null, true, false,
	                    new ImageManagerHelper.IImageDownloader() 
	                    {
	    					@Override
	    					public void onMediaLoaded(Bitmap bitmap,
	    											  String imageUrl,
	    											  Object obj) {
	    						if (bitmap != null) {
	    							photoView.setImageBitmap(bitmap);
	    							photoOverlay.setVisibility(View.VISIBLE);
	    						}
	    					}
	                    });
	    		}
	    		
	    		// Show photo grid
	        	photoView.setOnClickListener(new View.OnClickListener()
	        	{
					
					@Override
					public void onClick(View view) {

						
						try{
							int meterDistanceVal=(int) mDistanceHelper.get(DistanceHelper.Unit.METER);
							AnalyticsHelper.trackEvent(POIDetailActivity.this, "PhotoClick", AnalyticsHelper.getEventLabel(mPoi), AnalyticsHelper.getEntityString(mPoi), meterDistanceVal);
						}catch (Exception e) {	
							e.printStackTrace();
						}
						
						// The tap is tracked every time, but the grid opens only when a thumbnail
						// was chosen and the view has a drawable.
						if (mThumbnail != null &&
			    			photoView.getDrawable() != null)
			    		{
							openPhotoGrid();
			    		}
						
					}
	        	});
	    	}
    	}
    }
    
    /**
     * Opens the gallery at the chosen thumbnail; it needs mThumbnail to be set by showPhoto, and
     * it slides up from the bottom.
     */
    protected void openPhotoGrid()
    {
    	Intent photoGrid = new Intent(this, POIPhotoGalleryActivity.class);
    	photoGrid.putExtra("POI_ID", mPoi.pointOfInterestServerId);
    	photoGrid.putExtra("SELECTED_MEDIA_ID", mThumbnail.mediaId);
    			
		startActivity(photoGrid);
		overridePendingTransition(R.anim.bottom_up, R.anim.no_anim);
    }
    
    /**
     * Show the default photo thumbnail for the POI type
     */
    private void showThumbnailFrame()
    {
    	// The default frame depends on type, checked restaurant first, then hotel; every other
    	// type gets the things-to-do frame from DrawableHelper.
    	final ImageView photoFrame = (ImageView)findViewById(R.id.photo);
    	Resources res = getResources();
    	
    	// Default content - depends on the POI type
    	if ((mPoi.pointOfInterestType & SearchEntityType.RESTAURANT.getValue()) == SearchEntityType.RESTAURANT.getValue())
        {
    		// Restaurant
    		photoFrame.setImageDrawable(res.getDrawable(R.drawable.poi_detail_thumb_no_image_restaurants));
    		
    	} else if ((mPoi.pointOfInterestType & SearchEntityType.HOTEL.getValue()) == SearchEntityType.HOTEL.getValue()) {
    		// Hotel
    		photoFrame.setImageDrawable(res.getDrawable(R.drawable.poi_detail_thumb_no_image_hotels));
    		
        } else {
        	// Attraction
        	photoFrame.setImageDrawable(res.getDrawable(DrawableHelper.getPhotoFrameDrawableIdForThingsToDo(mPoi)));
        } 
    }    
    
    private String getHotelStars() {
		String s = new String();
		if (mPoi.hotelClass == null) {
			return s;
		}
		else {
			// Example: hotelClass 3 gives "&#9733;&#9733;&#9733;". A null class gives an empty
			// string.
			for (short i = 0; i < mPoi.hotelClass; i++) {
				s += "&#9733;";
			}
		}
		return s;
	}
    
    /**
     * The review screens trigger a reload of the user's review and a redraw. The location prompt
     * either reports at once or opens the map picker. Sign-in success chains to the login screen,
     * and a successful login opens check-in. The base class is called last for every code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	if (requestCode == WRITE_REVIEWS_REQUEST_CODE ||
    		requestCode == REVIEWS_LIST_REQUEST_CODE)
    	{
    		// The user's review is reloaded here on the UI thread before the list is rebuilt.
    		mPoi.fetchUserReview();
    		showReviews();
    		
    	} else if (requestCode == WRONG_LOCATION_PROMPT_REQUEST_CODE){
    		switch (resultCode)
    		{

			case RESULT_CANCELED:
				if (NetworkInfoUtils.isNetworkConnectivityAvailable(this))
				{
					// With a network the report is sent asynchronously; offline it is saved
					// instead. Both carry 0.0 for both coordinates and the current time in
					// milliseconds.
					ReportIncorrectLocationHelper.getInstance().sendAsync(mPoi.pointOfInterestServerId, 0.0, 0.0, System.currentTimeMillis());
					
				} else {
					ReportIncorrectLocationHelper.getInstance().save(mPoi.pointOfInterestServerId, 0.0, 0.0, System.currentTimeMillis());
				}


				showReportIncorrectLocationThanksPrompt();
				break;

			// The map picker opens for a result, and a RESULT_OK from it shows the same thanks
			// prompt.
			case RESULT_OK:
				Intent intent = new Intent(this, ReportIncorrectLocationMapActivity.class);
				intent.putExtra("poi_id", mPoi.pointOfInterestServerId);	
				startActivityForResult(intent, REPORT_WRONG_LOCATION_REQUEST_CODE);
				break;

			default:
				break;
			}
    	}
    	else if(requestCode == REPORT_WRONG_LOCATION_REQUEST_CODE){
    		
    		if (resultCode == RESULT_OK) {
    			showReportIncorrectLocationThanksPrompt();
    		}
    		
    	}else if(requestCode == RESULT_SIGNIN_POPUP_REQUEST_CODE){
    		// Only a positive answer in the sign-in popup leads on to the login screen; any other
    		// result ends the flow.
    		if (resultCode == RESULT_OK) {
    			Intent login = new Intent(this, LoginFacebookActivity.class);
        		startActivityForResult(login, RESULT_LOGIN_REQUEST_CODE);
    		}
    	}else if(requestCode == RESULT_LOGIN_REQUEST_CODE){
    		if(resultCode == RESULT_OK)	{
    			openCheckIn();
    		}
    	}
    	
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * The thanks message is chosen from the network state when the prompt opens: an online message
     * or an offline one.
     */
    private void showReportIncorrectLocationThanksPrompt(){
    	Intent intentDialog = new Intent(this, CustomDialogActivity.class);
		intentDialog.putExtra("DIALOG_TITLE", getString(R.string.thank_you));
		intentDialog.putExtra("INTENT_DIALOG_BUTTON_TITLE_POSITIVE", getString(R.string.ok));
		intentDialog.putExtra("INTENT_DIALOG_BUTTON_ICON_POSITIVE", R.drawable.button_left_check_with_background);
		
		if (NetworkInfoUtils.isNetworkConnectivityAvailable(this)) {
			intentDialog.putExtra("DIALOG_MESSAGE_1", getString(R.string.wrong_location_thanks_prompt));	
		}
		else{
			intentDialog.putExtra("DIALOG_MESSAGE_1", getString(R.string.wrong_location_thanks_prompt_offline));
		}
		intentDialog.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intentDialog);
		overridePendingTransition(R.anim.fade_in, 0);
    }
    
    /**
     * Calls fetchPOIType to load the type lists, then tests hotel, things-to-do and restaurant in
     * that order. A branch is entered only when its list is non-null, so a hotel with a null
     * amenity list falls through to the next test.
     */
    private void setPOIType(StringBuffer type, StringBuffer subType) {
    	// Load POI type details
		mPoi.fetchPOIType();
		if ((mPoi.pointOfInterestType & SearchEntityType.HOTEL.getValue()) == SearchEntityType.HOTEL.getValue() && (mPoi.mAmenities != null)) {
			type.append(getString(R.string.amenities));
			final LinearLayout amenitiesLayout = (LinearLayout)findViewById(R.id.amenitiesLayout);
			amenitiesLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showAmenitiesPopup();
				}
			});
			ArrayList<BasicListItemIO> basicListItems = new ArrayList<BasicListItemIO>();
			// Show the hotel amenities
			if (mPoi.mAmenities.size() > 1) {
				amenitiesLayout.setVisibility(View.VISIBLE);
				for (MAmenity amenity : mPoi.mAmenities) {				    						
					subType.append(amenity.name + ", ");				    					
					setAmenityIcon(amenity.name);
					basicListItems.add(getAmenitiesListItem(amenity));
				}
				subType.deleteCharAt(subType.lastIndexOf(","));
			} else if(mPoi.mAmenities.size() == 1) {
				amenitiesLayout.setVisibility(View.VISIBLE);
				
				MAmenity amenity = mPoi.mAmenities.get(0);
					subType.append(amenity.name);
					setAmenityIcon(amenity.name);
					basicListItems.add(getAmenitiesListItem(amenity));										    					
				
			}else{
				// An empty amenity list hides the amenities row, yet the adapter below is still
				// built, with no items.
				amenitiesLayout.setVisibility(View.GONE);
			}
			// The adapter is built from the same items, so the popup lists exactly the amenities
			// shown as icons.
			mHotelAmenitiesAdapter = new BasicListItemAdapter(this, R.layout.hotel_amenities_list_item, basicListItems, true);
		} else if ((mPoi.pointOfInterestType & SearchEntityType.THINGS_TO_DO.getValue()) != 0 && (mPoi.mAttractionTypes != null)) {
			type.append(getString(R.string.attraction_types));
			if (mPoi.mAttractionTypes.size() > 1) {				
				for (MAttractionType attractionType : mPoi.mAttractionTypes) {
						subType.append(attractionType.name + ", ");					
				}
				subType.deleteCharAt(subType.lastIndexOf(","));
			} else if(mPoi.mAttractionTypes.size() == 1) {
					MAttractionType attractionType = mPoi.mAttractionTypes.get(0);
					subType.append(attractionType.name);				
			}
		} else if ((mPoi.pointOfInterestType & SearchEntityType.RESTAURANT.getValue()) == SearchEntityType.RESTAURANT.getValue() && (mPoi.mCuisines != null)) {
			type.append(getString(R.string.cuisines));
			if (mPoi.mCuisines.size() > 1) {				
				for (MCuisine cuisine : mPoi.mCuisines) {
						subType.append(cuisine.name + ", ");					
				}
				subType.deleteCharAt(subType.lastIndexOf(","));
			} else if(mPoi.mCuisines.size() == 1) {
					MCuisine cuisine = mPoi.mCuisines.get(0);
					subType.append(cuisine.name);				
			}
		}		
    }
    
    /**
     * Draws the histogram from mPoi.mRatingHistogram, which FetchRatingHistogramAndShowAsync loads
     * before calling this on the UI thread.
     */
    private void drawRatingHistogram() {
    	
    	// Instantiate HistogramHelper
		HistogramHelper histogramUtil = new HistogramHelper(getLayoutInflater(), R.layout.histogram_list_item, 
				R.id.ratingTypeTextView, R.id.histogram, R.id.ratingCountTextView);
		
		// Set histogram list
		histogramUtil.setHistogramList(getApplicationContext(), mPoi.mRatingHistogram);
		
		// Draw histogram
		LinearLayout histogramLayout = (LinearLayout)findViewById(R.id.histogramList);
		histogramUtil.populateHistogramLayout(histogramLayout);
		
		
    }
    /**
     * Adds one 25 dip square icon, with a 4.5 dip left margin, to the amenity icon strip for each
     * amenity.
     */
    private void setAmenityIcon(String name){
    	LinearLayout linearLayout = (LinearLayout)findViewById(R.id.amenitiesImagesLayout);
		ImageView amenityIcon = new ImageView(this); 
		
		// set dimensions of the drawable
		final float scale = getResources().getDisplayMetrics().density;
		// Both sizes are converted from dip using the display density, so the icons keep the same
		// physical size on any screen.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int)DrawUtils.getPixelsFromDip(25f, scale), (int)DrawUtils.getPixelsFromDip(25f, scale));		
		layoutParams.setMargins((int)DrawUtils.getPixelsFromDip( 4.5f, scale), 0, 0, 0);
		amenityIcon.setLayoutParams(layoutParams);		
		
		// An unknown name still adds an empty ImageView, which takes up a slot in the strip.
		if(AMENITY_TYPE_ICON_MAP.containsKey(name.trim().toUpperCase())){
			amenityIcon.setImageResource(AMENITY_TYPE_ICON_MAP.get(name.trim().toUpperCase()));}
		linearLayout.addView(amenityIcon);
    }
    
    /**
     * Returns false only when a recent check-in exists and DateUtil.isSameDay finds its date on
     * the same day as now; no check-in counts as not checked in today.
     */
    private boolean hasUserNotCheckedInToday(){
    	if(mPoi.mRecentCheckIn!=null){
			long lastCheckInTime = DateUtil.sqlDateToMilli(mPoi.mRecentCheckIn.date);
			Calendar calendarDate = Calendar.getInstance();
			calendarDate.setTimeInMillis(lastCheckInTime);
			if(DateUtil.isSameDay(calendarDate,Calendar.getInstance())) {
				return false;
			}
		}
		return true;
    }
    
    /**
     * Removing the scroll handler first stops later scroll messages from sliding the popup back
     * in.
     */
    private void hideCheckInPopup()
    {
    	if(mCheckInPopupLayout != null){
    		mScrollView.setHandler(null);
	    	TAAnimationUtil.pushBottomOut(mCheckInPopupLayout, 500);
	    	mCheckInPopupLayout.setVisibility(View.GONE);
    	}
    }
    
    /**
     * Needs a logged-in user and a network. The scroll handler is installed even when the popup is
     * not offered; the runnables then find mCheckInPopupLayout null and do nothing.
     */
    private void showCheckInPopupIfNeeded()
    {
    	if(UserLoginHelper.isUserLoggedIn() && NetworkInfoUtils.isNetworkConnectivityAvailable(this)){    		
                
	    	mScrollView.setHandler(new CheckInPopupHandler());
	    	
	    	int distanceLocationAndPOI = CGDistanceHelper.getDistanceBetweenCurrentLocationAndPOI(mPoi);
			// Only a distance above -1 and below the limit qualifies; e.g. 100 m offers the popup
			// and 200 m does not.
			if (distanceLocationAndPOI > -1 && (distanceLocationAndPOI < MAX_DISTANCE_FOR_CHECKIN_METERS)  ) {
				// The popup is offered when there is no recent check-in or the last one was not
				// today.
				if(mPoi.mRecentCheckIn == null || hasUserNotCheckedInToday()){	    		
		    		mCheckInPopupLayout = (LinearLayout)findViewById(R.id.checkInPopupLayout);

		    		LinearLayout checkInPopupButton = (LinearLayout)mCheckInPopupLayout.findViewById(R.id.checkInPopupButtonLayout);
		    		checkInPopupButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							openCheckIn();
							AnalyticsHelper.trackEvent(POIDetailActivity.this, "CheckInPopUpBtnClicked",AnalyticsHelper.getEventLabel(mPoi), AnalyticsHelper.getEntityString(mPoi), 0);
						}
					});

			    	int animationLength = 500;

			    	TAAnimationUtil.slideUp(mCheckInPopupLayout, animationLength);
			    	mCheckInPopupLayout.setVisibility(View.VISIBLE);
				}
			}
    	}
    }
    
    /**
     * Turns scroll messages from the scroll view into posts of the show or hide runnables.
     */
    class CheckInPopupHandler extends Handler {

		int SCROLL_POSITION_MSG = 1;

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// arg2 of 0 posts the show runnable. A nonzero arg2 above 80% of the scroll view's
			// bottom posts hide, e.g. with bottom 1000, 850 hides and 700 does nothing.
			if (msg.arg2 == 0) {
				post(mCheckInPopupHandleShow);
			} else {
				// if scrolled down more than 80%,
				// hide checkInPopup
				if (mScrollView.getBottom() * 0.8 < msg.arg2) {
					post(mCheckInPopupHandleHide);
				}
			}
		}
	}

	/**
	 * Slides the popup in only when it exists and is not already showing, so repeated messages do
	 * not replay the animation.
	 */
	final Runnable mCheckInPopupHandleShow = new Runnable() {
		public void run() {
			if (mCheckInPopupLayout != null && !mCheckInPopupLayout.isShown()) {
				TAAnimationUtil.slideUp(mCheckInPopupLayout, 500);
		    	mCheckInPopupLayout.setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * The reverse of the show runnable: it acts only while the popup is showing.
	 */
	final Runnable mCheckInPopupHandleHide = new Runnable() {
		public void run() {
			if (mCheckInPopupLayout != null && mCheckInPopupLayout.isShown()) {
				TAAnimationUtil.pushBottomOut(mCheckInPopupLayout, 500);
				mCheckInPopupLayout.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Builds one row for the amenities dialog. The icon lookup upper-cases the name without
	 * trimming, so a name with spaces around it gets no image here even when setAmenityIcon finds
	 * one.
	 */
	private BasicListItemIO getAmenitiesListItem(MAmenity amenity){
		BasicListItemIO item = new BasicListItemIO(amenity.name, null);
		item.mId = amenity.amenityId;
		if (AMENITY_TYPE_ICON_MAP.containsKey(amenity.name.toUpperCase())){
						item.mImage = getResources().getDrawable(AMENITY_TYPE_ICON_MAP.get(amenity.name.toUpperCase()));			
		}
		return item;
	}
	
	/**
	 * Lists the amenities in a dialog with no item click action; the OK button dismisses it and
	 * tracks the event.
	 */
	private void showAmenitiesPopup(){
    	AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.icon_info).setAdapter(mHotelAmenitiesAdapter, null)
    	.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

               @Override
               public void onClick(DialogInterface dialog, int whichButton) {                    
                    dialog.dismiss();
          		  try{		   
				   int meterDistanceVal = (int)(mDistanceHelper.get(DistanceHelper.Unit.METER));
					AnalyticsHelper.trackEvent(POIDetailActivity.this, "Amenities", 
							AnalyticsHelper.getEventLabel(mPoi), AnalyticsHelper.getEntityString(mPoi), meterDistanceVal);
				}catch (Exception e) {	
					e.printStackTrace();
				}			  

               }
           });
    	AlertDialog dialog = builder.create();
    	dialog.show();  	
	}
	/**
	 * Shown only when the city has transit lines. The stops are sorted by distance from the POI
	 * and at most three are examined, with any beyond the radius skipped; e.g. stops at 300, 900
	 * and 500 m sort to 300, 500, 900 and two rows appear.
	 */
	public void showNearbyMetroStationsIfAvailable(final List<ISortableModelObject> transitStops) {
		final LinearLayout metroStationsNearby = (LinearLayout)findViewById(R.id.nearbyMetroStations);
		final LinearLayout metroStationsMainLayout = (LinearLayout)findViewById(R.id.metroStationsMainLayout);
		
		if (mAppContext.mCityStats.numTransitLines > 0)
		{
			SearchContextHelper.sortSortableModelObjectByDistance(transitStops, mPoi.getLatutide(), mPoi.getLongitude());
			
			//ensure metro stations are within 1/2 mile of POI
			boolean foundNearByStations = false;
			// The loop also stops at the list size, so fewer than three results are handled.
			for(int i=0;i< MAX_TRANSIT_STOPS && i < transitStops.size();i++) {
				MTransitStop transitStop = (MTransitStop)transitStops.get(i);
				if (DistanceHelper.getDistanceBetween(mPoi.getLatutide(), mPoi.getLongitude(), transitStop.latitude, transitStop.longitude) > MAX_RADIUS_METERS)
				{
					continue;
				}
				TransitItemView transitMapItemView = (TransitItemView)getLayoutInflater().inflate(R.layout.transit_poi_detail_item, null);
				TransitItemView.ViewHolder viewholder = transitMapItemView.initView();
				transitMapItemView.setParentActivity(this);
				transitMapItemView.setViewForTransit(transitStop, viewholder, null,mPoi,false,3);
				foundNearByStations = true;
				
				metroStationsNearby.addView(transitMapItemView);
			}
			
			// When no examined stop was close enough a message row is shown; otherwise the
			// view-on-map button appears and opens the map with transit shown.
			if (!foundNearByStations)
			{
				metroStationsNearby.addView(getTransitMessageListItem(R.string.transit_poi_detail_message_no_stations));				
			}else{
				//this means nearby station were found. Show "view stations" on map button
				final Button viewStationsMap=(Button)findViewById(R.id.viewStationsOnMap);
				RelativeLayout viewStationsMapLayout=(RelativeLayout)findViewById(R.id.viewStationsOnMapLayout);				
				viewStationsMapLayout.setVisibility(View.VISIBLE);
				
				viewStationsMap.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						launchPOIDetailMap(true,false);
						try{
							int meterDistanceVal=(int) mDistanceHelper.get(DistanceHelper.Unit.METER);
							AnalyticsHelper.trackEvent(POIDetailActivity.this, "ViewStationsOnMapButtonClicked",
									AnalyticsHelper.getEventLabel(mPoi), AnalyticsHelper.getEntityString(mPoi), meterDistanceVal);
						}catch(Exception e){
							
						}						
					}
				});
				viewStationsMap.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			metroStationsMainLayout.setVisibility(View.GONE);	
		}
	}

	/**
	 * Searches for up to three transit stops around the POI's coordinates off the UI thread, then
	 * builds the rows in onPostExecute; any failure there, such as a null result, is printed.
	 */
	protected class FetchTransitStops extends AsyncTask<Void, Void, Void> {
		List<ISortableModelObject> transitStops;
		
		@Override
		protected Void doInBackground(Void... params) {
			SearchFilterIO searchFilterIO = new SearchFilterIO();
			searchFilterIO.setLat(mPoi.getLatutide());
			searchFilterIO.setLon(mPoi.getLongitude());
			transitStops = MTransitStop.search(searchFilterIO, true, MAX_TRANSIT_STOPS,null);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try	{
				showNearbyMetroStationsIfAvailable(transitStops);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private RelativeLayout getTransitMessageListItem(int text)
    {
    	RelativeLayout message = (RelativeLayout)getLayoutInflater().inflate(R.layout.transit_message_list_item, null);
    	TextView textView = (TextView)message.findViewById(R.id.message);
    	textView.setText(text);
    	return message;
    }
	
	/**
	 * Fetches the user's review, one review more than the inline limit and each review's author in
	 * the background, changing mPoi off the UI thread; showReviews then redraws on the UI thread.
	 */
	private class FetchReviewsAndShowAsync extends AsyncTask<Void, Void, Void> 
	{
	    @Override
		protected Void doInBackground(Void... params) {
	    	
	    	// POI dependent
			if(mPoi != null)
			{
				mPoi.fetchUserReview();
				// One extra review is requested so showReviews can tell whether to reveal the
				// more-reviews link.
				mPoi.fetchReviews(MAX_REVIEWS_SHOWED + 1);
				for (MReview review : mPoi.mReviews) {
					review.fetchUser();
				}
			}
			return null;
		}
	    
	    @Override
	    protected void onPostExecute(Void result)
	    {
	    	super.onPostExecute(result);
	    	// POI dependent
	    	try
	    	{
		    	// Reviews
				showReviews();
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}
	    }
	}
	
	/**
	 * Loads the rating histogram in the background and draws it on the UI thread; a drawing
	 * failure is printed and leaves the section as it was.
	 */
	private class FetchRatingHistogramAndShowAsync extends AsyncTask<Void, Void, Void> 
	{
	    @Override
		protected Void doInBackground(Void... params) {
	    	
	    	// POI dependent
			if(mPoi != null)
			{
				mPoi.fetchRatingHistogram();			
			}
			return null;
		}
	    
	    @Override
	    protected void onPostExecute(Void result)
	    {
	    	super.onPostExecute(result);
	    	// POI dependent
	    	try
	    	{
		    	// Rating histogram
				drawRatingHistogram();
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}
	    }
	}
	/**
	 * Loads the POI's pictures in the background, then calls showPhoto again so the first picture
	 * can replace the default frame drawn during initView.
	 */
	protected class FetchPicturesAndShowAsync extends AsyncTask<Void, Void, Void> 
	{
	    @Override
		protected Void doInBackground(Void... params) {
	    	
	    	// POI dependent
			if(mPoi != null)
			{
				mPoi.fetchPictures();			
			}
			return null;
		}
	    
	    @Override
	    protected void onPostExecute(Void result)
	    {
	    	super.onPostExecute(result);
	    	// POI dependent
	    	try
	    	{
		    	// Show thumbnail
		    	showPhoto();
		    	
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}
	    }
	}
}
