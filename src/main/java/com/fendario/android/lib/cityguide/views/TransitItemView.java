/*
 * Shows one transit stop as a list row. The row holds the stop's name, its local name, a picture
 * of its lines with a count of extra lines, and a distance measured either from a reference point
 * of interest or from the user. initView gathers the widgets into a ViewHolder once.
 * setViewForTransit fills them, choosing between a cached lines image, an asynchronous icon load
 * and a direct build, and then hands the distance text to updateProximity. When a parent activity
 * has been set, tapping the row opens the stop's detail screen.
 */
package com.fendario.android.lib.cityguide.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendario.android.lib.cityguide.CGContext;
import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.activities.TransitDetailActivity;
import com.fendario.android.lib.cityguide.helpers.CityLocationHelper;
import com.fendario.android.lib.cityguide.helpers.DrawableHelper;
import com.fendario.android.lib.cityguide.helpers.MetroIconLoaderHelper;
import com.fendario.android.lib.cityguide.models.MPointOfInterest;
import com.fendario.android.lib.cityguide.models.MTransitStop;
import com.fendario.android.lib.common.helpers.DistanceHelper;

public class TransitItemView extends LinearLayout {

    private CGContext mAppContext;
    private DistanceHelper mDistanceHelper;
    /**
     * Needed for the tap listener; while it is null, setViewForTransit attaches none.
     */
    private Activity mParentActivity;
    private String mStringAway;
    private String mStringMore;

    public TransitItemView(Context context, AttributeSet attrSet) {
        super(context, attrSet);
        init();
    }

    public TransitItemView(Context context) {
        super(context);
        init();
    }

    public Activity getParentActivity() {
        return mParentActivity;
    }

    public void setParentActivity(Activity activity) {
        this.mParentActivity = activity;
    }

    private void init() {
        mAppContext = CGContext.getInstance();

        // Shared by every bind; each setDistance is followed at once by getFormattedDistance.
        mDistanceHelper = new DistanceHelper(0.0);
        mStringAway = getResources().getString(R.string.away);
        mStringMore = getResources().getString(R.string.more);
    }

    /**
     * initialize the row view once, get ids for each item
     *
     */
    public ViewHolder initView() {
        // Runs after the row layout is inflated. proximity, subtitle1 and moreLines are
        // null-checked later, so a layout may omit them; the others are used without checks.
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.name = (TextView) this.findViewById(R.id.title);
        viewHolder.proximity = (TextView) this.findViewById(R.id.proximity);
        viewHolder.typeIcon = (ImageView) this.findViewById(R.id.utilityTypeIcon);
        viewHolder.distanceToPoi = (TextView) this.findViewById(R.id.distanceToPoiText);
        viewHolder.proximityToPoi = (TextView) this.findViewById(R.id.proximityToPoi);
        viewHolder.subtitle1 = (LinearLayout) this.findViewById(R.id.subtitle1);
        viewHolder.subtitle2 = (LinearLayout) this.findViewById(R.id.subtitle2);
        viewHolder.transitLines = (TextView) this.findViewById(R.id.transitLines);
        viewHolder.transitMainLayout = (LinearLayout) this.findViewById(R.id.transitMainLayout);
        viewHolder.transitLinesImageView = (ImageView) this.findViewById(R.id.transitLinesImageView);
        viewHolder.localName = (TextView) this.findViewById(R.id.localName);
        viewHolder.moreLines = (TextView) this.findViewById(R.id.moreLines);
        return viewHolder;
    }

