/*
 * Renders one transit stop as a list row using the holder pattern: initView looks up the row's
 * child views once and returns them in a ViewHolder, and setViewForTransit later fills that holder
 * from an MTransitStop and the user's location. The stop's lines appear either as a cached bitmap
 * or as a comma-joined text list, and the two views are never both visible. updateProximity writes
 * the distance text and is public, so it can also be called on its own with a new location. The
 * DistanceHelper and the localized "away" suffix are created once per view in init and reused for
 * every update.
 */
package com.fendario.android.lib.cityguide.views;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendario.android.lib.cityguide.CGContext;
import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.helpers.CityLocationHelper;
import com.fendario.android.lib.cityguide.models.MTransitStop;
import com.fendario.android.lib.common.helpers.DistanceHelper;
import com.fendario.android.lib.common.utils.DrawUtils;

public class TransitListItemView extends LinearLayout {
    private CGContext mAppContext;
    private DistanceHelper mDistanceHelper;
    private String mStringAway;

    private Activity mParentActivity;

    public TransitListItemView(Context context) {
        super(context);

        init();
    }

    public TransitListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public Activity getParentActivity() {
        return mParentActivity;
    }

    public void setParentActivity(Activity parentActivity) {
        mParentActivity = parentActivity;
    }

    /**
     * Runs from both constructors, so every instance has its distance formatter and the "away"
     * string ready before any row is bound; the helper starts at distance 0.0 and is overwritten
     * on each proximity update.
     */
    private void init() {
        mAppContext = CGContext.getInstance();
        mDistanceHelper = new DistanceHelper(0.0);

        mStringAway = getResources().getString(R.string.away);

    }

    /**
     * Caches the row's child views so binding a recycled row skips repeated lookups; the fields
     * are filled only by initView and stay null if an id is absent from the inflated layout.
     */
    public static class ViewHolder {
        TextView name;

        LinearLayout subtitle1;

        // Transit lines
        TextView transitLines;
        ImageView transitLinesImageView;

        // Local name of station
        TextView localName;

        // Proximity
        TextView proximity;

        // Icon
        ImageView typeIcon;
    }

    /**
     * Must be called after the row layout has been inflated into this view, since each lookup
     * searches this view's children by id.
     */
    public ViewHolder initView() {
        ViewHolder holder = new ViewHolder();

        holder.name = (TextView) findViewById(R.id.title);
        holder.proximity = (TextView) findViewById(R.id.proximity);
        holder.typeIcon = (ImageView) findViewById(R.id.utilityTypeIcon);

        holder.transitLines = (TextView) findViewById(R.id.transitLines);
        holder.transitLinesImageView = (ImageView) findViewById(R.id.transitLinesImageView);

        holder.subtitle1 = (LinearLayout) findViewById(R.id.subtitle1);

        holder.localName = (TextView) findViewById(R.id.localName);

        return holder;
    }

    public void setViewForTransit(MTransitStop transitStop, ViewHolder holder, Location userLocation) {
        holder.name.setText(transitStop.name);

        holder.typeIcon.setImageResource(R.drawable.icon_type_ahead_metro);

        StringBuffer lines = new StringBuffer();

        int dip = (int) DrawUtils.getPixelsFromDip(20.0F, getResources());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dip, dip);
        int margin = (int) DrawUtils.getPixelsFromDip(5.0F, getResources());
        layoutParams.setMargins(margin, 0, 0, 0);

        // Set transit lines if we have them
        holder.transitLinesImageView.setVisibility(View.VISIBLE);
        // With the image view visible but empty and the text hidden, a reused holder drops the
        // previous stop's lines; a stop with neither a bitmap nor any line names is left in
        // exactly this state.
        holder.transitLinesImageView.setImageDrawable(null);
        holder.transitLines.setVisibility(View.GONE);

        // A bitmap of zero width counts as missing, so the text list is used instead.
        if (transitStop.mLinesImage != null && transitStop.mLinesImage.getWidth() > 0) {
            holder.transitLinesImageView.setVisibility(View.VISIBLE);
            holder.transitLinesImageView.setImageBitmap(transitStop.mLinesImage);
        } else {
            for (int i = 0; i < transitStop.mTransitLines.size(); i++) {
                // Only if cached icon is not available use the text version
                lines.append(transitStop.mTransitLines.get(i).name + ", ");
            }
            // Each name is appended with ", ", so for lines A and B the buffer is "A, B, " (length
            // 6) and the replace below deletes index 4, the final comma, leaving "A, B " to be
            // shown.
            if (lines.length() > 0) {
                // Remove the last comma after the last line
                lines.replace(lines.length() - 2, lines.length() - 1, "");

                // Set name of transit lines
                holder.transitLines.setText(lines.toString());
                holder.transitLines.setVisibility(View.VISIBLE);
                holder.transitLinesImageView.setVisibility(View.GONE);
            }
        }

        // Hidden by default so a reused row does not keep the previous stop's local name when this
        // stop has none or an empty one.
        holder.localName.setVisibility(View.GONE);
        if (transitStop.localName != null && transitStop.localName.length() > 0) {
            holder.localName.setText(transitStop.localName);
            holder.localName.setVisibility(View.VISIBLE);
        }

        updateProximity(holder, userLocation, transitStop);
    }

    /**
     * Gives one of three results: no location shows "--", a location outside the city shows an
     * empty string, and otherwise the distance DistanceHelper computes between the two coordinate
     * pairs is formatted and followed by the localized "away" word.
     */
    public void updateProximity(ViewHolder holder, Location userLocation, MTransitStop transitStop) {
        if (userLocation == null) {
            holder.proximity.setText("--");
        } else {
            if (userLocation != null && !CityLocationHelper.isUserLocationInCity()) {
                // User is not in city. Can't get distance to the stop
                holder.proximity.setText("");
            } else {
                // User is in city. Get distance to the stop
                float distance = DistanceHelper.getDistanceBetween(userLocation.getLatitude(), userLocation.getLongitude(),
                        transitStop.latitude, transitStop.longitude);

                // The helper is shared by every call on this view, so the value set here replaces
                // the previous row's and must be formatted right after it is set.
                mDistanceHelper.setDistance(distance);

                holder.proximity.setText(mDistanceHelper.getFormattedDistance() + " " + mStringAway);
            }
        }
    }

}
