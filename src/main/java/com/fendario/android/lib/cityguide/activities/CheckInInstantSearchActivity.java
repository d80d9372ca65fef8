/*
 * Provides a search screen in which each edit of the header's text field queues a
 * point-of-interest search on a background SearchThread. The thread posts its results back to the
 * UI thread to refill the list adapter. The text watcher and initView hand the query to the thread
 * through its mQuery and mPending fields, under the thread's own monitor, and onDestroy interrupts
 * the thread to end its loop. Tapping a result opens CheckInActivity for that point of interest,
 * tapping the last row opens AddCustomPOIMapActivity with the typed text, and either tap finishes
 * this screen.
 */
package com.fendario.android.lib.cityguide.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fendario.android.lib.cityguide.R;
import com.fendario.android.lib.cityguide.adapters.POIAddressListItemAdapter;
import com.fendario.android.lib.cityguide.models.MPointOfInterest;
import com.fendario.android.lib.cityguide.views.HeaderView;
import com.fendario.android.lib.common.helpers.KeyboardHelper;

import java.util.ArrayList;
import java.util.List;

public class CheckInInstantSearchActivity extends CGListActivity {

    public static final String INTENT_QUERY_TEXT_HINT = "intent_query_hint";
    public static final String INTENT_QUERY = "intent_query";
    public static final String INTENT_RESULT_POI_IDS = "intent_result_poi_ids";
    public static final String INTENT_RESULT_TEXT_QUERY = "intent_result_text_query";
    /**
     * Upper bound on the number of points of interest one search returns, passed to
     * MPointOfInterest.search.
     */
    private static final int LIMIT_SEARCH = 20;
    /**
     * Request code used when AddCustomPOIMapActivity is started for a result from the footer row.
     */
    private static final int RESULT_CHECK_IN = 2;
    
    private POIAddressListItemAdapter mAdapter;
    private AutoCompleteTextView mEditText;
    private ViewGroup mListFooterView;
    /**
     * Started once in onCreate and kept for the activity's lifetime; its own monitor also guards
     * its mQuery and mPending fields.
     */
    private SearchThread mSearchThread;
    
    @Override
    public void onCreate(Bundle savedInstancemState) {
        super.onCreate(savedInstancemState);
        setContentView(R.layout.check_in_instant_search_list);
        // The thread is started before any query exists; it blocks in wait() until a caller sets
        // mPending, so nothing is searched until text arrives.
        mSearchThread = new SearchThread();
        mSearchThread.start();
        initHeader();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // initSearchEditText must run before initView: when initView puts a query from the intent
        // into the field, the text watcher is already in place and also queues that search.
        initSearchEditText();
        initView();
    }
    
    @Override
    protected void onDestroy() {
        if(mSearchThread != null) {
            // Interrupting wakes the thread from wait() with InterruptedException, which ends its
            // run loop; if it is inside doSearch at that moment, the interrupt status stays set
            // and the next wait() throws instead.
            mSearchThread.interrupt();
        }
        super.onDestroy();
    }
    
