/*
 * Shows a dialog-styled screen whose title, icon, up to three messages, an extra message and up to
 * three buttons all come from Intent extras under the keys declared here. onCreate copies the
 * extras into fields, then initView fills the views, builds the buttons and picks the button row's
 * orientation from the button count, the screen orientation and the stacking flag. Each button is
 * made by ButtonHelper with its own result code, and back press and configuration changes finish
 * with RESULT_FIRST_USER. onResume narrows the scroll view on tablets.
 */
package com.fendario.android.lib.cityguide.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.helpers.ButtonHelper;
import com.fendario.android.lib.common.helpers.OrientationHelper;
import com.fendario.android.lib.common.helpers.ScreenSizeHelper;

public class CustomDialogActivity extends CGActivity {

	public static final String INTENT_BOOKABLE_EXPERIENCE = "INTENT_BOOKABLE_EXPERIENCE";
	
	public static final String INTENT_DIALOG_TITLE = "DIALOG_TITLE";
	public static final String INTENT_DIALOG_ICON = "DIALOG_ICON";
	public static final String INTENT_DIALOG_MESSAGE_1 = "DIALOG_MESSAGE_1";	
	public static final String INTENT_DIALOG_MESSAGE_2 = "DIALOG_MESSAGE_2";
	public static final String INTENT_DIALOG_MESSAGE_3 = "DIALOG_MESSAGE_3";
	
	public static final String INTENT_DIALOG_BUTTON_TITLE_POSITIVE = "INTENT_DIALOG_BUTTON_TITLE_POSITIVE";
	public static final String INTENT_DIALOG_BUTTON_TITLE_NEGATIVE = "INTENT_DIALOG_BUTTON_TITLE_NEGATIVE";	
	public static final String INTENT_DIALOG_BUTTON_TITLE_NEUTRAL = "INTENT_DIALOG_BUTTON_TITLE_NEUTRAL";	
	
	public static final String INTENT_DIALOG_BUTTON_ICON_POSITIVE = "INTENT_DIALOG_BUTTON_ICON_POSITIVE";
	public static final String INTENT_DIALOG_BUTTON_ICON_NEGATIVE = "INTENT_DIALOG_BUTTON_ICON_NEGATIVE";	
	
	public static final String INTENT_DIALOG_BUTTON_OPEN_CHECK_RATES = "INTENT_DIALOG_BUTTON_OPEN_CHECK_RATES";
	
	/**
	 * Boolean extra that asks for the buttons to be stacked vertically; how it combines with
	 * orientation depends on the button count in initButtons.
	 */
	public static final String INTENT_DIALOG_BUTTON_STACKABLE_IN_PORTRAIT_MODE = "INTENT_DIALOG_BUTTON_STACKABLE_IN_PORTRAIT_MODE";
	
	public static final String INTENT_DIALOG_EXTRA_MESSAGE = "INTENT_DIALOG_EXTRA_MESSAGE";
	
	//INTENT_DIALOG_BUTTON_OPEN_WEBVIEW_MODE represents the user wishes to open the web view
	public static final String INTENT_DIALOG_BUTTON_OPEN_WEBVIEW_MODE = "INTENT_DIALOG_BUTTON_OPEN_WEBVIEW_MODE";
	public static final String INTENT_WEB_VIEW_URL = "INTENT_WEB_VIEW_URL";
	
	public static final String INTENT_DIALOG_BUTTON_NEUTRAL_BACKGROUND_DRAWABLE_ID = "INTENT_DIALOG_BUTTON_NEUTRAL_BACKGROUND_DRAWABLE_ID";
	public static final String INTENT_DIALOG_BUTTON_NEGATIVE_BACKGROUND_DRAWABLE_ID = "INTENT_DIALOG_BUTTON_NEGATIVE_BACKGROUND_DRAWABLE_ID";
	
	/**
	 * Boolean extra, default false; when false the back key does nothing, so the user must press
	 * one of the buttons to leave.
	 */
	public static final String INTENT_DIALOG_CANCELABLE = "INTENT_DIALOG_CANCELABLE";
	
	private String mTitle;
	/**
	 * Drawable resource id for the header icon; 0 means no icon, and the view is then hidden.
	 */
	private int mIcon = 0;
	private String mMessage1;
	private String mMessage2;
	private String mMessage3;
	
	private String mButtonTitlePositive = null;
	private String mButtonTitleNegative = null;
	private String mButtonTitleNeutral = null;
	
	private boolean mIsStackableInPortraitMode = false;
	private boolean mIsOpenWebViewMode = false;
	
	private String mExtraMessage;
	
	private int mPositiveIcon = 0;
	private int mNegativeIcon = 0;
	
	private int mNeutralBackgroundResId = 0;
	private int mNegativeBackgroundResId = 0;

	private boolean mCancelable;
	
