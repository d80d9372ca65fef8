/*
 * Drives the guide's home screen. It builds a scrolling menu of category, trip and about rows from
 * BasicListItemIO items, tags each inflated row with its item, and routes taps through rowClicked
 * to search, map, tour and info screens. A floating call-to-action menu keeps its open or closed
 * state in mCallToActionViewIsShowed, and its buttons slide and fade with coordinated animations.
 * Content sync runs through the shared ContentSyncHelper: this activity is its listener between
 * onResume and onPause, and it shows progress, update banners and badges. It can also offer,
 * through a dialog activity, to download content when none exists yet.
 */
package com.fendario.android.lib.cityguide.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.helpers.AdvertisementHelper;
import com.fendario.android.lib.cityguide.helpers.AnalyticsHelper;
import com.fendario.android.lib.cityguide.helpers.CityLocationHelper;
import com.fendario.android.lib.cityguide.helpers.ContentSyncHelper;
import com.fendario.android.lib.cityguide.helpers.OnlineAccessHelper;
import com.fendario.android.lib.cityguide.helpers.RateApplicationHelper;
import com.fendario.android.lib.cityguide.helpers.SearchContextHelper;
import com.fendario.android.lib.cityguide.helpers.UserLoginHelper;
import com.fendario.android.lib.cityguide.helpers.WriteReviewPromptHelper;
import com.fendario.android.lib.cityguide.models.MPointOfInterest;
import com.fendario.android.lib.cityguide.models.MUserReview;
import com.fendario.android.lib.cityguide.views.HomeHeaderView;
import com.fendario.android.lib.common.helpers.DebugHelper;
import com.fendario.android.lib.common.helpers.PreferenceHelper;
import com.fendario.android.lib.common.io.BasicListItemIO;
import com.fendario.android.lib.common.services.thrift.gen.DestinationGeographyClass;
import com.fendario.android.lib.common.services.thrift.gen.ReviewStatusType;
import com.fendario.android.lib.common.services.thrift.gen.SearchEntityType;
import com.fendario.android.lib.common.services.thrift.gen.SortType;
import com.fendario.android.lib.common.utils.DateUtil;
import com.fendario.android.lib.common.utils.DrawUtils;
import com.fendario.android.lib.common.utils.FileUtils;
import com.fendario.android.lib.common.utils.NetworkInfoUtils;
import com.fendario.android.lib.common.utils.StorageUtil;
import com.fendario.android.lib.common.utils.TAAnimationUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements IContentSyncListener so the shared ContentSyncHelper can push progress, completion
 * and error callbacks; the helper only holds this activity as listener while it is resumed.
 */
public class HomeActivity extends CGActivity implements ContentSyncHelper.IContentSyncListener
{

    /**
     * Milliseconds for the plus-sign rotation and the button slides; the map/search fade uses this
     * minus 60 (150 ms) when opening and minus 10 (200 ms) when closing.
     */
    private static final int CALL_TO_ACTION_ANIMATION_TIME = 210;
    /**
     * onActivityResult matches request codes in an if-chain after
     * DOWNLOAD_UPDATE_DIALOG_REQUEST_CODE and the rate and write-review helpers' codes, so this
     * code and RESULT_SIGNIN_POPUP_REQUEST_CODE must differ from those to reach their own
     * branches.
     */
    private static final int LOGIN_REQUEST_CODE = 2002;
    /**
     * Row item whose tagged view receives the draft count from ShowDraftReviewCountAsync.
     */
    private BasicListItemIO mMyDraftReviews;
    private BasicListItemIO mTicketTour;
    /**
     * Items of the bottom section; rowClicked checks membership here first and then picks the
     * action by title instead of by field.
     */
    private List<BasicListItemIO> mAboutThisAppList;
    /**
     * Shared sync helper from getInstance; its status fields are read directly to choose progress
     * texts, badges and whether to defer a download.
     */
    private ContentSyncHelper mContentSyncService = null;
    private LinearLayout mLinearLayout;
    private BasicListItemIO mRestaurants, mHotels, mAttractions, mTours, mShopping, mNightlife, mMySaves,
                            mMyTripJournal;
    /**
     * Stays null when the city has no transit lines, so its branch in rowClicked cannot match any
     * row tag.
     */
    private BasicListItemIO mMetroNearby;
    private BasicListItemIO mExploreMap;
    private BasicListItemIO mBackgroundInformation;
    private String mMapButtonName;
    private AlertDialog mContentUpdateDialog;
    /**
     * Request code for the CustomDialogActivity download prompt started by
     * showContentUpdateDialogIfNeeded.
     */
    private final static int DOWNLOAD_UPDATE_DIALOG_REQUEST_CODE = 9999;
    /**
     * Boolean intent extra that suppresses the initial content prompt when it is true on the first
     * instance created in the process.
     */
    public final static String INTENT_HIDE_CONTENT_UPDATE_POPUP = "INTENT_HIDE_CONTENT_UPDATE_POPUP";
    /**
     * Boolean intent extra read when the prompt is accepted, to defer the download while user
     * content is still syncing.
     */
    public final static String INTENT_CALLED_FROM_WELCOME_SCREEN = "INTENT_CALLED_FROM_WELCOME_SCREEN";

