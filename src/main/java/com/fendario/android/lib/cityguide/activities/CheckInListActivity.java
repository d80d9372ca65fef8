/*
 * Shows the user's check-ins in a list, loaded by an AsyncTask that reads the check-ins and then
 * attaches their pictures and points of interest off the UI thread. Each onStart reloads the list
 * and starts the adapter's threads, and onStop stops those threads again. When loading ends, the
 * adapter is refilled and the empty-state layout is shown or hidden. The list also scrolls to the
 * check-in id passed in the intent, and the header's photo and map buttons appear only when there
 * is something to show. Tapping a row opens CheckInDetailActivity, and the row position that
 * screen returns is restored on return.
 */
package com.fendario.android.lib.cityguide.activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ScrollView;

import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.adapters.CheckInListItemAdapter;
import com.fendario.android.lib.cityguide.helpers.AnalyticsHelper;
import com.fendario.android.lib.cityguide.helpers.SearchContextHelper;
import com.fendario.android.lib.cityguide.helpers.UserLoginHelper;
import com.fendario.android.lib.cityguide.models.MCheckIn;
import com.fendario.android.lib.cityguide.views.HeaderActionBarView;

import java.util.ArrayList;
import java.util.List;

public class CheckInListActivity extends CGListActivity {
    
    public static final String INTENT_SELECTED_CHECK_IN_ID = "INTENT_SELECTED_CHECK_IN_ID";
    /**
     * Request code that marks results coming back from CheckInDetailActivity in onActivityResult.
     */
    private static final int REQUEST_CODE_FOR_CHECK_IN_ACTIVITY = 10001;
    
    private ViewGroup mLoadingLayout;
    private ViewGroup mNoResultLayout;
    private HeaderActionBarView mHeader;
    private CheckInListItemAdapter mCheckInAdapter;
    
    /**
     * Check-in id read from INTENT_SELECTED_CHECK_IN_ID; the default 0 is used when the extra is
     * absent.
     */
    private int mSelectionCheckInId = 0;
   
    @Override
    public void onCreate(Bundle savedInstancemState) {
        super.onCreate(savedInstancemState);
        setContentView(R.layout.check_in_list);
        mSelectionCheckInId = getIntent().getIntExtra(INTENT_SELECTED_CHECK_IN_ID, 0);
        initHeader();
        initView();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // initList runs on every start, so returning to this screen reloads the check-ins.
        initList();
        
        if(mCheckInAdapter != null) {
            // Paired with stopThreads in onStop, so the adapter's threads run only between start
            // and stop.
            mCheckInAdapter.startThreads();
        }
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        
        if(mCheckInAdapter != null) {
            mCheckInAdapter.stopThreads();
        }
    }
    
    private void initHeader() {
        mHeader = (HeaderActionBarView) findViewById(R.id.header);
        mHeader.setTitle(getString(R.string.my_trip_journal));
        mHeader.showHomeButton(this);
    }
    
    private void initView() {
        mLoadingLayout = (ViewGroup) findViewById(R.id.loading);
        mNoResultLayout = (ViewGroup) findViewById(R.id.noCheckInLayout);
    }
    