	// --------------------------------------------------------------------------------------------
	// Basic Methods
	// --------------------------------------------------------------------------------------------
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_dialog);
		
		
		//Initialize all the fields
		Intent intent = getIntent();
		
		mTitle = intent.getStringExtra(INTENT_DIALOG_TITLE);
		mIcon = intent.getIntExtra(INTENT_DIALOG_ICON, 0);
		mMessage1 = intent.getStringExtra(INTENT_DIALOG_MESSAGE_1);
		mMessage2 = intent.getStringExtra(INTENT_DIALOG_MESSAGE_2);
		mMessage3 = intent.getStringExtra(INTENT_DIALOG_MESSAGE_3);
		
		//The default icons are defaulted to 0
		mPositiveIcon = intent.getIntExtra(INTENT_DIALOG_BUTTON_ICON_POSITIVE, 0);
		mNegativeIcon = intent.getIntExtra(INTENT_DIALOG_BUTTON_ICON_NEGATIVE, 0);
		
		mIsStackableInPortraitMode = intent.getBooleanExtra(INTENT_DIALOG_BUTTON_STACKABLE_IN_PORTRAIT_MODE, false);
		mIsOpenWebViewMode = intent.getBooleanExtra(INTENT_DIALOG_BUTTON_OPEN_WEBVIEW_MODE, false);
		
		// Both the neutral and negative buttons fall back to the light green selector when no
		// background id is passed, while the positive button always uses the green selector in
		// initButtons.
		mNeutralBackgroundResId = intent.getIntExtra(INTENT_DIALOG_BUTTON_NEUTRAL_BACKGROUND_DRAWABLE_ID, R.drawable.custom_dialog_button_light_green_selector);
		mNegativeBackgroundResId = intent.getIntExtra(INTENT_DIALOG_BUTTON_NEGATIVE_BACKGROUND_DRAWABLE_ID, R.drawable.custom_dialog_button_light_green_selector);
		
		mCancelable = intent.getBooleanExtra(INTENT_DIALOG_CANCELABLE, false);
		
		//Initialize the string if it's not null
		if(intent.getStringExtra(INTENT_DIALOG_BUTTON_TITLE_POSITIVE) != null) {
			mButtonTitlePositive = intent.getStringExtra(INTENT_DIALOG_BUTTON_TITLE_POSITIVE);
		}
		
		if(intent.getStringExtra(INTENT_DIALOG_BUTTON_TITLE_NEGATIVE) != null) {
			mButtonTitleNegative = intent.getStringExtra(INTENT_DIALOG_BUTTON_TITLE_NEGATIVE);
		}
		
		if(intent.getStringExtra(INTENT_DIALOG_BUTTON_TITLE_NEUTRAL) != null) {
			mButtonTitleNeutral = intent.getStringExtra(INTENT_DIALOG_BUTTON_TITLE_NEUTRAL);
		}
		
		if (intent.getStringExtra(INTENT_DIALOG_EXTRA_MESSAGE) != null) {
			mExtraMessage = intent.getStringExtra(INTENT_DIALOG_EXTRA_MESSAGE);
		}
		
		initView();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		resizeForTablet();
	}
	
	@Override
	public void onBackPressed()
	{
		// Without calling super, a non-cancelable dialog swallows the back key. A cancelable one
		// returns RESULT_FIRST_USER, the same code the neutral button is given, so from the result
		// code alone a caller sees back and neutral alike.
		if (mCancelable) {
			setResult(Activity.RESULT_FIRST_USER);
			finish();
			overridePendingTransition(0, R.anim.fade_out);
		}
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Called by the framework when a configuration change such as rotation recreates the
		// activity; here the dialog instead finishes with RESULT_FIRST_USER and no animation, so
		// it closes rather than being rebuilt for the new orientation.
		setResult(Activity.RESULT_FIRST_USER);
		finish();
		overridePendingTransition(0, 0);
		return "";
	}

	// --------------------------------------------------------------------------------------------
	// Helper Methods
	// --------------------------------------------------------------------------------------------
	
	private void initView() {
		TextView title = (TextView) findViewById(R.id.customDialogTitle);
		ImageView icon = (ImageView) findViewById(R.id.customDialogIcon);
		TextView message1 = (TextView) findViewById(R.id.customDialogMessage1);
		TextView message2 = (TextView) findViewById(R.id.customDialogMessage2);
		TextView message3 = (TextView) findViewById(R.id.customDialogMessage3);
			
		title.setText(mTitle);
		
		//Show the icon if one was given, otherwise hide it
		if(mIcon != 0) {
			icon.setImageResource(mIcon);
		} else {
			icon.setVisibility(View.GONE);
		}
		
	
		// Each message is set and made visible only when it is non-null and non-empty.
		if (mMessage1 != null && mMessage1.length() > 0) {
			message1.setText(mMessage1);
			message1.setVisibility(View.VISIBLE);
		}

		if (mMessage2 != null && mMessage2.length() > 0) {
			message2.setText(mMessage2);
			message2.setVisibility(View.VISIBLE);
		}
		
		message3.setText(mMessage3);
		if (mMessage3 != null && mMessage3.length() > 0) {
			message3.setText(mMessage3);
			message3.setVisibility(View.VISIBLE);
		}
		
		initButtons();
		initExtraMessageIfNeeded();
	}
	
	
	private void initExtraMessageIfNeeded() {
		// The extra message view is looked up only when there is text to show.
		if (null != mExtraMessage && mExtraMessage.length() > 0) {
			TextView extraMessageTextView = (TextView) findViewById(R.id.extraMessageText);
			extraMessageTextView.setText(mExtraMessage);
			extraMessageTextView.setVisibility(View.VISIBLE);
		}
	}
	
	private void initButtons() {
		LinearLayout buttonMainLayout = (LinearLayout) findViewById(R.id.customDialogButtonLayout);
		
		// The count decides the layout below: 2 or 3 buttons get their own rules, and 0 or 1 falls
		// through to the later check.
		int numberOfButtons = 0;
		
		//Check how many buttons we have
		if(mButtonTitlePositive != null) {
			numberOfButtons++;
		}
		
		if(mButtonTitleNegative != null) {
			numberOfButtons++;
		}
		
		if(mButtonTitleNeutral != null) {
			numberOfButtons++;
		}
		
		// Two buttons sit side by side unless the screen is in portrait and stacking was
		// requested. For example, portrait with the flag set gives VERTICAL, and landscape with
		// the flag set gives HORIZONTAL.
		if(numberOfButtons == 2) {
			//For 2 buttons scenario, set the orientation of the layout
			if(!OrientationHelper.isLandscape(this) && mIsStackableInPortraitMode) {
				buttonMainLayout.setOrientation(LinearLayout.VERTICAL);
			} else {
				buttonMainLayout.setOrientation(LinearLayout.HORIZONTAL);
			}
		} else if(numberOfButtons == 3) {
			//For 3 buttons scenario, set the orientation of the layout based on orientation and isStackableInPortraitMode
			if(OrientationHelper.isLandscape(this) && !mIsStackableInPortraitMode) {
				buttonMainLayout.setOrientation(LinearLayout.HORIZONTAL);
			} else {
				buttonMainLayout.setOrientation(LinearLayout.VERTICAL);
			}
		}
		
		//Based on whether this is in landscape mode, we change the orientation
		if(numberOfButtons < 2 && (OrientationHelper.isLandscape(this) || mIsStackableInPortraitMode)) {
			buttonMainLayout.setOrientation(LinearLayout.VERTICAL);
		} else if(numberOfButtons < 2) {
			buttonMainLayout.setOrientation(LinearLayout.HORIZONTAL);
		}
		
		// Buttons are added in positive, negative, neutral order, and each carries the result code
		// it reports: RESULT_OK, RESULT_CANCELED and RESULT_FIRST_USER. Only the positive button
		// receives the web view flag.
		if(mButtonTitlePositive != null) {
			LinearLayout button = ButtonHelper.getButton(
					this, 
					mPositiveIcon,  
					R.drawable.custom_dialog_button_green_selector, 
					mTitle, 
					mButtonTitlePositive,
					mIsOpenWebViewMode,
					RESULT_OK);
			buttonMainLayout.addView(button);
		}
		
		if(mButtonTitleNegative != null) {
			LinearLayout button = ButtonHelper.getButton(
					this, 
					mNegativeIcon, 
					mNegativeBackgroundResId, 
					mTitle, 
					mButtonTitleNegative, 
					false,
					RESULT_CANCELED);
			buttonMainLayout.addView(button);
		}
		
		// The neutral button never has an icon, since 0 is passed in place of an icon id.
		if(mButtonTitleNeutral != null) {
			LinearLayout button = ButtonHelper.getButton(
					this, 
					0, 
					mNeutralBackgroundResId, 
					mTitle, 
					mButtonTitleNeutral, 
					false, 
					RESULT_FIRST_USER);
			buttonMainLayout.addView(button);
		}
	}
	
	private void resizeForTablet() {
		ScrollView scrollview = (ScrollView)findViewById(R.id.customDialogScrollView);
		if (ScreenSizeHelper.isTablet(this)) {
			// The cast requires the scroll view's parent in custom_dialog to be a RelativeLayout,
			// otherwise it throws ClassCastException on tablets.
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) scrollview.getLayoutParams();
			// LayoutParams width is in raw pixels, so this is 500 px on any tablet density. Phones
			// keep the width from the layout.
			layoutParams.width = 500;
		}
	}
}
