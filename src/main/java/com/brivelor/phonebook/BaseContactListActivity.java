/*
 * Draws the contact rows and handles taps on them, for subclasses that supply the rows. The
 * subclass's adapter, held in mSuperAdapter, rebuilds its counts and section index in reInitData()
 * on every notifyDataSetChanged(), and the engine's list-changed messages reach it through its
 * handler. getView then fills each row and puts a section header only on a section's first row.
 * dohighlightContact reads the adapter's currentQueryType to choose which entries to match, so the
 * adapter must be set before it runs.
 */
package com.brivelor.phonebook;

import android.app.ListActivity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.brivelor.phonebook.engine.ContactData;
import com.brivelor.phonebook.engine.ContactListInitEngine;
import com.brivelor.phonebook.engine.GroupHelper;
import com.brivelor.phonebook.engine.HanziToPinyin;
import com.brivelor.phonebook.utils.BasicUtils;

import java.util.List;

/**
 * Base of the contact lists: the row adapter, name highlighting, and the menus and taps that all
 * lists share.
 */
public abstract class BaseContactListActivity extends ListActivity {
    /**
     * Item ids of the row context menu, added in onCreateContextMenu and handled in
     * onContextItemSelected.
     */
    static final int MENU_CALL = 1;
    static final int MENU_SMS = 2;
    static final int MENU_EDIT_GROUPS = 3;

    protected ContactPhotoLoader mPhotoLoader;
    /**
     * Set by the subclass. The row tap, context-menu and highlight handlers read rows and the
     * query type from it.
     */
    protected BaseContactItemListAdapter mSuperAdapter;

    /**
     * Marks the characters of the name that the query matched and returns whether the whole query
     * matched the name. Each pinyin (type 2) or T9 (type 0) entry, in order, matches a prefix of
     * what is left of the query, as in ContactData; a number query (type 1) matches no name.
     */
    public boolean dohighlightContact(Spannable name, ContactData contact, String query) {
        int type = mSuperAdapter.currentQueryType;
        // Type 0 matches T9 digit entries and type 2 matches pinyin entries. Any other type, such
        // as the number query 1, has no entries, so no name matches.
        String[][] entries = type == 0 ? contact.t9 : type == 2 ? contact.pinyin : null;
        if (entries == null || entries.length == 0) {
            return false;
        }
        // Holds one count per entry: how many query characters that entry took. Unused entries
        // stay 0, because a failed attempt zeroes every entry from its own index on.
        int[] matched = new int[entries.length];
        // With a non-empty entry list, an empty query matches at once with nothing marked, so the
        // method returns true and leaves the name plain.
        if (!matchEntries(entries, 0, query, 0, matched)) {
            return false;
        }
        // Offset i is taken as the place where entry i starts in the name. The loop stops at the
        // shorter of the two lists.
        List<Integer> offsets = contact.getPinYinOffset();
        for (int i = 0; i < entries.length && i < offsets.size(); i++) {
            if (matched[i] > 0) {
                int start = offsets.get(i);
                // A Chinese character is one character of the name however long its reading, so it
                // gets one mark. A run of other characters is marked for as many characters as
                // matched. For example, with entries [li][ming] at offsets 0 and 3 of "Li Ming",
                // the query "lim" sets matched to {2,1} and marks [0,2) and [3,4).
                int length = HanziToPinyin.isChinese(contact.name.charAt(start)) ? 1 : matched[i];
                highlightStr(name, start, start + length);
            }
        }
        return true;
    }