    /***
     *
     * @param
     * transitStop: the stop you want to present
     * viewHolder: the localviewHolder to populate
     * currentLocation: where the user is at
     * referencePOI: a place to go from (optional)
     * isTransitLinesSingleLine: not used
     * maxChildCount:maximum of line icons you want to show
     */
    public void setViewForTransit(final MTransitStop transitStop, ViewHolder viewHolder, Location currentLocation, MPointOfInterest referencePOI, boolean isTransitLinesSingleLine, int maxChildCount) {
        viewHolder.name.setText(transitStop.name);
        // The type icon is the same metro drawable for every stop.
        viewHolder.typeIcon.setImageResource(R.drawable.icon_type_ahead_metro);

        // it is possible we have not called fetchTransitLines befor setting the lines for this transit stop
        if (transitStop.mTransitLines != null && transitStop.mTransitLines.size()==0) {
            transitStop.fetchTransitLines();
        }

        // A cached lines image is shown straight away with no further work.
        if (transitStop.mLinesImage != null) {
            // this transitLines line layout has image do loadind
            loadTransitLineImageLayout(transitStop, viewHolder);
        } else {
            if (maxChildCount > 3) {
                // we need to use the downloaddrawable code and run async.
                MetroIconLoaderHelper.getIcon(transitStop, viewHolder, true, maxChildCount, new MetroIconLoaderHelper.IMetroIconGenerator() {

                    @Override
                    public void onIconLoaded(Bitmap bitmap, int lines, Object tag) {
                        // Prints to standard output on every callback, including when the bitmap
                        // is null.
                        System.out.println("Loaded Bitmap" + bitmap);
                        if (bitmap != null) {
                            // cool, we have the image so image layout
                            loadTransitLineImageLayout(transitStop, tag);
                        }
                    }
                });
            } else {
                // maxChildCount <= 3, build the lines image directly
                DrawableHelper.setTransitLinesImage(getContext(), transitStop, 0, 0, true);
                // Does nothing unless mLinesImage is non-null by this point.
                loadTransitLineImageLayout(transitStop, viewHolder);
            }
        }

        // Hidden first, so a reused row shows a local name only for a stop that has a non-empty
        // one.
        viewHolder.localName.setVisibility(View.GONE);
        if (transitStop.localName != null && transitStop.localName.length() > 0) {
            viewHolder.localName.setText(transitStop.localName);
            viewHolder.localName.setVisibility(View.VISIBLE);
        }

        // Public, so it can also refresh the distance without rebinding the whole row.
        updateProximity(viewHolder, currentLocation, transitStop, referencePOI);

        if (mParentActivity != null) {
            // A new listener is built on each bind, so it captures this stop's id.
            viewHolder.transitMainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent in = new Intent(mParentActivity, TransitDetailActivity.class);
                    // CLEAR_TOP removes any activities above an existing detail screen in the task
                    // instead of stacking another copy; NO_ANIMATION skips the transition.
                    in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    in.putExtra("INTENT_TRANSIT_ID", transitStop.stopId);
                    in.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    mParentActivity.startActivity(in);
                }
            });
        }
    }



    /**
     *
     * Update Proximity based on location
     *
     */
    public void updateProximity(ViewHolder viewHolder, Location currentLocation, MTransitStop transitStop, MPointOfInterest referencePOI) {
        // Hidden first; only the reference-point branch shows it again.
        viewHolder.subtitle2.setVisibility(View.GONE);

        // With a reference point, distance is measured from that point rather than from the user,
        // and the user's proximity line is hidden.
        if (referencePOI != null) {
            // set results from referencePOI
            float distance = DistanceHelper.getDistanceBetween(
                    referencePOI.getLatutide(), referencePOI.getLongitude(),
                    transitStop.latitude, transitStop.longitude);
            mDistanceHelper.setDistance(distance);
            viewHolder.subtitle2.setVisibility(View.VISIBLE);
            // The distance_to_poi string is formatted with the reference point's name.
            viewHolder.distanceToPoi.setText(getResources().getString(R.string.distance_to_poi, referencePOI.name));
            if (viewHolder.proximity != null) {
                viewHolder.proximity.setVisibility(View.GONE);
            }
            viewHolder.proximityToPoi.setText(mDistanceHelper.getFormattedDistance());
        } else {
            // Without a reference point, only the proximity line may change, and only when that
            // view exists in the layout.
            viewHolder.distanceToPoi.setVisibility(View.GONE);
            if (viewHolder.proximity != null) {
                // A known location outside the city clears the text; a null location leaves
                // whatever text the view held before.
                if(currentLocation != null && !CityLocationHelper.isUserLocationInCity()) {
                    viewHolder.proximity.setText("");
                } else if (currentLocation != null) {
                    float distance = DistanceHelper.getDistanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(), transitStop.latitude, transitStop.longitude);
                    mDistanceHelper.setDistance(distance);
                    viewHolder.proximity.setText(mDistanceHelper.getFormattedDistance());
                }
            }
        }
    }

    /**
     *
     * if transitStop has mLinesImage, load the images
     */
    private void loadTransitLineImageLayout(MTransitStop transitStop, Object obj) {
        // obj is cast to ViewHolder, so both callers must pass one; without a cached lines image
        // nothing changes.
        if (transitStop.mLinesImage != null) {
            ViewHolder viewHolder = (ViewHolder) obj;

            // Rows whose layout lacks subtitle1 skip the lines display entirely.
            if (viewHolder.subtitle1 != null) {
                StringBuffer buf = new StringBuffer();
                viewHolder.transitLinesImageView.setVisibility(View.VISIBLE);
                viewHolder.transitLines.setVisibility(View.GONE);

                if (transitStop.mLinesImage != null) {
                    viewHolder.transitLinesImageView.setVisibility(View.VISIBLE);
                    viewHolder.transitLinesImageView.setImageBitmap(transitStop.mLinesImage);
                    if (viewHolder.moreLines != null) {
                        // mMoreLinesCount is subtracted from the total line count, e.g. 7 lines
                        // with mMoreLinesCount 4 show " +3 " followed by the more string; a count
                        // of 0 hides the label.
                        if (transitStop.mMoreLinesCount != 0) {
                            viewHolder.moreLines.setText(" +" + (transitStop.mTransitLines.size() - transitStop.mMoreLinesCount) + " " + mStringMore);
                            viewHolder.moreLines.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.moreLines.setVisibility(View.GONE);
                        }
                    }
                } else {
                    for (int i = 0; i < transitStop.mTransitLines.size(); i++) {
                        buf.append(transitStop.mTransitLines.get(i).name + ", ");
                    }
                    if (buf.length() > 0) {
                        buf.replace(buf.length() - 2, buf.length() - 1, "");
                        viewHolder.transitLines.setText(buf.toString());
                        viewHolder.transitLines.setVisibility(View.VISIBLE);
                        viewHolder.transitLinesImageView.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Filled once by initView; the fields are package-private and reused on each bind.
     */
    public static class ViewHolder {
        TextView name;
        TextView proximity;
        ImageView typeIcon;
        TextView distanceToPoi;
        TextView proximityToPoi;
        LinearLayout subtitle1;
        LinearLayout subtitle2;
        TextView moreLines;
        TextView transitLines;
        LinearLayout transitMainLayout;
        ImageView transitLinesImageView;
        TextView localName;

    }
}
