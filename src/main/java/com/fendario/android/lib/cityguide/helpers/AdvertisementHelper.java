/*
 * Reads one option from a remote Thrift configuration service and uses it to decide whether an
 * advertisement web view is shown and where it links. checkIfAdvertisementIsToBeShown makes the
 * blocking network call and returns the option value, or an empty string.
 * LoadAdvertisementAsyncTask runs that call off the UI thread. Its onPostExecute either reveals a
 * footer view built by showAdFooter, wires up the activity's own web view through showAdLayout, or
 * removes the footer when the value is empty. Clicks on these views fire an ACTION_VIEW intent for
 * the value, all through the single parent activity field.
 */
package com.fendario.android.lib.cityguide.helpers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.fendario.android.lib.cityguide.CGContext;
import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.common.services.thrift.TProtocolService;
import com.fendario.android.lib.common.services.thrift.gen.AppConfig;
import com.fendario.android.lib.common.services.thrift.gen.CityGuideService;
import com.fendario.android.lib.common.services.thrift.gen.ConfigGroup;
import com.fendario.android.lib.common.services.thrift.gen.ConfigOption;
import com.fendario.android.lib.common.utils.NetworkInfoUtils;

import java.util.ArrayList;
import java.util.List;

public class AdvertisementHelper {
    public static final String API_THRIFT_URL = "http://thrift-api.example/index/thrift";
    /**
     * Parent activity used for the connectivity check, the package name, view lookup, layout
     * inflation and starting link intents.
     */
    private Activity mParentActivity;
    /*
    Constructor
     */

    public AdvertisementHelper(Activity argParentActivity) {
        mParentActivity = argParentActivity;
    }

    /*
    Fetches the contest URL from the remote app configuration; empty when none is configured
     */
    public String checkIfAdvertisementIsToBeShown(){

        // Stays empty when offline, when the key is absent from the response, or when the call
        // throws, and callers treat empty as "no advertisement".
        String facebookUrl = "";
        if(NetworkInfoUtils.isNetworkConnectivityAvailable(mParentActivity)){
            try {
                CityGuideService.Client client = new CityGuideService.Client(TProtocolService.getHttpProtocol(CityGuideService.class, API_THRIFT_URL));
                List<String> requestedConfig = new ArrayList<String>();
                String configKey = "FACEBOOK_CONTEST_URL";
                requestedConfig.add(configKey);
                AppConfig appConfig;
                // Package names containing "catalog" query with a fixed guide id; all others use
                // the current city guide id from CGContext, and the last argument is the same on
                // both branches.
                if(mParentActivity!=null && mParentActivity.getPackageName().indexOf("catalog")>-1){
                    appConfig = client.getConfiguration(4, requestedConfig, "6");
                }else{
                    appConfig = client.getConfiguration(CGContext.getInstance().mCityGuideId, requestedConfig, "6");
                }
                System.out.println("appConfig = " + appConfig);
                // Every group is scanned; break leaves only the inner loop, so a later group
                // holding the same key overwrites the value and the last match wins.
                for(ConfigGroup group : appConfig.groups ){
                    for(ConfigOption options : group .options){
                        if(configKey.equals(options .key)){
                            facebookUrl = options.value;
                            break;
                        }
                    }
                }
                System.out.println("facebookUrl = " + facebookUrl);

            } catch (Exception e) {
                e.printStackTrace();
            }catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }
        return facebookUrl;
    }

    public void showAdLayout(String facebookUrl){
        // Copied into a final local so the anonymous click listener can capture it.
        final String finalFacebookUrl = facebookUrl;
        WebView adLayout = (WebView)mParentActivity.findViewById(R.id.advtWebView);
        adLayout.getSettings().setJavaScriptEnabled(true);
        adLayout.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        adLayout.setVisibility(View.GONE);
        adLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openLinkInWebView(finalFacebookUrl);
            }
        });

    }

    /**
     * Uri.parse does no validation, so whatever string is passed is handed to the activity that
     * resolves ACTION_VIEW.
     */
    private void openLinkInWebView(String finalFacebookUrl) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(finalFacebookUrl));
        mParentActivity.startActivity(i);
        return;
    }

    /**
     * Inflates the advertisement layout with no parent, makes it visible and appends it as a list
     * footer before any URL is known. The returned view can be passed as the task's first
     * parameter so onPostExecute can keep or remove it.
     */
    public WebView showAdFooter(ListView listView, final String facebookUrl){
        //ListView- The listview in which you want to show the advertisement
        WebView advtLayout = (WebView) mParentActivity.getLayoutInflater().inflate(R.layout.advt_section,null);
        advtLayout.setVisibility(View.VISIBLE);
        advtLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLinkInWebView(facebookUrl);
            }
        });
        listView.addFooterView(advtLayout);

        return advtLayout;
    }

    /**
     * Non-static inner class, so the task can call the helper's methods and reach its parent
     * activity.
     */
    public class LoadAdvertisementAsyncTask extends AsyncTask<Object, Void, String>{
        WebView mFooterView = null;
        ListView mListView = null;
        @Override
        protected String doInBackground(Object... objects) {
            //get the input parameters into local variables
            String facebookUrl="";
            // Expects the footer web view at index 0 and its list view at index 1. With no
            // parameters both stay null and a non-empty result goes to showAdLayout instead.
            if(objects != null && objects.length>0){
                final Object[] filteredParams = objects;
                mFooterView = (WebView) filteredParams[0];
                mListView = (ListView) filteredParams[1];
            }
            // The remote lookup blocks, which is why it runs here on the background thread.
            facebookUrl = checkIfAdvertisementIsToBeShown();
            return facebookUrl;
        }

        @Override
        protected void onPostExecute(final String facebookUrl) {

            // A non-empty URL reveals the footer and binds its click to the URL. An empty result
            // removes the placeholder footer from its list.
            if(facebookUrl != null && facebookUrl.length() >0){
                if(mFooterView != null){
                    mFooterView.setVisibility(View.VISIBLE);
                    mFooterView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(facebookUrl));
                            mParentActivity.startActivity(i);
                            return;
                        }
                    });
                }else{
                    showAdLayout(facebookUrl);
                }
            }else{
                if(mFooterView != null){
                    mListView.removeFooterView(mFooterView);
                }
            }
            super.onPostExecute(facebookUrl);
        }
    }
}
