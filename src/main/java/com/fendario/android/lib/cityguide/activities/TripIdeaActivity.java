/*
 * Shows one trip idea, looked up by the id in the launching intent, as a header, a title, an
 * overview text and a vertical list of its sections. onCreate loads the idea, then its sections,
 * then each section's points of interest, and only then builds the views. initTripIdeaSection
 * walks that tree. It adds a styled title bar for each section with a non-empty title and an
 * inflated card for each point of interest whose first picture entry is present. Each card holds
 * its point of interest as its view tag. A tap opens the detail screen with the server ids of
 * every point of interest in the idea and the id of the tapped one.
 */
package com.fendario.android.lib.cityguide.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.helpers.DrawableHelper;
import com.fendario.android.lib.cityguide.helpers.ImageManagerHelper;
import com.fendario.android.lib.cityguide.models.MPointOfInterest;
import com.fendario.android.lib.cityguide.models.MTripIdea;
import com.fendario.android.lib.cityguide.models.MTripIdeaSection;
import com.fendario.android.lib.cityguide.views.HeaderActionBarView;
import com.fendario.android.lib.common.helpers.RatingHelper;
import com.fendario.android.lib.common.helpers.ScreenSizeHelper;
import com.fendario.android.lib.common.utils.DrawUtils;

import java.util.ArrayList;

public class TripIdeaActivity extends CGActivity {
	/**
	 * Intent extra key for the int id of the trip idea; a missing extra reads as 0.
	 */
	public static final String INTENT_TRIP_IDEA_ID = "intent_trip_idea_id";
	
	/**
	 * Set in onCreate and read by every later method and by the click listener; the views are
	 * built only when it is non-null.
	 */
	private MTripIdea mTripIdea;
	
	public void onCreate(Bundle savedInstancemState) {
		super.onCreate(savedInstancemState);
		setContentView(R.layout.trip_idea);
		
		int tripIdeaId = getIntent().getIntExtra(INTENT_TRIP_IDEA_ID, 0);
		mTripIdea = MTripIdea.getById(tripIdeaId);
		
		// With no trip idea found the screen closes, and the else branch keeps the view setup from
		// running on a null model.
		if (mTripIdea == null) {
			finish();
		} else {
			// Sections and their points of interest are loaded before any view is built, because
			// initTripIdeaSection and the click listener iterate them without loading them.
			mTripIdea.fetchTripIdeaSections();
			for (MTripIdeaSection section : mTripIdea.mTripIdeaSections) {
				section.fetchPointOfInterests();
			}
			
			initHeader();
			initView();
		}
	}
	
	private void initHeader() {
		HeaderActionBarView header = (HeaderActionBarView) this.findViewById(R.id.header);
		
		header.setTitle(mTripIdea.title);
		header.showHomeButton(this);
	}

	private void initView() {
		TextView title = (TextView)findViewById(R.id.title);
		TextView overview = (TextView)findViewById(R.id.overview);
		
		title.setText(mTripIdea.title);
		overview.setText(mTripIdea.overview);
		
		initTripIdeaSection();
	}
	
