/*
 * Shows the other city guides in a horizontal cover-flow gallery, installed guides first, and
 * opens the chosen guide or its store page. onStart builds the gallery at once from
 * InstalledAppsHelper.getListOfLiveCities with flag true. LoadListAsyncTask then fetches the list
 * again with flag false in the background and rebuilds the gallery only when the number of entries
 * differs. Selecting an item rewires the shared action button to that guide, and a click on the
 * button or on a gallery item goes through handleOnClick. mCurrentSelection follows the gallery
 * and is handed to the list activity when the device turns to portrait.
 */
package com.fendario.android.lib.cityguide.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.adapters.CoverFlowGalleryAdapter;
import com.fendario.android.lib.cityguide.helpers.InstalledAppsHelper;
import com.fendario.android.lib.cityguide.helpers.OnlineAccessHelper;
import com.fendario.android.lib.cityguide.views.CoverFlow;
import com.fendario.android.lib.common.io.OtherCityGuidesListItemIO;
import com.fendario.android.lib.common.utils.DrawUtils;
import com.fendario.android.lib.common.utils.NetworkInfoUtils;
import com.fendario.android.lib.common.utils.TAAnimationUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * This activity allow users to see CoverFlow implementation of other city guides
 * available in the market.
 * 
 */
public class OtherCityGuidesCoverFlowActivity extends Activity {

    /** Intent parameter to pass current selection */
    public static final String INTENT_CURRENT_SELECTION = "INTENT_CURRENT_SELECTION";

    /**
     * The gallery and the description panel under it are looked up in initView, so they are null
     * until onCreate has run it.
     */
    private CoverFlow mCoverFlow;
    private LinearLayout mDescriptionLayout;

    /**
     * Gallery position to restore; it starts from the launching intent, changes on every selection
     * and is passed on when switching to the portrait list.
     */
    private int mCurrentSelection;

    /**
     * Filled by initList: after the merge this list holds installed guides followed by available
     * ones, and it is the list the gallery adapter shows. Both lists are cleared at the start of
     * each rebuild.
     */
    private List<OtherCityGuidesListItemIO> mInstalledAppsList = new ArrayList<OtherCityGuidesListItemIO>();
    private List<OtherCityGuidesListItemIO> mAvailableAppsList = new ArrayList<OtherCityGuidesListItemIO>();
    /**
     * Last list returned by InstalledAppsHelper; replaced by LoadListAsyncTask when a later fetch
     * has a different number of entries.
     */
    private List<OtherCityGuidesListItemIO> mCityGuideAppsList = null;

    /**
     * Button images loaded in initList; while they are still null, the selection listener falls
     * back to the matching resource ids.
     */
    private Drawable mDownloadDrawable;
    private Drawable mOpenDrawable;

    @Override
    public void onCreate(Bundle savedInstancemState) {

        super.onCreate(savedInstancemState);
        setContentView(R.layout.other_city_guide_coverflow);

        // Defaults to position 0 when the intent carries no selection.
        mCurrentSelection = getIntent().getIntExtra(INTENT_CURRENT_SELECTION, 0);
        initView();
        // initList applies the selection again once the adapter exists, since onStart runs after
        // onCreate.
        mCoverFlow.setSelection(mCurrentSelection, true);
    }

