/*
 * Drives the book or reserve button on a point-of-interest screen. setTextForBookButton labels the
 * button by the point's type. onBookButtonclicked logs analytics events, then opens the hotel rate
 * screen or the first bookable experience's URL in a web view, and records a recent entry. The
 * point, activity and button are fixed in the constructor and shared by both methods. The click
 * handler reads the button's current text for its event category, so the text set by
 * setTextForBookButton ends up in the hotel and things-to-do events.
 */
package com.fendario.android.lib.cityguide.helpers;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.activities.CheckRateActivity;
import com.fendario.android.lib.cityguide.models.MBookableExperience;
import com.fendario.android.lib.cityguide.models.MPointOfInterest;
import com.fendario.android.lib.cityguide.models.MRecent;
import com.fendario.android.lib.common.services.thrift.gen.CommercePartner;
import com.fendario.android.lib.common.services.thrift.gen.SearchEntityType;
import com.fendario.android.lib.common.utils.NetworkInfoUtils;

public class BookPOIHelper {
    
    private MPointOfInterest mPoi;
    private Activity mActivity;
    private Button mBookButton;
    
    public BookPOIHelper(Activity activity, MPointOfInterest pointOfInterest, Button bookButton) {
        super();
        mPoi = pointOfInterest;
        mActivity = activity;
        mBookButton = bookButton;
    }

    /**
     * Type checks run in the same order as setTextForBookButton (restaurant, hotel, things to do),
     * so a point with several type bits is treated alike in both. Restaurants use a fixed
     * "Reservation" category. Any exception is caught and printed, which skips every later step.
     */
    public void onBookButtonclicked(View v, int distanceBetweenUserAndPOI, MBookableExperience mBookableExperience) {
        try {
            if ((mPoi.pointOfInterestType & SearchEntityType.RESTAURANT.getValue()) ==
                    SearchEntityType.RESTAURANT.getValue()) {
                AnalyticsHelper.trackEvent(mActivity, "Reservation" + "#Action=CLICKED", AnalyticsHelper.getEventLabel(mPoi), AnalyticsHelper.getEntityString(mPoi), distanceBetweenUserAndPOI);
        
            } else if ((mPoi.pointOfInterestType & SearchEntityType.HOTEL.getValue()) ==
                    SearchEntityType.HOTEL.getValue()) {
                AnalyticsHelper.trackEvent(mActivity, mBookButton.getText().toString() + "#Action=CLICKED", AnalyticsHelper.getEventLabel(mPoi), AnalyticsHelper.getEntityString(mPoi), distanceBetweenUserAndPOI);
        
            } else if ((mPoi.pointOfInterestType & SearchEntityType.THINGS_TO_DO.getValue()) != 0){
                String partner = "";
                // partnerId is compared by value after its null check; anything else, including
                // null, is reported with the other partner label.
                if (mBookableExperience.partnerId != null && mBookableExperience.partnerId == CommercePartner.GET_YOUR_GUIDE.getValue()) {
                    partner = "GYG";
                } else {
                    partner = "VIATOR";
                }
                AnalyticsHelper.trackEvent(mActivity, mBookButton.getText().toString() + "#Action=CLICKED#Partner="+partner, AnalyticsHelper.getEventLabel(mPoi), AnalyticsHelper.getEntityString(mPoi), distanceBetweenUserAndPOI);
        
            }
    
            // Kept as a Boolean so that a null result can be reported separately as an unknown
            // network.
            Boolean isDataNetworkRoaming = NetworkInfoUtils.isRoaming(mActivity);
            boolean isNetworkAvailable = NetworkInfoUtils.isNetworkConnectivityAvailable(mActivity);
            // Hotels open CheckRateActivity with the name and server id as extras and slide it in
            // from the bottom. Every other type opens the first bookable experience's URL. Without
            // a network the no-connection dialog appears instead, but the network event and recent
            // entry below are still logged.
            if((mPoi.pointOfInterestType & SearchEntityType.HOTEL.getValue()) ==
                    SearchEntityType.HOTEL.getValue()){
                if(isNetworkAvailable){
                    Intent checkRateActivityIntent = new Intent(mActivity, CheckRateActivity.class);
                    checkRateActivityIntent.putExtra("tab_webview_title", mPoi.name);
                    checkRateActivityIntent.putExtra("poi_id", mPoi.pointOfInterestServerId);
                    mActivity.startActivity(checkRateActivityIntent);
                    mActivity.overridePendingTransition(R.anim.bottom_up, R.anim.no_anim);
                }else
                    OnlineAccessHelper.showAlertDialogNoInternetConnection(mActivity);
            
            }else{
                // Read before the network check, so a point with no bookable experiences throws
                // here even when offline, and the later logging is skipped.
                MBookableExperience bEP = mPoi.mBookableExperiences.get(0);
                
                if(isNetworkAvailable){
                    TAWebViewHelper.openWebViewForPOI(mActivity, mPoi, bEP.url, true, distanceBetweenUserAndPOI);
                }else
                    OnlineAccessHelper.showAlertDialogNoInternetConnection(mActivity);
            }
            
            if(isDataNetworkRoaming == null)
                AnalyticsHelper.trackEvent(mActivity, "Unknown Network", AnalyticsHelper.getEventLabel(mPoi), AnalyticsHelper.getEntityString(mPoi), distanceBetweenUserAndPOI);
            else if (isDataNetworkRoaming)
                AnalyticsHelper.trackEvent(mActivity, "Roaming Network", AnalyticsHelper.getEventLabel(mPoi), AnalyticsHelper.getEntityString(mPoi), distanceBetweenUserAndPOI);
            else
                AnalyticsHelper.trackEvent(mActivity, "Domestic Network", AnalyticsHelper.getEventLabel(mPoi), AnalyticsHelper.getEntityString(mPoi), distanceBetweenUserAndPOI);
    
            // Logged on each click that reaches this point, whether or not a screen was opened.
            MRecent.logRecentDataAsync(1, mPoi.pointOfInterestServerId, 7);
    
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A point matching none of the three types keeps the button's existing text.
     */
    public void setTextForBookButton(){
        if ((mPoi.pointOfInterestType & SearchEntityType.RESTAURANT.getValue()) ==
                SearchEntityType.RESTAURANT.getValue()) {
            mBookButton.setText(R.string.reserve);
        } else if ((mPoi.pointOfInterestType & SearchEntityType.HOTEL.getValue()) ==
                SearchEntityType.HOTEL.getValue()) {
            ButtonHelper.setHotelRatesButtonText(mBookButton);
        }  else if ((mPoi.pointOfInterestType & SearchEntityType.THINGS_TO_DO.getValue()) != 0){
            ButtonHelper.setBookableAttractionButtonText(mBookButton);
        }
    }
}
