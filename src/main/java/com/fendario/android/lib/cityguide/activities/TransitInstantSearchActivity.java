/*
 * Lets the user type a query and lists matching transit stops as the text changes, and a tap on a
 * result opens that stop's detail screen. onCreate starts a SearchThread and interrupts it in
 * onDestroy. In between, the text watcher and initView write the query and a pending flag under
 * the thread's monitor and notify it. The thread runs MTransitStop.search with a limit of 20 and
 * passes the list to updateList, which posts to the UI thread to show or hide the no-result layout
 * and refresh the adapter. initHeader in onCreate must come before onStart, because
 * initSearchEditText and initView both use mEditText.
 */
package com.fendario.android.lib.cityguide.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;

import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.adapters.SearchListItemAdapter;
import com.fendario.android.lib.cityguide.models.ISortableModelObject;
import com.fendario.android.lib.cityguide.models.MTransitStop;
import com.fendario.android.lib.cityguide.views.HeaderView;
import com.fendario.android.lib.common.helpers.KeyboardHelper;

import java.util.ArrayList;
import java.util.List;

public class TransitInstantSearchActivity extends CGListActivity {
    public static final String INTENT_QUERY = "intent_query";
    public static final String INTENT_QUERY_TEXT_HINT = "intent_query_hint";
    public static final String INTENT_RESULT_TEXT_QUERY = "intent_result_text_query";
    public static final String INTENT_RESULT_TRANSIT_IDS = "intent_result_transit_ids";
    /**
     * Limit passed to MTransitStop.search for each query.
     */
    private static final int LIMIT_SEARCH = 20;

    private AutoCompleteTextView mEditText;
    /**
     * Created and started once in onCreate. Its monitor guards mQuery and mPending, which both the
     * UI thread and the search thread touch.
     */
    private SearchThread mSearchThread;

    private SearchListItemAdapter mAdapter;

    private ViewGroup mNoResultLayout;

    @Override
    public void onCreate(Bundle savedInstancemState) {
        super.onCreate(savedInstancemState);
        setContentView(R.layout.instant_search_list);

        mSearchThread = new SearchThread();
        mSearchThread.start();
        initHeader();
    }

    @Override
    protected void onStart() {
        super.onStart();
        initSearchEditText();
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        KeyboardHelper.toggle(this); // display
    }

    @Override
    public void onPause() {
        super.onPause();
        KeyboardHelper.hide(this, mEditText); // remove
    }

    @Override
    protected void onDestroy() {
        if (mSearchThread != null) {
            // Makes wait() in run throw InterruptedException, which ends the loop and the thread.
            // If a search is running, the interrupt flag stays set and the next wait() throws at
            // once.
            mSearchThread.interrupt();
        }
        super.onDestroy();
    }

