/*
 * Renders one of the user's own reviews as a clickable list row: initView collects the child views
 * into a ViewHolder once, and setView fills them from a point of interest and its attached user
 * review. The row shows the place name and type icon, a rating image with a rated or not-rated
 * label, a shortened quoted title, and the review date. A status tag appears for reviews queued to
 * send or saved as drafts, and drafts also get a distinct background. Label strings are read from
 * resources once per view in init.
 */
package com.fendario.android.lib.cityguide.views;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.helpers.DrawableHelper;
import com.fendario.android.lib.cityguide.models.MPointOfInterest;
import com.fendario.android.lib.common.helpers.RatingHelper;
import com.fendario.android.lib.common.services.thrift.gen.ReviewStatusType;

import org.apache.commons.lang.StringUtils;

public class UserReviewListItemView extends RelativeLayout {
    private CharSequence mStringInQueue;
    private CharSequence mStringInDraft;

    private String mStringRated;
    private String mStringNotRated;

    public UserReviewListItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public UserReviewListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public UserReviewListItemView(Context context) {
        super(context);
        init(context);
    }

    /**
     * The rated and not-rated labels get a trailing ": " here, so setView can show them directly
     * before the rating image.
     */
    private void init(Context context) {
        Resources r = getResources();

        mStringRated = r.getString(R.string.review_rated) + ": ";
        mStringNotRated = r.getString(R.string.review_not_rated) + ": ";

        mStringInQueue = r.getString(R.string.in_queue);
        mStringInDraft = r.getString(R.string.draft);
    }

    public static class ViewHolder {
        TextView name;
        ImageView poiTypeIcon;
        ImageView rating;
        TextView reviewDate;

        //rating and message
        TextView ratedText;
        TextView reviewTitle;
        TextView status;
    }

    /**
     * Valid only after the row layout has been inflated into this view; each field holds whatever
     * findViewById returns for its id.
     */
    public ViewHolder initView() {
        ViewHolder holder = new ViewHolder();

        holder.name = (TextView) findViewById(R.id.title);
        holder.rating = (ImageView) findViewById(R.id.rating);
        holder.poiTypeIcon = (ImageView) findViewById(R.id.poiTypeIcon);
        holder.reviewDate = (TextView) findViewById(R.id.reviewDate);
        holder.reviewTitle = (TextView) findViewById(R.id.reviewTitle);
        holder.ratedText = (TextView) findViewById(R.id.ratedText);
        holder.status = (TextView) findViewById(R.id.status);

        return holder;
    }

    /**
     * Expects poi.mUserReview with a non-null rating and status, since both are unboxed below and
     * a null would throw.
     */
    public void setView(MPointOfInterest poi, ViewHolder holder) {
        holder.name.setText(poi.name);
        int poiTypeResourceID = DrawableHelper.getDrawableIdForPOIType(poi);
        holder.poiTypeIcon.setImageResource(poiTypeResourceID);

        holder.rating.setBackgroundResource(RatingHelper.getResourceIdForRating(poi.mUserReview.rating.shortValue(), true));

        // Any rating above zero counts as rated; zero or less shows the not-rated label.
        if (poi.mUserReview.rating.doubleValue() > 0.0) {
            holder.ratedText.setText(mStringRated);
        } else {
            holder.ratedText.setText(mStringNotRated);
        }

        if (poi.mUserReview.title != null && poi.mUserReview.title.length() > 0) {
            // StringUtils.abbreviate keeps titles of up to 18 characters and cuts longer ones to
            // 15 characters plus "...", so a 20-character title shows as its first 15 characters
            // and an ellipsis inside curly quotes.
            holder.reviewTitle.setText("\u201c" + StringUtils.abbreviate(poi.mUserReview.title, 18) + "\u201d");
        } else {
            holder.reviewTitle.setText("");
        }

        // The normal background is set on every bind before the status check, because only drafts
        // switch to the draft background and a recycled row would otherwise keep it.
        setBackgroundResource(R.drawable.clickable_layout);

        // Made visible first so a row that last showed a review with no tag can show one again;
        // the final else hides it for every other status.
        holder.status.setVisibility(View.VISIBLE);
        if (poi.mUserReview.status.intValue() == ReviewStatusType.QUEUED_TO_SEND.getValue()) {
            holder.status.setText(mStringInQueue);
            holder.status.setTextColor(getResources().getColor(R.color.light_green_text_view));
        } else if (poi.mUserReview.status.intValue() == ReviewStatusType.DRAFT.getValue()) {
            holder.status.setText(mStringInDraft);
            holder.status.setTextColor(getResources().getColor(R.color.error_border));
            setBackgroundResource(R.drawable.review_drafts_clickable_layout);
        } else {
            holder.status.setVisibility(View.GONE);
        }

        holder.reviewDate.setText(poi.mUserReview.userReviewDate);
    }
}