    /**
     * Static so it survives activity recreation within the same process; null means not yet
     * initialised, and true means the prompt was answered or suppressed.
     */
    private static Boolean mContentUpdateDialogShowed = null;
    private static final int RESULT_SIGNIN_POPUP_REQUEST_CODE = 2003;
    private LinearLayout mUpdateContentLayout;
    private LinearLayout mUpdateAvailableLayout;
    private View mWriteReviewButton;
    private View mCheckInButton;
    private ViewGroup mUpdateButton;
    private View mCallToActionButton;
    private View mWriteReviewText;
    private View mCheckInText;
    private View mUpdateText;
    private View mMapAndSearchButtonLayout;
    private View mMenuPlusSign;
    private ImageView mCallToActionUpdateBadge;
    private ImageView mActionUpdateButtonBadge;
    private BasicListItemIO mSettings;
    private String mUserNameLoggedIn;
    /**
     * Menu open state; callButtonToActionClicked flips it on every call and
     * resetMenuToDefaultState forces it back to false.
     */
    private boolean mCallToActionViewIsShowed = false;
    /**
     * One fade animation shared by the three menu labels; its end listener reads the state field
     * at the moment the fade ends, not when the fade was built.
     */
    private Animation mMenuAnimationText;
    private HomeHeaderView mHomeHeaderView;
    /**
     * Set when the download is accepted during a user-content sync; contentUpdateComplete consumes
     * it to start the deferred download.
     */
    private boolean mStartContentDownloadAgain = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        // Must be fetched before showContentUpdateDialogIfNeeded, setStatusForSync and the upload
        // below, which all use it.
        mContentSyncService = ContentSyncHelper.getInstance(getApplicationContext());
        //if the dialog has been showed there is no need to show it again when he activity is recreated
        if (mContentUpdateDialogShowed == null)
        {
            // Later recreations keep the static value, so by the time
            // showContentUpdateDialogIfNeeded unboxes the flag it is never null.
            mContentUpdateDialogShowed = getIntent().getBooleanExtra(INTENT_HIDE_CONTENT_UPDATE_POPUP, false);
        }
        // The header and the list are built first because the dialog check here, and onStart
        // later, use the views and items created in these calls.
        initHeader();
        initView();
        showContentUpdateDialogIfNeeded();
        // The advertisement load runs as an AsyncTask, so onCreate does not wait for it.
        AdvertisementHelper voteNowHelper = new AdvertisementHelper(this);
        voteNowHelper.new LoadAdvertisementAsyncTask().execute();
        // Runs on every creation whatever the network state; only the user-content upload below
        // depends on connectivity.
        mContentSyncService.setStatusForSync();
        if (NetworkInfoUtils.isNetworkConnectivityAvailable(this))
        {
            mContentSyncService.uploadUserContentOnly();
        }

    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Clears leftover menu animations, so the screen comes back with the menu closed even if
        // it was stopped while the menu was open.
        resetMenuToDefaultState();
        // Refreshed on every start, so login changes made on other screens reach
        // updateUserLoginStatus below.
        mUserNameLoggedIn = UserLoginHelper.getUserName();
        showContentUpdateNotification();
        // The rate-app and write-review helpers each decide whether to show their prompt; their
        // results come back through onActivityResult under the helpers' request codes.
        mAppContext.mRateAppHelper.showRateAppDialogIfNeeded(this);
        mAppContext.mWriteReviewPromptHelper.showWriteReviewPromptDialogIfNeeded(this);
        updateUserLoginStatus();
        // Counts draft reviews off the main thread and updates the draft reviews row when the
        // count arrives.
        new ShowDraftReviewCountAsync().execute();
        try
        {
            // The A/B bucket is stored once per install; the cast expects an Integer under this
            // key, and any exception is swallowed by the catch below.
            Integer user = (Integer) PreferenceHelper.get("AB_TESTING_USER_PREFERENCE");
            if (user == null)
            {
                // Yields 0 or 1. For example Math.random() 0.37 gives 3.7, then 3.7 % 2 = 1.7,
                // cast to 1 (bucket B); 0.25 gives 2.5 % 2 = 0.5, cast to 0 (bucket A).
                user = (int) (Math.random() * 10 % 2);
                PreferenceHelper.set("AB_TESTING_USER_PREFERENCE", user);
                // The bucket event is tracked only when the bucket is first assigned, not on later
                // starts.
                if (user == 0)
                {
                    AnalyticsHelper.trackEvent(this, "AB_TESTING", "USER_A");
                }
                else
                {
                    AnalyticsHelper.trackEvent(this, "AB_TESTING", "USER_B");
                }
            }
            if (NetworkInfoUtils.isNetworkConnectivityAvailable(this))
            {
                updateBadgeForContentUpdate();
                // Analytics are uploaded only when a connection is available.
                AnalyticsHelper.uploadAnalytics();
            }
            else
            {
                // The badge is refreshed here when offline. When online, it is refreshed before
                // the analytics upload.
                updateBadgeForContentUpdate();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Registered here and removed in onPause, so sync callbacks only touch this UI while it is
        // in the foreground.
        mContentSyncService.setListener(this);
        mAppContext.mLocationListener.startListeningLocation();
        // Catches up on progress made while the activity was paused and not listening.
        refreshUpdateContent();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        mContentSyncService.removeListener();
        // Paired with the start in onResume so location updates stop while the screen is in the
        // background.
        mAppContext.mLocationListener.stopListeningLocation();
    }

    @Override
    protected void onStop()
    {
        // save the write review prompt count each time the activity stops
        mAppContext.mWriteReviewPromptHelper.saveCount(this);
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        if (mContentUpdateDialog != null && mContentUpdateDialog.isShowing())
        {
            mContentUpdateDialog.dismiss();
        }
        super.onDestroy();
    }

    private void initHeader()
    {
        mHomeHeaderView = (HomeHeaderView) findViewById(R.id.homeHeader);
        mHomeHeaderView.setTitle(getString(R.string.app_name));
        ViewGroup headerTitleLayout = (ViewGroup) findViewById(R.id.headerTitleLayout);
        headerTitleLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    Intent intent;
                    // Portrait opens the list of other guides and landscape opens the cover-flow
                    // version of the same choice.
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                    {
                        intent = new Intent(HomeActivity.this, OtherCityGuidesListActivity.class);
                    }
                    else
                    {
                        intent = new Intent(HomeActivity.this, OtherCityGuidesCoverFlowActivity.class);
                    }
                    startActivity(intent);
                }
                catch (Exception e)
                {
                    // Any failure to start the screen, such as no matching activity, is reported
                    // with a toast instead of crashing.
                    Toast.makeText(HomeActivity.this, getString(R.string.no_app_can_perform_this_action),
                            Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        });
    }

