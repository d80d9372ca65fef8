/*
 * Builds full-width clickable button rows and picks A/B label texts for price and booking buttons.
 * getButton lays out an optional icon and a bold, centred title in a horizontal LinearLayout. Its
 * click handler can open a POI web view, then logs an analytics event and closes the activity with
 * the given result code. Both text setters read one 0-or-1 value stored under a single preference
 * key, so once it is set every later call shows the same variant.
 */
package com.fendario.android.lib.cityguide.helpers;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.models.MPointOfInterest;
import com.fendario.android.lib.common.helpers.PreferenceHelper;
import com.fendario.android.lib.common.utils.DrawUtils;

public class ButtonHelper {

	/**
	 * Sizes are in dip. getButton converts the margin and height to pixels with the screen
	 * density, while setTextSize treats the text size as scaled pixels.
	 */
	private final static int BUTTON_MARGIN = 5;
	private final static int BUTTON_HEIGHT = 50;
	private final static int BUTTON_TEXT_SIZE = 20;

	public static LinearLayout getButton(final Activity activity, int buttonIcon, int buttonBackground, final String dialogTitle,
			final String buttonTitle, final boolean isOpenWebViewMode, final int result) {

		float scale = activity.getResources().getDisplayMetrics().density;
		int buttonMargin = (int) DrawUtils.getPixelsFromDip(BUTTON_MARGIN, scale);
		int buttonHeight = (int) DrawUtils.getPixelsFromDip(BUTTON_HEIGHT, scale);

		LinearLayout button = new LinearLayout(activity);
		LinearLayout.LayoutParams dblayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, buttonHeight);
		// Weight 1 lets buttons added to the same parent share its space equally.
		dblayout.weight = 1;
		dblayout.setMargins(buttonMargin, buttonMargin, buttonMargin, buttonMargin);
		button.setLayoutParams(dblayout);
		button.setBackgroundResource(buttonBackground);
		button.setClipToPadding(true);
		button.setClipChildren(true);
		button.setOrientation(LinearLayout.HORIZONTAL);

		// optional icon
		if (buttonIcon > 0) {
			// The icon is added before the title, so it sits at the left edge, centred vertically,
			// with no right margin.
			ImageView header = new ImageView(activity);
			LinearLayout.LayoutParams peoplePicLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
			peoplePicLayout.gravity = Gravity.CENTER_VERTICAL;
			peoplePicLayout.setMargins(1, 1, 0, 1);
			header.setScaleType(ScaleType.CENTER);
			header.setLayoutParams(peoplePicLayout);
			header.setImageResource(buttonIcon);
			button.addView(header);
		}

		TextView txtButton = new TextView(activity);
		txtButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		txtButton.setText(buttonTitle);
		txtButton.setTextSize(BUTTON_TEXT_SIZE);
		txtButton.setTypeface(Typeface.DEFAULT_BOLD);
		txtButton.setTextColor(activity.getResources().getColor(R.color.text_white_color));
		txtButton.setShadowLayer(1, 1, 1, activity.getResources().getColor(R.color.black));
		txtButton.setGravity(Gravity.CENTER);

		// on click: optionally open the web view, track the event and close the activity with the given result
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// The POI id, URL and bookable flag come from the hosting activity's own intent,
				// and a missing id becomes 0. A failure here is only logged, so the click still
				// goes on to tracking and closing.
				if (isOpenWebViewMode) {
					try {
						int poiId = activity.getIntent().getIntExtra("poi_id", 0);
						String url = activity.getIntent().getStringExtra("INTENT_WEB_VIEW_URL");
						Boolean isBookable = activity.getIntent().getBooleanExtra("INTENT_BOOKABLE_EXPERIENCE", false);
						MPointOfInterest poi = MPointOfInterest.getById(poiId);
						TAWebViewHelper.openWebViewForPOI(activity, poi, url, isBookable, 0);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// A failing tracker must not stop the activity from closing.
				try {
					AnalyticsHelper.trackEvent(activity, dialogTitle, buttonTitle, "", 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
				activity.setResult(result);
				activity.finish();
				// The fade-out has to be requested after finish to apply to this exit.
				activity.overridePendingTransition(0, R.anim.fade_out);
			}
		});

		button.addView(txtButton);

		return button;
	}

	/*
	 * Show "Show Prices" text for a % of users in an AB testing
	 */
	public static void setHotelRatesButtonText(Button showPricesButton) {
		Integer showPrice = (Integer) PreferenceHelper.get("AB_TESTING_USER_PREFERENCE");
		if (showPrice == null) {
			// Math.random()*10 lies in [0,10), so mod 2 lies in [0,2) and the cast gives 0 or 1.
			// For example, 7.3 gives 1.3, which becomes 1.
			showPrice = (int) ((Math.random() * 10) % 2);
			PreferenceHelper.set("AB_TESTING_USER_PREFERENCE", showPrice);
		}

		if (showPrice == 1) {
			showPricesButton.setText(R.string.show_prices);
		} else {
			showPricesButton.setText(R.string.check_rates);
		}
	}

	/*
	 * Show "Buy Ticket" text for a % of users in an AB testing
	 */
	public static void setBookableAttractionButtonText(Button bookableButton) {
		// This reads and, if needed, seeds the same key as setHotelRatesButtonText, so one user
		// sees matching variants.
		Integer bookableButtonText = (Integer) PreferenceHelper.get("AB_TESTING_USER_PREFERENCE");
		if (bookableButtonText == null) {
			bookableButtonText = (int) ((Math.random() * 10) % 2);
			PreferenceHelper.set("AB_TESTING_USER_PREFERENCE", bookableButtonText);
		}

		if (bookableButtonText == 1) {
			bookableButton.setText(R.string.buy_ticket);
		} else {
			bookableButton.setText(R.string.book_now);
		}
	}

}
