package com.fendario.android.lib.cityguide.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendario.android.lib.cityguide.R;

/**
 * One tab of the tabbed web view, the root of the tab_button layout. Its background is a selector,
 * so setSelected switches the tab between its active and inactive look.
 */
public class TabButtonView extends LinearLayout {

    public TabButtonView(Context context) {
        super(context);
    }

    public TabButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTabText(String text) {
        ((TextView) findViewById(R.id.tabText)).setText(text);
    }
}
