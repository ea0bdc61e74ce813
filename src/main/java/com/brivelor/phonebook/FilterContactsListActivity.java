/*
 * Lets the user edit which contacts belong to one contact group. onResume looks the group up by
 * the index passed in the intent and copies its member list, list taps toggle contacts in that
 * copy, and onOk diffs the copy against the original and writes the additions and removals to the
 * contacts provider in one batch. A T9 keypad builds queryString, and every key press re-runs the
 * search engine, whose results feed the inner adapter. While the keypad is closed and the query
 * empty, the adapter shows current members as a first section ahead of lettered result sections;
 * otherwise it shows a flat result list.
 */
package com.brivelor.phonebook;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.brivelor.phonebook.engine.ContactData;
import com.brivelor.phonebook.engine.ContactSearchEngine;
import com.brivelor.phonebook.engine.GroupData;
import com.brivelor.phonebook.engine.GroupHelper;
import com.brivelor.phonebook.utils.BasicUtils;
import com.brivelor.phonebook.utils.Log;

import java.util.ArrayList;
import java.util.Arrays;

public class FilterContactsListActivity extends BaseContactListActivity
	implements OnClickListener, OnLongClickListener
{
	public static final String TAG = "FilterContactsListActivity";

	public static final String EXTRAS_GROUP_ID = "group_id";
	public static final String EXTRAS_MODE = "mode";
	public static final String MODE_EDIT_GROUP = "edit_group";
	
	public static final int MODE_INT_EDIT_GROUP = 1;
	
	/**
	 * Set in onResume from GroupHelper.groups; setupGroupEdit reads it for the title and rename
	 * dialog, and onOk uses it as the group to write to.
	 */
	GroupData currentGroupData = null;
	
	// Title bar
	View group_title_bar = null;
	TextView title_textView = null;
	ImageButton mButton_keyboard = null;
	Button btn_save;
	Button btn_cancel;
	EditText mNumEdit;
	ContactSearchEngine mSearchEngine = null;
	/**
	 * Keypad characters typed so far, kept in step with mNumEdit and handed to the search engine
	 * on every change; when empty, names are not highlighted and, with the keypad closed, the
	 * adapter uses its sectioned layout.
	 */
	String queryString = "";
	// T9 Keyboard
	View dialpad = null;
	View t9_keyboard = null;
	
	private ContactItemListAdapter mAdapter;

	/**
	 * Working copy of the members that list taps toggle; compareChanges removes every original
	 * member from it, so afterwards it holds only the added contacts.
	 */
	ArrayList<ContactData> group_members = null;
	/**
	 * Members as loaded on the first resume; it is the baseline for compareChanges and the content
	 * of the adapter's first section.
	 */
	ArrayList<ContactData> original_group_members = null;
	/**
	 * Filled by compareChanges with original members that are no longer ticked; onOk turns each
	 * into a remove operation.
	 */
	ArrayList<ContactData> removed_members = null;
	
	/**
	 * 0 hides the keypad, 1 shows it with the dialpad, and 2 keeps the keypad area visible with
	 * the dialpad hidden, which is what folding does while a query is still typed.
	 */
	int mKeyboardStatus = 0;
	
	/**
	 * Stays 0 unless onResume sees edit mode; onOk writes to the provider only when it is
	 * MODE_INT_EDIT_GROUP.
	 */
	int mMode = 0; 
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.contacts_filter_content);
		
		// Created before setupListView because the adapter constructor takes the photo loader.
		mPhotoLoader = new ContactPhotoLoader(this, R.drawable.ic_contact_list_picture);
		
		setupUI();
		
		setupListView();
		
		// setupUI has to run first, since this touches the keyboard button and keypad views it
		// looks up.
		setKeyboardStatus(0);
	}
	
	protected void setupUI()
	{
		group_title_bar = findViewById(R.id.group_title_bar);
		title_textView = (TextView) group_title_bar.findViewById(R.id.group_name);
		
		mButton_keyboard = (ImageButton) findViewById(R.id.button_keyboard);
		mButton_keyboard.setOnClickListener(this);

		btn_save = (Button) findViewById(R.id.button_ok);
		btn_save.setOnClickListener(this);
		
		btn_cancel = (Button) findViewById(R.id.button_cancel);
		btn_cancel.setOnClickListener(this);
		
		btn_save.setSelected(false);
		btn_cancel.setSelected(false);
		
		initT9Keyboard();
	}

	private void setupListView()
	{
		final ListView list = getListView();
		LayoutInflater inflater = getLayoutInflater();

		list.setDividerHeight(0);
		list.setOnCreateContextMenuListener(this);

		mAdapter = new ContactItemListAdapter(this, mPhotoLoader);
		mSuperAdapter = mAdapter;
		
        // The engine is given the adapter and publishes its results in currentResult, which
        // getItem and reInitData read.
        mSearchEngine = new ContactSearchEngine(mAdapter);

		mSearchEngine.onStart();
		
		queryString = "";
		// A null query loads the unfiltered contact list, matching the empty queryString set just
		// above.
		mSearchEngine.query(null);
		
		setListAdapter(mAdapter);
		
		// The cast requires the layout's list to be a PinnedHeaderListView.
		PinnedHeaderListView pinnedHeaderList = (PinnedHeaderListView)list;
		View pinnedHeader = inflater.inflate(R.layout.list_section, list, false);
		pinnedHeaderList.setPinnedHeaderView(pinnedHeader);
		
		list.setFastScrollEnabled(true);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the engine started in setupListView.
		mSearchEngine.onStop();
		if( group_members != null ) {
			group_members.clear();
			group_members = null;
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		// reinit group data
		
		// check the mode
		Intent intent = getIntent();
		String mode = intent.getStringExtra(EXTRAS_MODE);
		if (MODE_EDIT_GROUP.equals(mode)) {
			mMode = MODE_INT_EDIT_GROUP;
			// The extra is used as an index into GroupHelper.groups, and the size check below,
			// made under GroupHelper.mLocker, finishes the activity when the index is out of
			// range, including when the default is used.
			int id = intent.getIntExtra(EXTRAS_GROUP_ID, 1000);
			synchronized(GroupHelper.mLocker) {
    			if(GroupHelper.groups == null
    					|| GroupHelper.groups.size() <= id) {
    				finish();
    				return;
    			}
    			currentGroupData = GroupHelper.groups.get(id);
			}

			// The clone lets the user toggle members while the original list stays intact for
			// compareChanges(). Both are taken on the first resume only, so a later one keeps the
			// user's ticks.
			if (group_members == null) {
				original_group_members = GroupHelper.getGroup(id);
				group_members = (ArrayList<ContactData>) original_group_members.clone();
			}
			// Runs on every resume, so the title and the adapter are refreshed each time the
			// activity comes back.
			setupGroupEdit();
		}
	}
	
	public void setupGroupEdit()
	{
		// The all-contacts and ungrouped groups are system groups, which cannot be edited
		if( currentGroupData.id == GroupHelper.GROUP_ALL
				|| currentGroupData.id == GroupHelper.GROUP_UNFILED)
		{
			BasicUtils.showToast(R.string.cannot_edit_system_group);
			finish();
		}
		
		title_textView.setText(getText(R.string.menu_edit_current_group) + " : " + currentGroupData.title);
		
		// Tapping the title bar opens the rename dialog for the group being edited.
		group_title_bar.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				GroupHelper.showRenameGroupDialog(FilterContactsListActivity.this, currentGroupData);
			}
		}
		);
		
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * States 0 and 1 refresh the adapter because reInitData picks sectioned or flat layout from
	 * mKeyboardStatus; any other value only shows the keypad area without its dialpad and leaves
	 * the list as it is.
	 */
	public void setKeyboardStatus(int status) {
		mKeyboardStatus = status;
		if(status == 1) {
			mButton_keyboard.setImageResource(R.drawable.keyboard_btn_fold);
			t9_keyboard.setVisibility(View.VISIBLE);
			dialpad.setVisibility(View.VISIBLE);
			mAdapter.notifyDataSetChanged();
		} else {
			mButton_keyboard.setImageResource(R.drawable.keyboard_btn_popup);
			if( status == 0 ) {
				t9_keyboard.setVisibility(View.GONE);
				mAdapter.notifyDataSetChanged();
			} else {
				t9_keyboard.setVisibility(View.VISIBLE);
		    	dialpad.setVisibility(View.GONE);
			}
		}
	}
    
    /**
     * Binds the twelve character keys and the clear key to the shared listener; the clear key also
     * gets a long-click handler, which empties the whole query.
     */
    private void initT9Keyboard() {
		t9_keyboard = findViewById(R.id.t9_keyboard);
		dialpad = t9_keyboard.findViewById(R.id.dialpad);
        mNumEdit = (EditText)t9_keyboard.findViewById(R.id.digits);
        
        ImageButton button = (ImageButton)findViewById(R.id.one);
        setButtonListeners(button);
        
        button = (ImageButton)findViewById(R.id.two);
        setButtonListeners(button);
        
        button = (ImageButton)findViewById(R.id.three);
        setButtonListeners(button);
        
        button = (ImageButton)findViewById(R.id.four);
        setButtonListeners(button);
    
	    button = (ImageButton)findViewById(R.id.five);
	    setButtonListeners(button);
	    
	    button = (ImageButton)findViewById(R.id.six);
	    setButtonListeners(button);
	    
	    button = (ImageButton)findViewById(R.id.seven);
	    setButtonListeners(button);	    
	    
	    button = (ImageButton)findViewById(R.id.eight);
	    setButtonListeners(button);
	    
	    button = (ImageButton)findViewById(R.id.nine);
	    setButtonListeners(button);
	    
	    button = (ImageButton)findViewById(R.id.zero);
	    setButtonListeners(button);
	    
	    button = (ImageButton)findViewById(R.id.pound);
	    setButtonListeners(button);
	    
	    button = (ImageButton)findViewById(R.id.star);
	    setButtonListeners(button);
	    
	    button = (ImageButton)findViewById(R.id.button_clear);
	    setButtonListeners(button);
	    button.setOnLongClickListener(this);
    }

    private void setButtonListeners(ImageButton button) {
        button.setOnClickListener(T9KeyboardOnClickListener);
    }

    /**
     * Each key id maps to one appended character; clear drops the last one, e.g. "253" becomes
     * "25" and is searched again. Once the query is empty, a keypad in state 2 is hidden fully,
     * while state 1 stays open.
     */
    OnClickListener T9KeyboardOnClickListener = new OnClickListener() {
    	public void onClick(View v) {
    		switch(v.getId()) {
    		case R.id.one:
    			addChar('1');
    			break;
    		case R.id.two:
    			addChar('2');
    			break;
    		case R.id.three:
    			addChar('3');
    			break;
    		case R.id.four:
    			addChar('4');
    			break;
    		case R.id.five:
    			addChar('5');
    			break;
    		case R.id.six:
    			addChar('6');
    			break;
    		case R.id.seven:
    			addChar('7');
    			break;
    		case R.id.eight:
    			addChar('8');
    			break;
    		case R.id.nine:
    			addChar('9');
    			break;
    		case R.id.star:
    			addChar('*');
    			break;
    		case R.id.zero:
    			addChar('0');
    			break;
    		case R.id.pound:
    			addChar('#');
    			break;
    		case R.id.button_clear:
    			if(queryString.length() > 0) {
    				queryString = queryString.substring(0, queryString.length()-1);
    				mNumEdit.setText(queryString);
        			mSearchEngine.query(queryString);
    			}
    			if( queryString.length() == 0 ) {
    				if( mKeyboardStatus == 2 ) {
    					setKeyboardStatus(0);
    				}
    			}
    		}
    	}
    };
    
    /**
     * Appends, mirrors the text into the edit field, and re-runs the search, so typing '2' then
     * '5' searches "2" and then "25".
     */
    public void addChar( char c ) {
    	queryString += c;
    	mNumEdit.setText(queryString);
		mSearchEngine.query(queryString);
    }
    
	/**
	 * The keyboard button opens the keypad from states 0 and 2. From state 1 it folds to 2 if a
	 * query is typed, so the filtered results stay in place, or to 0 if the query is empty. OK
	 * saves and Cancel discards.
	 */
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.button_keyboard:
			if(mKeyboardStatus == 1) {
				if (!TextUtils.isEmpty(queryString)) {
					setKeyboardStatus(2);
				} else {
					setKeyboardStatus(0);
				}
			} else {
				setKeyboardStatus(1);
			}
			break;
		case R.id.button_ok:
			onOk(false);
			break;
		case R.id.button_cancel:
			onCancel();
			break;
		}
	}
    
	/**
	 * Long-pressing clear wipes the whole query and re-searches; returning true consumes the press
	 * so no click follows it.
	 */
	public boolean onLongClick(View v) {
		boolean isHandled = false;
		
		switch( v.getId() ) {
		case R.id.button_clear: 
			if(queryString.length() > 0) {
				queryString = "";
				mNumEdit.setText(queryString);
				mSearchEngine.query(queryString);
			}
			if( mKeyboardStatus == 2 ) {
				setKeyboardStatus(0);
			}
			isHandled = true;
			break;
			
		default:
			break;
		}
		
		return isHandled;
	}

    /**
     * Toggles the tapped contact in group_members, matching by ContactData equality. Because a
     * contact can appear both in the members section and in the results, all visible rows are
     * redrawn so getView sets every tick again.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if(v instanceof ContactListItemView ) {
        	ContactListItemView view = (ContactListItemView) v;
            ContactData c = (ContactData) mAdapter.getItem(position);

            synchronized(group_members) {
	            if(group_members.contains(c)) {
	            	view.setChecked(false);
	            	group_members.remove(c);
	            } else {
	            	view.setChecked(true);
	            	group_members.add(c);
	            }
            }
	        l.invalidateViews();
        }
    }
    
    /**
     * Back saves the edits like OK instead of discarding them.
     */
    @Override
    public void onBackPressed()
    {
		onOk(false);
    }
	
    /**
     * Writes nothing and reports RESULT_CANCELED.
     */
    public void onCancel()
    {
    	setResult(RESULT_CANCELED);
		finish();
    }
    
	/**
	 * Diffs in place: each original member that can be removed from group_members is unchanged,
	 * and one that cannot was unticked. With original [A,B] and ticks [B,C], removed_members is
	 * [A], group_members is left as [C], and the result is true. It consumes group_members, so it
	 * must run once per save.
	 */
	public boolean compareChanges()
	{
		removed_members = new ArrayList<ContactData>();
		for( ContactData c : original_group_members)  
		{
			if(!group_members.remove(c)) {
				removed_members.add(c);
			}
		}
		Log.debug(TAG, "Removed:"+removed_members.size()+" Added:"+group_members.size());
		
		return ((removed_members.size() != 0) || (group_members.size() != 0));
	}
	
	/**
	 * alreadyCompared true means the caller already ran compareChanges, and removed_members and
	 * group_members already hold the diff. Otherwise the diff is made here, and no changes skips
	 * the write. The activity finishes in every case, even when the batch throws, which is only
	 * logged.
	 */
	public void onOk(boolean alreadyCompared)
	{
		boolean haveChanges = true;
		
		if (!alreadyCompared) {
			if (!compareChanges()) {
				haveChanges = false;
			}
		}
		
		if( MODE_INT_EDIT_GROUP == mMode && haveChanges )
		{
			// Removals and additions go into one list so they are applied in a single applyBatch
			// call against the contacts authority.
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			
			for(ContactData c : removed_members)
			{
				ops.add( GroupHelper.removeContactFromGroup(
						 c, currentGroupData) );
			}
			for(ContactData c : group_members)
			{
				// Unlike removeContactFromGroup, this helper appends its operations to ops itself.
				GroupHelper.addContactDataToGroup( ops, 
							c, currentGroupData);
			}
			
			try 
			{
				getContentResolver().applyBatch(
						ContactsContract.AUTHORITY, ops);
			} 
			catch (Exception e) {
				Log.debug(TAG, e.toString());
			}
		}
		
		finish();
	}
	
    /**
     * Shows checkbox rows without call buttons, with the first section named for the group's
     * existing members.
     */
    private final class ContactItemListAdapter extends BaseContactItemListAdapter{

		public ContactItemListAdapter(Context context,
				ContactPhotoLoader photoLoader)
		{
			super(context, photoLoader, false);
			
			mDisplayCallButton = false;
			mDisplayCheckbox = true;
			
			section_1_name = mContext.getString(R.string.original_list_name);
		}

		/**
		 * Positions below mFavCount map into original_group_members and the rest into the search
		 * results, shifted down. With three members, position 5 is currentResult index 2; in the
		 * flat layout mFavCount is 0, so positions map straight through.
		 */
		@Override
		public Object getItem(int position) {
	    	ContactData contact = null;
	    	
	    	if(position < mFavCount) {
	    		contact = original_group_members.get(position);
	    	} else {
	    		contact = mSearchEngine.currentResult.get(position-mFavCount);
	    	}
	    	return contact;
		}
		
        @Override
        public View getView(int position, View convertView, 
        		ViewGroup parent) {
        	
			// The name is set as SPANNABLE so that the highlighting of queryString matches can
			// style its text in place.
			ContactData contact = (ContactData) getItem(position);

        	ContactListItemView v = (ContactListItemView)
        			super.getView( position, convertView, parent );
        	
        	TextView nameView = v.getNameTextView();
		    nameView.setText(contact.name, TextView.BufferType.SPANNABLE);
		    
		    Spannable styledName = (Spannable) nameView.getText();
		    
		    if(!TextUtils.isEmpty(queryString)) {
		    	dohighlightContact(styledName, contact, queryString);
		    }
        	
        	// Each row's tick is read from group_members, so recycled views never keep a stale
        	// check state.
        	if(group_members.contains(contact)) {
        		v.setChecked(true);
        	} else {
        		v.setChecked(false);
        	}
        	
        	return v;
		}
        
        /**
         * Computes mCount, mFavCount and the section index. Only the sectioned layout puts members
         * first: with three members and ten results, mFavCount is 3 and mCount is 13.
         */
        @Override
        protected void reInitData()
        {
        	currentQueryType = mSearchEngine.currentQueryType;
        	
        	// one section for the group members, 26 letters and one for the rest
        	int length[] = new int[28];
    		Arrays.fill(length, 0);
    		mFavCount = 0;
    		mCount = 0;
    		if( mSearchEngine.currentResult != null )
    		{
    			// Sectioned layout only with the keypad hidden and no query; while searching,
    			// members are not listed separately.
    			if( mKeyboardStatus == 0 && TextUtils.isEmpty(queryString)) {
    				if( original_group_members != null ) {
    					length[0] = original_group_members.size();
    					mCount = length[0];
        			    // Adjust start offset of contact area
        			    mFavCount = length[0];
    				}
				    mDisplaySectionHeaders = true;
	    			// Fill lengths of sub list
				    int list_length = 0;
				    ArrayList<ContactData> currentGroup = mSearchEngine.currentResult;
				    if( currentGroup != null ) {
				    	list_length = currentGroup.size();
				    }
				    for( int i = 0; i < list_length; i++)
    				{
				    	// The first character of a contact's first pinyin entry picks its bucket,
				    	// e.g. 'c' gives slot 3, while a digit or uppercase letter falls into slot
				    	// 27.
				    	char c = currentGroup.get(i).pinyin[0][0].charAt(0);
				    	if(('a' <= c) && (c <= 'z')) {
				    		length[c - 'a' + 1]++;
				    	} else {
				    		length[27]++;
				    	}
    				}
	    			
				    // Copy to section_length
				    int total = 0;
	    			// Empty slots are dropped, and j packs the rest in order, so counts
	    			// [3,0,4,0…,6] give three sections with lengths 3, 4 and 6 and the names from
	    			// the same slots.
	    			for( int i = 0; i < 28; i++)
	    			{
	    				if( length[i] > 0 )
	    				{
	    					total++;
	    				}
	    			}
	    			section_length = new int[total];
	    			sections = new String[total];
	    			int j = 0;
	    			for( int i = 0; i < 28; i++)
	    			{
	    				if( length[i] > 0 )
	    				{
	    					section_length[j] = length[i];
	    					sections[j] = SECTION_NAMES[i];
	    					j++;
	    				}
	    			}
			        mIndexer = new ContactsSectionIndexer(sections, section_length);
			        
			        mCount += list_length;
    			} else {
    				// Flat layout: mFavCount stays 0, so every position indexes currentResult
    				// directly and no section index is offered.
    				mCount = mSearchEngine.currentResult.size();
    				mDisplaySectionHeaders = false;
    				mIndexer = null;
    			}
    		}
        }
    }
}