    private void initView()
    {
        // Non-city destinations get the generic map label; the chosen label feeds mExploreMap.
        mMapButtonName = getString(R.string.city_map);
        if (CityLocationHelper.getGeographyClass() != DestinationGeographyClass.City.getValue())
        {
            mMapButtonName = getString(R.string.map);
        }
        // The views looked up here are reused by the menu, badge and update methods, so initView
        // must run before onStart touches them.
        mUpdateContentLayout = (LinearLayout) findViewById(R.id.updateContentLayout);
        mUpdateAvailableLayout = (LinearLayout) findViewById(R.id.updateAvailableMessageLayout);
        mLinearLayout = (LinearLayout) findViewById(R.id.homeScrollViewLayout);
        mMenuPlusSign = findViewById(R.id.callToActionButtonPlusSign);
        mWriteReviewButton = findViewById(R.id.actionWriteReviewButton);
        mCheckInButton = findViewById(R.id.actionCheckInButton);
        mUpdateButton = (ViewGroup) findViewById(R.id.actionUpdateButtonLayout);
        mMapAndSearchButtonLayout = findViewById(R.id.mapAndSearchButtonLayout);
        mWriteReviewText = findViewById(R.id.actionWriteReviewButtonText);
        mCheckInText = findViewById(R.id.actionCheckInButtonText);
        mUpdateText = findViewById(R.id.actionUpdateButtonText);
        mCallToActionUpdateBadge = (ImageView) findViewById(R.id.callToActionUpdateBadge);
        mActionUpdateButtonBadge = (ImageView) findViewById(R.id.actionUpdateButtonBadge);
        // Explore section
        List<BasicListItemIO> poiItems = new ArrayList<BasicListItemIO>();

        Resources res = getResources();

        // Items are created in a fixed order, but the order in which they are added to poiItems
        // sets the row order.
        mRestaurants = new BasicListItemIO(getString(R.string.restaurants), res.getDrawable(R.drawable.icon_restaurant));

        mHotels = new BasicListItemIO(getString(R.string.hotels), res.getDrawable(R.drawable.icon_hotel));

        mTours = new BasicListItemIO(getString(R.string.suggested_itineraries), res.getDrawable(R.drawable.icon_tour));

        mAttractions = new BasicListItemIO(getString(R.string.attractions), res.getDrawable(R.drawable.icon_attraction));

        mShopping = new BasicListItemIO(getString(R.string.shopping),
                res.getDrawable(R.drawable.icon_home_screen_shopping));

        mNightlife = new BasicListItemIO(getString(R.string.nightlife),
                res.getDrawable(R.drawable.icon_home_screen_nightlife));

        mExploreMap = new BasicListItemIO(mMapButtonName, res.getDrawable(R.drawable.icon_map_home_screen));

        mBackgroundInformation = new BasicListItemIO(getString(R.string.background_information),
                res.getDrawable(R.drawable.icon_homescreen_learn_about_city));

        mMyTripJournal = new BasicListItemIO(getString(R.string.my_trip_journal),
                res.getDrawable(R.drawable.icon_home_screen_checkin));
        
        mMySaves = new BasicListItemIO(getString(R.string.my_saves), res.getDrawable(R.drawable.icon_home_screen_my_save));
        
        mMyDraftReviews = new BasicListItemIO(getString(R.string.my) + " " + getString(R.string.draft_reviews),
                res.getDrawable(R.drawable.icon_home_screen_my_review));

        mTicketTour = new BasicListItemIO(getString(R.string.tickets_tours),
                res.getDrawable(R.drawable.icon_home_screen_tickets));

        // Explore rows are restaurants, hotels and attractions, then optional tours and nightlife,
        // then shopping and optional tickets; a city with no trip ideas, self-guided tours,
        // nightlife or bookable tours shows four rows: restaurants, hotels, attractions, shopping.
        poiItems.add(mRestaurants);
        poiItems.add(mHotels);
        poiItems.add(mAttractions);

        // Show suggested tours only if there are trip ideas or self-guided tours

        if (mAppContext.mCityStats.numTripIdeas > 0 || mAppContext.mCityStats.numSelfGuidedTours > 0)
        {
            poiItems.add(mTours);
        }

        // Nightlife is counted from the local point-of-interest data, while the other optional
        // rows use the city statistics.
        if (MPointOfInterest.countOf(SearchEntityType.NIGHTLIFE) > 0)
        {
            poiItems.add(mNightlife);
        }

        poiItems.add(mShopping);

        // Hide Tickets/Tours if there are no bookable guided tours

        if (mAppContext.mCityStats.numBookableGuidedTours > 0)
        {
            poiItems.add(mTicketTour);
        }

        // Rows are appended to mLinearLayout in call order, so the sequence of section calls below
        // sets the screen order.
        initHomeMenuView(mLinearLayout);
        insertRowToMainView(mLinearLayout, poiItems, R.layout.home_main_list_item);

        // My trip section
        List<BasicListItemIO> myTripItems = new ArrayList<BasicListItemIO>();
        String myTripListSeparator = getString(R.string.my) + " " + getString(R.string.app_name)+ " " + getString(R.string.trip);

        insertSeparatorView(mLinearLayout, myTripListSeparator, R.layout.list_separator);
        
        myTripItems.add(mMySaves);
        
        myTripItems.add(mMyTripJournal);
        
        myTripItems.add(mMyDraftReviews);

        insertRowToMainView(mLinearLayout, myTripItems, R.layout.home_main_list_item);
        
     // Learn about section
        String LearnAboutTheCity = getString(R.string.learn_about_the_city);

        // Same geography test as for the map label: non-city destinations get "learn about" plus
        // the app name.
        if (CityLocationHelper.getGeographyClass() != DestinationGeographyClass.City.getValue())
        {
            LearnAboutTheCity = getString(R.string.learn_about) + " " + getString(R.string.app_name);
        }

        insertSeparatorView(mLinearLayout, LearnAboutTheCity, R.layout.list_separator);

        List<BasicListItemIO> aboutItems = new ArrayList<BasicListItemIO>();
        aboutItems.add(mBackgroundInformation);
        // Hide Metro Nearby if this app doesnt have transit info
        if (mAppContext.mCityStats.numTransitLines > 0)
        {
            // Created only when transit lines exist, so mMetroNearby stays null otherwise.
            mMetroNearby = new BasicListItemIO(getString(R.string.metro_stations), null);
            mMetroNearby.mImage = res.getDrawable(R.drawable.icon_metro_station);
            aboutItems.add(mMetroNearby);
        }
        insertRowToMainView(mLinearLayout, aboutItems, R.layout.home_main_list_item);
      

      
        // The progress area opens the sync screen; FLAG_ACTIVITY_CLEAR_TOP brings an existing sync
        // screen in this task forward and finishes those above it, instead of stacking another
        // copy.
        mUpdateContentLayout.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View arg0)
            {
                Intent contentUpdateIntent = new Intent(HomeActivity.this, ContentSyncActivity.class);
                contentUpdateIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(contentUpdateIntent);
            }
        });
        // Footer wiring and the about section come last, so the about rows are appended at the
        // bottom of mLinearLayout.
        showFooter();
        showAboutThisApp();
    }

    // About this app section
    private void showAboutThisApp()
    {
        // The empty separator gives spacing before the about rows.
        insertSeparatorView(mLinearLayout, "", R.layout.list_separator);
        mAboutThisAppList = new ArrayList<BasicListItemIO>();
        BasicListItemIO aboutCityGuides = new BasicListItemIO(getString(R.string.about_city_guides),
                getResources().getDrawable(R.drawable.icon_home_screen_about_section_about_this_app));
        mAboutThisAppList.add(aboutCityGuides);

        // Share and rate rows appear only when the market value is ANDROID, compared
        // case-insensitively.
        if (mAppContext.mMarket.equalsIgnoreCase("ANDROID"))
        {
            BasicListItemIO shareApp = new BasicListItemIO(getString(R.string.share_app),
                    getResources().getDrawable(R.drawable.icon_home_screen_about_section_share));
            mAboutThisAppList.add(shareApp);

            BasicListItemIO rateApp = new BasicListItemIO(getString(R.string.rate_this_application),
                    getResources().getDrawable(R.drawable.icon_home_screen_about_section_rate));
            mAboutThisAppList.add(rateApp);
        }

        BasicListItemIO faq = new BasicListItemIO(getString(R.string.faq),
                getResources().getDrawable(R.drawable.icon_home_screen_about_section_faq));
        mAboutThisAppList.add(faq);

        BasicListItemIO feedback = new BasicListItemIO(getString(R.string.feedback),
                getResources().getDrawable(R.drawable.icon_home_screen_about_section_feedback));
        mAboutThisAppList.add(feedback);

        String settings;
        // During onCreate, onStart has not yet assigned mUserNameLoggedIn, so the sign-in label is
        // chosen here and updateUserLoginStatus corrects the row's text in onStart.
        if (mUserNameLoggedIn != null && mUserNameLoggedIn.length() > 0)
        {
            settings = getString(R.string.settings);
        }
        else
        {
            settings = getString(R.string.settings_signin);
        }

        mSettings = new BasicListItemIO(settings,
                getResources().getDrawable(R.drawable.icon_home_screen_about_section_account_settings));
        mAboutThisAppList.add(mSettings);

        // These rows use the about layout; updateUserLoginStatus later finds the settings row by
        // its mSettings tag.
        insertRowToMainView(mLinearLayout, mAboutThisAppList, R.layout.home_about_list_item);

    }

    private void insertSeparatorView(LinearLayout linearLayout, String text, int resourceId)
    {
        // Inflating with a null parent drops the root's XML layout params, so addView applies
        // LinearLayout defaults; the layout must contain homeListSeperatorTextView or setText
        // throws.
        View child = getLayoutInflater().inflate(resourceId,
                null);
        TextView seperatorTextView = (TextView) child.findViewById(R.id.homeListSeperatorTextView);
        seperatorTextView.setText(text);
        linearLayout.addView(child);
    }

    private void initHomeMenuView(LinearLayout linearLayout)
    {
        mCallToActionButton = findViewById(R.id.callToActionButton);
        View mapButton = findViewById(R.id.mapButton);
        View searchButton = findViewById(R.id.searchButton);

        // Same path as the map row in rowClicked, but tracked as BUTTON instead of MENU.
        mapButton.setOnClickListener(new View.OnClickListener()
        {

            public void onClick(View v)
            {
                startActivityForCityMap();
                AnalyticsHelper.trackEvent(HomeActivity.this, "City Map", "BUTTON", "", 0);

            }
        });

        searchButton.setOnClickListener(new View.OnClickListener()
        {

            public void onClick(View v)
            {
                Intent intent = new Intent(HomeActivity.this, InstantSearchActivity.class);
                startActivity(intent);
                AnalyticsHelper.trackEvent(HomeActivity.this, "InstantSearch", "BUTTON", "", 0);

            }
        });

        mCallToActionButton.setOnClickListener(new View.OnClickListener()
        {

            public void onClick(View v)
            {
                callButtonToActionClicked();
            }

        });

    }

    private void resetMenuToDefaultState()
    {
        // clearAnimation drops the fill-after transforms, returning the plus sign to its unrotated
        // state and the map/search buttons to full opacity.
        mMenuPlusSign.clearAnimation();
        mMapAndSearchButtonLayout.clearAnimation();
        mWriteReviewButton.setVisibility(View.GONE);
        mCheckInButton.setVisibility(View.GONE);
        mUpdateButton.setVisibility(View.GONE);
        mWriteReviewText.setVisibility(View.GONE);
        mUpdateText.setVisibility(View.GONE);
        mCheckInText.setVisibility(View.GONE);
        mCallToActionViewIsShowed = false;
    }

    /**
     * Toggles the floating menu: a call opens it when closed and closes it when open, with every
     * animation's direction chosen from mCallToActionViewIsShowed before the flag is flipped.
     */
    private void callButtonToActionClicked()
    {
        // A click hides the call-to-action badge; the label fade's end listener re-evaluates the
        // badges once the menu has closed.
        mCallToActionUpdateBadge.setVisibility(View.GONE);

        // Listeners are set again on every toggle, and each one replaces the previous listener.
        mCheckInButton.setOnClickListener(new View.OnClickListener()
        {

            public void onClick(View v)
            {
                // Logged-in users go straight to check-in suggestions; others see an offline
                // notice or a sign-in popup whose result continues the flow in onActivityResult.
                if (UserLoginHelper.isUserLoggedIn())
                {
                    Intent intent = new Intent(HomeActivity.this, CheckInSuggestionListActivity.class);
                    startActivity(intent);
                }
                else
                {
                    boolean isNetworkAvailable = NetworkInfoUtils
                            .isNetworkConnectivityAvailable(getApplicationContext());
                    if (!isNetworkAvailable)
                    {
                        UserLoginHelper.showSignInRequiredForCheckIn(HomeActivity.this);
                    }
                    else
                    {
                        UserLoginHelper.showUserLoginPopUp(HomeActivity.this,
                                RESULT_SIGNIN_POPUP_REQUEST_CODE);
                    }
                }
                AnalyticsHelper.trackEvent(HomeActivity.this, "ActionButtonClicked", "CheckInBtnClicked", "",
                        0);
            }
        });

        mWriteReviewButton.setOnClickListener(new View.OnClickListener()
        {

            public void onClick(View v)
            {
                Intent intent = new Intent(HomeActivity.this, HaveBeenThereActivity.class);
                startActivity(intent);
                AnalyticsHelper.trackEvent("WriteReviewEvent", "ReviewButtonClick", "HomePage", "", 0);
            }
        });

        mUpdateButton.setOnClickListener(new View.OnClickListener()
        {

            public void onClick(View v)
            {
                Intent contentSyncIntent = new Intent(HomeActivity.this, ContentSyncActivity.class);
                contentSyncIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(contentSyncIntent);
                AnalyticsHelper.trackEvent(HomeActivity.this, "ActionButtonClicked", "HomeSyncButtonClicked", "",
                        0);
            }
        });
        Animation plusSignRotation;
        // Opening rotates the plus sign by -45 degrees around its centre to form an X, and closing
        // rotates it back; fill-after keeps the end angle.
        if (mCallToActionViewIsShowed == false)
        {
            plusSignRotation = new RotateAnimation(0, -45, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
        }
        else
        {
            plusSignRotation = new RotateAnimation(-45, 0, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
        }
        plusSignRotation.setDuration(CALL_TO_ACTION_ANIMATION_TIME);
        plusSignRotation.setFillAfter(true);
        plusSignRotation.setFillEnabled(true);
        mMenuPlusSign.startAnimation(plusSignRotation);

        // Labels fade in over 100 ms when opening and fade out when closing.
        if (mCallToActionViewIsShowed == false)
        {
            mMenuAnimationText = new AlphaAnimation(0.0f, 1.0f);
        }
        else
        {
            mMenuAnimationText = new AlphaAnimation(1.0f, 0.0f);
        }
        mMenuAnimationText.setDuration(100L);
        mMenuAnimationText.setAnimationListener(new Animation.AnimationListener()
        {

            public void onAnimationStart(Animation animation)
            {
            }

            public void onAnimationRepeat(Animation animation)
            {
            }

            public void onAnimationEnd(Animation animation)
            {
                // Reads the field after the flip made further down, so false here means the menu
                // has just closed; only then are the labels hidden and the badges refreshed.
                if (mCallToActionViewIsShowed == false)
                {
                    mWriteReviewText.setVisibility(View.GONE);
                    mCheckInText.setVisibility(View.GONE);
                    mUpdateText.setVisibility(View.GONE);
                    updateBadgeForContentUpdate();
                }
            }
        });

        // Each button's offset is its multiple of distanceX plus one icon width: at 80dp and 64dp,
        // check-in travels 144dp, write review 224dp and update 304dp, so the buttons arrive
        // staggered.
        int distanceX = (int) DrawUtils.getPixelsFromDip(80, getResources());
        int iconWidth = (int) DrawUtils.getPixelsFromDip(64, getResources());
        Animation animationButton1;
        Animation animationButton2;
        Animation animationButton3;
        if (mCallToActionViewIsShowed == false)
        {
            // Opening slides each button from its offset to its resting place; closing slides it
            // from rest out to the offset.
            animationButton1 = new TranslateAnimation(distanceX + iconWidth, 0, 0, 0);
            animationButton2 = new TranslateAnimation(distanceX * 2 + iconWidth, 0, 0, 0);
            animationButton3 = new TranslateAnimation(distanceX * 3 + iconWidth, 0, 0, 0);
        }
        else
        {
            animationButton1 = new TranslateAnimation(0, distanceX + iconWidth, 0, 0);
            animationButton2 = new TranslateAnimation(0, distanceX * 2 + iconWidth, 0, 0);
            animationButton3 = new TranslateAnimation(0, distanceX * 3 + iconWidth, 0, 0);
        }

        Animation animationMapSearchButton;
        if (mCallToActionViewIsShowed == false)
        {
            // The map and search buttons fade out while the menu opens and fade back while it
            // closes, with fill-after holding the final alpha.
            animationMapSearchButton = new AlphaAnimation(1.0f, 0.0f);
            animationMapSearchButton.setDuration(CALL_TO_ACTION_ANIMATION_TIME - 60);
        }
        else
        {
            animationMapSearchButton = new AlphaAnimation(0.0f, 1.0f);
            animationMapSearchButton.setDuration(CALL_TO_ACTION_ANIMATION_TIME - 10);
        }

        animationMapSearchButton.setFillAfter(true);
        animationMapSearchButton.setFillEnabled(true);
        mMapAndSearchButtonLayout.startAnimation(animationMapSearchButton);

        // Each listener captures the state before the flip, so it hides its button at the end of
        // the animation only when the menu was open before this click.
        animationButton1.setAnimationListener(new CallToActionButtonAnimationListener(mCheckInButton,
                mCallToActionViewIsShowed));
        animationButton2.setAnimationListener(new CallToActionButtonAnimationListener(mWriteReviewButton,
                mCallToActionViewIsShowed));
        animationButton3.setAnimationListener(new CallToActionButtonAnimationListener(mUpdateButton,
                mCallToActionViewIsShowed));

        animationButton1.setDuration(CALL_TO_ACTION_ANIMATION_TIME);
        animationButton2.setDuration(CALL_TO_ACTION_ANIMATION_TIME);
        animationButton3.setDuration(CALL_TO_ACTION_ANIMATION_TIME);
        // The overshoot gives a small bounce on the way in only.
        if (mCallToActionViewIsShowed == false)
        {
            animationButton1.setInterpolator(new OvershootInterpolator(0.6f));
            animationButton2.setInterpolator(new OvershootInterpolator(0.6f));
            animationButton3.setInterpolator(new OvershootInterpolator(0.6f));
        }

        // Buttons are made visible in both directions so that the closing slide is drawn; the
        // listeners hide them when it ends.
        mWriteReviewButton.setVisibility(View.VISIBLE);
        mCheckInButton.setVisibility(View.VISIBLE);
        mUpdateButton.setVisibility(View.VISIBLE);

        // The flip happens before the animations start, so the code below and the label listener
        // see the new state.
        if (mCallToActionViewIsShowed == false)
        {
            mCallToActionViewIsShowed = true;
        }
        else
        {
            mCallToActionViewIsShowed = false;
        }
        mCheckInButton.startAnimation(animationButton1);
        mWriteReviewButton.startAnimation(animationButton2);
        mUpdateButton.startAnimation(animationButton3);

        if (mCallToActionViewIsShowed == true)
        {
            // When opening, labels appear 100 ms after the slides begin; setVisibility runs right
            // after startAnimation in the same runnable, so they become visible while fading in.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable()
            {

                public void run()
                {
                    mWriteReviewText.startAnimation(mMenuAnimationText);
                    mUpdateText.startAnimation(mMenuAnimationText);
                    mCheckInText.startAnimation(mMenuAnimationText);
                    mWriteReviewText.setVisibility(View.VISIBLE);
                    mUpdateText.setVisibility(View.VISIBLE);
                    mCheckInText.setVisibility(View.VISIBLE);
                }
            }, 100L);
        }
        else
        {
            // When closing, labels fade out at once and stay VISIBLE until the label listener sets
            // them to GONE.
            mWriteReviewText.startAnimation(mMenuAnimationText);
            mUpdateText.startAnimation(mMenuAnimationText);
            mCheckInText.startAnimation(mMenuAnimationText);
        }

    }

    /**
     * Each row is tagged with its item; rowClicked and the findViewWithTag lookups in
     * updateUserLoginStatus and ShowDraftReviewCountAsync depend on that tag.
     */
    private void insertRowToMainView(LinearLayout linearLayout, List<BasicListItemIO> items,
            int resourceId)
    {
        for (int i = 0; i < items.size(); i++)
        {
            View row = getLayoutInflater().inflate(resourceId, null);
            BasicListItemIO item = items.get(i);

            ImageView imageView = (ImageView) row.findViewById(R.id.image);
            TextView titleView = (TextView) row.findViewById(R.id.title);
            imageView.setImageDrawable(item.mImage);
            titleView.setText(item.mTitle);
            row.setTag(item);
            // Every row shares rowClicked, which decides what to open from the row's tag.
            row.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    rowClicked(v);
                }
            });
            linearLayout.addView(row);
        }
    }

    private void showFooter()
    {
        TextView legalTextView = (TextView) findViewById(R.id.footerLegal);
        // Wrapping the label in u tags, parsed by Html.fromHtml, underlines it like a link.
        legalTextView.setText(Html.fromHtml("<u>" + getString(R.string.legal) + "</u>"));
        legalTextView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("http://www.travelsite.example/pages/terms.html"));
                startActivity(i);

            }
        });

        TextView privacyTextView = (TextView) findViewById(R.id.footerPrivacy);
        privacyTextView.setText(Html.fromHtml("<u>" + getString(R.string.privacy) + "</u>"));
        privacyTextView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("http://www.travelsite.example/pages/privacy.html"));
                startActivity(i);
            }
        });
    }

    private void rowClicked(View v)
    {
        // The tag set by insertRowToMainView.
        BasicListItemIO item = (BasicListItemIO) v.getTag();
        // About items are matched by identity first; inside that section the action is picked by
        // comparing localized titles case-insensitively, and the method returns so the search
        // reset below is skipped.
        for (BasicListItemIO aboutThisAppItem : mAboutThisAppList)
        {
            if (item == aboutThisAppItem)
            {
                if (item.mTitle.equalsIgnoreCase(getString(R.string.about_city_guides)))
                {
                    Intent intent = new Intent(this, OfflineWebViewActivity.class);
                    intent.putExtra("header_title", item.mTitle);
                    try
                    {
                        AssetManager.AssetInputStream htmlInputStream = (AssetManager.AssetInputStream) getResources()
                                .getAssets()
                                .open("html/about.html");
                        String html = FileUtils.getStringFromHtmlFile(htmlInputStream);
                        // Only for the THIRDPARTY market, a script appended to the page hides the
                        // element with id ad.
                        if ("THIRDPARTY".equals(mAppContext.mMarket))
                        {
                            html += "<script language='javascript'>document.getElementById('ad').style.visibility='hidden';</script>";
                        }
                        intent.putExtra("text", html);
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                    startActivity(intent);
                }
                else if (item.mTitle.equalsIgnoreCase(getString(R.string.faq)))
                {
                    Intent intent = new Intent(this, OfflineWebViewActivity.class);
                    intent.putExtra("header_title", item.mTitle);
                    try
                    {
                        intent.putExtra("text",
                                FileUtils.getStringFromHtmlFile((AssetManager.AssetInputStream) getResources().getAssets()
                                        .open("html/help.html")));
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                    startActivity(intent);
                }
                else if (item.mTitle.equalsIgnoreCase(getString(R.string.guides_for_more_cities)))
                {
                    Intent intent = new Intent(this, OtherCityGuidesActivity.class);
                    startActivity(intent);
                }
                else if (item.mTitle.equalsIgnoreCase(getString(R.string.feedback)))
                {
                    // Feedback mail: the recipient comes from resources, the subject carries the
                    // app name and version, and the body holds the device report.
                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                            new String[] { getString(R.string.help_email_address) });
                    emailIntent.setType("vnd.android.cursor.dir/email");
                    try
                    {
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "TravelSite CityGuide "
                                + getString(R.string.feedback) + " [" + getString(R.string.app_name)
                                + " v" + mAppContext.mAppVersion + " Android]");
                        emailIntent.putExtra(Intent.EXTRA_TEXT, getDeviceInformation().toString());
                    }
                    catch (Exception e)
                    {
                        // If the device report fails, for example when package info cannot be
                        // read, the subject falls back to one without a version and no body is
                        // set.
                        e.printStackTrace();
                        emailIntent.putExtra(
                                Intent.EXTRA_SUBJECT,
                                "TravelSite CityGuide " + getString(R.string.feedback) + " ["
                                        + getString(R.string.app_name) + " Android]");
                    }
                    AnalyticsHelper.trackEvent(this, "Feedback", "", "", 0);
                    // createChooser lets the user pick which app sends the mail.
                    startActivity(Intent.createChooser(emailIntent, ""));
                }
                else if (item.mTitle.equalsIgnoreCase(getString(R.string.share_app)))
                {
                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

                    emailIntent.setType("vnd.android.cursor.dir/email");

                    try
                    {
                        // Destinations that are not cities use "Travel Guide" instead of "City Guide"
                        String subTitle;
                        if (CityLocationHelper.getGeographyClass() != DestinationGeographyClass.City
                                .getValue())
                        {
                            subTitle = getString(R.string.travel_guide);
                        }
                        else
                        {
                            subTitle = getString(R.string.city_guide);
                        }

                        // The subject format receives the app name plus the guide kind; the body
                        // format receives a short link.
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_app_subject,
                                getString(R.string.app_name) + " " + subTitle));
                        emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_app_body,
                                "http://tinyurl.com/825e8q2"));
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    AnalyticsHelper.trackEvent(this, "ShareApp", "", "", 0);
                    startActivity(Intent.createChooser(emailIntent, ""));
                }
                else if (item.mTitle.equalsIgnoreCase(getString(R.string.rate_this_application)))
                {
                    mAppContext.mRateAppHelper.rateIt(this);
                    AnalyticsHelper.trackEvent(this, "RateThisApplication", "", "", 0);
                }
                else if (item.mTitle.equalsIgnoreCase(mSettings.mTitle))
                {
                    Intent intent = new Intent(this, SettingActivity.class);
                    startActivity(intent);
                }

                return;
            }
        }
        // Non-about rows start from a reset search context; startActivityForSearchEntity resets it
        // again before setting the entity type.
        SearchContextHelper searchContext = SearchContextHelper.getInstance();
        searchContext.setSearchToDefaultValues();
        // Handle others
        if (item == mRestaurants)
        {
            startActivityForSearchEntity(SearchEntityType.RESTAURANT.getValue());
            AnalyticsHelper.trackEvent(this, "Restaurants", "", "", 0);
        }
        else if (item == mHotels)
        {
            startActivityForSearchEntity(SearchEntityType.HOTEL.getValue());
            AnalyticsHelper.trackEvent(this, "Hotels", "", "", 0);
        
        }
        else if (item == mExploreMap)
        {
            startActivityForCityMap();
            AnalyticsHelper.trackEvent(this, "City Map", "MENU", "", 0);
        }
        else if (item == mAttractions)
        {
            startActivityForSearchEntity(SearchEntityType.ATTRACTION.getValue());
            AnalyticsHelper.trackEvent(this, "Attractions", "", "", 0);
        }
        else if (item == mNightlife)
        {
            startActivityForSearchEntity(SearchEntityType.NIGHTLIFE.getValue());
            AnalyticsHelper.trackEvent(this, "Nightlife", "", "", 0);
        }
        else if (item == mShopping)
        {
            startActivityForSearchEntity(SearchEntityType.SHOPPING.getValue());
            AnalyticsHelper.trackEvent(this, "Shopping", "", "", 0);
        }
        else if (item == mTours)
        {
            // Tours skip startActivityForSearchEntity: the entity type is set directly and the
            // neighbourhood cleared before the tour list opens.
            searchContext.mSearchFilter.setSearchEntityType(SearchEntityType.TOUR.getValue());
            searchContext.mSearchFilter.mNeighbourhood = null;
            Intent intent = new Intent(this, TourListActivity.class);
            startActivity(intent);
            AnalyticsHelper.trackEvent(this, "Free Self-Guided Tours", "", "", 0);
        }
        else if (item == mBackgroundInformation)
        {
            Intent intent = new Intent(this, LearnAboutTheCityActivity.class);
            startActivity(intent);
        }
        else if (item == mMetroNearby)
        {
            startActivityForSearchEntity(SearchEntityType.TRANSIT.getValue());
            AnalyticsHelper.trackEvent(this, "Transit", "", "", 0);
        }
        else if (item == mTicketTour)
        {
            startActivityForSearchEntity(SearchEntityType.BOOKABLE_ATTRACTION.getValue());
            AnalyticsHelper.trackEvent(this, "Tickets / Tour", "", "", 0);
        }
        else if (item == mMySaves)
        {
            startActivityForSearchEntity(SearchEntityType.SAVED.getValue());
            AnalyticsHelper.trackEvent(this, "MyCity", "BUTTON", "", 0);
        }
        else if (item == mMyTripJournal)
        {
            startActivity(new Intent(this, CheckInListActivity.class));
            AnalyticsHelper.trackEvent(this, "MyTripJournal", "");
        }
        else if (item == mMyDraftReviews)
        {
            startActivity(new Intent(this, UserReviewsListActivity.class));
            AnalyticsHelper.trackEvent(this, "DraftReviews", "");
        }
    }

    /**
     * Opens the search list for one entity type: bookable, saved and transit types clear the
     * neighbourhood and use their own mode, and every other type opens with the location filter
     * view and a bottom-up transition.
     */
    private void startActivityForSearchEntity(Integer searchEntityType)
    {
        // A null type skips the reset and opens the general list with whatever filter is current.
        if (searchEntityType != null)
        {
            SearchContextHelper searchContext = SearchContextHelper.getInstance();
            searchContext.setSearchToDefaultValues();
            // The requested type is combined by bitwise OR with the type the freshly reset filter
            // holds.
            searchContext.mSearchFilter.setSearchEntityType(searchContext.mSearchFilter
                    .getSearchEntityType() | searchEntityType);
            //For SEARCHENTITYTYPE=bookable we need to clear the sub-region value
            if (searchEntityType == SearchEntityType.BOOKABLE_ATTRACTION.getValue())
            {
                SearchContextHelper.getInstance().mSearchFilter.mNeighbourhood = null;
                Intent intent = new Intent(HomeActivity.this, SearchListActivity.class);
                startActivity(intent);
              
                return;
            }
            //For SEARCHENTITYTYPE=saved we need to clear the sub-region value
            if (searchEntityType == SearchEntityType.SAVED.getValue())
            {
                SearchContextHelper.getInstance().mSearchFilter.mNeighbourhood = null;
                Intent intent = new Intent(HomeActivity.this, SearchListActivity.class);
                intent.putExtra(SearchListActivity.INTENT_SEARCH_MODE, SearchListActivity.SEARCH_MODE_SAVES);
                startActivity(intent);
               
                return;
            }
            //For SEARCHENTITYTYPE=transits we need to clear the sub-region value
            if (searchEntityType == SearchEntityType.TRANSIT.getValue())
            {
                SearchContextHelper.getInstance().mSearchFilter.mNeighbourhood = null;
                Intent intent = new Intent(HomeActivity.this, SearchListActivity.class);
                intent.putExtra(SearchListActivity.INTENT_SEARCH_MODE, SearchListActivity.SEARCH_MODE_TRANSIT);
                startActivity(intent);
                
                return;
            }
        }
        // General entity types land here, with the location filter view requested and a bottom-up
        // entry animation.
        Intent intent = new Intent(HomeActivity.this, SearchListActivity.class);
        intent.putExtra("show_location_filter_view", true);
        startActivity(intent);
        overridePendingTransition(R.anim.bottom_up, R.anim.no_anim);
    }

    private void startActivityForCityMap()
    {
        SearchContextHelper searchContext = SearchContextHelper.getInstance();
        // The entity type is saved across the reset so the map keeps the category last chosen,
        // while everything else returns to defaults.
        long savedSearchEntityType = searchContext.mSearchFilter.searchEntityType;
        searchContext.setSearchToDefaultValues();
        searchContext.mSearchFilter.searchEntityType = savedSearchEntityType;
        // Users inside the city get best-fit ordering, and everyone else gets ranking order.
        if (CityLocationHelper.isUserLocationInCity())
        {
            searchContext.mSearchFilter.sortDescriptor.type = SortType.BEST_FIT;
        }
        else
        {
            searchContext.mSearchFilter.sortDescriptor.type = SortType.RANKING;
        }
        Intent intent = new Intent(this, SearchMapActivity.class);
        intent.putExtra(SearchMapActivity.INTENT_IS_USED_AS_CITY_MAP_CITY, true);
        intent.putExtra(SearchMapActivity.INTENT_CENTER_MAP_ON_CITY, true);
        startActivity(intent);
    }

    private void updateUserLoginStatus()
    {
        try
        {
            // Finds the settings row by its tag; if no row is found, nothing changes.
            ViewGroup row = (ViewGroup) mLinearLayout.findViewWithTag(mSettings);
            if (row != null)
            {
                TextView textRightView = (TextView) row.findViewById(R.id.textRight);
                TextView title = (TextView) row.findViewById(R.id.title);

                // Clears any placeholder icon from an earlier call, so it only appears when the
                // branch below sets it.
                textRightView.setCompoundDrawables(null, null, null, null);

                // A null name means signed out. A non-null name shows the formatted full name if
                // present, otherwise the user name, and an empty user name shows the account
                // placeholder icon with no text.
                if (mUserNameLoggedIn != null)
                {
                    String firstNameLastNameFormatted = UserLoginHelper.getFirstNameLastNameFormatted();
                    if (firstNameLastNameFormatted != null && firstNameLastNameFormatted.length() > 0)
                    {
                        textRightView.setText(firstNameLastNameFormatted + " ");
                    }
                    else
                    {
                        if (mUserNameLoggedIn.length() > 0)
                        {
                            textRightView.setText(mUserNameLoggedIn + " ");
                        }
                        else
                        {
                            Drawable fbLogin = getResources().getDrawable(R.drawable.fb_account_placeholder);
                            textRightView.setCompoundDrawablesWithIntrinsicBounds(null, null, fbLogin, null);
                            textRightView.setText("");
                        }

                    }
                    title.setText(R.string.settings);
                    textRightView.setVisibility(View.VISIBLE);
                }
                else
                {
                    title.setText(R.string.settings_signin);
                    textRightView.setVisibility(View.GONE);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void showContentUpdateDialogIfNeeded()
    {
        // A missing timestamp means that content was never downloaded; the prompt needs all three
        // to be missing.
        Long dbUpdatedDate = (Long) PreferenceHelper.get("DB_LAST_UPDATED_TIME");
        Long mapDbUpdatedDate = (Long) PreferenceHelper.get("MAP_DB_LAST_UPDATED_TIME");
        Long picturesUpdatedDate = (Long) PreferenceHelper.get("PICTURES_LAST_UPDATED_TIME");
        // Unboxes the static flag, which onCreate has set to a non-null value before this call.
        if (!mContentUpdateDialogShowed)
        {
            // only if the network is available and there is no content present in the app
            if (NetworkInfoUtils.isNetworkConnectivityAvailable(getApplicationContext()))
            {
                if (dbUpdatedDate == null && mapDbUpdatedDate == null && picturesUpdatedDate == null)
                {
                    // The prompt is a separate dialog-styled activity configured through extras;
                    // its answer returns to onActivityResult under
                    // DOWNLOAD_UPDATE_DIALOG_REQUEST_CODE.
                    Intent intent = new Intent(this, CustomDialogActivity.class);
                    intent.putExtra("DIALOG_TITLE",
                            getString(R.string.content_update_available));
                    intent.putExtra("DIALOG_MESSAGE_1",
                            getString(R.string.content_update_available_msg));
                    intent.putExtra("INTENT_DIALOG_BUTTON_TITLE_POSITIVE",
                            getString(R.string.download_now));
                    intent.putExtra("INTENT_DIALOG_BUTTON_TITLE_NEGATIVE",
                            getString(R.string.download_later));
                    intent.putExtra("INTENT_DIALOG_BUTTON_ICON_POSITIVE",
                            R.drawable.btn_left_download_now);
                    intent.putExtra("INTENT_DIALOG_BUTTON_ICON_NEGATIVE",
                            R.drawable.btn_left_download_later);
                    intent.putExtra(
                            "INTENT_DIALOG_BUTTON_STACKABLE_IN_PORTRAIT_MODE", true);
                    // The no-animation flag plus the fade_in override makes the dialog fade in
                    // instead of using the default transition.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivityForResult(intent, DOWNLOAD_UPDATE_DIALOG_REQUEST_CODE);

                    overridePendingTransition(R.anim.fade_in, 0);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == DOWNLOAD_UPDATE_DIALOG_REQUEST_CODE)
        {
            // Either answer marks the prompt as handled for the rest of the process through the
            // static flag.
            switch (resultCode)
            {
                // positive
                case Activity.RESULT_OK:
                    mContentUpdateDialogShowed = true;
                    boolean isActivityHasBenCalledFromWelcomeScreen = getIntent().getBooleanExtra(
                            INTENT_CALLED_FROM_WELCOME_SCREEN, false);
                    // sync status 7: user content is being synchronized
                    if (isActivityHasBenCalledFromWelcomeScreen
                            && mContentSyncService.mSyncStatus == ContentSyncHelper.STATUS_SYNCING)
                    {
                        // Deferred: contentUpdateComplete starts downloadContentUpdate once the
                        // running user-content sync finishes.
                        mStartContentDownloadAgain = true;
                    }
                    else
                    {
                        // Otherwise the full sync starts now.
                        mContentSyncService.syncContent();
                    }
                    break;
                //negative
                case Activity.RESULT_CANCELED:
                    mContentUpdateDialogShowed = true;
                    break;
            }
        }
        else if (requestCode == RateApplicationHelper.INTENT_REQUEST_CODE)
        {
            mAppContext.mRateAppHelper.handleActivityResult(this, requestCode, resultCode);
        }
        else if (requestCode == WriteReviewPromptHelper.INTENT_REQUEST_CODE)
        {
            mAppContext.mWriteReviewPromptHelper.handleActivityResult(this, requestCode, resultCode);
        }
        else if (requestCode == RESULT_SIGNIN_POPUP_REQUEST_CODE)
        {
            // An accepted sign-in popup opens the login screen, and a successful login below opens
            // check-in suggestions, resuming the original check-in tap.
            if (resultCode == Activity.RESULT_OK)
            {
                Intent intent = new Intent(this, LoginFacebookActivity.class);
                startActivityForResult(intent, LOGIN_REQUEST_CODE);
            }
        }
        else if (requestCode == LOGIN_REQUEST_CODE)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                Intent intent = new Intent(this, CheckInSuggestionListActivity.class);
                startActivity(intent);
            }
        }
    }

    private void showContentUpdateNotification()
    {
        // Nothing is shown or hidden while a sync runs; refreshUpdateContent hides the banner in
        // that case.
        if (!mContentSyncService.isSyncing())
        {
            Long dbUpdateDate = (Long) PreferenceHelper.get("DB_LAST_UPDATED_TIME");
            // No banner before the first download or while offline.
            if (dbUpdateDate != null
                    && NetworkInfoUtils.isNetworkConnectivityAvailable(getApplicationContext()))
            {
                int lstDbUpdateDateCycleVersion = DateUtil.getCycleVersion(dbUpdateDate);
                int currentCycleVersion = DateUtil.getCycleVersion(System.currentTimeMillis());
                // Compares data cycles: a last update in cycle 5 with the clock now in cycle 6
                // shows the banner, while both in cycle 6 hides it and cancels the notification.
                if (currentCycleVersion > lstDbUpdateDateCycleVersion)
                {
                    showUpdateAvailableMessage();
                }
                else
                {
                    hideUpdateAvailableMessage(true);
                }
            }
        }
    }

    private void refreshUpdateContent()
    {
        if (mContentSyncService.isSyncing())
        {
            // During a sync the banner is hidden but the notification is kept, and the progress
            // bar replays the helper's last known progress.
            hideUpdateAvailableMessage(false);
            contentUpdateProgress(mContentSyncService.mCurrentProgress, mContentSyncService.mTotalSize);
        }
        else
        {
            mUpdateContentLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void contentUpdateProgress(int progress, int totalSize)
    {
        mUpdateContentLayout.setVisibility(View.VISIBLE);
        TextView updateText = (TextView) mUpdateContentLayout.findViewById(R.id.updateText);
        ProgressBar progressBar = (ProgressBar) mUpdateContentLayout.findViewById(R.id.updateProgressBar);

        // status 7: synchronizing user content, status 2: downloading
        if (ContentSyncHelper.STATUS_SYNCING == mContentSyncService.mSyncStatus)
        {
            updateText.setText(getString(R.string.syncing_my_trip) + "...");
        }
        else
        {
            if (ContentSyncHelper.STATUS_DOWNLOADING == mContentSyncService.mMapStatus)
            {
                updateText.setText(getString(R.string.downloading) + " " + getString(R.string.maps) + "...");
            }
            else
            {
                if (ContentSyncHelper.STATUS_DOWNLOADING == mContentSyncService.mDbStatus)
                {
                    updateText.setText(getString(R.string.downloading) + " "
                            + getString(R.string.reviews_capitalized) + "...");
                }
                else
                {
                    if (ContentSyncHelper.STATUS_DOWNLOADING == mContentSyncService.mPhotoStatus)
                    {
                        updateText.setText(getString(R.string.downloading) + " " + getString(R.string.photos)
                                + "...");
                    }
                    else
                    {
                        updateText.setText(getString(R.string.syncing_my_trip) + "...");
                    }
                }
            }
        }
        progressBar.setProgress(progress);
    }

    @Override
    public void contentUpdateComplete()
    {
        try
        {
            mUpdateContentLayout.setVisibility(View.GONE);
            updateBadgeForContentUpdate();
            if (mStartContentDownloadAgain)
            {
                // The flag is cleared before the download starts, so a later completion does not
                // start it a second time.
                mStartContentDownloadAgain = false;
                mContentSyncService.downloadContentUpdate();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void showUpdateAvailableMessage()
    {
        // A dismissal is stored as a timestamp and turned into a cycle; dismissed in cycle 6, the
        // banner stays hidden for the rest of cycle 6 and returns in cycle 7.
        Long notificationDismissedDate = (Long) PreferenceHelper
                .get("CONTENT_UPDATE_NOTIFICATION_DATE");
        Integer notificationVersionDismissed = null;
        if (notificationDismissedDate != null)
        {
            notificationVersionDismissed = DateUtil.getCycleVersion(notificationDismissedDate);
        }
        int currentCycleVersion = DateUtil.getCycleVersion(System.currentTimeMillis());
        if (notificationVersionDismissed == null || currentCycleVersion > notificationVersionDismissed)
        {
            // show the notification update message if the user has not dismiss it for the current data version
            mContentSyncService.showUpdateAvailableNotification();
            mUpdateAvailableLayout.setVisibility(View.VISIBLE);
            // Moves the list below the banner; RelativeLayout keeps one anchor per rule, so this
            // replaces the BELOW anchor set by hideUpdateAvailableMessage.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mLinearLayout.getLayoutParams();
            params.addRule(RelativeLayout.BELOW, R.id.updateAvailableMessageLayout);
            Button updateLater = (Button) mUpdateAvailableLayout.findViewById(R.id.updateLater);
            // Later fades the banner out, cancels the notification and stores the current time as
            // the dismissal date.
            updateLater.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    TAAnimationUtil.fadeout(mUpdateAvailableLayout);
                    hideUpdateAvailableMessage(true);
                    PreferenceHelper.set("CONTENT_UPDATE_NOTIFICATION_DATE",
                            System.currentTimeMillis());
                    AnalyticsHelper.trackEvent(HomeActivity.this, "Update Data", "Update Later", "", 0);
                }
            });
            Button updateNow = (Button) mUpdateAvailableLayout.findViewById(R.id.updateNow);
            updateNow.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    // Now starts the sync only with connectivity; otherwise the banner stays and
                    // an offline alert appears.
                    if (NetworkInfoUtils.isNetworkConnectivityAvailable(getApplicationContext()))
                    {
                        mContentSyncService.syncContent();
                        TAAnimationUtil.fadeout(mUpdateAvailableLayout);
                        hideUpdateAvailableMessage(true);
                    }
                    else
                    {
                        OnlineAccessHelper.showAlertDialogNoInternetConnection(HomeActivity.this);
                    }
                    AnalyticsHelper.trackEvent(HomeActivity.this, "Update Now", "Update Now", "", 0);
                }
            });
        }
    }

    /**
     * Hides the banner and anchors the list back under the progress layout; the notification is
     * cancelled only when asked, so refreshUpdateContent keeps it during a sync.
     */
    public void hideUpdateAvailableMessage(boolean cancelNotificationToo)
    {
        mUpdateAvailableLayout.setVisibility(View.GONE);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mLinearLayout.getLayoutParams();
        params.addRule(RelativeLayout.BELOW, R.id.updateContentLayout);
        if (cancelNotificationToo && mContentSyncService != null)
        {
            mContentSyncService.cancelUpdateAvailableNotification();
        }
    }

    private void updateBadgeForContentUpdate()
    {
        // Both badges start hidden, so each call reflects only the current sync state.
        mCallToActionUpdateBadge.setVisibility(View.GONE);
        mActionUpdateButtonBadge.setVisibility(View.GONE);
        // A failed sync puts the error badge on both the call-to-action button and the update
        // button; pending updates mark only the update button inside the menu.
        if (mContentSyncService.isAtLeastOneContentSyncHasFailed())
        {
            mActionUpdateButtonBadge.setImageResource(R.drawable.badge_error);
            mCallToActionUpdateBadge.setImageResource(R.drawable.badge_error);
            mCallToActionUpdateBadge.setVisibility(View.VISIBLE);
            mActionUpdateButtonBadge.setVisibility(View.VISIBLE);
        }
        else if (mContentSyncService.isAllContentUpToDate())
        {
            mActionUpdateButtonBadge.setVisibility(View.GONE);
        }
        else
        {
            mActionUpdateButtonBadge.setImageResource(R.drawable.icon_home_screen_badge_update);
            mActionUpdateButtonBadge.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onContentUpdateError()
    {
    }

    @Override
    public void onStepCompleteSuccessfully(int step)
    {
    }

    @Override
    public void onContentSyncError(String serverErrorMessage, int resolution)
    {
        // Errors only refresh the badges, which then show the error state if the helper reports a
        // failed sync.
        updateBadgeForContentUpdate();
    }

    @Override
    public void onAppConfigDownloaded()
    {
    }

    /**
     * Builds the plain-text report for feedback mail; it throws if the package info lookup fails,
     * and the feedback branch catches that.
     */
    public StringBuffer getDeviceInformation() throws Exception
    {
        StringBuffer infoBuffer = new StringBuffer();

        PackageInfo pinfo;
        pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);

        // The leading blank lines place the report below room for the user's own message.
        infoBuffer.append("\n\n\n\n\n\n\n\n\n\n----------------------------\n"
                + "System Information:\n----------------------------\n");
        // The memory and storage figures come from helpers and are formatted with %d as whole
        // megabytes.
        infoBuffer.append(String.format("\nMemory used=%d MB", DebugHelper.getMemoryUsed()));
        infoBuffer.append(String.format("\nSD Card available space=%d MB", StorageUtil.getSDCardAvailableSpace()));
        infoBuffer.append(String.format("\nInternal memory available space=%d MB",
                StorageUtil.getFreeSpaceOnInternalStorage(getApplicationContext())));
        infoBuffer.append("\nModel=" + Build.MODEL);
        infoBuffer.append("\nOS Version=" + Build.VERSION.RELEASE);
        infoBuffer.append("\nApplication Data Location=" + getApplicationInfo().dataDir);
        infoBuffer.append("\nVersion Code=" + pinfo.versionCode);

        Long dbLastUpdateTime = (Long) PreferenceHelper.get("DB_LAST_UPDATED_TIME");
        // Without a stored DB update time the report says NOT UPDATED YET instead of giving a
        // date.
        if (dbLastUpdateTime == null)
        {
            infoBuffer.append("\nApplication last update date=NOT UPDATED YET");
        }
        else
        {
            infoBuffer.append("\nApplication last update date=" + DateUtil.longToSqlDateFormat(dbLastUpdateTime));
        }
        return infoBuffer;
    }

    /**
     * Hides its button at the end of a closing slide; the open state is captured at construction
     * rather than read from the field, because the field is flipped before the animation ends.
     */
    private class CallToActionButtonAnimationListener implements Animation.AnimationListener
    {
        View view;
        boolean callToActionViewIsShowed;

        public CallToActionButtonAnimationListener(View v, boolean aCallToActionViewIsShowed)
        {
            view = v;
            callToActionViewIsShowed = aCallToActionViewIsShowed;
        }

        public void onAnimationStart(Animation animation)
        {

        }

        public void onAnimationRepeat(Animation animation)
        {
        }

        public void onAnimationEnd(Animation animation)
        {
            // True here means the menu was open when this animation began, so the slide was a
            // closing one.
            if (callToActionViewIsShowed == true && view != null)
            {
                view.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Counts draft reviews on a background thread and shows the count as a badge on the draft
     * reviews row.
     */
    private class ShowDraftReviewCountAsync extends AsyncTask<Void, Void, Long>
    {
        @Override
        protected Long doInBackground(Void... params)
        {
            long draftReviewCount = MUserReview.countOf(ReviewStatusType.DRAFT.getValue());
            return draftReviewCount;
        }

        @Override
        protected void onPostExecute(Long draftReviewCount)
        {
            super.onPostExecute(draftReviewCount);
            try
            {
                // The row is found by the mMyDraftReviews tag; if it is missing, the resulting
                // NullPointerException is caught below and nothing changes.
                ViewGroup draftReviewLayout = (ViewGroup) mLinearLayout.findViewWithTag(mMyDraftReviews);
                TextView rightText = (TextView) draftReviewLayout.findViewById(R.id.textRight);

                // Zero or fewer drafts hide the count; a positive count styles textRight as a
                // white, bold, centred badge with 20dp side padding and 1dp vertical padding.
                if (draftReviewCount <= 0L)
                {
                    rightText.setVisibility(View.GONE);
                }
                else
                {
                    int paddingLeftRight = (int) DrawUtils.getPixelsFromDip(20, getResources());
                    int paddingTopBottom = (int) DrawUtils.getPixelsFromDip(1, getResources());
                    rightText.setVisibility(View.VISIBLE);
                    rightText.setText(draftReviewCount.toString());
                    rightText.setBackgroundResource(R.drawable.home_draft_review_count_bg);
                    rightText.setTextColor(Color.WHITE);
                    rightText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
                    rightText.setGravity(Gravity.CENTER);
                    rightText.setTypeface(null, Typeface.BOLD);

                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rightText
                            .getLayoutParams();
                    // Wrap-content sizing lets the badge background grow with the number of
                    // digits.
                    params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    rightText.setPadding(paddingLeftRight, paddingTopBottom, paddingLeftRight, paddingTopBottom);

                    rightText.setLayoutParams(params);
                }

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
