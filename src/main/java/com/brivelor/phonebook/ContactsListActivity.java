/*
 * Shows the contact list, either as a favourites section followed by the members of group index 0,
 * or, when groups are turned on in settings, as the members of the group the user picks from a
 * popup window. onCreate builds the group title bar and the pinned-header list. The inner
 * adapter's reInitData rebuilds row counts and letter sections from ContactListInitEngine and
 * GroupHelper under their shared locks, using currentGroupId to choose the group. onResume
 * registers the adapter for contact-list changes and onPause unregisters it. Menus on the group
 * title edit, rename or delete the group at mContextMenuPos, and onActivityResult adds a picked
 * contact to the shown group.
 */
package com.brivelor.phonebook;

import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.brivelor.phonebook.engine.ContactData;
import com.brivelor.phonebook.engine.ContactListInitEngine;
import com.brivelor.phonebook.engine.GroupData;
import com.brivelor.phonebook.engine.GroupHelper;
import com.brivelor.phonebook.utils.SettingsUtil;
import com.brivelor.phonebook.widget.GroupsWindow;

import java.util.ArrayList;
import java.util.Arrays;

public class ContactsListActivity extends BaseContactListActivity implements
        View.OnCreateContextMenuListener, AdapterView.OnItemClickListener {
    /**
     * Group id given to every group context-menu item, so onContextItemSelected can tell these
     * items from the ones the base class handles.
     */
    public static final int MENU_GROUP = 111;
    /**
     * Item ids within MENU_GROUP; onContextItemSelected matches them in its switch.
     */
    static final int MENU_EDIT_GROUP = 0;
    static final int MENU_RENAME_GROUP = 1;
    static final int MENU_DELETE_GROUP = 2;

    public TextView group_name;
    View group_title_bar;
    private ContactItemListAdapter mAdapter;
    GroupsAdapter mGroupsAdapter;
    public ImageButton mExpandButton;
    GroupsWindow mGroupsWindow;
    boolean needReloadData = false;
    boolean isGroupEnabled = false;
    /**
     * Flipped on each click of the group name or expand button; when it is true, the next click
     * closes the window.
     */
    public boolean mIsExpand = false;
    /**
     * Index into GroupHelper.groups, not a group's id; reInitData forces it to 0 when groups are
     * off or when it is past the end of the list.
     */
    int currentGroupId = 0;
    ArrayList<ContactData> currentGroup = null; // current group member
    /**
     * Index of the group the last group context menu was built for; onContextItemSelected reads it
     * later.
     */
    int mContextMenuPos = 0;
    public static final String TAG = "ContactsListActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contacts_list_content);
        // Created before setupListView because the adapter's constructor takes this loader.
        mPhotoLoader = new ContactPhotoLoader(this,
                R.drawable.ic_contact_list_picture);
        // Read before setupGroupView, because it decides whether the title bar is shown.
        isGroupEnabled = SettingsUtil.getEnableGroup(this);
        setupGroupView();
        setupListView();
    }


    private void setupGroupView(){
        group_title_bar = this.findViewById(R.id.group_title_whole_bar);
        group_title_bar.setVisibility(isGroupEnabled ? View.VISIBLE : View.GONE);
        group_name = (TextView) group_title_bar.findViewById(R.id.group_name);
        mExpandButton = (ImageButton) this.findViewById(R.id.btn_expand_group);

        // The popup's list comes from mGroupsAdapter, and clicks on it land in onItemClick.
        mGroupsWindow = new GroupsWindow(this);
        mGroupsAdapter = new GroupsAdapter(this);

        mGroupsWindow.setGroupsAdapter(mGroupsAdapter);
        group_name.setClickable(true);
        group_name.setOnClickListener(expandGroupOnClick);
        mExpandButton.setOnClickListener(expandGroupOnClick);

        group_name.setLongClickable(false);
        mExpandButton.setLongClickable(false);
        // Registering these views routes the showContextMenu call in onOptionsItemSelected through
        // onCreateContextMenu below.
        registerForContextMenu(group_name);
        registerForContextMenu(mExpandButton);

        group_name.setOnCreateContextMenuListener(this);
        mExpandButton.setOnCreateContextMenuListener(this);
    }

    /**
     * Returns true only if a showing window was dismissed; a null or hidden window gives false.
     */
    public boolean closeGroupWindow(){
        boolean resultFlag = false;
        if (mGroupsWindow!= null && mGroupsWindow.isShowing()) {
            mGroupsWindow.dismiss();
            resultFlag = true;
        }
        return resultFlag;
    }

    private void setupListView(){
        final ListView list = getListView();
        final LayoutInflater inflater = getLayoutInflater();
        list.setDividerHeight(0);
        // List context menus also reach this activity, which passes any non-group view on to the
        // base class.
        list.setOnCreateContextMenuListener(this);
        mAdapter = new ContactItemListAdapter(this, mPhotoLoader);

        mSuperAdapter = mAdapter;
        setListAdapter(mAdapter);
        // The layout's list must be a PinnedHeaderListView, or this cast throws.
        PinnedHeaderListView pinnedHeaderList = (PinnedHeaderListView) list;
        // Inflated with the list as parent so it gets the list's layout params, but it is not
        // attached to the list.
        View pinnedHeader = inflater.inflate(R.layout.list_section, list, false);
        pinnedHeaderList.setPinnedHeaderView(pinnedHeader);
        list.setFastScrollEnabled(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the adapter gets no change callbacks while
        // paused.
        ContactListInitEngine.unRegisterOnContactListChangedListener(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The setting may have changed while the activity was away; on a change, the bar's
        // visibility is toggled and the adapter is notified.
        final boolean enabled = SettingsUtil.getEnableGroup(this);
        if (enabled != isGroupEnabled) {
            isGroupEnabled = enabled;
            group_title_bar.setVisibility(isGroupEnabled ? View.VISIBLE : View.GONE);
            mAdapter.notifyDataSetChanged();
        }
        ContactListInitEngine.registerOnContactListChangedListener(mAdapter);
        // Sent on every resume, whether or not the setting changed.
        mAdapter.handler.sendEmptyMessage(4);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean res = false;
        // An event whose action and key code both equal 129 puts mAdapter back on the list and is
        // consumed without reaching the base class.
        if (event.getAction() == 129
                && event.getKeyCode() == 129) {
            if(mAdapter != null)
                getListView().setAdapter(mAdapter);
            res = true;
        }else{
            switch(event.getKeyCode()){
            // Menu or Back only closes the group window while it is showing, and the event that
            // finds it showing is consumed.
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_BACK:
                if (mGroupsWindow.isShowing()) {
                    mGroupsWindow.dismiss();
                    return true;
                }
                break;
            default:
            }
            res = super.dispatchKeyEvent(event);
        }
        return res;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // The clicked row's position becomes the group index, so the group window's rows must
        // follow the order of GroupHelper.groups.
        this.currentGroupId = position;
        closeGroupWindow();
        this.mAdapter.notifyDataSetChanged();
    }

    /**
     * Rows are laid out as mFavCount favourites first, then the members of currentGroup, sectioned
     * by the first letter of their pinyin.
     */
    private final class ContactItemListAdapter extends BaseContactItemListAdapter {
        public ContactItemListAdapter(Context context,
                ContactPhotoLoader photoLoader) {
            super(context, photoLoader, true);
            section_1_name = mContext.getString(R.string.favorite_list_name);
        }

        @Override
        public Object getItem(int position) {
            ContactData contactData = null;
            synchronized (ContactListInitEngine.Locker) {
                if (position < mFavCount) {
                    contactData = ContactListInitEngine.mFavContactsList
                            .get(position);
                } else {
                    contactData = ContactsListActivity.this.currentGroup
                            .get(position - mFavCount);
                }
            }
            return contactData;
        }

        @Override
        protected void reInitData() {
            synchronized (ContactListInitEngine.Locker) {
                int section_length[] = new int[28];
                Arrays.fill(section_length, 0);
                mFavCount = 0;
                mCount = 0;

                // With groups on, no favourites are counted, so mFavCount stays 0 and every row
                // comes from currentGroup.
                if (!isGroupEnabled) {
                    currentGroupId = 0;
                    if (!ContactListInitEngine.isFavContactsListEmpty()) {
                        section_length[0] = ContactListInitEngine.mFavContactsList
                                .size();
                        mCount = section_length[0];
                        mFavCount = mCount;
                    }
                }
                if (currentGroupId >= GroupHelper.groups.size()) {
                    currentGroupId = 0;
                }
                updateGroupName();
                currentGroup = GroupHelper.getGroup(currentGroupId);
                int list_length = 0;
                if (currentGroup != null) {
                    list_length = currentGroup.size();
                }
                char firstChar;
                for (int i = 0; i < list_length; i++) {
                    // Uses the first character of the member's first pinyin string. Only lowercase
                    // a to z get a letter slot; uppercase letters, digits and symbols go to slot
                    // 27.
                    firstChar = currentGroup.get(i).pinyin[0][0].charAt(0);
                    if (('a' <= firstChar) && (firstChar <= 'z'))
                        section_length[firstChar - 'a' + 1] += 1;
                    else {
                        section_length[27] += 1;
                    }
                }
                // Counts the non-empty slots so the arrays below hold only sections that have
                // rows, which keeps the indexer free of empty letters.
                int l = 0;
                for (int i = 0; i < 28; i++)
                    if (section_length[i] > 0)
                        l++;
                this.section_length = new int[l];
                this.sections = new String[l];
                int j = 0;
                for (int i = 0; i < 28; i++) {
                    if (section_length[i] > 0) {
                        this.section_length[j] = section_length[i];
                        // SECTION_NAMES is indexed by the same 28-slot layout, so each kept count
                        // stays paired with its name.
                        this.sections[j] = SECTION_NAMES[i];
                        j++;
                    }
                }
                this.mIndexer = new ContactsSectionIndexer(this.sections,
                        this.section_length);
                // The total row count is the favourites plus the group members.
                mCount += list_length;
            }
        }
    }

    /**
     * When opening, this swaps the button icon, refreshes the groups adapter so the popup shows
     * current groups, and anchors the window to the expand button with a -10 vertical offset.
     */
    private View.OnClickListener expandGroupOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ContactsListActivity.this.mIsExpand = !ContactsListActivity.this.mIsExpand;
            if (ContactsListActivity.this.mIsExpand) {
                mExpandButton.setImageDrawable(getResources().getDrawable(R.drawable.group_expand_released));
                mGroupsAdapter.notifyDataSetChanged();
                mGroupsWindow.show(mExpandButton, 0, -10);
            } else {
                closeGroupWindow();
            }
        }
    };

    /**
     * Shows the title of the group at currentGroupId, and falls back to the all-contacts label
     * when the list is null or too short.
     */
    private void updateGroupName(){
        if (GroupHelper.groups != null && GroupHelper.groups.size() > currentGroupId) {
            GroupData group = GroupHelper.groups.get(currentGroupId);
            group_name.setText(group.title);
        }else{
            group_name.setText(R.string.all_contacts);
        }
    }

    /**
     * Opened from the group name, the menu targets GroupsWindow.pos; opened from the expand
     * button, it targets currentGroupId. An out-of-range index leaves the menu empty. Edit is
     * enabled for ids of 0 or more and for the favourites group, while rename and delete are
     * enabled only for ids of 0 or more.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
            ContextMenu.ContextMenuInfo menuInfo) {
        final int viewId = view.getId();
        if (viewId == R.id.group_name || viewId == R.id.btn_expand_group) {
            if (viewId == R.id.group_name)
                mContextMenuPos = GroupsWindow.pos;
            else
                mContextMenuPos = currentGroupId;

            GroupData tGroup;
            synchronized (GroupHelper.mLocker) {
                if (GroupHelper.groups == null
                        || GroupHelper.groups.size() <= mContextMenuPos
                        || mContextMenuPos < 0)
                    return;

                // Only the lookup is held under mLocker; the title and id are read after the lock
                // is released.
                tGroup = GroupHelper.groups.get(mContextMenuPos);
            }
            menu.setHeaderTitle(tGroup.title);
            menu.add(MENU_GROUP, MENU_EDIT_GROUP, 0,
                    R.string.menu_edit_group_members).setEnabled(
                    tGroup.id >= 0 || tGroup.id == GroupHelper.GROUP_FAV);
            menu.add(MENU_GROUP, MENU_RENAME_GROUP, 0,
                    R.string.menu_rename_group).setEnabled(tGroup.id >= 0);
            menu.add(MENU_GROUP, MENU_DELETE_GROUP, 0,
                    R.string.menu_delete_group).setEnabled(tGroup.id >= 0);
        } else {
            super.onCreateContextMenu(menu, view, menuInfo);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        if (item.getGroupId() == MENU_GROUP) {
            final GroupData tGroup;
            synchronized (GroupHelper.mLocker) {
                tGroup = GroupHelper.groups.get(mContextMenuPos);
            }
            // The popup is closed before any edit screen or dialog opens over it.
            closeGroupWindow();
            switch (item.getItemId()) {
            case MENU_EDIT_GROUP:
                GroupHelper.launchEditGroupMembers(ContactsListActivity.this,
                        mContextMenuPos);
                break;
            case MENU_RENAME_GROUP:
                GroupHelper.showRenameGroupDialog(ContactsListActivity.this, tGroup);
                break;
            case MENU_DELETE_GROUP:
                new AlertDialog.Builder(this)
                        .setTitle(
                                getString(R.string.alert_remove_group)
                                        + tGroup.title)
                        .setMessage(getString(R.string.confirm_remove_group))
                        .setPositiveButton(getString(android.R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int whichButton) {
                                        GroupHelper.removeGroup(tGroup);
                                    }
                                })
                        .setNegativeButton(getString(android.R.string.cancel),
                                null).show();
                break;
            default:
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.list, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returns true whatever the base class returns, so the menu is always displayed.
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // For a valid current group other than all-contacts or ungrouped, this opens the expand
        // button's context menu, which onCreateContextMenu builds for currentGroupId. Otherwise it
        // shows a notice and falls through to the base class.
        if (item.getItemId() == R.id.menu_edit_group) {
            boolean validCheck = false;
            synchronized (GroupHelper.mLocker) {
                if (GroupHelper.groups != null
                        && GroupHelper.groups.size() > currentGroupId) {
                    GroupData group = GroupHelper.groups.get(currentGroupId);
                    // The all-contacts and ungrouped groups get a notice instead of the group menu.
                    if (group.id != GroupHelper.GROUP_ALL
                            && group.id != GroupHelper.GROUP_UNFILED)
                        validCheck = true;
                }
                if (validCheck) {
                    mExpandButton.showContextMenu();
                    return true;
                } else {
                    new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.app_name))
                            .setMessage(getString(R.string.cannot_edit_system_group))
                            .setPositiveButton(getString(android.R.string.ok),
                                    null).show();
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed picks are ignored.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
        // Request 0 adds the picked contact to the group now shown, unless it is the all-contacts
        // or ungrouped group.
        case 0:
            GroupData group = GroupHelper.groups.get(this.currentGroupId);
            if (group != null && group.id != GroupHelper.GROUP_ALL
                    && group.id != GroupHelper.GROUP_UNFILED) {
                // Only _id is requested; the first row becomes the contact's id, and an empty
                // cursor adds nothing.
                Uri uri = data.getData();
                final Cursor cursor = getContentResolver().query(uri,
                        new String[] { "_id" }, null, null, null);

                ContactData contact = null;
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        contact = new ContactData();
                        contact.id = cursor.getLong(0);
                    }
                }
                if (contact != null) {
                    ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
                    // The helper appends the needed operations, and an empty list skips the batch.
                    // A failed batch is caught and no message is shown.
                    GroupHelper.addContactDataToGroup(operationList,
                            contact, group);
                    if (operationList.size() > 0) {
                        try {
                            this.getContentResolver().applyBatch(
                                    ContactsContract.AUTHORITY, operationList);
                        } catch (RemoteException e) {
                        } catch (OperationApplicationException e) {
                        }
                    }
                }

                // The cursor is closed after the batch, whether or not a row was found.
                if (cursor != null) {
                    cursor.close();
                }
            }
            break;
        }
    }
}
