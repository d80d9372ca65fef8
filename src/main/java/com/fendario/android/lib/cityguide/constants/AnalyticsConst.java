/*
 * Holds a flat set of String constants that name screens, buttons, event actions, labels and
 * parameter keys, plus a few values, with no methods or state. Each field is a public static final
 * String set from a literal, so it is a compile-time constant that the compiler copies into every
 * class that reads it, and changing a value means recompiling those readers too. The stored text
 * is the literal, not the constant name, and the literals mix spaced words, CamelCase and upper
 * case with underscores. Some different constants carry identical text, and equal literals are
 * interned as one String object.
 */
package com.fendario.android.lib.cityguide.constants;

/**
 * No constructor is declared and every field is static, so values are read through the class name;
 * an instance would carry no state of its own.
 */
public class AnalyticsConst
{
	/**
	 * The value keeps its space ("Home Button"), while ANDROID_HOME next to it has no space and
	 * differs from its name ("DeviceHome"); code matching these strings must use the exact
	 * spelling.
	 */
	public static final String       HOME_BUTTON                        = "Home Button";
	public static final String       ANDROID_HOME                       = "DeviceHome";
	public static final String       SETTINGS                           = "Settings";
	public static final String       MY_CITY                            = "MyCity";
	public static final String       CITY_MAP                           = "City Map";
	public static final String       CITY                               = "City";
	public static final String       BEST_IN_CITY                       = "Best in City";
	public static final String       ATTRACTIONS                        = "Attractions";
	/**
	 * The text is not derived from the name: SELF_GUIDED_TOURS holds "Free Self-Guided Tours", and
	 * the next two hold "Guided Tours" and "Book Tours". Search by the literal when tracing a
	 * recorded value back.
	 */
	public static final String       SELF_GUIDED_TOURS                  = "Free Self-Guided Tours";
	public static final String       TOUR_ATTRACTION                    = "Guided Tours";
	public static final String       BOOKABLE_ATTRACTION                = "Book Tours";
	public static final String       SHOPPING                           = "Shopping";
	public static final String       NIGHTLIFE                          = "Nightlife";
	public static final String       RESTAURANTS                        = "Restaurants";
	public static final String       HOTELS                             = "Hotels";
	public static final String       MAPS                               = "Maps";
	public static final String       USER_LOCATION                      = "User Location";
	public static final String       MY_TRIP_JOURNAL                    = "MyTripJournal";
	public static final String       AMENITIES                          = "Amenities";
	public static final String       FEEDBACK                           = "Feedback";
	public static final String       ONLINE_MODE                        = "Online Mode";
	public static final String       OFFLINE_MODE                       = "Offline Mode";
	/**
	 * This is lower-case "all", unlike the capitalized screen names around it; String.equals is
	 * case-sensitive, so "All" would not match.
	 */
	public static final String       ALL                                = "all";
	public static final String       REVIEW_DISTANCE                    = "ReviewDistance";
	public static final String       INSIDE                             = "Inside";
	public static final String       OUTSIDE                            = "Outside";
	public static final String       RESERVE                            = "Reservation";
	public static final String       DIRECTIONS                         = "Directions";
	public static final String       CALL                               = "Call";
	/**
	 * Equals ENTITY + "=" + TOUR, that is "entity" + "=" + "tour", giving "entity=tour" as one
	 * key=value pair in a single string.
	 */
	public static final String       TOUR_ENTITY                        = "entity=tour";
	public static final String       RATING_DATA                        = "Rate App";
	public static final String       CONTENT_UPDATE                     = "Content Update";
	/**
	 * The value and the name differ here: ONLINE_ACCESS holds "Cell Data Usage", just as
	 * RATING_DATA above holds "Rate App".
	 */
	public static final String       ONLINE_ACCESS                      = "Cell Data Usage";
	public static final String       UNITS_PREFERENCE                   = "Units Preference";
	/**
	 * ACTION, LABEL and VALUE are single capitalized words, while the coordinate keys further down
	 * are lower-case ("lon", "lat") and ENTITY_ID is mixed case ("eID").
	 */
	public static final String       ACTION                             = "Action";
	public static final String       ACTION_BUTTON_CLICKED              = "ActionButtonClicked";
	public static final String       LABEL                              = "Label";
	public static final String       VALUE                              = "Value";
	public static final String       UNKNOWN_NETWORK                    = "Unknown Network";
	public static final String       ROAMING_NETWORK                    = "Roaming Network";
	public static final String       DOMESTIC_NETWORK                   = "Domestic Network";
	public static final String       BEST_NEARBY                        = "Best NearBy";
	/**
	 * Same text "Map" as MAP_BUTTON. As equal compile-time String constants they are one interned
	 * object, so even == between them is true, and the string alone cannot show which constant was
	 * used.
	 */
	public static final String       MAP                                = "Map";
	public static final String       LIST_ITEM                          = "List Item";
	public static final String       OVERVIEW                           = "Overview";
	/**
	 * "PageView", "FirstTabLoad" and "TabClick" are CamelCase with no spaces, unlike the spaced
	 * screen names above them.
	 */
	public static final String       PAGE_VIEW                          = "PageView";
	public static final String       FIRST_TAB_LOAD                     = "FirstTabLoad";
	public static final String       TAB_CLICK                          = "TabClick";
	/**
	 * Holds "InstantSearch" rather than "Search"; IME_BUTTON next to it keeps a slash and spaces
	 * inside one string.
	 */
	public static final String       SEARCH                             = "InstantSearch";
	public static final String       IME_BUTTON                         = "Search/Enter IME";
	public static final String       LIST_BUTTON                        = "List";
	public static final String       MAP_BUTTON                         = "Map";
	public static final String       FILTER_BUTTON                      = "Filter";
	public static final String       PHOTO_BUTTON                       = "PhotoClick";
	public static final String       GO_BUTTON                          = "Go";
	public static final String       END_BUTTON                         = "End";
	/**
	 * Upper-case text equal to the constant name. THRIFT_OUT_OF_MEMORY_ERROR, AB_TESTING,
	 * TRANSIT_STOP, VIATOR, THIRDPARTY, GYG, USER_A and USER_B use the same form.
	 */
	public static final String       ERROR                              = "ERROR";
	public static final String       MARKER_TAPPED                      = "Marker Tapped";
	public static final String       RATE_IT                            = "Rate It";
	public static final String       NO_THANKS                          = "No Thanks";
	public static final String       RATE_LATER                         = "Rate Later";
	/**
	 * The DOWNLOAD_ and UPDATE_ entries come in matching pairs, such as "Download Now"/"Update
	 * Now" and "Download Later"/"Update Later", differing only in the first word.
	 */
	public static final String       DOWNLOAD_DATA                      = "Download Data";
	public static final String       UPDATE_DATA                        = "Update Data";
	public static final String       DOWNLOAD_NOW                       = "Download Now";
	public static final String       UPDATE_NOW                         = "Update Now";
	public static final String       DOWNLOAD_LATER                     = "Download Later";
	public static final String       UPDATE_LATER                       = "Update Later";
	public static final String       UPDATE_COMPLETE                    = "Update Complete";
	public static final String       CONTENT_SYNC_ERROR                 = "Content Sync Error";
	public static final String       THRIFT_OUT_OF_MEMORY_ERROR         = "THRIFT_OUT_OF_MEMORY_ERROR";
	public static final String       SHOW_INFO                          = "Show Info";
	public static final String       HIDE_INFO                          = "Hide Info";
	public static final String       NEIGHBORHOOD_SEARCH                = "Neighborhood Search";
	public static final String       METRO_TOGGLE                       = "MetroToggleButton";
	public static final String       VIEW_STATIONS_ON_MAP               = "ViewStationsOnMapButtonClicked";
	public static final String       AB_TESTING                         = "AB_TESTING";
	public static final String       BUTTON_COLOR                       = "ButtonColor";
	/**
	 * "Buy Ticket" and "Book Now" are spaced phrases, while NOT_NOW_BUTTON below is "NotNow" with
	 * no space.
	 */
	public static final String       BUY_TICKET                         = "Buy Ticket";
	public static final String       BOOK_NOW                           = "Book Now";
	public static final String       NOT_NOW_BUTTON                     = "NotNow";
	/**
	 * Lower-case singular forms: "restaurant", "hotel", "attraction" and "tour" never equal
	 * RESTAURANTS, HOTELS or ATTRACTIONS ("Restaurants", "Hotels", "Attractions") under
	 * case-sensitive comparison.
	 */
	public static final String       RESTAURANT                         = "restaurant";
	public static final String       HOTEL                              = "hotel";
	public static final String       ATTRACTION                         = "attraction";
	public static final String       TOUR                               = "tour";
	public static final String       TRANSIT_STOP                       = "TRANSIT_STOP";
	/**
	 * Lower-case "entity"; CAPITALIZED_ENTITY holds "Entity", so pick the spelling the receiving
	 * side compares against.
	 */
	public static final String       ENTITY                             = "entity";
	public static final String       VERSION                            = "Version";
	public static final String       CAPITALIZED_ENTITY                 = "Entity";
	public static final String       VIATOR                             = "VIATOR";
	public static final String       THIRDPARTY                         = "THIRDPARTY";
	/**
	 * Three key=value pairs joined by "&" in query-string form. It contains only letters,
	 * underscores, "=" and "&", so it needs no percent-encoding to sit in a URL query.
	 */
	public static final String       GOOGLE_THIRDPARTY_REFERRER         = "utm_campaign=app_store&utm_source=Thirdparty&utm_medium=medium";
	public static final String       GYG                                = "GYG";
	public static final String       LONGITUDE                          = "lon";
	public static final String       LATITUDE                           = "lat";
	/**
	 * These three keys are the constant names rewritten in CamelCase; for example, NUMBER_ADULTS
	 * becomes "NumberAdults".
	 */
	public static final String       NUMBER_ADULTS                      = "NumberAdults";
	public static final String       NUMBER_DAYS_FROM_TODAY             = "NumberDaysFromToday";
	public static final String       BOOKING_DURATION                   = "BookingDuration";
	public static final String       ENTITY_ID                          = "eID";
	/**
	 * CHECK_RATE_EVENTS and CHECK_RATES differ by only a word, "Check Rate Events" against "Check
	 * Rates", so they are easy to swap by mistake.
	 */
	public static final String       CHECK_RATE_EVENTS                  = "Check Rate Events";
	public static final String       CHECK_RATES                        = "Check Rates";
	public static final String       HOTEL_AMENITIES                    = "HotelAmenities";
	/**
	 * These keys are CamelCase plurals without spaces, like HOTEL_AMENITIES above.
	 */
	public static final String       ATTRACTION_TYPES                   = "AttractionTypes";
	public static final String       CUISINES                           = "Cuisines";
	public static final String       ATTRACTION_CATEGORIES              = "AttractionCategories";
	/**
	 * "Unknown" is a separate string from UNKNOWN_NETWORK's "Unknown Network"; neither matches the
	 * other.
	 */
	public static final String       UNKNOWN                            = "Unknown";
	public static final String       SAVED_PLACES                       = "SavedPlaces";
	public static final String       REVIEWS                            = "Reviews";
	/**
	 * Writing final static instead of static final changes nothing; these fields are still
	 * compile-time constants copied into callers.
	 */
	public final static String       SEARCH_FILTER                      = "SF";
	public final static String       TOUR_REVIEW                        = "Tour Review";
	public final static String       MORE_REVIEWS                       = "More Reviews";
	public static final String       REVIEWS_HISTOGRAM                  = "Reviews Histogram";
	public static final String       REVIEWS_LIST_ITEM                  = "Reviews List Item";
	public static final String       USER_A                             = "USER_A";
	public static final String       USER_B                             = "USER_B";

