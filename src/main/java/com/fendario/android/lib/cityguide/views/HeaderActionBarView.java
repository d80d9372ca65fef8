package com.fendario.android.lib.cityguide.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.activities.HomeActivity;

/**
 * Title bar at the top of a screen: an optional home button, left and right buttons, the title
 * and a search field. The buttons and the search field start hidden; a screen shows the ones it
 * uses.
 */
public class HeaderActionBarView extends LinearLayout {

    private ImageButton mHomeButton;
    private View mHomeButtonSeparator;
    private Button mLeftButton;
    private View mLeftButtonSeparator;
    private Button mRightButton;
    private View mRightButtonSeparator;
    private TextView mTitle;
    private EditText mEditText;

    public HeaderActionBarView(Context context) {
        super(context);
        init(context);
    }

    public HeaderActionBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.header_actionbar, this, true);

        mHomeButton = (ImageButton) findViewById(R.id.headerHomeButton);
        mHomeButtonSeparator = findViewById(R.id.homeButtonSeparator);
        mLeftButton = (Button) findViewById(R.id.leftButton);
        mLeftButtonSeparator = findViewById(R.id.leftButtonSeparator);
        mRightButton = (Button) findViewById(R.id.rightButton);
        mRightButtonSeparator = findViewById(R.id.rightButtonSeparator);
        mTitle = (TextView) findViewById(R.id.headerTitle);
        mEditText = (EditText) findViewById(R.id.searchEditText);
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void setTitleGravity(int gravity) {
        mTitle.setGravity(gravity);
    }

    /**
     * Shows the home button; a tap brings the home screen back to the top of the stack.
     */
    public void showHomeButton(final Activity activity) {
        mHomeButton.setVisibility(View.VISIBLE);
        mHomeButtonSeparator.setVisibility(View.VISIBLE);
        mHomeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, HomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                activity.startActivity(intent);
            }
        });
    }

    public Button getLeftButton() {
        return mLeftButton;
    }

    public void showLeftButton() {
        mLeftButton.setVisibility(View.VISIBLE);
        mLeftButtonSeparator.setVisibility(View.VISIBLE);
    }

    public void hideLeftButton() {
        mLeftButton.setVisibility(View.GONE);
        mLeftButtonSeparator.setVisibility(View.GONE);
    }

    public Button getRightButton() {
        return mRightButton;
    }

    public void showRightButton() {
        mRightButton.setVisibility(View.VISIBLE);
        mRightButtonSeparator.setVisibility(View.VISIBLE);
    }

    public void hideRightButton() {
        mRightButton.setVisibility(View.GONE);
        mRightButtonSeparator.setVisibility(View.GONE);
    }

    /**
     * The search field in place of the title; hidden until the screen makes it visible.
     */
    public EditText getEditText() {
        return mEditText;
    }
}
