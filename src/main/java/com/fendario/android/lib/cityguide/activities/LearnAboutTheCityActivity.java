/*
 * Lists the destination's information sections as tappable rows, each with a disclosure icon.
 * Tapping a row opens that section's title and text in OfflineWebViewActivity. The header title
 * depends on whether the destination's geography class is City.
 */
package com.fendario.android.lib.cityguide.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.adapters.BasicListItemAdapter;
import com.fendario.android.lib.cityguide.helpers.CityLocationHelper;
import com.fendario.android.lib.cityguide.models.MInformationSection;
import com.fendario.android.lib.cityguide.views.HeaderActionBarView;
import com.fendario.android.lib.common.io.BasicListItemIO;
import com.fendario.android.lib.common.services.thrift.gen.DestinationGeographyClass;

import java.util.ArrayList;
import java.util.List;

public class LearnAboutTheCityActivity extends CGListActivity {

    private HeaderActionBarView mHeader;
	/**
	 * Rows are built from this list in the same order, so a row position indexes straight into it.
	 */
	private List<MInformationSection> mInfoSections;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstancemState) {
        super.onCreate(savedInstancemState);
        setContentView(R.layout.list);

        initHeader();
        initView();
    }

    private void initHeader(){
        mHeader = (HeaderActionBarView) findViewById(R.id.header);
        mHeader.showHomeButton(this);
        // A destination that is not a city gets "learn about" plus the app name. A city uses its
        // own fixed title string.
        if (CityLocationHelper.getGeographyClass() != DestinationGeographyClass.City.getValue()) {
            mHeader.setTitle(getString(R.string.learn_about) + " " + getString(R.string.app_name));
        } else {
            mHeader.setTitle(getString(R.string.learn_about_the_city));
        }
    }

    private void initView() {
        mInfoSections = MInformationSection.getInformationSections();

        List<BasicListItemIO> items = new ArrayList<BasicListItemIO>();
        Resources res = getResources();

        for (MInformationSection infoSection : mInfoSections) {
            BasicListItemIO item = new BasicListItemIO(infoSection.title, null);
            item.mImageRight = res.getDrawable(R.drawable.icon_disclosure);
            items.add(item);
        }

        BasicListItemAdapter basicListItemAdapter = new BasicListItemAdapter(this, R.layout.basic_list_item, items);
        setListAdapter(basicListItemAdapter);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        try {
			// Row n opens section n. Any exception is printed, and the tap does nothing.
			MInformationSection infoSection = mInfoSections.get(position);
			Intent intent = new Intent(this, OfflineWebViewActivity.class);
            intent.putExtra("header_title", infoSection.title);
            intent.putExtra("text", infoSection.text);
			startActivity(intent);
		} catch (Exception e) {
            e.printStackTrace();
		}
    }

}
