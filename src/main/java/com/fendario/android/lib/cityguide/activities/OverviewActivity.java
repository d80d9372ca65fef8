/*
 * Shows a point of interest's text overview: its own description and, when available, the first
 * Wikipedia article's HTML overview with a read-more link, a link to report a wrong article, and
 * an optional booking button. onCreate loads the POI by the id in the intent extra and finishes at
 * once if none is found. Otherwise it fetches articles and bookable experiences, copies the usable
 * texts into fields, then computes the user distance and builds the views, in that order because
 * initView and the booking click read those fields. Reporting a wrong article is a round trip: a
 * dialog activity is started for a result, and onActivityResult sends or stores the report and
 * then shows a thank-you dialog.
 */
package com.fendario.android.lib.cityguide.activities;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.helpers.AnalyticsHelper;
import com.fendario.android.lib.cityguide.helpers.BookPOIHelper;
import com.fendario.android.lib.cityguide.helpers.OnlineAccessHelper;
import com.fendario.android.lib.cityguide.helpers.ReportIncorrectWikipediaArticleHelper;
import com.fendario.android.lib.cityguide.models.MPointOfInterest;
import com.fendario.android.lib.cityguide.views.HeaderActionBarView;
import com.fendario.android.lib.common.helpers.DistanceHelper;
import com.fendario.android.lib.common.utils.NetworkInfoUtils;

public class OverviewActivity extends CGActivity {
    /**
     * Extra key for the POI id read in onCreate; when the extra is absent the id is 0, which is
     * passed to getById like any other id.
     */
    public static final String INTENT_POI_ID = "poi_id";
    /**
     * Lets onActivityResult tell the wrong-article dialog's result apart from any other result.
     */
    private static final int WRONG_WIKIPEDIA_ARTICLE_PROMPT_REQUEST_CODE = 1;

