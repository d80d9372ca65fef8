/*
 * Lists the other city guides in two titled sections, installed and available, with an ad footer
 * below, and opens the tapped guide or its store page. onStart builds the sections from
 * InstalledAppsHelper.getListOfLiveCities with flag true. LoadListAsyncTask fetches again with
 * flag false and rebuilds only when the entry count differs. Turning to landscape hands the first
 * visible position to the cover-flow activity, which hands its selection back when turned to
 * portrait.
 */
package com.fendario.android.lib.cityguide.activities;

import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.adapters.OtherCityGuidesListItemAdapter;
import com.fendario.android.lib.cityguide.helpers.AdvertisementHelper;
import com.fendario.android.lib.cityguide.helpers.GoogleAnalyticsHelper;
import com.fendario.android.lib.cityguide.helpers.InstalledAppsHelper;
import com.fendario.android.lib.cityguide.helpers.OnlineAccessHelper;
import com.fendario.android.lib.common.adapters.SeparatedListAdapter;
import com.fendario.android.lib.common.io.OtherCityGuidesListItemIO;
import com.fendario.android.lib.common.utils.NetworkInfoUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * This activity allow users to see list of other city guides available in the market.
 * 
 */
public class OtherCityGuidesListActivity extends ListActivity {

    /**
     * Recreated by every initList call; item clicks look up guides through it by list position.
     */
    private SeparatedListAdapter mSeparatedListAdapter;

    private List<OtherCityGuidesListItemIO> mInstalledAppsList = new ArrayList<OtherCityGuidesListItemIO>();
    private List<OtherCityGuidesListItemIO> mAvailableAppsList = new ArrayList<OtherCityGuidesListItemIO>();
    /**
     * Last fetched list; LoadListAsyncTask swaps it when a later fetch has a different number of
     * entries.
     */
    private List<OtherCityGuidesListItemIO> mCityGuideAppsList = null;

    private ListView mListView;
    /**
     * The ad footer is created once and reused, because initList runs on every start and every
     * refresh.
     */
    private WebView mFooterView;

    /**
     * Scroll position to restore. It is read from an intent extra whose key matches the cover-flow
     * constant and is updated to the first visible row on each click.
     */
    private int mCurrentSelection;

    @Override
    public void onCreate(Bundle savedInstancemState) {

        super.onCreate(savedInstancemState);
        setContentView(R.layout.other_guides_list);

        mListView = getListView();
        mCurrentSelection = getIntent().getIntExtra("INTENT_CURRENT_SELECTION", 0);

        // start tracking
        GoogleAnalyticsHelper.startTracking(this, false);
    }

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

    /**
     * In landscape, switches to the cover-flow screen at the first visible row; super is still
     * called afterwards.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Intent intent = new Intent(this, OtherCityGuidesCoverFlowActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(OtherCityGuidesCoverFlowActivity.INTENT_CURRENT_SELECTION, getListView().getFirstVisiblePosition());
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        }

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Dispatch of tracked analytics is requested only while Wi-Fi is available.
     */
    @Override
    protected void onStop() {

        try {
            EasyTracker.getTracker().trackActivityStop(this);

            if (NetworkInfoUtils.isWiFiAvailable(this)) {
                EasyTracker.getTracker().dispatch();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onStop();
    }

    /**
     * Rebuilds both sections from mCityGuideAppsList, skipping the guide titled with this app's
     * name. A section is added only when it holds at least one guide, so an empty group gets no
     * header.
     */
    private void initList() {

        if (mAvailableAppsList != null) {
            mAvailableAppsList.clear();
        }

        if (mInstalledAppsList != null) {
            mInstalledAppsList.clear();
        }

        mSeparatedListAdapter = new SeparatedListAdapter(this, R.layout.list_separator);

        String currentPackageName = getPackageName();
        String packagePrefix = currentPackageName.substring(0, currentPackageName.lastIndexOf("."));

        // Requires mCityGuideAppsList to be non-null; otherwise this throws into onStart's catch.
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

        if (mInstalledAppsList.size() > 0) {
            OtherCityGuidesListItemAdapter installedAppsAdapter = new OtherCityGuidesListItemAdapter(getBaseContext(), R.layout.other_city_guide_list_item,
                    mInstalledAppsList, mListView, true);
            mSeparatedListAdapter.addSection(getString(R.string.installed), installedAppsAdapter);
        }

        if (mAvailableAppsList.size() > 0) {
            OtherCityGuidesListItemAdapter otherCityGuidesAdapter = new OtherCityGuidesListItemAdapter(getBaseContext(), R.layout.other_city_guide_list_item,
                    mAvailableAppsList, mListView, false);
            mSeparatedListAdapter.addSection(getString(R.string.available), otherCityGuidesAdapter);
        }

        AdvertisementHelper voteNowHelper = new AdvertisementHelper(this);

        // The footer starts hidden (GONE) and is handed, with the list, to the helper's loading
        // task.
        if (mFooterView == null) {
            mFooterView = voteNowHelper.showAdFooter(mListView, " ");
            mFooterView.setVisibility(View.GONE);
            voteNowHelper.new LoadAdvertisementAsyncTask().execute(mFooterView, mListView);
        }

        setListAdapter(mSeparatedListAdapter);

        // Restores the remembered scroll row after the adapter is replaced.
        getListView().setSelection(mCurrentSelection);

        try {
            EasyTracker.getTracker().trackEvent("City Guides Catalog Events", "InstalledApps",
                    String.valueOf(mInstalledAppsList.size()), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The package is derived as in the cover-flow screen: this package without its last segment,
     * plus the guide's normalized name. The launch intent is null-checked, so an installed guide
     * with no launchable activity shows a toast instead.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

        OtherCityGuidesListItemIO cityGuide = (OtherCityGuidesListItemIO) mSeparatedListAdapter.getItem(position);
        String packagePrefix = getPackageName().substring(0, getPackageName().lastIndexOf("."));

        // Remembered so that the rebuild on the next start returns the list to the same scroll
        // row.
        mCurrentSelection = l.getFirstVisiblePosition();

        if (!cityGuide.mIsInstalled) {
            if (NetworkInfoUtils.isNetworkConnectivityAvailable(getApplicationContext())) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packagePrefix + "."
                            + cityGuide.mNormalizedName + "&referrer=utm_source%3DCity%2520Guides%2520Launcher%26utm_medium%3DList%26utm_campaign%3Dlauncher"));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivity(intent);
                    EasyTracker.getTracker().trackEvent("City Guides Catalog Events", "OpenPlayStore", cityGuide.mTitle, 0);
                } catch (Exception e) {
                    Toast.makeText(OtherCityGuidesListActivity.this, this.getString(R.string.no_app_can_perform_this_action), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
            else {
                OnlineAccessHelper.showAlertDialogNoInternetConnection(this);
            }
        }
        else {
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packagePrefix + "." + cityGuide.mNormalizedName);
            if (launchIntent == null) {
                Toast.makeText(OtherCityGuidesListActivity.this, this.getString(R.string.no_app_can_perform_this_action), Toast.LENGTH_LONG).show();
                return;
            }
            startActivity(launchIntent);
            try {
                EasyTracker.getTracker().trackEvent("City Guides Catalog Events", "OpenApplication", cityGuide.mTitle, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Re-fetches in the background and rebuilds on the UI thread only when the entry count
     * changed. For example, 8 shown and 9 fetched rebuilds, while an empty or null result or an
     * equal count keeps the current sections.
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
                    OtherCityGuidesListActivity.this.getBaseContext(), false);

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
