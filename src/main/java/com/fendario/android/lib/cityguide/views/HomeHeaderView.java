package com.fendario.android.lib.cityguide.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendario.android.lib.cityguide.R;

/**
 * Header of the home screen: the guide's name inside a tappable title layout (headerTitleLayout),
 * which the home screen opens the other guides from.
 */
public class HomeHeaderView extends LinearLayout {

    private TextView mTitle;

    public HomeHeaderView(Context context) {
        super(context);
        init(context);
    }

    public HomeHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.home_header, this, true);
        mTitle = (TextView) findViewById(R.id.headerTitle);
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }
}