    /**
     * Entry i either matches the next 1..n characters of the query with one of its readings, or is
     * skipped; matched[i] records how many characters it took.
     */
    private static boolean matchEntries(String[][] entries, int i, String query, int pos,
            int[] matched) {
        // Succeeds as soon as the whole query is used up, whether or not entries remain.
        if (pos == query.length()) {
            return true;
        }
        if (i == entries.length) {
            return false;
        }
        for (String reading : entries[i]) {
            // k becomes the length of the common prefix of this reading and the rest of the query.
            int k = 0;
            while (k < reading.length() && pos + k < query.length()
                    && reading.charAt(k) == query.charAt(pos + k)) {
                k++;
            }
            // The longest match is tried first, then shorter ones, so an entry can leave
            // characters for a later entry. With entries [ab][bc] and query "abc", k=2 leaves "c",
            // which [bc] can't start, so k=1 is tried and [bc] takes "bc", giving {1,2}.
            for (; k > 0; k--) {
                if (matchEntries(entries, i + 1, query, pos + k, matched)) {
                    // Set only on the way back up the successful path, so matched ends up
                    // describing that path.
                    matched[i] = k;
                    return true;
                }
            }
        }
        // No reading of this entry led to a full match, so the entry is skipped and takes no
        // characters. A query can therefore jump over words of the name.
        matched[i] = 0;
        return matchEntries(entries, i + 1, query, pos, matched);
    }