    private void initHeader() {
        final String hint;
        // The hint comes from the caller's intent, and the box gets an empty hint when the extra
        // is absent.
        final String hintExtra = getIntent().getStringExtra(INTENT_QUERY_TEXT_HINT);
        if (hintExtra != null) {
            hint = hintExtra;
        } else {
            hint = new String();
        }

        final HeaderView header = (HeaderView)findViewById(R.id.headerLayout_ref);

        mEditText = header.getEditText();
        mEditText.setVisibility(View.VISIBLE);
        mEditText.setFocusable(true);
        mEditText.setFocusableInTouchMode(true);
        mEditText.setSelectAllOnFocus(true);
        mEditText.setHint(hint);
        mEditText.setImeOptions(EditorInfo.IME_ACTION_NONE);
        // Posted to the view's queue so focus is requested after the current setup has finished,
        // not during onCreate.
        mEditText.post(new Runnable() {
            @Override
            public void run() {
                mEditText.requestFocus();
            }
        });

        final Button buttonCancel = header.getLeftButton();
        buttonCancel.setText(getString(R.string.cancel));
        buttonCancel.setVisibility(View.VISIBLE);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View V) {
                // Callers open this screen with startActivityForResult, so they receive
                // RESULT_CANCELED.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
        super.onListItemClick(l, v, position, id);

        try {
            // The cast assumes every adapter item is an MTransitStop. If the cast fails, the catch
            // below logs it and the tap opens nothing.
            MTransitStop mTransitStop = (MTransitStop)mAdapter.getItem(position);
            Intent intent = new Intent(this, TransitDetailActivity.class);   
            // Same extra key as TransitListActivity uses when opening the detail screen.
            intent.putExtra("INTENT_TRANSIT_ID", mTransitStop.stopId);
            startActivity(intent); 
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initView() {
        mNoResultLayout = (ViewGroup)findViewById(R.id.noResultLayout);
        // Starts empty. updateList fills it later from the search thread's results.
        mAdapter = new SearchListItemAdapter(getApplicationContext(), 0, new ArrayList<ISortableModelObject>(), getListView());
        setListAdapter(mAdapter);

        final String query = getIntent().getStringExtra(INTENT_QUERY);
        // Only a non-empty query from the intent starts a search here. An empty box shows no
        // results and no no-result layout.
        if (query != null && query.length() > 0) {
            mEditText.setText(query);
            // notify must hold the thread's monitor. The pending flag keeps the request if the
            // thread is not waiting in run yet.
            synchronized (mSearchThread) {
                mSearchThread.mQuery = mEditText.getText().toString();
                mSearchThread.mPending = true;
                mSearchThread.notify(); // search for the query
            }
        }
    }

    private void initSearchEditText() {
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                try {
                    synchronized (mSearchThread) {
                        // Only the latest text is kept, so fast typing can replace a query that
                        // was never searched.
                        mSearchThread.mQuery = mEditText.getText().toString();
                        mSearchThread.mPending = true;
                        mSearchThread.notify(); // search for the query
                    }
                    // Writes the text back into this activity's intent so that initView on a later
                    // onStart refills the box and runs the search again.
                    getIntent().putExtra(INTENT_QUERY, mEditText.getText().toString());
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    /**
     * True only when the list is empty and the box has text. Example: size 0 with text "xyz" gives
     * true, while size 0 with an empty box gives false, so clearing the box hides the no-result
     * layout.
     */
    private boolean doesSearchResultIsEmpty(final int searchListSize) {
        try {
            final String query = mEditText.getText().toString();
            if (searchListSize == 0) {
                if (query != null && query.length() > 0) {
                    return true;
                }
            }
        } catch (final Exception e) {
            // ignore, assume false
            e.printStackTrace();
        }
        return false;
    }

    private void updateList(final List<ISortableModelObject> transitStops) {
        // Called from the search thread, so the views are only touched inside this runnable on the
        // UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                	
                    if (doesSearchResultIsEmpty(transitStops.size())) {
                        mNoResultLayout.setVisibility(View.VISIBLE);
                    } else {
                        mNoResultLayout.setVisibility(View.GONE);
                    }

                    mAdapter.update(transitStops);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Waits on its own monitor. A notify, even one sent while a search runs, triggers a search of
     * the text the box held when the latest notify was sent.
     */
    private class SearchThread extends Thread {
        /**
         * Set by the UI thread with each new query and cleared by this thread before it searches.
         * Always accessed while holding this thread's monitor.
         */
        private boolean mPending;
        private String mQuery;
        @Override
        public void run() {
            try {
                while (true) {
                    synchronized (this) {
                        // The loop re-checks the flag after every wakeup, and it skips waiting
                        // when a notify arrived before the thread reached wait().
                        while (!mPending) {
                            wait();
                        }
                        // Cleared inside the lock before the search starts, so a query posted
                        // during the search sets the flag again and causes one more pass.
                        mPending = false;
                    }
                    // Runs outside the monitor, so the UI thread's synchronized blocks never wait
                    // for a database search to finish.
                    doSearch();
                }
            } catch (final InterruptedException e) {
                // exit gracefully here
            }
        }

        private void doSearch() {
            try {
            	
                final String query;
                // Reads the query under the same lock that the UI thread writes it with, so the
                // newest value is visible here.
                synchronized (this) {
                    query = mQuery;
                }
                // A null or empty query sends an empty list, which clears the results and hides
                // the no-result layout.
                if (query != null && query.length() != 0) {
                	List<ISortableModelObject> mTransitStops = MTransitStop.search(query, LIMIT_SEARCH);
                    updateList(mTransitStops);
                } else {
                    updateList(new ArrayList<ISortableModelObject>());
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }
}
