/*
 * Shows a two-button dialog screen whose wording depends on why it was started: with the
 * INTENT_DATABASE_OUT_OF_DATE extra set, it says the guide's content needs an update; otherwise it
 * announces a new app version. "Update" tries to open the link MarketHelper builds from this app's
 * package name, and both buttons close the screen.
 */
package com.fendario.android.lib.cityguide.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.helpers.MarketHelper;

/**
 * Tells the user that the guide's new content needs a newer version of the app, and opens the
 * app's store page on "Update".
 */
public class ApplicationUpdateDialogActivity extends CGActivity {

	/**
	 * Boolean extra key; when it is missing or false, the new-version wording is shown.
	 */
	public static final String INTENT_DATABASE_OUT_OF_DATE = "INTENT_DATABASE_OUT_OF_DATE";

	@Override
	public void onCreate(Bundle savedInstancemState) {
		super.onCreate(savedInstancemState);
		setContentView(R.layout.content_update_dialog);

		TextView title = (TextView) findViewById(R.id.title);
		TextView message = (TextView) findViewById(R.id.message);
		if (getIntent().getBooleanExtra(INTENT_DATABASE_OUT_OF_DATE, false)) {
			title.setText(getString(R.string.contents_requires_update_title));
			message.setText(getString(R.string.contents_requires_update_message));
		} else {
			title.setText(getString(R.string.new_app_available_dialog_title));
			message.setText(getString(R.string.new_app_available_dialog_message));
		}

		Button updateNow = (Button) findViewById(R.id.updateNow);
		updateNow.setText(getString(R.string.new_app_available_dialog_button_1));
		updateNow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If the view intent cannot start, for example because no app handles the link, a
				// toast reports it instead of the screen crashing.
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MarketHelper.getApplicationLink(getPackageName()))));
				} catch (Exception e) {
					Toast.makeText(ApplicationUpdateDialogActivity.this, getString(R.string.no_app_can_perform_this_action), Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
				// Runs after success or failure, so the dialog never stays open after "Update".
				finish();
			}
		});

		Button updateLater = (Button) findViewById(R.id.updateLater);
		updateLater.setText(getString(R.string.new_app_available_dialog_button_2));
		updateLater.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
