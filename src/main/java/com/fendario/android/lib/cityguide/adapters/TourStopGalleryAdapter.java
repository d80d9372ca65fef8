/*
 * Renders a tour's stops as cells for a SlowGalleryView, framed by a start cell and an end cell.
 * getView sends position 0 to getHeaderForGallery, the last position to getFooterForGallery, and
 * every position in between to a recycled stop cell whose ViewHolder sits in the view's tag. Stop
 * cells show a title, slider markers, a cached thumbnail sized by setThumbnail and a distance from
 * the inherited mCurrentLocation. Both framing cells use initSaveButton, which bookmarks or
 * unbookmarks the whole tour through the shared mTour.mIsBookmarked flag. Only the start cell
 * offers directions, through initDirectionButton and startDirection.
 */
package com.fendario.android.lib.cityguide.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fendario.android.lib.cityguide.CGContext;
import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.helpers.AnalyticsHelper;
import com.fendario.android.lib.cityguide.helpers.ContentSyncHelper;
import com.fendario.android.lib.cityguide.helpers.ImageManagerHelper;
import com.fendario.android.lib.cityguide.models.MBookmark;
import com.fendario.android.lib.cityguide.models.MMedia;
import com.fendario.android.lib.cityguide.models.MTour;
import com.fendario.android.lib.cityguide.models.MTourStop;
import com.fendario.android.lib.cityguide.views.SlowGalleryView;
import com.fendario.android.lib.common.helpers.DistanceHelper;
import com.fendario.android.lib.common.helpers.LocationListenerHelper;
import com.fendario.android.lib.common.helpers.PreferenceHelper;
import com.fendario.android.lib.common.utils.NetworkInfoUtils;

public class TourStopGalleryAdapter extends ListItemAdapter<MTourStop> {
    /**
     * Limits in dp, multiplied by scaledDensity in setThumbnail; MIN_IMAGE_WIDTH is the narrower
     * width given to tall or square images that exceed the limits.
     */
    private static final int MAX_IMAGE_WIDTH = 160;
    private static final int MAX_IMAGE_HEIGHT = 130;
    private static final int MIN_IMAGE_WIDTH = 80;

    private DistanceHelper mDistanceHelper;
    private ImageManagerHelper mImageLoader;
    public int mCurrentPosition = 0;
    private MTour mTour;
    /**
     * Must be assigned by the caller before a button is clicked, because the save and direction
     * handlers pass it to the network check, content sync and analytics calls.
     */
    public Activity mParentActivity;

    private SlowGalleryView mGallery;
    private LinearLayout mTourStopDetailCallout;
    private LayoutInflater mLayoutInflater;
    private int mLayoutResId;

    public TourStopGalleryAdapter(Context context, LayoutInflater layoutInflater,
                                  int textViewResourceId, MTour tour,
                                  SlowGalleryView gallery,
                                  LinearLayout tourStopDetailCallout) {
        // The tour's own stop list becomes the adapter's items, so its size sets getCount and with
        // it which positions become the start and end cells.
        super(context, textViewResourceId, tour.mTourStops);
        this.mLayoutInflater = layoutInflater;
        this.mLayoutResId = textViewResourceId;
        mImageLoader = new ImageManagerHelper();
        mGallery = gallery;
        mTourStopDetailCallout = tourStopDetailCallout;
        mDistanceHelper = new DistanceHelper();
        this.mTour = tour;
    }

    @Override
    public long getItemId(int index) {
        // Positions double as ids, so an id only names the same stop while the list is unchanged.
        return index;
    }

