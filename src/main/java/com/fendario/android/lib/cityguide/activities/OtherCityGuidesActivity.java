/*
 * Shows a screen with a header and a button that opens a list of more city guides. The button is
 * hidden for the THIRDPARTY market. Otherwise a tap checks network connectivity first. Online, the
 * orientation at that moment picks the list activity in portrait and the cover-flow activity in
 * any other orientation. Offline, a no-connection dialog is shown, and if the activity fails to
 * start, a toast is shown instead.
 */
package com.fendario.android.lib.cityguide.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.helpers.OnlineAccessHelper;
import com.fendario.android.lib.cityguide.views.HeaderActionBarView;
import com.fendario.android.lib.common.utils.NetworkInfoUtils;

public class OtherCityGuidesActivity extends CGActivity
{
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.other_city_guides);

        initHeaderView();
        
        initView();
    }
    
    
    public void initHeaderView() 
    {
        // Header View
        HeaderActionBarView headerActionBarView = (HeaderActionBarView)findViewById(R.id.header_layout);
        
        // Home
        headerActionBarView.showHomeButton(this);
        
        // Title
        headerActionBarView.setTitle(getString(R.string.guides_for_more_cities));
    }
    
    
    private void initView()
    {
        Button getOtherCityGuidesButton = (Button)findViewById(R.id.getOtherCityGuides);

        // Hide 'Get more city guides' button for the third-party market
        if ("THIRDPARTY".equals(mAppContext.mMarket))
        {
            // GONE rather than invisible, so the hidden button takes no space in the layout.
            getOtherCityGuidesButton.setVisibility(View.GONE);
        }
        else
        {
            getOtherCityGuidesButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    if (NetworkInfoUtils.isNetworkConnectivityAvailable(getApplicationContext()))
                    {
                        try
                        {
                            Intent intent;
                            Configuration config = getResources().getConfiguration();
                            // The orientation is read at tap time, so rotating the device before
                            // tapping changes which activity opens.
                            if (config.orientation == Configuration.ORIENTATION_PORTRAIT)
                            {
                                intent = new Intent(OtherCityGuidesActivity.this, OtherCityGuidesListActivity.class);
                            }
                            else
                            {
                                intent = new Intent(OtherCityGuidesActivity.this, OtherCityGuidesCoverFlowActivity.class);
                            }
                            startActivity(intent);
                        }
                        catch (Exception e)
                        {
                            // startActivity throws, for example with ActivityNotFoundException,
                            // when no activity can handle the intent. The user gets a long toast
                            // instead of a crash.
                            Toast.makeText(OtherCityGuidesActivity.this, getString(R.string.no_app_can_perform_this_action), Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                    }
                    else
                    {
                        // No intent is built when offline, so neither guide activity is started.
                        OnlineAccessHelper.showAlertDialogNoInternetConnection(OtherCityGuidesActivity.this);
                    }
                }
            });
        }
    }
}
