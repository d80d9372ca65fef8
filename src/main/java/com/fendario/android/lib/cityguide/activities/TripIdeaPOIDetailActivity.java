/*
 * Pages through points of interest given as server ids in the intent, starting at the one whose id
 * matches the selected-id extra. onCreate turns the ids into models, drops any without pictures,
 * and falls back to the first remaining point if the selected one was dropped. If nothing usable
 * remains, the screen finishes. The header shows the position as a count of the total. Each
 * gallery selection updates the selected point, the intent extra and the header.
 */
package com.fendario.android.lib.cityguide.activities;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;

import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.adapters.TripIdeaPOIDetailItemAdpadter;
import com.fendario.android.lib.cityguide.models.MPointOfInterest;
import com.fendario.android.lib.cityguide.views.HeaderActionBarView;
import com.fendario.android.lib.cityguide.views.TripIdeaGalleryView;

import java.util.Iterator;
import java.util.List;

public class TripIdeaPOIDetailActivity extends CGActivity {
	public static final String INTENT_POI_IDS = "intent_poi_ids";
	public static final String INTENT_SELECTED_POI_ID = "intent_selected_poi_id";
	
	private HeaderActionBarView mHeader;
	
	private List<MPointOfInterest> mPois;
	private MPointOfInterest mSelectedPoi;
	
	public void onCreate(Bundle savedInstancemState) {
		super.onCreate(savedInstancemState);
		setContentView(R.layout.trip_idea_poi_detail);
		
		// getSelectedPoi searches mPois, so it has to run after this assignment.
		List<Integer> poiIds = getIntent().getIntegerArrayListExtra(INTENT_POI_IDS);
		mPois = MPointOfInterest.getPointOfInterests(poiIds);
		mSelectedPoi = getSelectedPoi();
		
		if (mPois == null || mSelectedPoi == null) {
			finish();
		} else {
			MPointOfInterest.fetchPOIType(mPois);
			Iterator<MPointOfInterest> it = mPois.iterator();
			while (it.hasNext()) {
				MPointOfInterest poi = it.next();
				poi.fetchPictures();
				if (poi.mPictures.size() == 0) {
					it.remove();
				}
			}
			
			// mSelectedPoi is one of the loaded instances, so this shows whether the picture
			// filter removed it.
			if (!mPois.contains(mSelectedPoi)) {
				mSelectedPoi = mPois.isEmpty() ? null : mPois.get(0);
			}
			if (mSelectedPoi == null) {
				finish();
			} else {
				initHeader();
				initView();
			}
		}
	}
	
	private void initHeader() {
		mHeader = (HeaderActionBarView) findViewById(R.id.header);
		mHeader.setTitleGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		
		updateHeaderTitle();
	}
	
	private void updateHeaderTitle() {
		// The position is 1-based: index 1 in a list of 5 gives "2", the of string, "5", then the
		// places string.
		int selectedPoiPosition = mPois.indexOf(mSelectedPoi)+1;
		
		String headerTitle = "";
		headerTitle += selectedPoiPosition + " " + getString(R.string.of) + " ";
		headerTitle += mPois.size() + " " + getString(R.string.places);
		
		mHeader.setTitle(headerTitle);
	}
	
	private void initView() {
		TripIdeaGalleryView gallery = (TripIdeaGalleryView)findViewById(R.id.gallery);
		TripIdeaPOIDetailItemAdpadter adapter = new TripIdeaPOIDetailItemAdpadter(this, mPois);
		gallery.setAdapter(adapter);
		gallery.setSelection(mPois.indexOf(mSelectedPoi));
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				try {
					mSelectedPoi = mPois.get(position);
					
					// Writing the id back to the intent means later reads of getIntent, such as
					// getSelectedPoi, see the current page.
					getIntent().putExtra(INTENT_SELECTED_POI_ID, mSelectedPoi.pointOfInterestServerId);
					updateHeaderTitle();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}
	
	private MPointOfInterest getSelectedPoi() {
		// A missing extra reads as 0; the method returns null when no loaded point has that id.
		int poiId = getIntent().getIntExtra(INTENT_SELECTED_POI_ID, 0);
		
		if (mPois == null) {
			return null;
		}
		for (MPointOfInterest poi : mPois) {
			if (poi.pointOfInterestServerId == poiId) {
				return poi;
			}
		}
		return null;
	}
}