	private void initTripIdeaSection() {
		ImageManagerHelper imageManagerHelper = new ImageManagerHelper();
		Resources res = getResources();
		ViewGroup tripIdeaSectionLayout = (ViewGroup)findViewById(R.id.tripIdeaSectionLayout);
		LayoutInflater inflater = getLayoutInflater();
		
		// get image size
		int screenWidth = ScreenSizeHelper.getWidth(this);
		// Photo height is 70% of the screen width minus 40 dip; e.g. a 480 px screen at density
		// 1.5 gives (480 - 60) * 0.7 = 294 px.
		int poiPhotoHeight = (int)((screenWidth - DrawUtils.getPixelsFromDip(40.0f,res)) * 0.7f);

		int titleMargin = (int)DrawUtils.getPixelsFromDip(5.0f, res);
		
		for (MTripIdeaSection section : mTripIdea.mTripIdeaSections) {
			// if title has value and length>0, show title first
			if (section.title != null && section.title.length() > 0) {
				// add title
				TextView textViewTitle = new TextView(this);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					(int)DrawUtils.getPixelsFromDip(40.0f, res)
				);
				// The top margin is 1.6 times the base margin and the bottom is the base divided
				// by 1.6, truncated to int; e.g. a base of 8 px gives top 12 and bottom 5.
				params.setMargins(titleMargin, (int)(titleMargin*1.6), titleMargin, (int)(titleMargin/1.6));
				
				textViewTitle.setText(section.title);
				textViewTitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
				textViewTitle.setTextColor(Color.WHITE);
				textViewTitle.setTypeface(null, Typeface.BOLD);
				textViewTitle.setTextSize(20f);
				textViewTitle.setShadowLayer(1.0f, 1.0f, 1.0f, Color.parseColor("#666666"));
				textViewTitle.setBackgroundResource(R.drawable.trip_idea_title_section_shape);
				
				tripIdeaSectionLayout.addView(textViewTitle,params);
			}
			
			// Pictures are fetched per point of interest here while the cards are built, not up
			// front like the sections.
			for (MPointOfInterest poi : section.mPointOfInterests) {
				poi.fetchPictures();
				
				// skip those don't have image
				if(poi.mPictures.size()>0 && poi.mPictures.get(0) != null) {
					// get image bitmap
					Bitmap bitmap = imageManagerHelper.getLocally(poi.mPictures.get(0).largePicture);
					
					// The item is inflated without a parent and attached by the addView at the end
					// of this block.
					ViewGroup tripIdeaSectionItem = (ViewGroup)inflater.inflate(R.layout.trip_idea_section_item, null);
					ViewGroup sectionItem = (ViewGroup)tripIdeaSectionItem.findViewById(R.id.sectionItem);
					ImageView poiPhoto = (ImageView)tripIdeaSectionItem.findViewById(R.id.poiImage);
					TextView poiTitle = (TextView)tripIdeaSectionItem.findViewById(R.id.poiTitle);
					ViewGroup ratingLayout = (ViewGroup)tripIdeaSectionItem.findViewById(R.id.ratingLayout);
					ImageView poiRating = (ImageView)tripIdeaSectionItem.findViewById(R.id.poiRating);
					ImageView poiTypeIcon = (ImageView)tripIdeaSectionItem.findViewById(R.id.poiTypeIcon);
					
					// set image size
					poiPhoto.getLayoutParams().height = poiPhotoHeight;
					
					// set poi type icon
					int poiTypeResId = DrawableHelper.getDrawableIdForPOIType(poi);					
					poiTypeIcon.setImageResource(poiTypeResId);
					
					// set poi title
					poiTitle.setText(poi.name);
					
					// if no image, show message. else set the image
					if(bitmap != null) {
						poiPhoto.setImageBitmap(bitmap);
					} else {
						// The placeholder takes the photo's height so a card without a bitmap
						// keeps the same size.
						ViewGroup poiNoImageLayout = (ViewGroup)tripIdeaSectionItem.findViewById(R.id.poiNoImageLayout);
						poiNoImageLayout.getLayoutParams().height = poiPhotoHeight;
						
						poiNoImageLayout.setVisibility(View.VISIBLE);						
						poiPhoto.setVisibility(View.GONE);
					}
					
					// set rating if rating is available.
					if(poi.rating != null && poi.rating > 0) {
						int ratingResId = RatingHelper.getResourceIdForRating(poi.rating, true);
						poiRating.setImageResource(ratingResId);
					} else {
						ratingLayout.setVisibility(View.GONE);
					}
					
					// add section item click listener
					sectionItem.setTag(poi);
					sectionItem.setOnClickListener(new SectionItemClickListener());
					
					tripIdeaSectionLayout.addView(tripIdeaSectionItem);
				}
			}
		}
	}
	
	/**
	 * Holds no state, so one new instance per card behaves the same as a shared one.
	 */
	private class SectionItemClickListener implements OnClickListener
	{
		@Override
		public void onClick(View v) {
			MPointOfInterest poiClicked = (MPointOfInterest)v.getTag();
			
			if (poiClicked != null) {
				// Ids are gathered in section order from all sections, including points that got
				// no card, so the detail screen gets the whole idea and not only the tapped item.
				ArrayList<Integer> poiIds = new ArrayList<Integer>();
				for (MTripIdeaSection section : mTripIdea.mTripIdeaSections) {
					for (MPointOfInterest poi : section.mPointOfInterests) {
						poiIds.add(poi.pointOfInterestServerId);
					}
				}
				
				if (poiIds.size() > 0) {
					Intent intent = new Intent(TripIdeaActivity.this, TripIdeaPOIDetailActivity.class);
					intent.putExtra(TripIdeaPOIDetailActivity.INTENT_SELECTED_POI_ID, poiClicked.pointOfInterestServerId);
					intent.putIntegerArrayListExtra(TripIdeaPOIDetailActivity.INTENT_POI_IDS, poiIds);
					
					startActivity(intent);
				}
			}
		}
	}
}