    public void highlightStr(Spannable text, int start, int end) {
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps the colour from spreading to text inserted at either edge
        // of [start, end).
        text.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.search_result_highlight)),
                start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        ContactData contact = (ContactData) mSuperAdapter.getItem(position);
        // The contact id of the row at this position builds the Contacts content URI that
        // ACTION_VIEW opens.
        startActivity(new Intent(Intent.ACTION_VIEW,
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.id)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_search:
            startActivity(new Intent(this, SearchContactsListActivity.class));
            return true;
        case R.id.menu_settings:
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // Only a menu raised on a list row carries an AdapterContextMenuInfo. For any other menu
        // nothing is added.
        if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
            int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
            ContactData contact = (ContactData) mSuperAdapter.getItem(position);
            menu.setHeaderTitle(contact.name);
            menu.add(0, MENU_CALL, 0, R.string.menu_call);
            menu.add(0, MENU_SMS, 0, R.string.menu_sendSMS);
            menu.add(0, MENU_EDIT_GROUPS, 0, R.string.menu_editgroup);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (!(item.getMenuInfo() instanceof AdapterView.AdapterContextMenuInfo)) {
            return super.onContextItemSelected(item);
        }
        int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
        ContactData contact = (ContactData) mSuperAdapter.getItem(position);
        switch (item.getItemId()) {
        case MENU_CALL:
            BasicUtils.callOrSmsContact(BasicUtils.ACTION_CALL, contact, this);
            return true;
        case MENU_SMS:
            BasicUtils.callOrSmsContact(BasicUtils.ACTION_SMS, contact, this);
            return true;
        case MENU_EDIT_GROUPS:
            GroupHelper.showEditGroupDialog(this, contact);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Rows of ContactListItemView. The subclass computes mCount and the sections in reInitData(),
     * which runs on every notifyDataSetChanged(), and returns its rows from getItem().
     */
    public abstract class BaseContactItemListAdapter extends BaseAdapter implements SectionIndexer,
            ContactListInitEngine.OnContactListChangedListener {
        /**
         * Section titles: a star, A to Z, then #, 28 in all, with the star at index 0.
         */
        public final String[] SECTION_NAMES = { "\u2605", "A", "B", "C", "D", "E", "F", "G", "H",
                "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X",
                "Y", "Z", "#" };

        protected Context mContext;
        protected ContactPhotoLoader mPhotoLoader;
        /**
         * Title used for section 0 in place of sections[0] while mFavCount > 0.
         */
        public String section_1_name;
        public int mFavCount = 0;
        public int mCount = 0;
        public int[] section_length;
        public String[] sections;
        /**
         * Null until the subclass builds it. Until then the section methods below answer with no
         * sections and 0.
         */
        public ContactsSectionIndexer mIndexer;
        public boolean mDisplayCallButton = true;
        public boolean mDisplayCheckbox = false;
        public boolean mDisplaySectionHeaders;
        /**
         * Picks the entries dohighlightContact matches: 0 for T9, 1 for number, and 2 for pinyin,
         * the default.
         */
        public int currentQueryType = 2;

        /**
         * 5: the contact list was reloaded; 4: the list came back to the front.
         */
        public Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 4 || msg.what == 5) {
                    // Goes through the overridden notifyDataSetChanged(), so the data is rebuilt
                    // first. The message runs on the looper of the thread that created the
                    // adapter.
                    notifyDataSetChanged();
                }
            }
        };

        public BaseContactItemListAdapter(Context context, ContactPhotoLoader photoLoader,
                boolean displaySectionHeaders) {
            mContext = context;
            mPhotoLoader = photoLoader;
            mDisplaySectionHeaders = displaySectionHeaders;
        }

        protected abstract void reInitData();

        @Override
        public void notifyDataSetChanged() {
            // Rebuilt before observers are told, so the ListView reads getCount() and rows against
            // the new mCount.
            reInitData();
            super.notifyDataSetChanged();
        }

        @Override
        public void onContactListChanged() {
            notifyDataSetChanged();
        }

        @Override
        public Handler getHandlerForContactListChanged() {
            return handler;
        }

        public int getCount() {
            return mCount;
        }

        public long getItemId(int position) {
            // Positions serve as ids, so an id does not stay with a contact across reloads.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Only a recycled ContactListItemView is reused. Any other recycled view is dropped
            // for a new row.
            ContactListItemView view = convertView instanceof ContactListItemView
                    ? (ContactListItemView) convertView : new ContactListItemView(mContext);
            ContactData contact = (ContactData) getItem(position);

            String header = null;
            if (mDisplaySectionHeaders && mIndexer != null) {
                int section = mIndexer.getSectionForPosition(position);
                // Only a section's first row gets a header. With counts {2,3} the starts are
                // {0,2}, so row 2 gets section 1's title and row 3 gets none.
                if (mIndexer.getPositionForSection(section) == position) {
                    header = getSectionTitle(section);
                }
            }
            view.setSectionHeader(header);
            view.getNameTextView().setText(contact.name);
            // The data line shows only the first number, while the call button gets all of them.
            boolean hasPhone = contact.phones != null && contact.phones.length > 0;
            view.getDataView().setText(hasPhone ? contact.phones[0] : null);
            mPhotoLoader.loadPhoto(view.getPhotoView(), contact.photoId);
            view.showCheckbox(mDisplayCheckbox);
            // Every branch sets the button's visibility, so a reused row never keeps an earlier
            // contact's state.
            if (mDisplayCallButton && hasPhone) {
                view.showCallButton(android.R.id.button1, contact.phones);
            } else {
                view.hideCallButton();
            }
            return view;
        }

        /**
         * The first section is the favourites' (or the group members') when mFavCount > 0.
         */
        String getSectionTitle(int section) {
            return section == 0 && mFavCount > 0 ? section_1_name : sections[section];
        }

        /**
         * Titles the pinned header after the section of the row at the top; false hides it.
         */
        boolean configurePinnedHeader(View header, int position) {
            // position is the list's first visible row. Outside 0..mCount-1, as with an empty
            // list, the header is hidden. header must be a TextView.
            if (!mDisplaySectionHeaders || mIndexer == null || position < 0
                    || position >= mCount) {
                return false;
            }
            ((TextView) header).setText(getSectionTitle(mIndexer.getSectionForPosition(position)));
            return true;
        }

        public Object[] getSections() {
            return mIndexer == null ? new Object[0] : mIndexer.getSections();
        }

        public int getPositionForSection(int section) {
            return mIndexer == null ? 0 : mIndexer.getPositionForSection(section);
        }

        public int getSectionForPosition(int position) {
            return mIndexer == null ? 0 : mIndexer.getSectionForPosition(position);
        }
    }
}