	// Review Events
	public static final String       DRAFT_REVIEWS                      = "DraftReviews";

	// Settings View
	public static final String       SETTINGS_SAVE_ACTION               = "ShareSavesChanged";
	/**
	 * The value drops the "FB" seen in the name: SETTINGS_SAVE_FB_ENABLED holds "ShareSaveEnabled"
	 * and the next one holds "ShareSaveDisabled".
	 */
	public static final String       SETTINGS_SAVE_FB_ENABLED           = "ShareSaveEnabled";
	public static final String       SETTINGS_SAVE_FB_DISABLED          = "ShareSaveDisabled";
	/**
	 * Holds "ShareMySavesPreference", which does not follow the name SAVE_SHARE.
	 */
	public static final String       SAVE_SHARE                         = "ShareMySavesPreference";

	// Review Button Click Events
	public static final String       REVIEW_BUTTON_CLICK_ACTION         = "ReviewButtonClick";
	/**
	 * The REVIEW_BUTTON_CLICK_ values omit that prefix; REVIEW_BUTTON_CLICK_HOME_PAGE, for
	 * example, is just "HomePage".
	 */
	public static final String       REVIEW_BUTTON_CLICK_DRAFT_REVIEW_LIST   = "DraftReviewList";
	/**
	 * Same text "IveBeenThereList" as CHECK_IN_SUGGESTION_BEEN_THERE.
	 */
	public static final String       REVIEW_BUTTON_CLICK_BEEN_THERE     = "IveBeenThereList";
	public static final String       REVIEW_BUTTON_CLICK_SEARCH         = "WriteReviewPageSearch";
	public static final String       REVIEW_BUTTON_CLICK_HOME_PAGE      = "HomePage";
	public static final String       REVIEW_BUTTON_CLICK_POI_DETAIL     = "POIDetailsPage";
	
