package com.fendario.android.lib.cityguide.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.views.HeaderActionBarView;

/**
 * Shows a title and a text, with INTENT_HEADER_TITLE in the header.
 */
public class TextActivity extends CGActivity {

	public static final String INTENT_HEADER_TITLE = "INTENT_HEADER_TITLE";
	public static final String INTENT_TITLE = "INTENT_TITLE";
	public static final String INTENT_TEXT = "INTENT_TEXT";

	@Override
	public void onCreate(Bundle savedInstancemState) {
		super.onCreate(savedInstancemState);
		setContentView(R.layout.text);

		HeaderActionBarView header = (HeaderActionBarView) findViewById(R.id.header);
		header.showHomeButton(this);
		header.setTitle(getIntent().getStringExtra(INTENT_HEADER_TITLE));

		TextView title = (TextView) findViewById(R.id.title);
		title.setText(getIntent().getStringExtra(INTENT_TITLE));
		TextView text = (TextView) findViewById(R.id.text);
		text.setText(getIntent().getStringExtra(INTENT_TEXT));
	}
}
