/*
 * Binds one review to a list row: a quoted title, date, optional username, body text and rating
 * image. initView looks up the child views into a ViewHolder, and one of two setViewForReviewItem
 * overloads fills them. The MReview overload reformats a timestamp, while the MUserReview overload
 * shows its stored date and, for a draft, makes a message clickable to reopen it in
 * WriteReviewActivity. The draft click uses mParentActivity, so setParentActivity must be called
 * before the user taps.
 */
package com.fendario.android.lib.cityguide.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.activities.POIDetailActivity;
import com.fendario.android.lib.cityguide.activities.WriteReviewActivity;
import com.fendario.android.lib.cityguide.models.MReview;
import com.fendario.android.lib.cityguide.models.MUserReview;
import com.fendario.android.lib.common.helpers.RatingHelper;
import com.fendario.android.lib.common.services.thrift.gen.ReviewStatusType;
import com.fendario.android.lib.common.utils.DateUtil;

public class ReviewListItemView extends LinearLayout {
    /**
     * Read only when a draft message is clicked, both to build the Intent and to start the editor
     * for a result.
     */
    private Activity mParentActivity;

    public ReviewListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReviewListItemView(Context context) {
        super(context);
    }

    /**
     * Get/Set
     */
    public Activity getParentActivity() {
        return this.mParentActivity;
    }
    public void setParentActivity(Activity parentActivity) {
        this.mParentActivity = parentActivity;
    }

    /**
     * Viewholder and InflateData
     */
    public ViewHolder initView() {
        // Call this after inflation. writeReviewsMessage is filled here but used only by the
        // MUserReview overload.
        ViewHolder viewHolder = new ViewHolder();

        viewHolder.title = (TextView) findViewById(R.id.title);
        viewHolder.publishedDate = (TextView) findViewById(R.id.publishedDate);
        viewHolder.username = (TextView) findViewById(R.id.userName);
        viewHolder.description = (TextView) findViewById(R.id.description);
        viewHolder.rating = (ImageView) findViewById(R.id.rating);
        viewHolder.writeReviewsMessage = (TextView) findViewById(R.id.writeReviewsMessage);

        return viewHolder;
    }

    public void setViewForReviewItem(final MReview displayedReview, ViewHolder viewHolder) {
        // The title is wrapped in curly quotes, and a null title becomes the text "null" inside
        // them.
        viewHolder.title.setText("\u201C" + displayedReview.title + "\u201D");
        // The timestamp is parsed with the pattern "yyyy-MM-dd HH:mm:ss" and shown as "MMM dd,
        // yyyy".
        String date = DateUtil.formatDate(displayedReview.publishedDate, "yyyy-MM-dd HH:mm:ss", "MMM dd, yyyy");
        // The username row is hidden when the user or the username is null, so an earlier
        // reviewer's name never lingers.
        if (displayedReview.mUser != null && displayedReview.mUser.username != null) {
            viewHolder.username.setText(displayedReview.mUser.username);
            viewHolder.username.setVisibility(View.VISIBLE);
        } else {
            viewHolder.username.setVisibility(View.GONE);
        }
        viewHolder.publishedDate.setText(date);
        viewHolder.description.setText(displayedReview.text);
        if (displayedReview.rating != null) {
            // shortValue drops any fractional part before the rating image is looked up. A null
            // rating is drawn as 0.
            viewHolder.rating.setBackgroundResource(RatingHelper.getResourceIdForRating(displayedReview.rating.shortValue(), true));
        } else {
            viewHolder.rating.setBackgroundResource(RatingHelper.getResourceIdForRating(0d,true));
        }
    }

    public void setViewForReviewItem(final MUserReview displayedReview, ViewHolder viewHolder, final int pointOfInterestServerId) {
        viewHolder.title.setText("\u201C" + displayedReview.title + "\u201D");
        // Unlike the MReview overload, this date string is shown exactly as stored, without
        // reformatting.
        String date = displayedReview.userReviewDate;
        if (displayedReview.mUser != null && displayedReview.mUser.username != null) {
            viewHolder.username.setText(displayedReview.mUser.username);
            viewHolder.username.setVisibility(View.VISIBLE);
        } else {
            viewHolder.username.setVisibility(View.GONE);
        }
        viewHolder.publishedDate.setText(date);
        viewHolder.description.setText(displayedReview.text);
        if (displayedReview.rating != null) {
            viewHolder.rating.setBackgroundResource(RatingHelper.getResourceIdForRating(displayedReview.rating.shortValue(), true));
        } else {
            viewHolder.rating.setBackgroundResource(RatingHelper.getResourceIdForRating(0d,true));
        }

        // The message view is always visible. For a non-draft its text is cleared rather than the
        // view being hidden.
        viewHolder.writeReviewsMessage.setVisibility(View.VISIBLE);
        if (displayedReview.status == ReviewStatusType.DRAFT.getValue()) {
            viewHolder.writeReviewsMessage.setText(R.string.draft_review_message);
            // The listener captures pointOfInterestServerId and this review's userReviewId, but
            // reads mParentActivity only at click time.
            viewHolder.writeReviewsMessage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // open the draft in the review editor
                    Intent intent = new Intent(mParentActivity, WriteReviewActivity.class);
                    intent.putExtra("INTENT_POI_ID", pointOfInterestServerId);
                    intent.putExtra("INTENT_REVIEW_ID", displayedReview.userReviewId);
                    // The result returns to the parent activity's onActivityResult with request
                    // code POIDetailActivity.WRITE_REVIEWS_REQUEST_CODE.
                    mParentActivity.startActivityForResult(intent, POIDetailActivity.WRITE_REVIEWS_REQUEST_CODE);
                }
            });
        } else {
            // Clearing both the text and the listener stops a reused row from reopening a draft it
            // showed earlier.
            viewHolder.writeReviewsMessage.setText("");
            viewHolder.writeReviewsMessage.setOnClickListener(null);
        }
    }

    /**
     * Sub Classes
     */
    public static class ViewHolder {
        /**
         * Package-private slots written by initView and read by both overloads.
         */
        TextView title;
        ImageView rating;
        TextView publishedDate;
        TextView username;
        TextView description;
        TextView writeReviewsMessage;
    }
}