	// Review Events
	public static final String       REVIEW_SUBMITTED_ACTION            = "ReviewSubmitted";
	/**
	 * "SubmittedOnline" and "SubmittedOffline" are also the values of CHECK_IN_SUBMITTED_ONLINE
	 * and CHECK_IN_SUBMITTED_OFFLINE, so the string alone does not say whether a review or a
	 * check-in was meant.
	 */
	public static final String       REVIEW_SUBMITTED_ONLINE            = "SubmittedOnline";
	public static final String       REVIEW_SUBMITTED_OFFLINE           = "SubmittedOffline";
	public static final String       REVIEW_SAVED_ACTION                = "ReviewSaved";
	public static final String       REVIEW_DELETED_ACTION              = "ReviewDeleted";
	public static final String       REVIEW_DRAFT_DELETED			    = "DraftDeleted";
	public static final String       REVIEW_USER_LOGGED_IN              = "UserLoggedIn";
	public static final String       REVIEW_USER_NOT_LOGGED_IN          = "UserNotLoggedIn";
	public static final String       REVIEW_SUBMITTED_ERROR_MSG         = "ReviewErrorMsg";
	public static final String       REVIEW_VISIT_TYPE                  = "ReviewVisitType";

	// Review Certifications
	public static final String       REVIEW_CERTIFICATION_ACTION        = "ReviewCertification";
	public static final String       REVIEW_CERTIFICATION_AGREE         = "Agree";
	public static final String       REVIEW_CERTIFICATION_DECLINE       = "Decline";

