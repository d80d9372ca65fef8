/*
 * Shows a one-month grid where the user picks a day, which is returned to the caller as a
 * yyyy-MM-dd string. The caller must pass a starting date in the selected_date extra, and
 * onNewIntent parses it into mSelectedMonth. That single Calendar is read by the adapter, the
 * month title, the paging buttons and the result. The previous and next buttons move it by one
 * month and call refreshCalendar, which rebinds the adapter and reposts calendarUpdater, a
 * runnable that fills the adapter's item list with randomly chosen day numbers.
 */
package com.fendario.android.lib.common.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendario.android.lib.common.R;
import com.fendario.android.lib.common.adapters.CalendarAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

/**
 * An activity that displays a calendar and allows the user to select a day.
 */
public class CalendarActivity extends Activity {
    /**
     * The same extra key carries the start date passed in and the chosen date returned in the
     * result intent.
     */
    public static final String INTENT_CALENDAR_SELECTED_DATE = "selected_date";
    public static final String INTENT_TITLE = "title";

    private Calendar mSelectedMonth;

    private CalendarAdapter mAdapter;
    private Handler mHandler;
    private ArrayList<String> mItems;

    private TextView mPreviousMonth;
    private TextView mNextMonth;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calendar);

        initView();
    }

    /**
     * mSelectedMonth must exist before onNewIntent sets it from the intent, and it must hold that
     * date before the adapter is built from it, so this order matters.
     */
    private void initView() {
        mSelectedMonth = Calendar.getInstance();

        onNewIntent(getIntent());

        mItems = new ArrayList<String>();
        mAdapter = new CalendarAdapter(this, mSelectedMonth);

        GridView gridview = (GridView) findViewById(R.id.gridview);
        gridview.setAdapter(mAdapter);
        mHandler = new Handler();
        // Posted rather than run directly, so the random items are filled in on a later pass of
        // the main thread's message loop, after this setup finishes.
        mHandler.post(calendarUpdater);

        // Update the title
        String title = getIntent().getStringExtra(INTENT_TITLE);
        if (title != null) {
            TextView titleTextView = (TextView) findViewById(R.id.title);
            titleTextView.setText(title);
        }

        ImageView imageView = (ImageView) findViewById(R.id.close);
        imageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Closing returns RESULT_OK without an intent, so the caller receives no selected
                // date.
                CalendarActivity.this.setResult(RESULT_OK);
                finish();
            }
        });

        TextView month = (TextView) findViewById(R.id.month);
        month.setText(DateFormat.format("MMMM yyyy", mSelectedMonth));
        mPreviousMonth = (TextView) findViewById(R.id.previous);
        mPreviousMonth.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The first month wraps to the last month of the previous year. The day is reset to
                // 1 either way, so a 31st does not run over into the month after.
                if (mSelectedMonth.get(Calendar.MONTH) == mSelectedMonth.getActualMinimum(Calendar.MONTH)) {
                    mSelectedMonth.set((mSelectedMonth.get(Calendar.YEAR) - 1), mSelectedMonth.getActualMaximum(Calendar.MONTH), 1);
                } else {
                    mSelectedMonth.set(mSelectedMonth.get(Calendar.YEAR), mSelectedMonth.get(Calendar.MONTH) - 1, 1);
                }

                refreshCalendar();
            }
        });

        mNextMonth = (TextView) findViewById(R.id.next);
        mNextMonth.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The last month wraps to the first month of the next year. The day is reset to 1
                // either way, so Jan 31 pages to February, not to March.
                if (mSelectedMonth.get(Calendar.MONTH) == mSelectedMonth.getActualMaximum(Calendar.MONTH)) {
                    mSelectedMonth.set((mSelectedMonth.get(Calendar.YEAR) + 1), mSelectedMonth.getActualMinimum(Calendar.MONTH), 1);
                } else {
                    mSelectedMonth.set(mSelectedMonth.get(Calendar.YEAR), mSelectedMonth.get(Calendar.MONTH) + 1, 1);
                }
                refreshCalendar();
            }
        });

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                TextView date = (TextView) v.findViewById(R.id.date);
                // instanceof is also false for null, so a cell without a date view is ignored, as
                // are blank and disabled cells.
                if (date instanceof TextView && !date.getText().equals("") && date.isEnabled()) {
                    Intent intent = new Intent();
                    String day = date.getText().toString();
                    // Pads single-digit days so the day part always has two digits, for example
                    // "7" becomes "07" after the yyyy-MM prefix.
                    if (day.length() == 1) {
                        day = "0" + day;
                    }
                    intent.putExtra(INTENT_CALENDAR_SELECTED_DATE, DateFormat.format("yyyy-MM", mSelectedMonth) + "-" + day);
                    CalendarActivity.this.setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });

        showHidePreviousMonthButton();
    }

    /**
     * Hides the previous button when the shown month is today's calendar month in this year or an
     * earlier year; any other month, including this month in a later year, keeps it visible.
     */
    private void showHidePreviousMonthButton() {
        Calendar today = Calendar.getInstance();

        if (today.get(Calendar.MONTH) == mSelectedMonth.get(Calendar.MONTH) && mSelectedMonth.get(Calendar.YEAR) <= today.get(Calendar.YEAR)) {
            mPreviousMonth.setVisibility(View.INVISIBLE);
        } else {
            mPreviousMonth.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The adapter is rebuilt for the new month before the items runnable is reposted, so the new
     * random day list is applied to the new grid; the month title is looked up again on each call.
     */
    private void refreshCalendar() {
        TextView title = (TextView) findViewById(R.id.month);

        mAdapter.refreshCalendar(mSelectedMonth);
        mAdapter.notifyDataSetChanged();
        mHandler.post(calendarUpdater); // generate some calendar items

        showHidePreviousMonthButton();

        title.setText(DateFormat.format("MMMM yyyy", mSelectedMonth));
    }


    private Runnable calendarUpdater = new Runnable() {
        public void run() {
            // Cleared first so items from the previously shown month do not carry over.
            mItems.clear();

            // Randomly pick days to add as calendar items
            for (int i = 0; i < 31; i++) {
                Random r = new Random();
                // nextInt(10) returns 0 to 9 and only 7, 8 and 9 pass, so each number from 0 to 30
                // is added with a chance of 3 in 10.
                if (r.nextInt(10) > 6) {
                    mItems.add(Integer.toString(i));
                }
            }

            mAdapter.setItems(mItems);
            mAdapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onNewIntent(Intent intent) {
        // Expects a string split on "-" into year, month and day fields, which are passed as they
        // stand to Calendar.set; the extra must be present, since split is called on it.
        String date = intent.getStringExtra(INTENT_CALENDAR_SELECTED_DATE);
        String[] fields = date.split("-");

        mSelectedMonth.set(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]), Integer.parseInt(fields[2]));
    }
}