    private void initHeader() {
        final HeaderView header = (HeaderView) findViewById(R.id.headerLayout_ref);

        mEditText = header.getEditText();
        mEditText.setVisibility(View.VISIBLE);
        mEditText.setFocusable(true);
        mEditText.setSelectAllOnFocus(true);
        mEditText.setHint(R.string.search);
        mEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Posting defers focus and the soft keyboard until the view has been attached and laid
        // out, after the current message finishes.
        mEditText.post(new Runnable() {
            @Override
            public void run() {
                mEditText.requestFocus();
                KeyboardHelper.show(CheckInInstantSearchActivity.this);
            }
        });
        
        final Button buttonCancel = header.getLeftButton();
        buttonCancel.setText(getString(R.string.cancel));
        buttonCancel.setVisibility(View.VISIBLE);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        
        try {
            // The last position is treated as the footer row once a footer view has been created;
            // for example, with a count of 5, position 4 opens the custom-place screen with the
            // current text.
            if(mListFooterView != null && position == mAdapter.getCount() -1) {
                Intent myIntent = new Intent(this, AddCustomPOIMapActivity.class);
                myIntent.putExtra(AddCustomPOIMapActivity.INTENT_SEARCH_STRING, mEditText.getText().toString());
                startActivityForResult(myIntent, RESULT_CHECK_IN);
            }
            else {
                MPointOfInterest poi = mAdapter.getItem(position);
                
                // Start the check In Activity
                Intent intent = new Intent(this, CheckInActivity.class);
                intent.putExtra("INTENT_GO_HOME", true);
                intent.putExtra("INTENT_POI_ID", poi.pointOfInterestServerId);
                startActivity(intent);
            }

            // Runs after either branch, so the search screen leaves the back stack once another
            // screen has been launched.
            finish();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    
    private void initView() {
        mAdapter = new POIAddressListItemAdapter(getApplicationContext(), 0, new ArrayList<MPointOfInterest>(), mEditText);
        mAdapter.setItemsBackgroundResourceId(R.drawable.instant_search_clickable_layout);
        mAdapter.setListView(getListView());
        setListAdapter(mAdapter);
        
        mListFooterView = (LinearLayout) getLayoutInflater().inflate(R.layout.check_in_list_footer, null);
        mAdapter.setFooterView(mListFooterView);
        
        // afterTextChanged writes the trimmed query back into this intent, so when the activity
        // starts again the last typed text is restored here and searched again.
        String query = getIntent().getStringExtra(INTENT_QUERY);
        if(query != null && query.length() > 0) {
            mEditText.setText(query);
            // Same hand-off as the text watcher: store the trimmed query, flag it pending and wake
            // the thread while holding its monitor, as notify() requires.
            synchronized (mSearchThread) {
                mSearchThread.mQuery = mEditText.getText().toString().trim();
                mSearchThread.mPending = true;
                mSearchThread.notify();
            }
        }
    }
    
    private void initSearchEditText() {
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Either the Done action or the Enter key closes the screen with RESULT_OK and no
                // result data; other actions fall through unhandled.
                if(actionId == EditorInfo.IME_ACTION_DONE || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    setResult(RESULT_OK);
                    finish();
                    handled = true;
                }
                return handled;
            }
        });

        mEditText.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Each keystroke only overwrites the pending query; if several edits arrive
                    // while a search runs, the thread wakes once and searches only the latest
                    // text.
                    synchronized (mSearchThread) {
                        mSearchThread.mQuery = mEditText.getText().toString().trim();
                        mSearchThread.mPending = true;
                        mSearchThread.notify();
                    }

                    // Keeps the latest query in the intent so initView can restore it on a later
                    // start.
                    getIntent().putExtra(INTENT_QUERY, mEditText.getText().toString().trim());
                    ListView listVIew = getListView();
                    if (!listVIew.isShown()) {
                        listVIew.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
    
    private class SearchThread extends Thread {
        private boolean mPending;
        private String mQuery;

        public void run() {
            try {
                while (true) {
                    synchronized (this) {
                        // The loop guards against spurious wake-ups. The flag is cleared inside
                        // the lock, so a notify that arrives during a search sets it again and
                        // triggers another pass.
                        while (!mPending) {
                            wait();
                        }
                        mPending = false;
                    }
                    // Searching happens outside the lock so the UI thread can store a new query
                    // without waiting for the search to finish.
                    doSearch();
                }
            }
            catch (InterruptedException e) {
                // Ending Thread
            }
        }
        
        private void doSearch() {

            try {
                final String text;
                // Reading under the monitor gives this thread the value most recently stored by
                // the UI thread.
                synchronized (this) {
                    text = mQuery;
                }
                List<MPointOfInterest> list = null;


                // An empty or missing query skips the database search and yields an empty list,
                // which clears the displayed results.
                if (text == null || text.length() == 0) {
                    list = new ArrayList<MPointOfInterest>();
                } else {
                    list = MPointOfInterest.search(text, LIMIT_SEARCH, true);
                    // Retrieves location details for the found POIs
                    MPointOfInterest.fetchLocationDetailForPOIs(list);
                }

                // Exceptions from the search are printed and swallowed, so a failing query leaves
                // the previous results on screen while the thread goes back to waiting for the
                // next one.
                updateList(list);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Returns true only when zero results came back for a non-blank typed query: 0 results for
     * "cafe" gives true, while 0 results for an empty field gives false.
     */
    private boolean doesSearchResultIsEmpty(int nbResult) {
        try {
            String nameToSearch = mEditText.getText().toString().trim();
            if (nbResult == 0 && nameToSearch != null && nameToSearch.length() > 0) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    
    private void updateList(final List<MPointOfInterest> list) {
        // The adapter is bound to the list view and must be changed on the UI thread, so the list
        // built on the search thread is posted there.
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    mAdapter.update(list);
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