    private MPointOfInterest mPoi;
    /**
     * mWikipediaUrl and mWikipediaDescription are set together from the first article, and only
     * when its overview is non-blank; a null description is what makes initView hide the whole
     * Wikipedia section.
     */
    private String mWikipediaUrl;
    /**
     * Non-null only when the POI description has some non-whitespace text.
     */
    private String mTADescription;
    private String mWikipediaDescription;
    /**
     * Always created in onCreate, but it holds a distance only when a last known location was
     * available.
     */
    private DistanceHelper mDistanceHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.overview);

        Intent i = getIntent();
        int poiId = i.getIntExtra(OverviewActivity.INTENT_POI_ID, 0);
        mPoi = MPointOfInterest.getById(poiId);

        if (mPoi == null) {
            // With no POI for the id the activity closes without building views, so later methods
            // can assume mPoi is non-null.
            finish();
        } else {
            // Both fetches run before the code below reads mWikipediaArticles and
            // mBookableExperiences.
            mPoi.fetchWikipediaArticles();
            mPoi.fetchBookableExperience();
            // Reset to null so each text is set only when it passes the checks below.
            mTADescription = null;
            mWikipediaDescription = null;
            mWikipediaUrl = null;
            if (mPoi.description != null && mPoi.description.trim().length() > 0) {
                mTADescription = mPoi.description;
            }
            // Each step from list to trimmed overview is checked, so an empty list, a null first
            // entry or a blank overview all leave the Wikipedia fields null; only the first
            // article is ever used.
            if (mPoi.mWikipediaArticles != null && mPoi.mWikipediaArticles.size() > 0 && mPoi.mWikipediaArticles.get(0) != null && mPoi.mWikipediaArticles.get(0).overview != null && mPoi.mWikipediaArticles.get(0).overview.trim().length() > 0) {
                mWikipediaDescription = mPoi.mWikipediaArticles.get(0).overview;
                mWikipediaUrl = mPoi.mWikipediaArticles.get(0).url;
            }
            // The distance is computed before the view is built because the book button created in
            // initView reads it on click.
            initDistanceHelper();
            initView();
        }
    }

    @Override
    protected String getAnalyticsString() {
        return AnalyticsHelper.getEntityString(mPoi);
    }

    private void initHeader() {
        HeaderActionBarView header = (HeaderActionBarView) this.findViewById(R.id.header);
        header.setTitle(getString(R.string.overview_header));
        // Close button
        header.showRightButton();
        Button rightButton = header.getRightButton();
        rightButton.setText(getString(R.string.close));
        rightButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Reports RESULT_OK to the caller before closing.
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    private void initView() {
        initHeader();

        TextView fromTripadvisor = (TextView) findViewById(R.id.fromTripadvisor);
        TextView fromWikipedia = (TextView) findViewById(R.id.fromWikipedia);
        TextView taDescription = (TextView) findViewById(R.id.taDescription);
        TextView wikiDescription = (TextView) findViewById(R.id.wikiDescription);
        Button readMore = (Button) findViewById(R.id.readMoreButton);
        TextView onlineAccess = (TextView) findViewById(R.id.onlineAccessRequired);

        ViewGroup wrongWikipediaArticleLayout = (ViewGroup) findViewById(R.id.wrongWikipediaArticleLayout);

        // The description is also hidden when it is the literal text null in any letter case, e.g.
        // "NULL", a value the onCreate check still copies into mTADescription.
        if (mPoi.description == null || mPoi.description.equalsIgnoreCase("") || mPoi.description.equalsIgnoreCase("null") || mPoi.description.trim().length() <= 0) {
            fromTripadvisor.setVisibility(View.GONE);
            taDescription.setVisibility(View.GONE);
        } else {
            taDescription.setText(mTADescription);
            fromTripadvisor.setVisibility(View.VISIBLE);
            taDescription.setVisibility(View.VISIBLE);
        }

        if (mWikipediaDescription == null) {
            fromWikipedia.setVisibility(View.GONE);
            wikiDescription.setVisibility(View.GONE);
            readMore.setVisibility(View.GONE);
            onlineAccess.setVisibility(View.GONE);
        } else {
            // The overview is rendered as HTML, so its markup appears formatted rather than as raw
            // tags.
            wikiDescription.setText(Html.fromHtml(mWikipediaDescription));
            fromWikipedia.setVisibility(View.VISIBLE);
            wikiDescription.setVisibility(View.VISIBLE);
            readMore.setVisibility(View.VISIBLE);
            onlineAccess.setVisibility(View.VISIBLE);

            readMore.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // When offline, the web view is not opened and a no-connection alert is shown
                    // instead.
                    if (NetworkInfoUtils.isNetworkConnectivityAvailable(getApplicationContext())) {
                        // Any failure while launching the web view or logging the event is printed
                        // and otherwise ignored.
                        try {
                            Intent i = new Intent(OverviewActivity.this, WebViewActivity.class);
                            i.putExtra("header_title", mPoi.name);
                            i.putExtra("url", mWikipediaUrl);
                            startActivity(i);
                            AnalyticsHelper.trackEvent(OverviewActivity.this, "ReadMoreWikipedia", AnalyticsHelper.getEventLabel(mPoi), AnalyticsHelper.getEntityString(mPoi), 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        OnlineAccessHelper.showAlertDialogNoInternetConnection(OverviewActivity.this);
                    }
                }
            });

            // The report link is made visible only when there is a Wikipedia overview; otherwise
            // its visibility stays as the layout defines it.
            wrongWikipediaArticleLayout.setVisibility(View.VISIBLE);
            wrongWikipediaArticleLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showIncorrectWikipediaArticlePopUp();
                }
            });
        }

        // Booking is set up the same way whether or not any description was shown.
        showBookNowButton();
    }

    private void initDistanceHelper() {
        mDistanceHelper = new DistanceHelper();
        try {
            // Any exception here, such as a null location listener, is printed and leaves the
            // helper with no distance set.
            Location loc = mAppContext.mLocationListener.getLastKnownLocation();

            if (loc != null) {
                // Straight-line distance from the user's last known position to the POI's
                // coordinates.
                float distanceBetweenPoiAndUser = DistanceHelper.getDistanceBetween(loc.getLatitude(), loc.getLongitude(), mPoi.latitude, mPoi.longitude);
                mDistanceHelper.setDistance(distanceBetweenPoiAndUser);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showBookNowButton() {
        ViewGroup bookableButtonLayout = (ViewGroup) findViewById(R.id.bookableButtonLayout);
        Button bookableButton = (Button) findViewById(R.id.bookableButton);
        // The button is shown only when at least one bookable experience was fetched.
        if (mPoi.mBookableExperiences != null && mPoi.mBookableExperiences.size() > 0) {
            bookableButtonLayout.setVisibility(View.VISIBLE);
            try {
                // If creating the helper or setting its label throws, the catch hides the whole
                // layout again so no half-configured button remains.
                final BookPOIHelper bookPOIHelper = new BookPOIHelper(this, mPoi, bookableButton);
                bookPOIHelper.setTextForBookButton();
                bookableButtonLayout.setVisibility(View.VISIBLE);
                bookableButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        try {
                            // Read in meters at click time and truncated to int, e.g. 152.7 m
                            // becomes 152.
                            int distanceBetweenUserAndPOI = (int) mDistanceHelper.get(DistanceHelper.Unit.METER);
                            // Only the first bookable experience is booked.
                            bookPOIHelper.onBookButtonclicked(view, distanceBetweenUserAndPOI, mPoi.mBookableExperiences.get(0));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                bookableButtonLayout.setVisibility(View.GONE);
                e.printStackTrace();
            }
        } else {
            bookableButtonLayout.setVisibility(View.GONE);
        }


    }

    private void showIncorrectWikipediaArticlePopUp() {
        Intent dialogIntent = new Intent(this, CustomDialogActivity.class);
        dialogIntent.putExtra("DIALOG_TITLE", getString(R.string.wikipedia_overview));
        dialogIntent.putExtra("DIALOG_MESSAGE_1", getString(R.string.wikipedia_incorrect_location_msg));
        dialogIntent.putExtra("INTENT_DIALOG_BUTTON_STACKABLE_IN_PORTRAIT_MODE", true);
        dialogIntent.putExtra("INTENT_DIALOG_BUTTON_TITLE_POSITIVE", getString(R.string.report_incorrect_overview));
        dialogIntent.putExtra("INTENT_DIALOG_BUTTON_TITLE_NEUTRAL", getString(R.string.cancel));
        dialogIntent.putExtra("INTENT_DIALOG_CANCELABLE", true);

        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Started for a result so that onActivityResult can act on the user's choice; no report is
        // sent here.
        startActivityForResult(dialogIntent, OverviewActivity.WRONG_WIKIPEDIA_ARTICLE_PROMPT_REQUEST_CODE);
        // Fades the dialog in, in place of the default transition that FLAG_ACTIVITY_NO_ANIMATION
        // suppresses.
        overridePendingTransition(R.anim.fade_in, 0);

        try {
            AnalyticsHelper.trackEvent(OverviewActivity.this, "IncorrectWikipediaArticle", AnalyticsHelper.getEventLabel(mPoi), AnalyticsHelper.getEntityString(mPoi), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showReportIncorrectWikipediaArticleThanksPrompt() {
        Intent dialogIntent = new Intent(this, CustomDialogActivity.class);
        dialogIntent.putExtra("DIALOG_TITLE", getString(R.string.thank_you));
        dialogIntent.putExtra("INTENT_DIALOG_BUTTON_TITLE_POSITIVE", getString(R.string.ok));
        dialogIntent.putExtra("INTENT_DIALOG_BUTTON_ICON_POSITIVE", R.drawable.button_left_check_with_background);

        // The wording depends on connectivity at this moment, checked separately from the
        // send-or-save choice in onActivityResult.
        if (NetworkInfoUtils.isNetworkConnectivityAvailable(this)) {
            dialogIntent.putExtra("DIALOG_MESSAGE_1", getString(R.string.wrong_wikipedia_article_thanks_prompt));
        } else {
            dialogIntent.putExtra("DIALOG_MESSAGE_1", getString(R.string.wrong_wikipedia_article_thanks_prompt_offline));
        }

        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(dialogIntent);
        overridePendingTransition(R.anim.fade_in, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other request code or result code does nothing beyond the superclass call.
        if (requestCode == OverviewActivity.WRONG_WIKIPEDIA_ARTICLE_PROMPT_REQUEST_CODE && resultCode == RESULT_OK) {
            ReportIncorrectWikipediaArticleHelper reportHelper = ReportIncorrectWikipediaArticleHelper.getInstance();
            // When online the report is sent asynchronously; when offline it is saved instead.
            // Both pass the POI server id and the current time in milliseconds.
            if (NetworkInfoUtils.isNetworkConnectivityAvailable(this)) {
                reportHelper.sendAsync(mPoi.pointOfInterestServerId, System.currentTimeMillis());
            } else {
                reportHelper.save(mPoi.pointOfInterestServerId, System.currentTimeMillis());
            }

            // The thank-you dialog is shown whether the report was sent or saved.
            showReportIncorrectWikipediaArticleThanksPrompt();

            try {
                AnalyticsHelper.trackEvent(OverviewActivity.this, "IncorrectWikipediaArticleDoneButtonClicked", AnalyticsHelper.getEventLabel(mPoi), AnalyticsHelper.getEntityString(mPoi), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
