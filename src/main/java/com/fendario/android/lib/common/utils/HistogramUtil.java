/*
 * Builds histogram rows inside a LinearLayout. The constructor stores an inflater and the ids of a
 * row layout and its three child views. populateHistogramLayout inflates that layout once per
 * HistogramIO, fills its views and appends it.
 */
package com.fendario.android.lib.common.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fendario.android.lib.common.io.HistogramIO;

import java.util.List;

public class HistogramUtil {

	private LayoutInflater mLayoutInflater;
	private int mLayoutViewResource;
	private int mHistogramProgressBar;
	private int mRatingTypeTextViewResource;
	private int mRatingCountTextViewResource;

	public HistogramUtil(Context context, LayoutInflater layoutInflater, final int layoutViewResource,
			final int ratingTypeTextViewResource, final int histogramProgressBar, final int ratingCountTextViewResource) {
		mLayoutInflater = layoutInflater;
		mLayoutViewResource = layoutViewResource;
		mHistogramProgressBar = histogramProgressBar;
		mRatingTypeTextViewResource = ratingTypeTextViewResource;
		mRatingCountTextViewResource = ratingCountTextViewResource;
	}

	/**
	 * Rows are appended after any existing children, so calling this twice adds a second set of
	 * rows; an empty list adds nothing.
	 */
	public void populateHistogramLayout(List<HistogramIO> histList, LinearLayout histogramLayout) {
		for (int i = 0; i < histList.size(); i++) {
			// The row layout's root must be a RelativeLayout, or this cast throws.
			RelativeLayout histogramLayoutItem = (RelativeLayout) mLayoutInflater.inflate(mLayoutViewResource, null);

			HistogramIO hist = histList.get(i);
			ViewHolder holder = new ViewHolder();
			holder.typeTextView = (TextView) histogramLayoutItem.findViewById(mRatingTypeTextViewResource);
			holder.histogram = (ProgressBar) histogramLayoutItem.findViewById(mHistogramProgressBar);
			holder.countTextView = (TextView) histogramLayoutItem.findViewById(mRatingCountTextViewResource);
			holder.countTextView.setText(String.valueOf(hist.ratingCount));
			// rating is measured against the ProgressBar's own maximum.
			holder.histogram.setProgress(hist.rating);
			holder.typeTextView.setText(hist.ratingType);
			// The holder is stored as the row's tag, so later code can reach its views without
			// another lookup.
			histogramLayoutItem.setTag(holder);
			histogramLayout.addView(histogramLayoutItem);
		}
	}

	static class ViewHolder {
		ProgressBar histogram;
		TextView typeTextView;
		TextView countTextView;
	}
}
