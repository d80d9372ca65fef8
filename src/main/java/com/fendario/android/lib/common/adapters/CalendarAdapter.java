/*
 * Builds one text per grid cell for the given month and serves those texts through the BaseAdapter
 * methods. refreshCalendar rebuilds the array and records the month that isBeforeToday compares
 * against. The constructor calls it, so the array exists before any getView. Today is read only
 * once, when the adapter is made.
 */
package com.fendario.android.lib.common.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fendario.android.lib.common.R;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The cells of one month for a seven-column grid: blank cells up to the month's first weekday,
 * then one cell per day. Days before today are disabled.
 */
public class CalendarAdapter extends BaseAdapter {

    private Context mContext;
    private Calendar mMonth;
    private Calendar mToday;
    private ArrayList<String> mItems;

    // the cells' texts, "" for the blank ones
    private String[] mDays;

    public CalendarAdapter(Context context, Calendar month) {
        mContext = context;
        mToday = Calendar.getInstance();
        mItems = new ArrayList<String>();
        refreshCalendar(month);
    }

    public void refreshCalendar(Calendar month) {
        mMonth = month;

        Calendar firstDay = (Calendar) month.clone();
        firstDay.set(Calendar.DAY_OF_MONTH, 1);
        // Blank cells before day 1 are the first day's weekday counted from the locale's first
        // weekday, and +7 keeps the value non-negative before the modulo. For example, a month
        // starting on a Wednesday (4) with Monday (2) first gives (4-2+7)%7 = 2 blanks.
        int blanks = (firstDay.get(Calendar.DAY_OF_WEEK) - firstDay.getFirstDayOfWeek() + 7) % 7;
        int lastDay = firstDay.getActualMaximum(Calendar.DAY_OF_MONTH);

        // With 2 blanks and 31 days this gives 33 cells: "", "", "1" up to "31". The last row of
        // the grid is not padded.
        mDays = new String[blanks + lastDay];
        for (int i = 0; i < mDays.length; i++) {
            mDays[i] = (i < blanks) ? "" : String.valueOf(i - blanks + 1);
        }
    }

    public void setItems(ArrayList<String> items) {
        mItems = items;
    }

    @Override
    public int getCount() {
        return mDays.length;
    }

    @Override
    public Object getItem(int position) {
        return mDays[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.calendar_item, parent, false);
        }
        TextView date = (TextView) convertView.findViewById(R.id.date);
        String day = mDays[position];
        date.setText(day);
        // Blank cells are disabled without being parsed. A day cell is enabled from today onward.
        date.setEnabled(day.length() > 0 && !isBeforeToday(Integer.parseInt(day)));
        return convertView;
    }

    private boolean isBeforeToday(int day) {
        // Months become one count, year*12 + month, so they compare across years: December (11) of
        // one year is below January (0) of the next, because the year adds 12.
        int month = mMonth.get(Calendar.YEAR) * 12 + mMonth.get(Calendar.MONTH);
        int thisMonth = mToday.get(Calendar.YEAR) * 12 + mToday.get(Calendar.MONTH);
        return month < thisMonth || (month == thisMonth && day < mToday.get(Calendar.DAY_OF_MONTH));
    }
}