    // create and load image into view
    // and show the positional index images
    // both in this view and in the relative layout
    // above the gallery
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Only positions strictly between the first and last are stop cells; e.g. with 5 items,
        // positions 1 to 3 are stops, 0 is the start cell and 4 the end cell, and the stops stored
        // at 0 and 4 are never read here.
        if (position > 0 && position < this.getCount() - 1) {
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(mLayoutResId, null);
                holder = new ViewHolder();
                holder.detail = (TextView) convertView.findViewById(R.id.tourStopDetailTextView);
                holder.thumbnail = (ImageView) convertView.findViewById(R.id.tourStopImageView);
                holder.proximity = (TextView) convertView.findViewById(R.id.proximity);
                holder.overview = (TextView) convertView.findViewById(R.id.tourStopOverviewTextView);
                holder.sliderMarkerNow = (ImageView) convertView.findViewById(R.id.tourStopIndexImageViewNow);
                holder.sliderMarkerAfter = (ImageView) convertView.findViewById(R.id.tourStopIndexImageViewAfter);
                holder.sliderMarkerBefore = (ImageView) convertView.findViewById(R.id.tourStopIndexImageViewBefore);
                // The holder is kept in the tag so a recycled cell skips the findViewById lookups.
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            MTourStop tourStop = this.getItem(position);
            holder.detail.setText(tourStop.title);
            holder.thumbnail.setTag(tourStop.hashCode());
            holder.sliderMarkerNow.setImageDrawable(tourStop.mSliderMarkerFocused);
            holder.sliderMarkerAfter.setImageDrawable(tourStop.mSliderAfterMarker);
            holder.sliderMarkerBefore.setImageDrawable(tourStop.mSliderBeforeMarker);
            holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            if (tourStop.mMedias.size() > 0) {
                MMedia mm = tourStop.mMedias.get(0);
                holder.thumbnail.setVisibility(View.VISIBLE);
                // Only a locally cached copy of the first media's small picture is used; when it
                // is absent no bitmap is set and the thumbnail is not resized.
                Bitmap cachedBitmap = mImageLoader.getThumbnailLocallyForListView(mm.smallPicture);
                if (cachedBitmap != null) {
                    setThumbnail(holder, cachedBitmap);
                }
            }

            // setting up the proximity indicator
            holder.proximity.setText("");
            // Without a current location the proximity text stays empty, so a recycled cell never
            // keeps another stop's distance.
            if (this.mCurrentLocation != null) {
                float distance = DistanceHelper.getDistanceBetween(
                        mCurrentLocation.getLatitude(),
                        mCurrentLocation.getLongitude(),
                        tourStop.latitude,
                        tourStop.longitude);
                // The single mDistanceHelper is overwritten for each cell, so its formatted value
                // is read right after setting it.
                mDistanceHelper.setDistance(distance);
                holder.proximity.setText(mDistanceHelper.getFormattedDistance() + " " + getContext().getString(R.string.away));
            }
        } else {
            // add drag/stop header and footer
            if (position == 0) {
                // The start and end cells are inflated fresh on every call and any convertView is
                // dropped.
                convertView = getHeaderForGallery();
            }
            // Checked after the start case, so with a single item position 0 becomes the end cell
            // rather than the start cell.
            if (position == this.getCount() - 1) {
                convertView = getFooterForGallery();
            }

        } // end else
        // Both the stop layout and the start/end layout must contain tourStopImageLayout; it is
        // raised above its siblings so the image area draws on top.
        RelativeLayout relativeLayout = (RelativeLayout) convertView.findViewById(R.id.tourStopImageLayout);
        relativeLayout.bringToFront();
        return convertView;
    }

    private View getHeaderForGallery() {
        View convertView = mLayoutInflater.inflate(R.layout.tour_stop_gallery_startend_item, null);
        ImageView goButton = (ImageView) convertView.findViewById(R.id.tourStopImageView);
        goButton.setBackgroundResource(R.drawable.tourbar_marker_go);

        initSaveButton(convertView);
        initDirectionButton(convertView);

        TextView title = (TextView) convertView.findViewById(R.id.title);
        title.setText(R.string.tour_start);

        TextView proximity = (TextView) convertView.findViewById(R.id.proximity);

        // A distance is shown only when both a current location and the tour's start coordinates
        // exist; otherwise the proximity text keeps the layout's default.
        if (mCurrentLocation != null) {
            if (mTour.latitude != null && mTour.longitude != null) {
                float distance = DistanceHelper.getDistanceBetween(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude(), mTour.latitude, mTour.longitude);
                mDistanceHelper.setDistance(distance);
                proximity.setText(mDistanceHelper.getFormattedDistance() + " " + getContext().getString(R.string.away));
            }
        }
        return convertView;
    }

    private View getFooterForGallery() {
        View convertView = mLayoutInflater.inflate(R.layout.tour_stop_gallery_startend_item, null);
        ImageView endButton = (ImageView) convertView.findViewById(R.id.tourStopImageView);
        endButton.setBackgroundResource(R.drawable.tourbar_marker_end);

        initSaveButton(convertView);

        ImageButton directionButton = (ImageButton) convertView.findViewById(R.id.tourStopDirectionButton);
        // The end cell never offers directions, since startDirection always routes to the tour's
        // start coordinates.
        directionButton.setVisibility(View.GONE);

        TextView title = (TextView) convertView.findViewById(R.id.title);
        title.setText(R.string.tour_stop);

        return convertView;
    }

    private void startDirection() {
        try {
            CGContext cgContext = CGContext.getInstance();
            LocationListenerHelper locationListenerHelper = cgContext.mLocationListener;
            Location location = locationListenerHelper.getLastKnownLocation();

            // With no last known location the method does nothing.
            if (location != null) {
                // open the maps url from the last known location to the tour start
                String uri = "http://maps.google.com/maps";
                // The URL carries saddr from the device and daddr from the tour, e.g.
                // ?saddr=10.5,20.25&daddr=10.6,20.3, and ACTION_VIEW lets the system choose an app
                // to open it.
                uri += "?saddr=" + location.getLatitude() + "," + location.getLongitude();
                uri += "&daddr=" + mTour.latitude + "," + mTour.longitude;
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                getContext().startActivity(i);
            }
        } catch (Exception ex) {
            // Any failure, such as no app resolving the intent or a null location listener, is
            // printed and otherwise ignored.
            ex.printStackTrace();

        }
    }

    private void initSaveButton(View convertView) {
        ToggleButton saveButton = (ToggleButton) convertView.findViewById(R.id.tourStopSaveButton);

        // The toggle starts from the tour's flag, so start and end cells built after a change show
        // the same state.
        if (mTour.mIsBookmarked == true) {
            saveButton.setChecked(true);
        } else {
            saveButton.setChecked(false);
        }
        saveButton.invalidate();

        // A ToggleButton flips its checked state before the click listener runs, so isChecked
        // below is the state the user just chose.
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ToggleButton saveButton = (ToggleButton) v;

                // save to local db
                MBookmark bookmark = new MBookmark();
                // Each click builds a fresh bookmark for the tour id; the same object is then
                // either saved or deleted depending on the toggle.
                bookmark.bookmarkEntityType = 2;
                bookmark.bookmarkEntityTypeId = mTour.tourId;
                Boolean facebookEnabled = (Boolean) PreferenceHelper.get("FACEBOOK_SAVE_SHARE_PREFERENCE");
                // The Facebook flag is copied only when the preference exists and is true;
                // otherwise the bookmark keeps its default.
                if (facebookEnabled != null && facebookEnabled == true) {
                    bookmark.mIsFBEnabled = facebookEnabled;
                }

                if (saveButton.isChecked() == true) {
                    bookmark.saveAndShareIfNotExist(6);

                    // upload to server
                    // if there is some network connectivity - send it to server
                    if (NetworkInfoUtils.isNetworkConnectivityAvailable(mParentActivity)) {
                        // Upload runs only when the parent activity reports connectivity;
                        // otherwise nothing is sent from here.
                        ContentSyncHelper contentSyncService = ContentSyncHelper.getInstance(mParentActivity.getApplicationContext());
                        contentSyncService.uploadUserContentOnly();
                    }

                    // The in-memory flag is updated so that cells built later start in the
                    // matching state.
                    mTour.mIsBookmarked = true;
                } else {
                    bookmark.delete(7);
                    mTour.mIsBookmarked = false;
                }

                // track save and unsave of the tour
                try {
                    // The event name follows the just-updated flag, so it records the action
                    // taken; analytics failures are printed and do not undo the bookmark change.
                    if (mTour.mIsBookmarked) {
                        AnalyticsHelper.trackEvent(mParentActivity, "Save", AnalyticsHelper.getEventLabel(mTour, 0), "entity=tour", 0);
                    } else {
                        AnalyticsHelper.trackEvent(mParentActivity, "Unsave", AnalyticsHelper.getEventLabel(mTour, 0), "entity=tour", 0);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    private void initDirectionButton(View convertView) {
        ImageButton directionButton = (ImageButton) convertView.findViewById(R.id.tourStopDirectionButton);

        // if we don't have the gps provider, remove the direction button
        boolean connectedToGps = LocationListenerHelper.isGPSProvidersAvailable(getContext());
        // Without a GPS provider the button gets no listener and is removed from the layout.
        if (connectedToGps) {
            directionButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    //Direction Google Map
                    startDirection();

                    // Track "Directions" event for tour to analytics
                    try {
                        AnalyticsHelper.trackEvent(mParentActivity, "Directions", AnalyticsHelper.getEventLabel(mTour, 0), "entity=tour", 0);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        } else {
            // hide the direction button if we can't find the GPS
            directionButton.setVisibility(View.GONE);
        }
    }

    private void setThumbnail(ViewHolder holder, Bitmap cachedBitmap) {
        holder.thumbnail.setImageBitmap(cachedBitmap);

        // width/height to deal with places of different sizes
        // we resize the bitmap to match those different sizes
        int imgWidth = MAX_IMAGE_WIDTH;
        int imgHeight = MAX_IMAGE_HEIGHT;
        // scaledDensity converts the dp limits to pixels; e.g. at 2.0 the limits become 320 by 260
        // pixels.
        float dpi = getContext().getResources().getDisplayMetrics().scaledDensity;

        // boolean to determine if the image should be fit using XY of the imageview
        // if it's too small
        boolean fitXYMode = false;

        // If our image is larger than our max allowed HxW -
        // show the image at max size and crop properly center
        if ((cachedBitmap.getWidth() > (imgWidth * dpi)) || (cachedBitmap.getHeight() > (imgHeight * dpi))) {
            // wide image
            if (cachedBitmap.getWidth() > cachedBitmap.getHeight()) {
                // Wide and oversized: both limits are scaled to pixels, e.g. a 400x200 bitmap at
                // density 2.0 gets a 320x260 box and is cropped to it.
                imgHeight *= dpi;
                imgWidth *= dpi;
            }
            // tall image
            else {
                imgHeight *= dpi;
                // Tall or square and oversized: height is capped while width narrows to
                // MIN_IMAGE_WIDTH, e.g. a 200x400 bitmap at 2.0 gets a 160x260 box.
                imgWidth = (int) (MIN_IMAGE_WIDTH * dpi);
            }
        }

        // Image is smaller than HxW - size image and stretch to fit as necessary
        else {
            // Bitmaps within both limits are enlarged by the density instead, e.g. 100x60 at 2.0
            // becomes 200x120.
            fitXYMode = true;
            imgWidth = (int) (cachedBitmap.getWidth() * dpi);
            imgHeight = (int) (cachedBitmap.getHeight() * dpi);
        }

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(imgWidth, imgHeight);

        // if it's fitXY mode - need to center it according the size of the textview
        // a little hack to deal with the proximity text
        if (fitXYMode) {
            // The threshold is in pixels: a box shorter than 65 is centered in the cell and taller
            // ones sit below the proximity text, so the 200x120 example goes below it.
            if (imgHeight < 65) {// proximity may wrapped to 2 lines
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            } else {
                layoutParams.addRule(RelativeLayout.BELOW, R.id.proximity);
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            }
            holder.thumbnail.setScaleType(ImageView.ScaleType.FIT_XY);
        } else {
            layoutParams.addRule(RelativeLayout.BELOW, R.id.proximity);
        }

        // Horizontal centering is added in every branch.
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        holder.thumbnail.setLayoutParams(layoutParams);
    }

    /**
     * Holds a stop cell's child views, found once when the cell is inflated and reused through the
     * view tag.
     */
    static class ViewHolder {
        TextView detail;
        TextView overview;
        ImageView thumbnail;

        ImageView sliderMarkerNow;
        ImageView sliderMarkerAfter;
        ImageView sliderMarkerBefore;
        TextView proximity;
    }
}