	// Facebook Share Booleans
	public static final String       FACEBOOK_ENABLED                   = "FBShareEnabled";
	public static final String       FACEBOOK_DISABLED                  = "FBShareDisabled";
	/**
	 * "FBShareON" and "FBShareOFF" use upper-case ON and OFF, while FACEBOOK_ENABLED and
	 * FACEBOOK_DISABLED spell out "Enabled" and "Disabled"; the two pairs are distinct strings.
	 */
	public static final String       FB_SHARE_ON                        = "FBShareON";
	public static final String       FB_SHARE_OFF                       = "FBShareOFF";
	
	
	// Review Prompts
	public static final String       REVIEW_PROMPT                      = "ReviewPromptButtonClick";

	// Tour Categories
	public static final String       TICKETS_OR_TOURS                   = "Tickets / Tour";

	// Saves
	public static final String       SAVE                               = "Save";
	/**
	 * The value is "Unsave", with a lower-case s, not "UnSave".
	 */
	public static final String       UNSAVE                             = "Unsave";
	public static final String       POI_DETAILS                        = "POIDetails";
	public final static String       GO_TO_TRIP_JOURNAL                 = "GoToTripJournal";
	/**
	 * Holds "SkipSignIn", using "SignIn" where the name says LOGIN.
	 */
	public static final String       SKIP_LOGIN                         = "SkipSignIn";
	public static final String       TRIPADVISOR_SIGN_UP                = "SignUpUsingTripAdvisor";
	public static final String       TRIPADVISOR_SIGN_IN                = "SignInUsingTripAdvisor";
	public static final String       FB_SSO_SIGN_IN                     = "SignInUsingFacebook";
	public static final String       LOGIN_SUCCESSFUL                   = "LoginSuccessful";