    private void initList() {
        // The adapter is built on the first start only; later starts reuse it and just queue a
        // fresh load.
        if(mCheckInAdapter == null) {
            mCheckInAdapter = new CheckInListItemAdapter(this, R.layout.check_in_list_item, new ArrayList<MCheckIn>(), getListView());
            setListAdapter(mCheckInAdapter);
        }
        
        new ShowCheckInsAsync().execute();
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        
        try {
            MCheckIn checkIn = mCheckInAdapter.getItem(position);
            
            if(checkIn != null) {
                Intent intent = new Intent(this, CheckInDetailActivity.class);
                intent.putExtra("check_in_id", checkIn.checkInId);
                intent.putExtra("check_in_postion", position);
                // The position travels to the detail screen so it can come back in the result and
                // restore the scroll position.
                startActivityForResult(intent, REQUEST_CODE_FOR_CHECK_IN_ACTIVITY);
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Only results from the detail screen that carry data are considered; a missing
        // "check_in_postion" extra yields -1 and leaves the list where it is.
        if(requestCode == REQUEST_CODE_FOR_CHECK_IN_ACTIVITY && data != null) {
            int position = data.getIntExtra("check_in_postion", -1);
            
            if(position > -1) {
                getListView().setSelection(position);
            }
        }
    }
    
    private void updateHeaderPhotoButton() {
        try {
            // Final so the click listener below keeps this snapshot of ids; a later refresh
            // installs a new listener with a new list.
            final ArrayList<Integer> mediaIds = new ArrayList<Integer>();
            
            // Collects the media id of every loaded check-in that has a picture; check-ins without
            // one are skipped.
            for(int i=0; i<mCheckInAdapter.getCount(); i++) {
                final MCheckIn checkIn = mCheckInAdapter.getItem(i);
                
                if(checkIn != null && checkIn.mPicture != null) {
                    mediaIds.add(checkIn.mPicture.mediaId);
                }
            }
            
            // With no pictures the button is hidden; for example, three check-ins without photos
            // give an empty list and no Photos button.
            if(mediaIds.size() <= 0) {
                mHeader.hideLeftButton();
            }
            else {
                mHeader.showLeftButton();
                Button leftButton = mHeader.getLeftButton();
                leftButton.setText(getString(R.string.photos));
                leftButton.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(CheckInListActivity.this, PhotoGridActivity.class);
                        intent.putIntegerArrayListExtra("media_ids", mediaIds);
                        startActivity(intent);
                        AnalyticsHelper.trackEvent(CheckInListActivity.this, "PhotoClick", "");
                    }
                });
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    
    private void updateHeaderMapButton() {
        try {
            // The map button appears whenever at least one check-in is loaded, whether or not any
            // of them has a picture.
            if(mCheckInAdapter.getCount() == 0) {
                mHeader.hideRightButton();
            }
            else {
                mHeader.showRightButton();
                Button rightButton = mHeader.getRightButton();
                rightButton.setText(getString(R.string.map));
                rightButton.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {

                        Intent intent = new Intent(CheckInListActivity.this, SearchMapActivity.class);

                        SearchContextHelper searchContext = SearchContextHelper.getInstance();
                        // The shared search context is reset to defaults and its neighbourhood
                        // cleared before the map opens, so filters from an earlier search do not
                        // carry over.
                        searchContext.setSearchToDefaultValues();
                        SearchContextHelper.getInstance().mSearchFilter.mNeighbourhood = null;
                        // ORs one extra bit into the current entity-type mask, keeping the bits
                        // already set by the defaults.
                        searchContext.mSearchFilter.setSearchEntityType(searchContext.mSearchFilter.getSearchEntityType() | 0x10000L);

                        // Together with overridePendingTransition(0, 0) below, this opens the map
                        // without a transition animation.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                        overridePendingTransition(0, 0); // No animation
                        AnalyticsHelper.trackEvent(CheckInListActivity.this, "Map", "");
                    }
                });
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    
    private void showNoResultLayoutIfNeeded(List<MCheckIn> list) {
        // The empty state has two variants: a sign-in prompt for users who are not logged in,
        // which opens the login screen on tap, and a plain no-check-ins message otherwise.
        if(list.size() == 0) {
            mNoResultLayout.setVisibility(View.VISIBLE);
            
            ViewGroup checkInTextNoResultSignIn = (ViewGroup) findViewById(R.id.checkInTextNoResultSignIn);
            ViewGroup checkInTextNoResult = (ViewGroup) findViewById(R.id.checkInTextNoResult);
            
            if (!UserLoginHelper.isUserLoggedIn()) {
                checkInTextNoResultSignIn.setVisibility(View.VISIBLE);
                checkInTextNoResult.setVisibility(View.GONE);
                checkInTextNoResultSignIn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(CheckInListActivity.this, LoginFacebookActivity.class);
                        startActivity(intent);
                        AnalyticsHelper.trackEvent(CheckInListActivity.this, "Login", "");
                    }
                });
            } else {
                checkInTextNoResultSignIn.setVisibility(View.GONE);
                checkInTextNoResult.setVisibility(View.VISIBLE);
            }
        }
        else {
            mNoResultLayout.setVisibility(View.GONE);
        }
    }
    
