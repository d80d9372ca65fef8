/*
 * Lets a user write a review of a point of interest or a tour, keep it as a local draft, and
 * upload it. onCreate resolves the target and any stored review, and initView then builds the
 * form, which is read-only when that review is already uploaded or queued. Submitting validates
 * the form, saves it as a draft, and then runs a chain of CustomDialogActivity prompts and login
 * screens. Their replies come back through onActivityResult, routed by request code, until
 * SubmitReviewAsyncTask uploads the review and deletes the local copy. mUserReview is the shared
 * record that every save updates and every upload sends.
 */
package com.fendario.android.lib.cityguide.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.adapters.SelectionListItemAdapter;
import com.fendario.android.lib.cityguide.helpers.AnalyticsHelper;
import com.fendario.android.lib.cityguide.helpers.CGDistanceHelper;
import com.fendario.android.lib.cityguide.helpers.SubmitReviewHelper;
import com.fendario.android.lib.cityguide.helpers.UserLoginHelper;
import com.fendario.android.lib.cityguide.models.MPointOfInterest;
import com.fendario.android.lib.cityguide.models.MRecent;
import com.fendario.android.lib.cityguide.models.MTour;
import com.fendario.android.lib.cityguide.models.MUserReview;
import com.fendario.android.lib.cityguide.views.HeaderActionBarView;
import com.fendario.android.lib.common.helpers.KeyboardHelper;
import com.fendario.android.lib.common.helpers.PreferenceHelper;
import com.fendario.android.lib.common.io.BasicListItemIO;
import com.fendario.android.lib.common.services.thrift.gen.ReviewStatusType;
import com.fendario.android.lib.common.services.thrift.gen.SearchEntityType;
import com.fendario.android.lib.common.services.thrift.gen.TaApiExceptionErrorCode;
import com.fendario.android.lib.common.services.thrift.gen.WriteReviewExceptionErrorCode;
import com.fendario.android.lib.common.utils.NetworkInfoUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class WriteReviewActivity extends CGActivity {

	/**
	 * Put as true in the result intent only after a successful online upload, which lets the
	 * caller tell a submitted review from a saved draft, since both finish with RESULT_OK.
	 */
	public static final String RESULT_INTENT_REVIEW_SUBMITTED = "RESULT_INTENT_REVIEW_SUBMITTED";
	/**
	 * Read in onCreate. A zero or absent POI id makes the screen treat the target as a tour, and
	 * the review id is only consulted on the tour path.
	 */
	public static final String INTENT_POI_ID = "INTENT_POI_ID";
	public static final String INTENT_TOUR_ID = "INTENT_TOUR_ID";
	public static final String INTENT_REVIEW_ID = "INTENT_REVIEW_ID";
	
	/**
	 * Request codes for startActivityForResult, distinct so onActivityResult can route each reply.
	 * LOGIN_PROMPT_RESULT_CODE is shared by the first-login popup and the expired-login popup, so
	 * both lead into the same login chain.
	 */
	private static final int SUBMIT_REVIEW_CERTIFY_INTENT_RESULT_CODE = 9991;
	private static final int LOGIN_PROMPT_RESULT_CODE = 9992;
	private static final int SAVE_AS_DRAFT_PROMPT_RESULT_CODE = 9993;
	private static final int LOGIN_SUCCESSFUL_RESULT_CODE = 9994;
	private static final int SAVE_AS_DRAFT_PROMPT_ON_BACK_PRESSED_RESULT_CODE = 9995;
	private static final int REQUEST_CODE_FOR_FACEBOOK_LOGIN = 10009;
	
	/**
	 * Dialog ids handed to showDialog and mapped to builders in onCreateDialog.
	 */
	private static final int DATE_DIALOG_ID = 0;
	private static final int VISIT_TYPE_DIALOG_ID = 1;
	/**
	 * Index into the visit_type array, used both for the initial visit type text and for the
	 * preselected picker row, so the array needs at least five entries.
	 */
	private static final int SELECTED_VISIT_TYPE = 4;
	/**
	 * Validation requires the trimmed description to be longer than these limits, so text of
	 * exactly 100 characters (or 200 for a hotel) still fails.
	 */
	private static final int DESCRIPTION_MIN_CHARACTERS = 100;
	private static final int DESCRIPTION_MIN_CHARACTERS_HOTEL = 200;
	
	private ToggleButton mFBShareButton;
	private HeaderActionBarView mHeader;
	private String mTitle;
	private RatingBar mRatingBar;
	private TextView mRateMessage;
	private TextView mMonthDisplay;
	private TextView mVisitTypeDisplay;
	private EditText mTitleEditText;
	private EditText mDescriptionEditText;
	private RelativeLayout mProgressLayout;
	private ScrollView mScrollView;
	private LinearLayout mPickMonthLayout;
	private LinearLayout mVisitTypeLayout;
	private String mUserId;

	/**
	 * onCreate sets exactly one of mPoi and mTour, depending on whether a POI id was passed.
	 */
	private MPointOfInterest mPoi = null;
	private MTour mTour = null;
	private LinearLayout mRatingLayout = null;
	/**
	 * Lowercase label inserted into the review agreement text. It stays "establishment" for tours
	 * and for POIs that are neither hotels nor restaurants.
	 */
	private String mPoiType = "";
	/**
	 * Each picker adapter is built the first time its dialog opens and is then reused, so the
	 * selection recorded with selectedItem carries over to later openings.
	 */
	private SelectionListItemAdapter mDatePickerAdapter = null;
	private SelectionListItemAdapter mVisitTypePickerAdapter = null;
	/**
	 * Null until a stored review is found or the form is first saved. After that, every save
	 * writes into this same object.
	 */
	private MUserReview mUserReview = null;
	/**
	 * 0 marks a POI review and 1 a tour review. This value and mEntityTypeId are copied into every
	 * saved review.
	 */
	private int mEntityType = 0;
	private int mEntityTypeId = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.write_review);

		int poiId = getIntent().getIntExtra(INTENT_POI_ID, 0);
		int tourId = getIntent().getIntExtra(INTENT_TOUR_ID, 0);
		int reviewId = getIntent().getIntExtra(INTENT_REVIEW_ID, 0);

		// Read again after the certification prompt, because the user may log in while this screen
		// is open.
		mUserId = UserLoginHelper.getUserId();

		if (poiId != 0) {
			mPoi = MPointOfInterest.getById(poiId);
			mTitle = mPoi.name;
			mEntityType = 0;
			mEntityTypeId = poiId;

			// Check for existing reviews
			mPoi.fetchUserReview();
			// fetchUserReview fills the model's mUserReview, and copying it here lets the form
			// reopen a draft or show a sent review read-only.
			mUserReview = mPoi.mUserReview;

		} else {
			mTour = MTour.getById(tourId);
			mTitle = mTour.title;
			mEntityType = 1;
			mEntityTypeId = tourId;

			// For tours the stored review is only fetched when a review id is passed; otherwise
			// mUserReview stays null and the form starts empty.
			if (reviewId != 0) {
				// Check for existing reviews
				mTour.fetchUserReview();
				mUserReview = mTour.mUserReview;

			}
		}
		// The header needs mTitle, and initView needs mPoi or mTour and mUserReview, so both calls
		// wait until the target is resolved.
		initHeaderView();
		initView();

		// Disable prompt to write a review
		mAppContext.mWriteReviewPromptHelper.disablePrompt(this);
	}

	@Override
	public void onBackPressed() {
		// changesMade compares the form with the saved review. The save prompt appears only when
		// they differ; otherwise the screen closes at once.
		if(changesMade()){
			showSaveDraftPopUp();
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	protected String getAnalyticsString() {
		// POIs use the shared entity string, while tours build theirs from tourId, because mTour
		// is the set field whenever mPoi is null.
		return (mPoi != null) ? AnalyticsHelper.getEntityString(mPoi) : "entity=tour&tourId=" + mTour.tourId;
	}

	private void initHeaderView() {
		mHeader = (HeaderActionBarView) findViewById(R.id.header);
		mHeader.setTitle(getString(R.string.review_capitalized) + ": " + mTitle);

	}

	private void showView(int res) {
		findViewById(res).setVisibility(View.VISIBLE);
	}

	private void initView() {

		// Init progress indicators
		mProgressLayout = (RelativeLayout) findViewById(R.id.loading);
		mScrollView = (ScrollView) findViewById(R.id.scrollView);

		showView(R.id.dateLabel);
		showView(R.id.date);
		// Has to run before the read-only check and the value restore below, because both use
		// mRatingBar.
		initRatingViews();

		if (mPoi != null) {
			// pointOfInterestType is a bit set and the hotel bit is tested first, so a type
			// carrying both the hotel and restaurant bits is labelled a hotel.
			if ((mPoi.pointOfInterestType.intValue() & SearchEntityType.HOTEL.getValue()) == SearchEntityType.HOTEL.getValue()) {
				mPoiType = getString(R.string.hotel).toLowerCase();
			} else if ((mPoi.pointOfInterestType.intValue() & SearchEntityType.RESTAURANT.getValue()) == SearchEntityType.RESTAURANT.getValue()) {
				mPoiType = getString(R.string.restaurant).toLowerCase();
			} else {
				mPoiType = getString(R.string.establishment).toLowerCase();
			}
		} else {
			mPoiType = getString(R.string.establishment).toLowerCase();
		}

		// Call the views
		mMonthDisplay = (TextView) findViewById(R.id.date);
		mPickMonthLayout = (LinearLayout) findViewById(R.id.dateLayout);
		mVisitTypeDisplay = (TextView) findViewById(R.id.visitType);
		mVisitTypeLayout = (LinearLayout) findViewById(R.id.visitTypeLayout);
		mTitleEditText = (EditText) findViewById(R.id.title);
		mDescriptionEditText = (EditText) findViewById(R.id.description);
		LinearLayout buttonLayout  = (LinearLayout) findViewById(R.id.reviewButtonLayout);
		mFBShareButton = (ToggleButton) findViewById(R.id.fbShare);

		// A review that is already uploaded or queued to send is shown read-only. Its inputs are
		// disabled, its buttons are hidden and no listeners are attached, so it cannot be edited
		// or sent again from here.
		if(mUserReview != null && 
				(mUserReview.status == ReviewStatusType.UPLOADED.getValue() 
				|| mUserReview.status == ReviewStatusType.QUEUED_TO_SEND.getValue())){
			mTitleEditText.setEnabled(false);
			mDescriptionEditText.setEnabled(false);
			mMonthDisplay.setEnabled(false);
			mVisitTypeDisplay.setEnabled(false);
			mRatingBar.setEnabled(false);
			buttonLayout.setVisibility(View.GONE);
		} else {
			// New reviews and drafts take this path, which writes the default month and visit type
			// and attaches every listener.
			initViewEvents();
		}
		
		// Runs after initViewEvents so stored values overwrite its defaults. setRating also fires
		// the rating listener, which refreshes the rating message.
		if(mUserReview != null){
			mTitleEditText.setText(mUserReview.title);
			mDescriptionEditText.setText(mUserReview.text);
			mMonthDisplay.setText(mUserReview.dateOfVisit);
			mVisitTypeDisplay.setText(mUserReview.visitType);
			mRatingBar.setRating(mUserReview.rating);
		}
	}

	private void initViewEvents() {

		// The default is the current month in the same format as the picker rows, so it matches
		// the first row of the month dialog.
		SimpleDateFormat sdf = new SimpleDateFormat("MMMMM yyyy");
		Calendar calendar = Calendar.getInstance();
		mMonthDisplay.setText(sdf.format(calendar.getTime()));
		mVisitTypeDisplay.setText(getResources().getStringArray(R.array.visit_type)[SELECTED_VISIT_TYPE]);

		// Click events
		mPickMonthLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DATE_DIALOG_ID);
			}
		});

		mVisitTypeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(VISIT_TYPE_DIALOG_ID);
			}
		});

		// Text change events
		mDescriptionEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// Any change that leaves text in the box clears the min-length marker set by
				// errorOnDescriptionMinChars.
				if (s.length() > 0) {

					// Error on description box
					mDescriptionEditText.setBackgroundResource(R.drawable.edit_text_default_shape);

					// Error on min number of characters
					TextView errorMinCharacters = (TextView) findViewById(R.id.errorMinChars);
					errorMinCharacters.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// Focus events
		mTitleEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				}

				// Posting delays the scroll until pending layout is done, so getBottom gives the
				// field's placed position. The form then scrolls to 200 pixels below the title's
				// bottom edge.
				mScrollView.post(new Runnable() {
					public void run() {
						System.out.println("ScrollView = " + mTitleEditText.getBottom());
						mScrollView.scrollTo(0, mTitleEditText.getBottom() + 200);
					}
				});
			}
		});

		Button submitButton = (Button) findViewById(R.id.submitButton);
		Button saveAsDraftButton = (Button) findViewById(R.id.saveAsDraftButton);

		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				validateAndSubmitReview();
			}
		});

		saveAsDraftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveDraftClicked();
			}
		});		

		// FB Preference
		final Boolean fbShareOn = (Boolean)PreferenceHelper.get("FACEBOOK_SHARE_PREFERENCE");
		// There are three cases. An unset preference with a Facebook login turns sharing on.
		// Having no Facebook login forces sharing off and makes the toggle open the Facebook
		// login. Otherwise the stored choice is restored.
		if(fbShareOn == null && UserLoginHelper.isUserLoggedInWithFacebook()){
			// set the share preference on if user is logged in with facebook
			PreferenceHelper.set("FACEBOOK_SHARE_PREFERENCE", true);
			mFBShareButton.setChecked(true);

		} else if(!UserLoginHelper.isUserLoggedInWithFacebook()){
			// set the share preference off if user isn't logged in with facebook
			PreferenceHelper.set("FACEBOOK_SHARE_PREFERENCE", false);
			mFBShareButton.setChecked(false);
			mFBShareButton.setOnClickListener(new  View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// The login state is checked at click time, so once the user has logged in the
					// toggle stops opening the login screen. Its state after login is set under
					// REQUEST_CODE_FOR_FACEBOOK_LOGIN.
					if(!UserLoginHelper.isUserLoggedInWithFacebook()){
						Intent intent = new Intent(WriteReviewActivity.this, LoginFacebookActivity.class);
						intent.putExtra("hide_header", true);
						intent.putExtra("hide_footer", true);
						intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						startActivityForResult(intent, REQUEST_CODE_FOR_FACEBOOK_LOGIN);
					}
				}

			});

		} else {
			// This branch needs a Facebook login and a non-null preference, so fbShareOn has a
			// value here.
			mFBShareButton.setChecked(fbShareOn);
		}

	}

	/**
	 * Saves the form as a draft, then shows a confirmation. Any reply to it comes back as
	 * SAVE_AS_DRAFT_PROMPT_RESULT_CODE and closes this screen.
	 */
	private void saveDraftClicked() {
		// Save as draft review
		saveUserReview(ReviewStatusType.DRAFT.getValue());

		// Show prompt
		Intent intent = new Intent(getApplicationContext(), CustomDialogActivity.class);
		intent.putExtra("DIALOG_TITLE", getString(R.string.saved_as_draft));
		intent.putExtra("DIALOG_MESSAGE_3", getString(R.string.save_as_draft_prompt_msg));
		intent.putExtra("INTENT_DIALOG_BUTTON_ICON_POSITIVE", R.drawable.button_left_check_with_background);
		intent.putExtra("INTENT_DIALOG_BUTTON_TITLE_POSITIVE", getString(R.string.ok));
		startActivityForResult(intent, SAVE_AS_DRAFT_PROMPT_RESULT_CODE);
		overridePendingTransition(R.anim.fade_in, 0);

		// Analytics
		if (mUserId == null) {
			// The draft count is taken after the save, so it includes this draft.
			AnalyticsHelper.trackEvent("WriteReviewEvent", "ReviewSaved", "UserNotLoggedIn", "", (int) MUserReview.countOf(ReviewStatusType.DRAFT.getValue()));
		} else {
			AnalyticsHelper.trackEvent("WriteReviewEvent", "ReviewSaved", "UserLoggedIn", "", (int) MUserReview.countOf(ReviewStatusType.DRAFT.getValue()));
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case DATE_DIALOG_ID:
			dialog = showDateSelectionListAlert();
			break;

		case VISIT_TYPE_DIALOG_ID:
			dialog = showVisitTypeSelectionListAlert();
			break;
		}

		return dialog;
	}

	private Dialog showVisitTypeSelectionListAlert() {

		// Create your adapter
		ArrayList<BasicListItemIO> basicListItems = new ArrayList<BasicListItemIO>();

		// basicListItems is filled only while the adapter is being built; on later calls it stays
		// empty and unused.
		if(mVisitTypePickerAdapter == null) {
			String[] visitTypeArray = getResources().getStringArray(R.array.visit_type);

			// Convert visit type array to dialog adapter
			for (int i=0; i<visitTypeArray.length; i++) {
				BasicListItemIO basicListItemIO = new BasicListItemIO(visitTypeArray[i], null);
				basicListItems.add(basicListItemIO);
			}

			mVisitTypePickerAdapter = new SelectionListItemAdapter(this, R.layout.basic_list_item, basicListItems);

		}
		// Create the dialog
		AlertDialog alertDialog = new AlertDialog.Builder(this)
		.setTitle(R.string.visit_type)
		.setSingleChoiceItems(mVisitTypePickerAdapter, SELECTED_VISIT_TYPE, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				BasicListItemIO visiteType = mVisitTypePickerAdapter.getItem(which);
				mVisitTypeDisplay.setText(visiteType.mTitle);
				mVisitTypePickerAdapter.selectedItem(visiteType);
				dialog.dismiss();
			}
		})
		.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		}).create();

		return alertDialog;
	}

	private Dialog showDateSelectionListAlert() {

		// Create your adapter
		ArrayList<BasicListItemIO> basicListItems = new ArrayList<BasicListItemIO>();

		if(mDatePickerAdapter == null) {
			// Create the array
			SimpleDateFormat sdf;
			Calendar calendar = Calendar.getInstance();
			// Builds twelve rows, newest first: the calendar steps back one month after each row,
			// so the first row is the current month and the last is eleven months earlier.
			for (int i=0; i<12; i++) {
				sdf = new SimpleDateFormat("MMMMM yyyy");
				BasicListItemIO basicListItemIO = new BasicListItemIO(sdf.format(calendar.getTime()),  null);
				basicListItems.add(basicListItemIO);
				calendar.add(Calendar.MONTH, -1);
			}

			mDatePickerAdapter = new SelectionListItemAdapter(this, R.layout.basic_list_item, basicListItems);

		}
		// Create the dialog
		AlertDialog alertDialog = new AlertDialog.Builder(this)
		.setTitle(R.string.month_visited)
		.setSingleChoiceItems(mDatePickerAdapter, 0, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				BasicListItemIO selectedDate = mDatePickerAdapter.getItem(which);
				mMonthDisplay.setText(selectedDate.mTitle);
				mDatePickerAdapter.selectedItem(selectedDate);
				dialog.dismiss();
			}
		})
		.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		}).create();

		return alertDialog;
	}

	private void initRatingViews() {
		mRatingLayout = (LinearLayout) findViewById(R.id.ratingLayout);
		mRatingBar = (RatingBar) findViewById(R.id.ratingBar);
		mRateMessage = (TextView) findViewById(R.id.rateMessage);
		// Attached before initView restores a saved rating, so the restored value also gets its
		// message.
		mRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {

				TextView ratingMessage = (TextView) findViewById(R.id.rateMessage);
				// Puts back the normal colour, which errorOnRating switches to the error colour.
				mRateMessage.setTextColor(getResources().getColor(R.color.light_green_text_view));

				// Whole stars index rating_weights, so rating 1 gives entry 0 and rating 5 gives
				// entry 4. The int cast truncates, so 3.5 would show entry 2.
				if (rating >= 1) {
					String[] ratingWeights = getResources().getStringArray(R.array.rating_weights);
					ratingMessage.setText(ratingWeights[(int) rating - 1]);
				} else {
					ratingMessage.setText(R.string.tap_circle);
				}
			}
		});

	}

	/**
	 * Tapping the banner hides it, toggles the keyboard and focuses the title. scrollToView brings
	 * the title back into view if it has scrolled above the screen.
	 */
	private void errorOnTitle() {
		final LinearLayout errorLayout = (LinearLayout) findViewById(R.id.errorTitleLayout);
		errorLayout.setVisibility(View.VISIBLE);
		errorLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				errorLayout.setVisibility(View.GONE);
				KeyboardHelper.toggle(WriteReviewActivity.this);
				mTitleEditText.requestFocus();

			}
		});

		scrollToView(mTitleEditText);

	}

	/**
	 * Works like errorOnTitle for the description, but does not scroll.
	 */
	private void errorOnDescription() {

		final ViewGroup errorLayout = (ViewGroup) findViewById(R.id.errorDescriptionLayout);
		errorLayout.setVisibility(View.VISIBLE);
		errorLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				errorLayout.setVisibility(View.GONE);
				KeyboardHelper.toggle(WriteReviewActivity.this);
				mDescriptionEditText.requestFocus();
			}
		});

	}

	/**
	 * Shows the required count, 200 for hotels and 100 otherwise, which matches the limits in
	 * validateAndSubmitReview. The marker clears when the box is tapped or when its text changes.
	 */
	private void errorOnDescriptionMinChars() {

		// Error on description box
		mDescriptionEditText.setBackgroundResource(R.color.error_edittext_bg);

		// Error on min number of characters
		final TextView errorMinCharacters = (TextView) findViewById(R.id.errorMinChars);
		
		if (mPoi != null && (mPoi.pointOfInterestType.intValue() & SearchEntityType.HOTEL.getValue()) == SearchEntityType.HOTEL.getValue()) {
			errorMinCharacters.setText(getString(R.string.required_min_chars,  DESCRIPTION_MIN_CHARACTERS_HOTEL));
		} else {
			errorMinCharacters.setText(getString(R.string.required_min_chars, DESCRIPTION_MIN_CHARACTERS));
		}
		errorMinCharacters.setVisibility(View.VISIBLE);
		mDescriptionEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Error on description box
				mDescriptionEditText.setBackgroundResource(R.drawable.edit_text_default_shape);

				// Error on min number of characters
				errorMinCharacters.setVisibility(View.GONE);
			}
		});

		KeyboardHelper.hide(this, mDescriptionEditText);

	}

	private void errorOnRating() {

		// Turns the rating area and its message to the error colours and scrolls the form back to
		// the top.
		mRatingLayout.setBackgroundResource(R.color.error_edittext_bg);
		mRateMessage.setTextColor(getResources().getColor(R.color.error_edittext));
		mRateMessage.setText(getString(R.string.required) + ": " + getString(R.string.tap_circle));
		mScrollView.smoothScrollTo(0, 0);
	}

	/**
	 * All three checks run even after one fails, so every invalid field is flagged at once. For
	 * example, a rating of 0, a filled title and a 150-character hotel description give a rating
	 * error and a min-length error.
	 */
	private void validateAndSubmitReview() {

		boolean validationFailed = false;

		// Rating star validations 
		if (mRatingBar.getRating() == 0) {
			errorOnRating();
			validationFailed = true;
		}

		// Title validations
		if (mTitleEditText.getText().toString().trim().length() == 0) {
			errorOnTitle();
			validationFailed = true;
		}

		// Description validations
		int textLength = mDescriptionEditText.getText().toString().trim().length();
		// Uses the same hotel bit test as initView, and a tour is never a hotel.
		boolean isHotel = mPoi != null && (mPoi.pointOfInterestType.intValue() & SearchEntityType.HOTEL.getValue()) == SearchEntityType.HOTEL.getValue();
		if (textLength == 0) {
			errorOnDescription();
			validationFailed = true;
		} else if (isHotel && textLength <= DESCRIPTION_MIN_CHARACTERS_HOTEL) {
			errorOnDescriptionMinChars();
			validationFailed = true;
		} else if (!isHotel && textLength <= DESCRIPTION_MIN_CHARACTERS) {
			errorOnDescriptionMinChars();
			validationFailed = true;
		}

		// Submit Review
		if (!validationFailed) {

			// Save user review
			saveUserReview(ReviewStatusType.DRAFT.getValue());

			// Analytics
			AnalyticsHelper.trackEvent("WriteReviewEvent", "ReviewDistance", CGDistanceHelper.getDistanceBucketLabel(mPoi), "", (int) MUserReview.countOf(ReviewStatusType.DRAFT.getValue()));
			if (mVisitTypeDisplay != null && mVisitTypeDisplay.getText() != null) {
				AnalyticsHelper.trackEvent("WriteReviewEvent", "ReviewVisitType", mVisitTypeDisplay.getText().toString(), "", (int) MUserReview.countOf(ReviewStatusType.DRAFT.getValue()));
			}

			// Check Network Connectivity
			if (!NetworkInfoUtils.isNetworkConnectivityAvailable(getApplicationContext())) {
				Intent intent = new Intent(getApplicationContext(), CustomDialogActivity.class);
				intent.putExtra("DIALOG_TITLE", getString(R.string.saved_as_draft));
				intent.putExtra("DIALOG_MESSAGE_3", getString(R.string.submit_review_offline_msg));
				intent.putExtra("INTENT_DIALOG_BUTTON_ICON_POSITIVE", R.drawable.button_left_check_with_background);
				intent.putExtra("INTENT_DIALOG_BUTTON_TITLE_POSITIVE", getString(R.string.ok));
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivityForResult(intent, SAVE_AS_DRAFT_PROMPT_RESULT_CODE);
				overridePendingTransition(R.anim.fade_in, 0);

				// Analytics
				AnalyticsHelper.trackEvent("WriteReviewEvent", "ReviewSubmitted", "SubmittedOffline", "", (int) MUserReview.countOf(ReviewStatusType.DRAFT.getValue()));
			} else {
				// When online, the certification answer returns as
				// SUBMIT_REVIEW_CERTIFY_INTENT_RESULT_CODE, and agreeing leads to login or to the
				// upload.
				Intent intent = new Intent(getApplicationContext(), CustomDialogActivity.class);
				intent.putExtra("DIALOG_TITLE", getString(R.string.submit_review));
				intent.putExtra("DIALOG_MESSAGE_3", getString(R.string.review_user_agreement, mPoiType));
				intent.putExtra("INTENT_DIALOG_BUTTON_ICON_POSITIVE", R.drawable.button_left_check_with_background);
				intent.putExtra("INTENT_DIALOG_BUTTON_ICON_NEGATIVE", R.drawable.button_left_cross_with_background);
				intent.putExtra("INTENT_DIALOG_BUTTON_TITLE_POSITIVE", getString(R.string.agree));
				intent.putExtra("INTENT_DIALOG_BUTTON_TITLE_NEGATIVE", getString(R.string.decline));
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivityForResult(intent, SUBMIT_REVIEW_CERTIFY_INTENT_RESULT_CODE);
				overridePendingTransition(R.anim.fade_in, 0);
			}
		}
	}

	/**
	 * Make sure the view is on the screen and if not, scroll up so the error layout is visible
	 */
	private void scrollToView(View v) {

		// Any exception is printed and ignored, which leaves the scroll position unchanged.
		try {
			int[] location = new int[2];
			v.getLocationOnScreen(location);

			// A negative y means the top of the view is above the screen. Scrolling by that offset
			// minus the header height and 75 more pixels moves it below the header. Example: y
			// -300 with a 60-pixel header scrolls up by 435.
			if (location[1] < 0) {
				mScrollView.smoothScrollBy(0, location[1] - mHeader.getHeight() - 75);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	private void saveUserReview(int status) {

		// Re-use user review object so we don't create duplicate reviews
		if (mUserReview == null) {
			mUserReview = new MUserReview();
		}

		mUserReview.title = mTitleEditText.getText().toString();
		mUserReview.text = mDescriptionEditText.getText().toString();
		mUserReview.dateOfVisit = mMonthDisplay.getText().toString();
		mUserReview.visitType = mVisitTypeDisplay.getText().toString();
		// The short cast drops any fraction of the rating.
		mUserReview.rating = (short) mRatingBar.getRating();
		// Both the save and submit paths pass DRAFT; the upload is done separately by
		// SubmitReviewAsyncTask.
		mUserReview.status = status;
		mUserReview.entityType = mEntityType;
		mUserReview.entityTypeId = mEntityTypeId;
		// Records today's date as the review date, separate from dateOfVisit, which holds the
		// picked month.
		mUserReview.userReviewDate = new SimpleDateFormat("MMM dd, yyyy").format(Calendar.getInstance().getTime());

		// Store the review under the current user id, if there is one
		if (mUserId != null && mUserId.length() > 0) {
			// Without a non-empty user id, the record's userId is left as it was.
			mUserReview.userId = mUserId;
		}

		mUserReview.save();

	}

	/**
	 * The wording depends on whether a saved review exists: a new review offers save as draft or
	 * discard, and an existing one offers save or discard changes. The reply returns under
	 * SAVE_AS_DRAFT_PROMPT_ON_BACK_PRESSED_RESULT_CODE.
	 */
	private void showSaveDraftPopUp() {
		Intent intent = new Intent(this, CustomDialogActivity.class);
		intent.putExtra("DIALOG_TITLE", getString(R.string.write_review));
		if (mUserReview == null) {
			intent.putExtra("DIALOG_MESSAGE_1", getString(R.string.write_review_save_draft_statement));
			intent.putExtra("INTENT_DIALOG_BUTTON_TITLE_POSITIVE", getString(R.string.save_as_draft));
			intent.putExtra("INTENT_DIALOG_BUTTON_TITLE_NEGATIVE", getString(R.string.discard_review));

		} else {
			intent.putExtra("DIALOG_MESSAGE_1", getString(R.string.write_review_changes_not_saved));
			intent.putExtra("INTENT_DIALOG_BUTTON_TITLE_POSITIVE", getString(R.string.save) + " " + getString(R.string.changes));
			intent.putExtra("INTENT_DIALOG_BUTTON_TITLE_NEGATIVE", getString(R.string.discard) + " " + getString(R.string.changes));
		}
		intent.putExtra("INTENT_DIALOG_BUTTON_STACKABLE_IN_PORTRAIT_MODE", true);
		intent.putExtra("INTENT_DIALOG_BUTTON_TITLE_NEUTRAL", getString(R.string.cancel));
		intent.putExtra("INTENT_DIALOG_CANCELABLE", true);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

		startActivityForResult(intent, SAVE_AS_DRAFT_PROMPT_ON_BACK_PRESSED_RESULT_CODE);
		overridePendingTransition(R.anim.fade_in, 0);

		try {
			// Any exception from analytics is printed, and the prompt is still shown.
			AnalyticsHelper.trackEvent(this, "ReviewSaved", AnalyticsHelper.getEventLabel(mPoi), AnalyticsHelper.getEntityString(mPoi), 0);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * True when the form differs from the saved review or, when there is none, when anything has
	 * been entered. An untouched new form renders as empty title, empty text and rating 0, which
	 * is the string "0". An exception gives false, so the screen simply closes.
	 */
	private boolean changesMade(){

		try {
			return (mUserReview != null && !getReviewViewToString().equals(getUserReviewToString())
					|| mUserReview == null && !getReviewViewToString().equals("0"));

		}catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Uses the same field order as getReviewViewToString so that the two strings can be compared
	 * directly.
	 */
	private String getUserReviewToString(){
		return mUserReview.title + mUserReview.text + mUserReview.rating;
	}

	private String getReviewViewToString(){
		// The int cast matches the stored short, so a stored 4 and a displayed 4.0 both render as
		// "4".
		return mTitleEditText.getText().toString() + mDescriptionEditText.getText().toString() + (int)mRatingBar.getRating();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Agreeing reads the user id again. With no user, the login popup is shown and its reply
		// returns as LOGIN_PROMPT_RESULT_CODE; otherwise the upload starts at once. Declining
		// leaves the draft saved and the form open.
		if (requestCode == SUBMIT_REVIEW_CERTIFY_INTENT_RESULT_CODE) {
			try {
				if (resultCode == Activity.RESULT_OK) {
					mUserId = UserLoginHelper.getUserId();
					if (mUserId == null) {
						UserLoginHelper.showUserLoginPopUp(this, LOGIN_PROMPT_RESULT_CODE);
						AnalyticsHelper.trackEvent("LoginEvent", "Login", "WriteReviewPrompt", "", 0);
					} else {
						new SubmitReviewAsyncTask().execute();
					}

					//Analytics
					AnalyticsHelper.trackEvent("WriteReviewEvent", "ReviewCertification", "Agree", "", 0);
				} else {
					//Analytics
					AnalyticsHelper.trackEvent("WriteReviewEvent", "ReviewCertification", "Decline", "", 0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (requestCode == SAVE_AS_DRAFT_PROMPT_RESULT_CODE) {
			// Any reply to the draft confirmation, including a cancel, closes the screen with
			// RESULT_OK.
			setResult(Activity.RESULT_OK);
			finish();
		} else if (requestCode == LOGIN_PROMPT_RESULT_CODE) {
			// In the login chain, accepting the popup opens LoginFacebookActivity, and its success
			// starts the upload. This is also where the expired-login popup leads after a failed
			// upload.
			if (resultCode == Activity.RESULT_OK) {
				Intent intent = new Intent(this, LoginFacebookActivity.class);
				startActivityForResult(intent, LOGIN_SUCCESSFUL_RESULT_CODE);
			}
		} else if (requestCode == LOGIN_SUCCESSFUL_RESULT_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				new SubmitReviewAsyncTask().execute();
			}
		} else if (requestCode == REQUEST_CODE_FOR_FACEBOOK_LOGIN) {
			if (resultCode == Activity.RESULT_OK) {
				mFBShareButton.setChecked(true);
				PreferenceHelper.set("FACEBOOK_SHARE_PREFERENCE", true);
			} else {
				mFBShareButton.setChecked(false);
				PreferenceHelper.set("FACEBOOK_SHARE_PREFERENCE", false);
			}
		} else if (requestCode == SAVE_AS_DRAFT_PROMPT_ON_BACK_PRESSED_RESULT_CODE) {
			// OK saves the draft, which opens the draft confirmation, and closes the screen.
			// CANCELED closes without saving. Any other result code leaves the editor open.
			if (resultCode == Activity.RESULT_OK) {
				saveDraftClicked();
			}
			if (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED) {
				setResult(Activity.RESULT_OK);
				finish();
			}
		}
	}

	/**
	 * Uploads mUserReview off the main thread. Every path that starts this task runs after
	 * validateAndSubmitReview has saved the review, so mUserReview is non-null.
	 */
	private class SubmitReviewAsyncTask extends AsyncTask<Void, Void, SubmitReviewHelper.SubmitReviewResult> {

		@Override
		protected void onPreExecute() {

			// Progress indicator
			mProgressLayout = (RelativeLayout) findViewById(R.id.loading);
			mProgressLayout.setVisibility(View.VISIBLE);

			//FB Share preference
			if (mFBShareButton.isChecked()) {
				mUserReview.mIsFbShareOn = true;
				PreferenceHelper.set("FACEBOOK_SHARE_PREFERENCE", mUserReview.mIsFbShareOn);
				AnalyticsHelper.trackEvent("WriteReviewEvent", "ReviewSubmitted", "FBShareEnabled", "", 0);

			}else {
				mUserReview.mIsFbShareOn = false;
				PreferenceHelper.set("FACEBOOK_SHARE_PREFERENCE", mUserReview.mIsFbShareOn);
				AnalyticsHelper.trackEvent("WriteReviewEvent", "ReviewSubmitted", "FBShareDisabled", "", 0);
			}
		}

		@Override
		protected SubmitReviewHelper.SubmitReviewResult doInBackground(Void... params) {

			// Submit TA Review
			SubmitReviewHelper submitReviewHelper = new SubmitReviewHelper();
			// The network call is the only step done in the background; its result is handled in
			// onPostExecute.
			return submitReviewHelper.submitReviewForLoggedInUser(mUserReview);
		}

		@Override
		protected void onPostExecute(SubmitReviewHelper.SubmitReviewResult result) {

			try {

				// Hide progress indicator
				mProgressLayout.setVisibility(View.GONE);

				// On success, tapping OK in the confirmation finishes with
				// RESULT_INTENT_REVIEW_SUBMITTED set to true. Meanwhile the local draft is deleted
				// and the POI's recent action indicator is reset.
				if (result.mSuccess) {
					AlertDialog.Builder builder = new AlertDialog.Builder(WriteReviewActivity.this);
					builder.setMessage(getString(R.string.review_successfully_sent_prompt_msg))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							Intent intent = new Intent();
							intent.putExtra(RESULT_INTENT_REVIEW_SUBMITTED, true);
							setResult(Activity.RESULT_OK, intent);
							finish();
						}
					});
					AlertDialog alert = builder.create();
					alert.show();

					// Delete review from DB

					if (mUserReview != null) {
						mUserReview.delete();
					}

					// Reset data
					if (mPoi != null) {
						MRecent.resetRecentActionIndicatorForPOI(mPoi.pointOfInterestServerId);
					}

					// Analytics
					AnalyticsHelper.trackEvent("WriteReviewEvent", "ReviewSubmitted", "SubmittedOnline", "", (int) MUserReview.countOf(ReviewStatusType.DRAFT.getValue()));

				} else {
					// An expired or invalid API token, or a not-logged-in write error, sends the
					// user back through the login chain. The draft is kept, so a successful login
					// uploads the same record again. Other errors show the server message and
					// leave the form open.
					if((result.mErrorCodeTAApi !=null && (Integer.valueOf(result.mErrorCodeTAApi.getValue()).equals(TaApiExceptionErrorCode.TOKEN_EXPIRED.getValue()) 
							|| Integer.valueOf(result.mErrorCodeTAApi.getValue()).equals(TaApiExceptionErrorCode.INVALID_ACCESS_TOKEN.getValue()))) || 
							(result.mErrorCodeWriteReview != null && Integer.valueOf(result.mErrorCodeWriteReview.getValue()).equals(WriteReviewExceptionErrorCode.NOT_LOGGED_IN.getValue()))) {

						UserLoginHelper.showUserLoginHasExpiredPopUp(WriteReviewActivity.this, LOGIN_PROMPT_RESULT_CODE);
						AnalyticsHelper.trackEvent("LoginEvent", "Login", "ExpiredPrompt", "", 0);

					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(WriteReviewActivity.this);
						builder.setTitle(getString(R.string.error))
						.setMessage(result.mErrorMessage)
						.setCancelable(false)
						.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
						AlertDialog alert = builder.create();
						alert.show();
						// Analytics
						AnalyticsHelper.trackEvent("WriteReviewEvent", "ReviewErrorMsg", result.mErrorMessage, "", 0);

					}
				}

			} catch (Exception ex) {
				// Any exception while handling the result is printed, leaving the screen as it is.
				ex.printStackTrace();
			}
		}

	}

}
