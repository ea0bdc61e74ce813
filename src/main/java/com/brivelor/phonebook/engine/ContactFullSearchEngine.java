/*
 * Runs two contact searches for each query string and merges them into currentResult for the
 * adapter. SubContactSearchEngine runs ContactSearchEngine's own search, while SubQueryHandler
 * asynchronously queries visible non-phone data rows whose data1 contains the text. On completion,
 * the rows are reduced to one per contact, resolved against
 * ContactListInitEngine.mContactsList_sorted under its Locker, and joined with the sub-engine's
 * results. currentToken ties each completion to its query so that stale ones are dropped.
 */
package com.brivelor.phonebook.engine;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public class ContactFullSearchEngine {
	public static final String TAG = "ContactFullSearchEngine";
	static final String[] CONTACTS_SEARCH_PROJECTION = new String[] {
		ContactsContract.Data.CONTACT_ID,
		ContactsContract.Data.DATA1
	};		
	
	
	/**
	 * Starts empty, so calling reQuery before any query only clears the results.
	 */
	private String mQueryString = "";
	public BaseAdapter mAdapter = null;
	public Context mContext = null;
	public ArrayList<ContactSearchData> currentResult = null;
	public SubContactSearchEngine mContactSearchEngine = null;
	public AsyncQueryHandler mQueryHandler =null;
	public ContactFullSearchEngine(Context context, BaseAdapter adapter) {
		mAdapter = adapter;
		mContactSearchEngine = new SubContactSearchEngine(this);
		mContext = context;
		mQueryHandler = new SubQueryHandler(mContext.getContentResolver());
	}

	public void onStart() {
		mContactSearchEngine.onStart();
	}

	public void onStop() {
		mContactSearchEngine.onStop();
		currentResult = null;
	}

	public void reQuery(){
		query(mQueryString);
	}
	
	final String SEARCH_SELECTION1 = "in_visible_group=1 and (mimetype!='vnd.android.cursor.item/phone_v2' and data1 like '%";
	final String SEARCH_SELECTION2 = "%')";
	int currentToken =0;
	public void query(String queryString) {
		mQueryString = queryString;
		// An empty query clears the results at once without touching the database or the
		// sub-engine.
		if(TextUtils.isEmpty(queryString)){
			currentResult = null;
			mAdapter.notifyDataSetChanged();
		}else{
			mContactSearchEngine.query(queryString);
			// The old token is cancelled and then the counter is incremented, so any completion
			// that still carries an older token counts as stale.
			mQueryHandler.cancelOperation(currentToken);
			currentToken++;
			// the search text is passed as a selection argument, not concatenated into the SQL
			mQueryHandler.startQuery(currentToken, null, ContactsContract.Data.CONTENT_URI,
					CONTACTS_SEARCH_PROJECTION,
					"in_visible_group=1 and (mimetype!='vnd.android.cursor.item/phone_v2' and data1 like ?)",
					new String[] { "%" + queryString + "%" },
					ContactsContract.Data.CONTACT_ID);
		}
	}
	class SubQueryHandler extends AsyncQueryHandler{
		public SubQueryHandler(ContentResolver cr) {
			super(cr);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			super.onQueryComplete(token, cookie, cursor);
			ArrayList<ContactSearchData> res = new ArrayList<ContactSearchData>();
			if (cursor != null) {
				ContactSearchData lastData = null;
				if(cursor.moveToFirst()){
					do{
						// A newer query has started, so this result is abandoned.
						if(token != currentToken) {
							cursor.close();
							return;
						}
						long id =cursor.getLong(0);
						// Rows are ordered by CONTACT_ID, so one contact's rows sit next to each
						// other; only the first row for each contact is kept, with its data1.
						if(lastData==null || lastData.id != id){
							ContactSearchData data = new ContactSearchData();
							data.id = cursor.getLong(0);
							data.data = cursor.getString(1);
							res.add(data);
							lastData = data;
						}
					}while(cursor.moveToNext());
				}
				cursor.close();
			}
			
			// Polls every 10 ms until the sub-engine finishes its own query, so that its
			// currentResult is complete before merging, or until a newer query supersedes this
			// one.
			while(mContactSearchEngine.isQuerying && token==currentToken ){
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
			}
			
			
			// Runs backwards so that remove(i) does not shift entries still to be visited; rows
			// whose contact is not in the sorted list are dropped.
			for(int i=res.size()-1;i>=0;i--){
				if(token != currentToken) return;
				ContactSearchData data = res.get(i);
				ContactData c;
				synchronized (ContactListInitEngine.Locker) {
					c = findContact(ContactListInitEngine.mContactsList_sorted, data.id);
				}
				if(c==null){
					res.remove(i);
				}else{
					data.contact = c;
				}
			}
			
			// Appends the sub-engine's matches that the database search did not already find,
			// after the database matches, so each contact appears once.
			int len = 0;
			if(mContactSearchEngine.currentResult != null) len = mContactSearchEngine.currentResult.size();
			
			int l = res.size();
			
			for(int i=0;i<len;i++){
				if(token != currentToken) return;
				boolean find = false;
				ContactData c = mContactSearchEngine.currentResult.get(i);
				for(int j=0;j<l;j++){
					ContactSearchData d = res.get(j);
					if(d.id == c.id){
						find = true;
						break;
					}
				}
				
				if(!find){
					ContactSearchData data = new ContactSearchData();
					data.id = c.id;
					data.contact = c;
					res.add(data);
				}
			}
			
			currentResult = res;
			if(mAdapter!=null){
				mAdapter.notifyDataSetChanged();
			}
		}
		
		/**
		 * Scans linearly and returns the first contact with the id, or null.
		 */
		public ContactData findContact(ArrayList<ContactData> list, long id) {
			int len = list.size();
			for(int i=0;i<len;i++){
				ContactData d = list.get(i);
				if(d.id == id) return d;
			}
			return null;
		}
		
	}
	class SubContactSearchEngine  extends ContactSearchEngine{
		ContactFullSearchEngine parent = null;
		public SubContactSearchEngine(ContactFullSearchEngine e) {
			super(null);
			parent = e;
		}
		@Override
		public void onContactListChanged() {
			// When the contact list changes, results are cleared, once a running queryInternal is
			// done with them, and the last query is run again.
			synchronized (this) {
				results.clear();
			}
			parent.reQuery();
		}
	}
}