    /**
     * Turning to portrait replaces this screen with the list activity at the same position.
     * CLEAR_TOP, the zero transition and finish together make the swap look like a single screen.
     * Other orientations are ignored here.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Intent intent = new Intent(this, OtherCityGuidesListActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(INTENT_CURRENT_SELECTION, mCurrentSelection);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        }
    }

    private void initView() {

        mCoverFlow = (CoverFlow) findViewById(R.id.coverFlow);
        mDescriptionLayout = (LinearLayout) findViewById(R.id.descriptionLayout);

        // 25 dp is converted to pixels so the item spacing looks the same at every screen density.
        mCoverFlow.setSpacing((int) DrawUtils.getPixelsFromDip(25, this.getResources()));
        mCoverFlow.setAnimationDuration(1000);
        mCoverFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // Picks the download image for guides that are not installed and the open image for
            // installed ones. It then stores the guide in the button's tag, so the click listener
            // acts on whichever guide is selected when the button is pressed.
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                ImageButton button = (ImageButton) findViewById(R.id.button);

                OtherCityGuidesListItemIO cityGuide = (OtherCityGuidesListItemIO) mCoverFlow.getItemAtPosition(position);

                if (!cityGuide.mIsInstalled) {
                    if (mDownloadDrawable != null) {
                        button.setImageDrawable(mDownloadDrawable);
                    }
                    else {
                        button.setImageResource(R.drawable.catalog_button_download_selector);
                    }
                }
                else {
                    if (mOpenDrawable != null) {
                        button.setImageDrawable(mOpenDrawable);
                    }
                    else {
                        button.setImageResource(R.drawable.catalog_button_open_selector);
                    }
                }

                mCurrentSelection = position;
                button.setTag(cityGuide);

                button.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {

                        ImageButton button = (ImageButton) v;
                        OtherCityGuidesListItemIO cityGuide = (OtherCityGuidesListItemIO) button.getTag();

                        handleOnClick(cityGuide);
                    }
                });

                // Fades the description panel in over 900 ms on each new selection.
                TAAnimationUtil.fadein(mDescriptionLayout, 900);
                mDescriptionLayout.setVisibility(View.VISIBLE);
            }

            // With no selection the panel is faded out and made invisible but keeps its layout
            // space.
            public void onNothingSelected(AdapterView<?> parent) {

                TAAnimationUtil.fadeout(mDescriptionLayout);
                mDescriptionLayout.setVisibility(View.INVISIBLE);
            }

        });

        // Tapping a gallery item does the same as pressing the action button.
        mCoverFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                OtherCityGuidesListItemIO cityGuide = (OtherCityGuidesListItemIO) mCoverFlow.getItemAtPosition(position);

                handleOnClick(cityGuide);

            }
        });

    }

    /**
     * The target package is this app's package without its last segment, plus the guide's
     * normalized name; for example com.example.paris with name rome gives com.example.rome. A
     * guide that is not installed opens its store page when a network is available, shows a toast
     * if no app handles that intent, and shows the no-connection dialog when offline. An installed
     * guide is launched, and if starting it throws, the exception is only printed.
     */
    private void handleOnClick(OtherCityGuidesListItemIO cityGuide) {

        String packagePrefix = getPackageName().substring(0, getPackageName().lastIndexOf("."));

        if (!cityGuide.mIsInstalled) {
            if (NetworkInfoUtils.isNetworkConnectivityAvailable(getApplicationContext())) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packagePrefix + "."
                            + cityGuide.mNormalizedName + "&referrer=utm_source%3DCity%2520Guides%2520Launcher%26utm_medium%3DList%26utm_campaign%3Dlauncher"));
                    // NO_HISTORY keeps the store page from staying in the task's history once the
                    // user leaves it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivity(intent);
                    EasyTracker.getTracker().trackEvent("City Guides Catalog Events", "OpenPlayStore", cityGuide.mTitle, 0);
                } catch (Exception e) {
                    Toast.makeText(OtherCityGuidesCoverFlowActivity.this, this.getString(R.string.no_app_can_perform_this_action),
                            Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
            else {
                OnlineAccessHelper.showAlertDialogNoInternetConnection(this);
            }
        }
        else {
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packagePrefix + "." + cityGuide.mNormalizedName);

            try {
                startActivity(launchIntent);
                EasyTracker.getTracker().trackEvent("City Guides Catalog Events", "OpenApplication", cityGuide.mTitle, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds the gallery on every start, so install states reflect apps added or removed while
     * this screen was stopped. Any failure is printed and leaves the screen as built so far.
     */
    @Override
    protected void onStart() {

        super.onStart();

        try {
            mCityGuideAppsList = InstalledAppsHelper.getListOfLiveCities(getBaseContext(), true);
            initList();
            new LoadListAsyncTask().execute();
            EasyTracker.getTracker().trackActivityStart(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {

        super.onStop();

        try {
            EasyTracker.getTracker().trackActivityStop(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the UI thread, from onStart and from LoadListAsyncTask.onPostExecute. It sets each
     * guide's install state under the shared package prefix and skips the guide whose title
     * matches this app's name, ignoring case. It then sets a new adapter and restores
     * mCurrentSelection.
     */
    private void initList() {

        if (mAvailableAppsList != null) {
            mAvailableAppsList.clear();
        }

        if (mInstalledAppsList != null) {
            mInstalledAppsList.clear();
        }

        mDownloadDrawable = this.getResources().getDrawable(R.drawable.catalog_button_download_selector);
        mOpenDrawable = this.getResources().getDrawable(R.drawable.catalog_button_open_selector);

        String currentPackageName = getPackageName();
        String packagePrefix = currentPackageName.substring(0, currentPackageName.lastIndexOf("."));

        // Requires mCityGuideAppsList to be non-null; a null list throws here and the exception
        // reaches onStart's catch.
        for (OtherCityGuidesListItemIO cityGuide : mCityGuideAppsList) {

            cityGuide.mIsInstalled = InstalledAppsHelper.isAppInstalled(this, packagePrefix, cityGuide.mNormalizedName);

            if (!this.getResources().getString(R.string.app_name).equalsIgnoreCase(cityGuide.mTitle)) {
                if (cityGuide.mIsInstalled) {
                    mInstalledAppsList.add(cityGuide);
                }
                else {
                    mAvailableAppsList.add(cityGuide);
                }
            }
        }

        // first add all installed apps then add available apps in order to
        // make installed items on the list
        // as a first group items
        mInstalledAppsList.addAll(mAvailableAppsList);

        mCoverFlow.setAdapter(new CoverFlowGalleryAdapter(this, 0, mInstalledAppsList, mCoverFlow));

        mCoverFlow.setSelection(mCurrentSelection, true);

        try {
            EasyTracker.getTracker().trackEvent("City Guides Catalog Events", "InstalledApps",
                    String.valueOf(mInstalledAppsList.size()), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the guide list again off the UI thread and, back on the UI thread, rebuilds only
     * when the count changed. For example, 12 guides shown and 14 fetched triggers a rebuild.
     * Twelve fetched with different content, or an empty or null result, leaves the gallery as it
     * is.
     */
    public class LoadListAsyncTask extends AsyncTask<Void, Void, Void> {

        /**
         * Set in doInBackground and read in onPostExecute, which AsyncTask runs after it.
         */
        boolean isRefreshRequired = false;

        protected void onPreExecute() {

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            List<OtherCityGuidesListItemIO> cityGuideAppsList = InstalledAppsHelper.getListOfLiveCities(
                    OtherCityGuidesCoverFlowActivity.this.getBaseContext(), false);

            if (mCityGuideAppsList != null && cityGuideAppsList != null && cityGuideAppsList.size() > 0
                    && mCityGuideAppsList.size() != cityGuideAppsList.size()) {
                isRefreshRequired = true;
                mCityGuideAppsList = cityGuideAppsList;
            }

            return null;
        }

        protected void onPostExecute(Void result) {

            super.onPostExecute(result);

            if (isRefreshRequired) {
                initList();
            }
        }

    }
}