	// Online Mode
	public static final String       HOME_SYNC_BUTTON                   = "HomeSyncButtonClicked";

	// RateThisApplication POPUP Analytics
	public static final String       RATE_THIS_APPLICATION              = "RateThisApplication";
	public static final String       SHARE_APP                          = "ShareApp";
	
	// Check In UI Screen Analytics
	public static final String       CHECK_IN_ADD_PHOTO                 = "AddCheckInPhoto";
	public static final String       CHECK_IN_ADD_COMMENT               = "AddCheckAddComment";
	public static final String       CHECK_IN_CREATE_CUSTOM_POI         = "CreateCustom";
	/**
	 * CHECK_IN_SAVE is "SaveCheckIn" and CHECK_IN_EDIT is "EditCheckIn": the verb comes first in
	 * the value but last in the name.
	 */
	public static final String       CHECK_IN_SAVE                      = "SaveCheckIn";
	public static final String       CHECK_IN_EDIT                      = "EditCheckIn";
	public static final String       CHECK_IN_FB_PREVIOUSLY_SHARED      = "PreviouslyShared";
	public static final String       CHECK_IN_FB_NOT_PREVIOUSLY_SHARED  = "NotPreviouslyShared";
	/**
	 * Shares its text with REVIEW_SUBMITTED_ONLINE, just as CHECK_IN_SUBMITTED_OFFLINE shares its
	 * text with REVIEW_SUBMITTED_OFFLINE.
	 */
	public static final String       CHECK_IN_SUBMITTED_ONLINE          = "SubmittedOnline";
	public static final String       CHECK_IN_SUBMITTED_OFFLINE         = "SubmittedOffline";
	public static final String       CHECK_IN_UPDATE_ACTION             = "UpdateCheckIn";
	public static final String       CHECK_IN_UPDATE_COMMENT            = "UpdateComment";
	public static final String       CHECK_IN_SUBMITTED_ACTION          = "CheckInSubmitted";
	public static final String       CHECK_IN_NEW                       = "NewCheckIn";
	public static final String       CHECK_IN_DELETE_PHOTO              = "DeleteCheckInPhoto";
	public static final String       CHECK_IN_RESHARE_TO_FB             = "ReshareToFB";
	
	// Check In suggestion states
	public static final String       CHECK_IN_SUGGESTION_NEARBY_LIST    = "NearbyList";
	/**
	 * Shares "IveBeenThereList" with REVIEW_BUTTON_CLICK_BEEN_THERE.
	 */
	public static final String       CHECK_IN_SUGGESTION_BEEN_THERE     = "IveBeenThereList";
	public static final String       CHECK_IN_SUGGESTION_SEARCH_BOX     = "CheckInSearch";
	
	// Check In pop up analytics
	public static final String       CHECK_IN_POP_UP					= "CheckInPopUpBtnClicked";

	/**
	 * Starts with a lower-case letter ("photoSwipeCount"), unlike nearby CamelCase values such as
	 * "ClickedOnThumbNail".
	 */
	public static final String       PHOTO_SWIPE_COUNT                  = "photoSwipeCount";
	public static final String       PHOTO_THUMBNAIL_CLICKED            = "ClickedOnThumbNail";
	
	// Write Review button
	public static final String       WRITE_REVIEW_BUTTON                = "WriteReview";

	// Write Review event
	public final static String       WRITE_REVIEW                       = "WriteReviewEvent";

	public final static String       METRIC                             = "Metric";
	/**
	 * The imperial value contains a slash, "US/Imperial", next to the single word "Metric".
	 */
	public final static String       IMPERIAL                           = "US/Imperial";
	public final static String       PHOTOS                             = "Photos";

	/**
	 * CHECK_IN here is "CheckInBtnClicked", a different string from CHECK_IN_POP_UP's
	 * "CheckInPopUpBtnClicked".
	 */
	public static final String       CHECK_IN                           = "CheckInBtnClicked";
	public static final String       ONBOARDING_SCREEN_POP_UP           = "OnboardingScreenPopUp";
	/**
	 * Built as ONBOARDING_SCREEN_POP_UP's text plus a suffix: "OnboardingScreenPopUp" +
	 * "SkipNowButton". The next line adds "LoginButton" instead.
	 */
	public static final String       ONBOARDING_SCREEN_POP_UP_SKIP_NOW  = "OnboardingScreenPopUpSkipNowButton";
	public static final String       ONBOARDING_SCREEN_POP_UP_LOGIN     = "OnboardingScreenPopUpLoginButton";
	public static final String       ONBOARDING_FACEBOOK_BUTTON         = "OnboardingFacebookButton";