    /*
     * This class avoids conflict of scrolls: the ScrollView vs. the ListView
     * */
    public static class MyScrollView extends ScrollView {
        
        /**
         * Classifies gestures; its answer decides whether the scroll view takes the touch stream
         * away from its children.
         */
        private GestureDetector mGestureDetector;
        
        public MyScrollView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle); 
            init(context); 
        } 
        public MyScrollView(Context context, AttributeSet attrs) { 
            super(context, attrs);
            init(context); 
        } 
        public MyScrollView(Context context) { 
            super(context);
            init(context); 
        }
        
        private void init(Context context) {
            mGestureDetector = new GestureDetector(context, new YScrollDetector());
        }
        
        @Override 
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // Intercepts only when ScrollView itself would and the detector sees a mostly vertical
            // scroll, so horizontal drags are left to the child views.
            return super.onInterceptTouchEvent(ev) && mGestureDetector.onTouchEvent(ev); 
        }
        
        private class YScrollDetector extends GestureDetector.SimpleOnGestureListener {
            @Override 
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // A gesture counts as vertical when the vertical distance is larger: distanceX 3
                // with distanceY 10 gives true, while a tie such as 5 and 5 gives false.
                return Math.abs(distanceY) > Math.abs(distanceX); 
            } 
        }
    }
    
    private class ShowCheckInsAsync extends AsyncTask<Void, Void, List<MCheckIn>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            
            // The loading layout stays visible until onPostExecute hides it.
            mLoadingLayout.setVisibility(View.VISIBLE);
        }
        
        @Override
        protected List<MCheckIn> doInBackground(Void... unusedvoid) {
            // Runs on a background thread; pictures and then points of interest are fetched for
            // the list, and each step returns the list used by the next.
            List<MCheckIn> list = MCheckIn.getListCheckIns();

            // Retrieve the associated photos for check-ins.
            list = MCheckIn.fetchPictures(list);

            // Retrieve the associated POI for check-ins.
            list = MCheckIn.fetchPointOfInterests(list);

            return list;
        }
        
        @Override
        protected void onPostExecute(final List<MCheckIn> list) {
            super.onPostExecute(list);
            
            ArrayList<Integer> mediaIds = new ArrayList<Integer>();
            // i tracks each check-in's row index and is not incremented at the matching check-in,
            // so the match is selected at its own index. For ids 5, 7, 9 with 7 selected, i is 0
            // at 5, becomes 1, and setSelection(1) picks 7.
            int i = 0;
            
            for(MCheckIn checkIn : list) {
                if(checkIn.mPicture != null) {
                    mediaIds.add(checkIn.mPicture.mediaId);
                }
                
                if(mSelectionCheckInId == checkIn.checkInId) {
                    getListView().setSelection(i);
                }
                else {
                    // We increment the index only if not found
                    i++;
                }
            }
            
            if(mCheckInAdapter != null) {
                // Old rows are cleared before the new list is added, so a reload on restart
                // replaces the rows instead of appending to them.
                mCheckInAdapter.clear();
            }
            
            mCheckInAdapter.update(list);
            showNoResultLayoutIfNeeded(list);
            
            mLoadingLayout.setVisibility(View.GONE);
            
            // The header buttons read the adapter, so they are refreshed only after update has
            // filled it.
            updateHeaderPhotoButton();
            updateHeaderMapButton();
        }
        
    }

}
