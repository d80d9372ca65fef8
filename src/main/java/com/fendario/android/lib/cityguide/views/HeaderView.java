/*
 * Inflates the header layout into itself and keeps its left button and auto-complete search field,
 * which screens fetch through the two getters to set up. The view holds no other state.
 */
package com.fendario.android.lib.cityguide.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.fendario.android.lib.cityguide.R;

/**
 * Search bar of the instant search screens: a search field and a left button (cancel). Both start
 * hidden; a screen shows them.
 */
public class HeaderView extends LinearLayout {

    private Button mLeftButton;
    private AutoCompleteTextView mEditText;

    public HeaderView(Context context) {
        super(context);
        init(context);
    }

    public HeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        // Passing true attaches the layout's children to this LinearLayout, so the lookups below
        // must come after this line to find them.
        LayoutInflater.from(context).inflate(R.layout.header, this, true);
        mLeftButton = (Button) findViewById(R.id.leftButton);
        // The cast needs searchEditText in the header layout to be an AutoCompleteTextView, or a
        // ClassCastException is thrown here.
        mEditText = (AutoCompleteTextView) findViewById(R.id.searchEditText);
    }

    public AutoCompleteTextView getEditText() {
        return mEditText;
    }

    public Button getLeftButton() {
        return mLeftButton;
    }
}
