package com.brivelor.phonebook.engine;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.BaseAdapter;

import com.brivelor.phonebook.utils.Log;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

public class ContactSearchEngine implements ContactListInitEngine.OnContactListChangedListener {

	public static final String TAG = "ContactSearchEngine";

	/**
	 * Entry i holds the result for the query prefix of length i+1. Soft references let the
	 * collector drop cached results under memory pressure.
	 */
	protected ArrayList<SoftReference<ArrayList<ContactData>>> results;

	private String mQueryString = "";
	private String mLastQueryString = "";
	
	/**
	 * Query string could be pure number or just to use T9,so,only regard the 0-9 and
	 * '+' '*' '#' as valid char.
	 */
	public static final String T9Chars = "0123456789+*#";
	

	// Handle the data load ok situation
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 5 is the final load step of ContactListInitEngine
			if (msg.what == 5) {
				onContactListChanged();
			}
		}
	};

	@Override
	public Handler getHandlerForContactListChanged() {
		return handler;
	}

	@Override
	public void onContactListChanged() {
		// Cached results are stale after a reload, so they are cleared before the current query
		// runs again, once a running queryInternal is done with them.
		synchronized (this) {
			if (results == null)
				results = new ArrayList<SoftReference<ArrayList<ContactData>>>();
			else
				results.clear();
		}
		query(mQueryString);
	}

	public ArrayList<ContactData> currentResult = null;
	public ArrayList<ContactData> internalResult = null;
	public QueryTask runningTask = null;
	public int currentQueryType = 2;
	public BaseAdapter mAdapter = null;

	public ContactSearchEngine(BaseAdapter adapter) {
		mAdapter = adapter;
	}

	public boolean isQuerying = false;

	public void onStart() {
		results = new ArrayList<SoftReference<ArrayList<ContactData>>>();
		ContactListInitEngine.registerOnContactListChangedListener(this);
	}

	public void onStop() {
		ContactListInitEngine.unRegisterOnContactListChangedListener(this);
		// A reload's news already sent is dropped too.
		handler.removeMessages(5);

		// A queued or running query is cancelled; one already in queryInternal ends before the
		// cache goes.
		synchronized (this) {
			if (runningTask != null)
				runningTask.cancel(true);
			results.clear();
			results = null;
		}
	}

	public void query(String queryString) {
		isQuerying = true;
		// Only the latest query runs; the old task is cancelled and its results are dropped.
		if (runningTask != null) {
			runningTask.cancel(true);
			runningTask = null;
		}
		runningTask = new QueryTask(this, queryString);
		runningTask.execute();
	}

	private class QueryTask extends AsyncTask<Void, Void, Void> {
		String s;
		ContactSearchEngine mEngine;
		// This task's own result: a later task may set internalResult before onPostExecute runs.
		ArrayList<ContactData> taskResult;

		public QueryTask(ContactSearchEngine engine, String queryString) {
			mEngine = engine;
			s = queryString;
		}

		@Override
		protected Void doInBackground(Void... params) {
			isQuerying = true;

			mEngine.queryInternal(s, this);
			taskResult = mEngine.internalResult;

			// With no adapter the result is swapped in on the background thread; otherwise it is
			// swapped on the UI thread before the adapter is notified.
			if (mEngine.mAdapter == null) {
				// Through queryInternal() to get the correct internalResult
				mEngine.currentResult = mEngine.internalResult;
				mEngine.internalResult = null;
			}
			isQuerying = false;
			return null;
		}

		// runningTask is cleared on the UI thread, and only while it still holds this task: a
		// newer task may have been stored since.
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (runningTask == this)
				runningTask = null;
			if (mEngine.mAdapter != null) {
				mEngine.currentResult = taskResult;
				mEngine.internalResult = null;
				mEngine.mAdapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Log.debug(TAG, "Canncel query:" + s);
			if (runningTask == this) {
				runningTask = null;
				isQuerying = false;
			}
		}
	};

	public synchronized void queryInternal(final String queryString, final AsyncTask task) {
		internalResult = null;
		// A task cancelled by onStop finds the cache gone.
		if (task.isCancelled())
			return;
		
		// An empty query returns the shared sorted list itself and resets mQueryString, so a
		// reload shows the whole list again.
		if (TextUtils.isEmpty(queryString)) {
			mQueryString = "";
			results.clear();
			synchronized (ContactListInitEngine.Locker) {
				// Through internalResult to return the query result
				internalResult = ContactListInitEngine.mContactsList_sorted;
			}
			return;
		}

		mLastQueryString = mQueryString;
		mQueryString = queryString;

		int queryLength = mQueryString.length();
		int lastQueryLength = TextUtils.isEmpty(mLastQueryString) ? 0 : mLastQueryString.length();

		SoftReference<ArrayList<ContactData>> refContacts = null;		
		
		// Example: "abc" then "ab" drops entry 2 and reuses entry 1; a collected reference yields
		// null and falls back to a full search.
		if (queryLength == lastQueryLength - 1 && mLastQueryString
				.startsWith(mQueryString)) {
			// The last character was deleted: reuse the cached result
			if (results.size() >= lastQueryLength)
				results.remove(lastQueryLength - 1);

			if (results.size() >= queryLength) {
				refContacts = results.get(queryLength - 1);
				internalResult = refContacts.get();
			}
		} else if (queryLength == lastQueryLength + 1 && lastQueryLength > 0
				&& mQueryString.startsWith(mLastQueryString)
				&& results.size() >= lastQueryLength) {
			// One character has been put: search in the previous result
			refContacts = results.get(lastQueryLength - 1);

			if (refContacts != null) {
				internalResult = refContacts.get();
				if (internalResult != null) {
					internalResult = queryFromList(mQueryString,
							internalResult, task);
				}
			}
		}

		// query from the final list
		if (internalResult == null) {
			synchronized (ContactListInitEngine.Locker) {
				internalResult = queryFromList(mQueryString,
						ContactListInitEngine.mContactsList_sorted, task);
			}
		}
		// add to the result list
		while (results.size() < queryLength)
			results.add(new SoftReference<ArrayList<ContactData>>(null));
		// Missing prefixes are padded with empty references so the index keeps matching the prefix
		// length.
		results.set(queryLength - 1,
				new SoftReference<ArrayList<ContactData>>(internalResult));
	}

	/**
	 * Returns 0 when every char is 2-9 (including empty), 1 when every char is in T9Chars but some
	 * is outside 2-9, else 2. Examples: "234" gives 0, "+86" gives 1, "2a" gives 2.
	 */
	public static int getStringType(String s) 
	{
		char c;
		int res = 0;//Queried string only has the T9 letter keys 2-9
	
		for (int i=0; i<s.length(); i++) 
		{
			c = s.charAt(i);
			if (res == 0 && (c<'2' || c>'9'))
				res = 1;//Queried string is a dialable number
			if (res == 1) 
			{
				if(T9Chars.indexOf(c)==-1)
				{
					res=2;
					break;
				}
			}
		}
		return res;
	}
	
	/**
	 * Type 0 tries number then T9 matching, type 1 number only, type 2 pinyin only. Returns null
	 * on cancel and an empty list when list is null.
	 */
	public ArrayList<ContactData> queryFromList(final String s, ArrayList<ContactData> list, AsyncTask task) {
		ContactData c;
		ArrayList<ContactData> res = new ArrayList<ContactData>();

		currentQueryType = getStringType(s);
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				c = list.get(i);
				if (task.isCancelled())
					return null;
				if (currentQueryType < 2 && c.numberMatch(s)) {//Number chars
					res.add(c);
					continue;
				}
				if (currentQueryType == 0 && c.t9Match(s)) {//T9 digits
					res.add(c);
					continue;
				}
			
				if (currentQueryType == 2 && c.pinyinMatch(s)) {//PinYin char
					res.add(c);
				}
			}
		}
		return res;
	}
}
