/*
 * Builds a rating breakdown as rows of views. setHistogramList turns a histogram's five counts
 * into ordered entries, each with a localized label, the raw count and an integer percentage;
 * populateHistogramLayout then inflates one row per entry and appends it to a given container.
 * Both methods share the entry list, so it must be filled first, or no rows appear.
 */
package com.fendario.android.lib.cityguide.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.models.MRatingHistogram;
import com.fendario.android.lib.common.io.HistogramIO;

import java.util.ArrayList;
import java.util.List;

public class HistogramHelper {

	/**
	 * The last four arguments are resource ids looked up inside each inflated row; the row layout
	 * needs a TextView, ProgressBar and TextView under those ids, or the setText and setProgress
	 * calls below fail.
	 */
	public HistogramHelper(LayoutInflater layoutInflater, int layoutViewResource, int ratingTypeTextViewResource, int histogramProgressBar, int ratingCountTextViewResource) {
		mLayoutInflater = layoutInflater;
		mLayoutViewResource = layoutViewResource;
		mHistogramProgressBar = histogramProgressBar;
		mRatingTypeTextViewResource = ratingTypeTextViewResource;
		mRatingCountTextViewResource = ratingCountTextViewResource;
	}

	static class ViewHolder {
		TextView typeTextView;
		ProgressBar histogram;
		TextView countTextView;
	}

	/**
	 * This method is used to set the values on to the histogram and progressbar values
	 * 
	 * @param histogramLayout
	 */
	public void populateHistogramLayout (LinearLayout histogramLayout){
		// Rows are added in list order, Excellent down to Terrible; calling this again adds a
		// second set of rows to the same container.
		for (int i=0; i<mHistogramList.size(); i++){
			RelativeLayout histogramLayoutItem = (RelativeLayout) mLayoutInflater.inflate(mLayoutViewResource, null);
			HistogramIO hist = mHistogramList.get(i);
			ViewHolder holder = new ViewHolder();
			holder.typeTextView = (TextView) histogramLayoutItem.findViewById(mRatingTypeTextViewResource);
			holder.histogram = (ProgressBar) histogramLayoutItem.findViewById(mHistogramProgressBar);
			holder.countTextView = (TextView) histogramLayoutItem.findViewById(mRatingCountTextViewResource); 
			holder.countTextView.setText(String.valueOf(hist.ratingCount));
			// The percentage, from 0 to 100, becomes the bar's progress.
			holder.histogram.setProgress(hist.rating);
			holder.typeTextView.setText(hist.ratingType);
			//Setting the tag, so as to retrieve later.
			histogramLayoutItem.setTag(holder);
			histogramLayout.addView(histogramLayoutItem);
		}		
	}

	/**
	 * This method is used to convert the rating histogram object into a list of
	 * rating types with their counts and percentages.
	 * 
	 * @param c
	 * @param ratingHistogram
	 */
	public void setHistogramList (Context c, MRatingHistogram ratingHistogram){
		// This sum is the denominator for every percentage. Each call appends five entries, and
		// this class never clears the list, so a second call leaves ten entries.
		int totalRatingCount = ratingHistogram.numExcellent
				+ ratingHistogram.numAverage + ratingHistogram.numPoor
				+ ratingHistogram.numVeryGood + ratingHistogram.numTerrible;

		HistogramIO hist = new HistogramIO();
		hist.ratingType = c.getString(R.string.excellent);
		hist.ratingCount = ratingHistogram.numExcellent;
		// Integer division truncates: 1 excellent and 2 very good out of 3 give 33 and 66, so
		// shares can sum below 100. A zero total yields 0 instead of dividing by zero.
		hist.rating = totalRatingCount == 0 ? 0 : (100*(ratingHistogram.numExcellent))/totalRatingCount;
		mHistogramList.add(hist);

		hist = new HistogramIO();
		hist.ratingType = c.getString(R.string.verygood);
		hist.ratingCount = ratingHistogram.numVeryGood;
		hist.rating = totalRatingCount == 0 ? 0 : (100*(ratingHistogram.numVeryGood))/totalRatingCount;
		mHistogramList.add(hist);

		hist = new HistogramIO();
		hist.ratingType = c.getString(R.string.average);
		hist.ratingCount = ratingHistogram.numAverage;
		hist.rating = totalRatingCount == 0 ? 0 : (100*(ratingHistogram.numAverage))/totalRatingCount;
		mHistogramList.add(hist);

		hist = new HistogramIO();
		hist.ratingType = c.getString(R.string.poor);
		hist.ratingCount = ratingHistogram.numPoor;
		hist.rating = totalRatingCount == 0 ? 0 : (100*(ratingHistogram.numPoor))/totalRatingCount;
		mHistogramList.add(hist);

		hist = new HistogramIO();
		hist.ratingType = c.getString(R.string.terrible);
		hist.ratingCount = ratingHistogram.numTerrible;
		hist.rating = totalRatingCount == 0 ? 0 : (100*(ratingHistogram.numTerrible))/totalRatingCount;
		mHistogramList.add(hist);
	}
	
	private LayoutInflater mLayoutInflater;
	private int mLayoutViewResource;
	/**
	 * The order of entries here sets the order of rows.
	 */
	private List<HistogramIO> mHistogramList = new ArrayList<HistogramIO>();
	private int mHistogramProgressBar;
	private int mRatingTypeTextViewResource;
	private int mRatingCountTextViewResource;
}
