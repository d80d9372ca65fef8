/*
 * Opens a map screen for the point of interest whose id arrives in the "poi_id" extra, closing at
 * once if no such point exists, and adds a Done button to the header that calls doneButtonClicked.
 */
package com.fendario.android.lib.cityguide.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.models.MPointOfInterest;
import com.fendario.android.lib.cityguide.views.HeaderActionBarView;

public class ReportIncorrectLocationMapActivity extends CustomLocationMapActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate runs, so the superclass's setup already has this
		// content view in place.
		setContentView(R.layout.report_incorrect_location_map);
		super.onCreate(savedInstanceState);

		int poiId = getIntent().getIntExtra("poi_id", 0);
		this.mPoi = MPointOfInterest.getById(poiId);

		// These three flags are set after super.onCreate returns, so they affect only the code
		// that runs after this point.
		this.mCenterMapOnPoi = true;
		this.mUpdatePinLocation = false;
		this.mBlockUpdatePinLocation = false;


		// A missing or unknown id gives 0 and a null point, and the screen closes without building
		// its views.
		if (mPoi == null) {
			this.finish();
		} else {
			this.mPoi.fetchBookmark();
			initHeader();
			initView();
		}

	}

	private void initHeader() {
		HeaderActionBarView header = (HeaderActionBarView) findViewById(R.id.header);

		header.setTitle(getString(R.string.map_location));

		header.showRightButton();

		Button rightButton = header.getRightButton();
		rightButton.setText(getString(R.string.done));
		rightButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
	        	doneButtonClicked();
			}
		});

	}
}
