/*
 * Runs a live contact search screen in which each edit of the search field trims the text and
 * passes it to ContactFullSearchEngine, and the list adapter reads the engine's currentResult to
 * size and draw its rows. The lowercased query is kept in a field so each row can highlight the
 * matched part of the name and of the second line. The engine is built with the adapter and
 * started during onCreate, then stopped in onDestroy. Pressing Done or moving focus to the list
 * hides the keyboard, and Done on an empty field closes the screen.
 */
package com.brivelor.phonebook;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivelor.phonebook.engine.ContactData;
import com.brivelor.phonebook.engine.ContactFullSearchEngine;
import com.brivelor.phonebook.engine.ContactSearchData;
import com.brivelor.phonebook.engine.HighlightPosition;
import com.brivelor.phonebook.widget.SearchEditText;

public class SearchContactsListActivity extends BaseContactListActivity
        implements View.OnCreateContextMenuListener, TextWatcher,
        TextView.OnEditorActionListener, View.OnFocusChangeListener {

    public static final String TAG = "SearchContactsListActivity";
    ContactFullSearchEngine mSearchEngine = null;
    ProgressBar mProgress;
    private ContactItemListAdapter mAdapter;
    private SearchEditText mSearchEditText;
    String queryString = "";
    String lowerQueryString = "";

    /**
     * The empty body replaces Activity's default, so a search request does not open the system
     * search dialog; the field in this layout is used instead.
     */
    @Override
    public void startSearch(String initialQuery, boolean selectInitialQuery,
            Bundle appSearchData, boolean globalSearch) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.contacts_search_content);
        mProgress = (ProgressBar) findViewById(android.R.id.progress);
        // Must be set before setupListView, because the adapter is built with this loader.
        mPhotoLoader = new ContactPhotoLoader(this, R.drawable.ic_contact_list_picture);
        setupSearchView();
        setupListView();
    }

    private void setupSearchView() {
        mSearchEditText = (SearchEditText) findViewById(R.id.search_src_text);
        mSearchEditText.addTextChangedListener(this);
        mSearchEditText.setOnEditorActionListener(this);
    }

    private void setupListView() {
        ListView list = getListView();
        list.setDividerHeight(0);
        list.setOnCreateContextMenuListener(this);
        mAdapter = new ContactItemListAdapter(this, mPhotoLoader);
        mSuperAdapter = mAdapter;
        // The engine is given the adapter and started before its first query; null is sent here
        // before any text is typed, while onSearchTextChanged later always sends a non-null
        // trimmed string.
        mSearchEngine = new ContactFullSearchEngine(this, mAdapter);
        mSearchEngine.onStart();
        mSearchEngine.query(null);
        setListAdapter(mAdapter);
        list.setFastScrollEnabled(true);
        list.setOnFocusChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the onStart call in setupListView.
        mSearchEngine.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mSearchEditText.requestFocus();
    }

    /**
     * Example: typing "  Ann " stores "Ann" in queryString and "ann" in lowerQueryString, which
     * getView then reads for every row.
     */
    protected void onSearchTextChanged() {
        if (mSearchEditText.getText() != null) {
            queryString = mSearchEditText.getText().toString().trim();
        } else {
            queryString = "";
        }
        lowerQueryString = queryString.toLowerCase();
        mSearchEngine.query(queryString);
    }
    
    @Override
    public void afterTextChanged(Editable s) {
        onSearchTextChanged();        
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {   
    }
    
    private String getTextFilter() {
        // Unlike onSearchTextChanged, this text is not trimmed, so a field holding only spaces
        // counts as non-empty.
        return mSearchEditText != null? mSearchEditText.getText().toString() : null;
    }
    
    private void hideSoftKeyboard() {
        InputMethodManager inputMethodManager =
                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The list's window token works here because the list and the search field share the
        // activity window.
        inputMethodManager.hideSoftInputFromWindow(getListView().getWindowToken(), 0);
    }
    
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // Done always hides the keyboard, but it closes the screen only when the field is empty;
        // any other action is left unhandled.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            hideSoftKeyboard();
            if (TextUtils.isEmpty(getTextFilter())) {                
                finish();
            } 
            handled = true;
        }
        return handled;
    }
    
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Focus moving into the list, for example by key navigation, hides the keyboard so the
        // rows stay visible.
        if (view == getListView() && hasFocus) {
            hideSoftKeyboard();
        }
    }
    
    /**
     * Rows come only from the engine's currentResult, so counts and positions follow the engine's
     * latest result list.
     */
    private final class ContactItemListAdapter extends BaseContactItemListAdapter {

        public ContactItemListAdapter(Context context, ContactPhotoLoader photoloader) {
            super(context, photoloader, false);
        }

        @Override
        protected void reInitData() {
            // No favourites section here; a null result list gives zero rows.
            mFavCount = 0;
            if (mSearchEngine.currentResult == null) {
                mCount = 0;
            } else {
                mCount = mSearchEngine.currentResult.size();
            }
        }

        @Override
        public Object getItem(int position) {
            // Returns the ContactData rather than the ContactSearchData wrapper.
            return mSearchEngine.currentResult.get(position).contact;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ContactSearchData result = mSearchEngine.currentResult.get(position);
            ContactData contact = result.contact;
            ContactListItemView v =
                    (ContactListItemView) super.getView(position, convertView, parent);

            TextView nameView = v.getNameTextView();
            // SPANNABLE makes getText return a Spannable, which the cast on the next line needs.
            nameView.setText(contact.name, TextView.BufferType.SPANNABLE);
            Spannable styledName = (Spannable) nameView.getText();

            // With an empty query matchName stays true, so the name gets no highlight at all.
            boolean matchName = true;
            if (!TextUtils.isEmpty(lowerQueryString)) {
                matchName = dohighlightContact(styledName, contact, lowerQueryString);

            }
            if (!matchName) {
                // Fallback substring match: name "Mary Ann" with query "ann" gives pos 5 and
                // highlights characters 5 to 8.
                int pos = contact.name.toLowerCase().indexOf(lowerQueryString);
                if (pos >= 0) {
                    HighlightPosition hl = new HighlightPosition();
                    hl.start = pos;
                    hl.length = lowerQueryString.length();

                    highlightStr(styledName, hl.start, hl.start + hl.length);
                }
            }

            TextView dataView = v.getDataView();
            // With an empty query indexOf returns 0, so any data that differs from the name is
            // shown, with a zero-length highlight.
            int pos = -1;
            if (result.data != null) {
                pos = result.data.toLowerCase().indexOf(lowerQueryString);
            }

            // Data equal to the name is skipped so the name does not appear twice in the row.
            if (pos >= 0 && !result.data.equals(contact.name)) {

                HighlightPosition hl = new HighlightPosition();
                hl.start = pos;
                hl.length = lowerQueryString.length();

                dataView.setText(result.data, TextView.BufferType.SPANNABLE);
                Spannable styledPhone = (Spannable) dataView.getText();
                highlightStr(styledPhone, hl.start, hl.start + hl.length);
            } else if (contact.phones != null) {
                boolean find = false;
                StringBuilder sb = new StringBuilder();
                // phoneHighlight fills sb with the text to show; a start of -1 or a length of 0
                // means no phone matched.
                HighlightPosition hl = contact.phoneHighlight(sb, lowerQueryString);
                if (hl.start != -1 && hl.length > 0) {
                    dataView.setText(sb.toString(), TextView.BufferType.SPANNABLE);
                    Spannable styledPhone = (Spannable) dataView.getText();
                    highlightStr(styledPhone, hl.start, hl.start + hl.length);
                    find = true;
                }

                // With no phone match, the first stored number is shown without a highlight.
                if (!find) {
                    if (contact.phones != null && contact.phones.length > 0) {
                        dataView.setText(contact.phones[0]);
                    }
                }
            }
            return v;
        }
    }
}