	// Reviews/ Editorial Updates Reports
	public static final String       REPORT_INCORRECT_LOCATION          = "ReportIncorrectLocationClicked";
	public static final String       REPORT_INCORRECT_LOCATION_I_AM_AT_THIS_PLACE_BUTTON = "IamAtThisPlaceButtonClicked";
	public static final String       REPORT_INCORRECT_LOCATION_DONE_BUTTON = "DoneButtonClicked";
	public static final String       REPORT_INCORRECT_WIKIPEDIA_ARTICLE = "IncorrectWikipediaArticle";
	/**
	 * Same pattern: the text of REPORT_INCORRECT_WIKIPEDIA_ARTICLE, "IncorrectWikipediaArticle",
	 * followed by "DoneButtonClicked", which is the text of REPORT_INCORRECT_LOCATION_DONE_BUTTON.
	 */
	public static final String       REPORT_INCORRECT_WIKIPEDIA_ARTICLE_DONE_BUTTON = "IncorrectWikipediaArticleDoneButtonClicked";

	// Map overlay
	public final static String       MAP_OVERLAY_PRESET                 = "MapOverlayPreset";
	public final static String       MAP_OVERLAY_POPUP                  = "MapOverlayPopup";

	// Write Review Prompt
	public static final String       LOGIN_WRITE_REVIEW_PROMPT          = "WriteReviewPrompt";

	public static final String       TOO_LATE_TO_BOOK_AN_HOTEL_PROMPT   = "TooLateToBookAnHotel";

	// Login Prompt
	public static final String       LOGIN_EXPIRED_PROMPT               = "ExpiredPrompt";
	public static final String       LOGIN_NEWS_FLASH                   = "NewsFlash";
	public static final String       LOGIN_NEWS_FLASH_SHOWN             = "NewsFlash";
	public static final String       LOGIN                              = "LoginEvent";
	public static final String       LOGIN_SETTINGS_VIEW                = "SettingsView";
	public static final String       LOGIN_ACTION                       = "Login";
	public static final String       LOGOUT_ACTION                      = "Logout";
	/**
	 * Same "SettingsView" text as LOGIN_SETTINGS_VIEW, so the two constants are one interned
	 * string.
	 */
	public static final String       LOGOUT_SETTINGS_VIEW               = "SettingsView";

	public static final String       WEBSITE                            = "Website";

	// poi overview
	public static final String       POI_WITH_TA_OVERVIEW               = "POI_WITH_TA_OVERVIEW";
	/**
	 * The POI_WITH_ values equal their constant names, in upper case with underscores.
	 */
	public static final String       POI_WITH_TA_AND_WIKI_OVERVIEW      = "POI_WITH_TA_AND_WIKI_OVERVIEW";
	public static final String       POI_WITH_WIKI_OVERVIEW             = "POI_WITH_WIKI_OVERVIEW";
	public static final String       READ_MORE_TA_OVERVIEW              = "ReadMoreTAOverview";
	public static final String       READ_MORE_WIKI_OVERVIEW            = "ReadMoreWikiOverview";
	public static final String       READ_MORE_TA_AND_WIKI_OVERVIEW     = "ReadMoreWikiOverview";
	public static final String       READ_MORE_WIKI                     = "ReadMoreWikipedia";

	/**
	 * "Transit" is not the same string as TRANSIT_STOP's "TRANSIT_STOP".
	 */
	public static final String       TRANSIT             	            = "Transit";
	public static final String       ARRIVING_AT_DESTINATION            = "Arriving at Destination";

	public static final String       POINT_ME_THERE                     = "Point Me There";
	public static final String       SHOW_PRICES                        = "Show Prices";
	
	/**
	 * "Market" follows the capitalized single-word form of entries such as "Website" and
	 * "Transit".
	 */
	public static final String 		 MARKET 				 			= "Market";
}
