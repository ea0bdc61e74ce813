/*
 * Loads the device's contact groups, contacts, phone numbers and group memberships from the
 * contacts provider on background threads, fills each contact's pinyin and T9 data, sorts the
 * results, and publishes them in static lists. initContactEngine must be called first: it creates
 * mContactsList, starts a load and registers one observer, so later contact, group or
 * display-setting changes post HANDLER_INIT_CONTACT_DATA and reload. Each load pairs a loader
 * thread with a pinyin thread that share mContactsList and the volatile loadContactsStep. The
 * pinyin thread converts names as they arrive and then sorts. The loader waits for it, swaps the
 * results in under Locker, and sends step 5 to every registered listener's handler.
 */
package com.brivelor.phonebook.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.brivelor.phonebook.R;
import com.brivelor.phonebook.utils.BasicUtils;
import com.brivelor.phonebook.utils.Log;
import com.brivelor.phonebook.utils.SettingsUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

/**
 *The Engine to init contact list.
 *When the engine has been inited,it will listen to the change of contacts and refresh automatically. 
 */
public class ContactListInitEngine {

	public static String TAG = "ContactListInitEngine";
	
	/**
	 * Message code the observer posts to request a reload; it is the only code handleMessage acts
	 * on.
	 */
	public static final int HANDLER_INIT_CONTACT_DATA = 0;
	
	private static ContactObserver mContactObserver;
	public static Context mContext;
	public static String mUnknowContactName;

	/**
	 * Null until initContactEngine runs and again after release, which is how a repeat init is
	 * skipped. It is reused and cleared on each reload and holds contacts in ascending contact id
	 * order, the order the phone merge in step 3 depends on.
	 */
	public static ArrayList<ContactData> mContactsList = null;
	/**
	 * Sorted list readers should use; it is replaced under Locker and stays null until the first
	 * load finishes.
	 */
	public static ArrayList<ContactData> mContactsList_sorted = null;
	public static ArrayList<ContactData> mFavContactsList = null;
	/**
	 * Starred contacts from the current load: the loader fills it, the pinyin thread sorts it, and
	 * the loader publishes a copy into mFavContactsList.
	 */
	private static ArrayList<ContactData> favList = null;
	/**
	 * Snapshot of mContactsList that the pinyin thread sorts and the loader then publishes as
	 * mContactsList_sorted.
	 */
	private static ArrayList<ContactData> tmpForSortingContactsList = null;
	
	/**
	 * Guards the swap of mContactsList_sorted, so a reader holding it never sees a list change
	 * underneath it.
	 */
	public static Object Locker = new Object();
	
	static Thread fillPinyinThread = null;
	static Thread loadContactsThread = null;
	
	/**
	 * Load progress: -1 never loaded, 0 started, 1 contacts read, 2-3 pinyin passes, 3 pinyin
	 * done, 4 sorted, 5 published. Volatile, as the pinyin thread polls it while the loader sets it.
	 */
	private static volatile int loadContactsStep = -1;	
	
	/**
	 * A Handler built with no Looper argument binds to the looper of the thread that first
	 * initializes this class, and reloads run there.
	 */
	public static Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			
			if(msg.what == HANDLER_INIT_CONTACT_DATA)
			{
				initContactData();
			}
		}
	};
	
	
	/**
	 *The interface for contact list change
	 */
	public interface OnContactListChangedListener
	{
		void onContactListChanged();
		public Handler getHandlerForContactListChanged();
	}
	
	private ContactListInitEngine() 
	{
		//Static-only class
	}
	
	/**
	 * Only the first call, or the first after release, starts a load; later calls only replace
	 * mContext.
	 */
	public static void initContactEngine(Context context)
	{		
		mContext = context;		
		
		if(mContactsList != null)
			return;
		
		if(mUnknowContactName == null)
			mUnknowContactName = context.getText(android.R.string.unknownName).toString();
		
		Log.plog(TAG, "start init");
		
		mContactsList = new ArrayList<ContactData>();
		mFavContactsList = new ArrayList<ContactData>();
		
		// The load starts before the observers are registered.
		initContactData();
		
		// Set the observer to refresh the list when there is a change.
        mContactObserver = new ContactObserver(handler);
        // notifyForDescendants is true, so changes to any single contact or group URI also trigger
        // a reload.
        mContext.getContentResolver().registerContentObserver(
        		android.provider.ContactsContract.Contacts.CONTENT_URI,
                true, mContactObserver
                );
        mContext.getContentResolver().registerContentObserver(
        		android.provider.ContactsContract.Groups.CONTENT_URI,
                true, mContactObserver
                );
        SettingsUtil.registerOnSharedPreferenceChangeListener(mContext, mContactObserver);
	}
	
	/**
	 * Runs only when no load has happened yet (-1) or the last one has been published (5). A
	 * change that arrives while the step is 0 to 4 starts no new load.
	 */
	static void initContactData()
	{
		if((loadContactsStep < 5 && loadContactsStep != -1))
			return;
		
		loadContactsStep = 0;
		mContactsList.clear();
		favList = new ArrayList<ContactData>();
		
		if(fillPinyinThread != null)
		{
			fillPinyinThread.interrupt();
			fillPinyinThread = null;
		}
		
		if(loadContactsThread != null)
		{
			loadContactsThread.interrupt();
			loadContactsThread = null;
		}
		
		//Fill the pinyin and then sort
		fillPinyinThread = new FillPinyinThread();
		
		//Load the contact raw info
		loadContactsThread = new LoadContactsThread(fillPinyinThread);
		
		// The pinyin thread starts first, so the loader's join() always waits for it; it polls
		// mContactsList while the loader is still adding to it.
		fillPinyinThread.start();
		loadContactsThread.start();	
	}
	
	/**
	 * Needs a finished load, because it reads mContactsList_sorted without a null check or Locker.
	 */
	public static void outputAllContacts()
	{
		Log.debug(TAG, "====List all contacts====");
		for(int i=0;i<ContactListInitEngine.mContactsList_sorted.size();i++)
		{
			Log.debug(TAG, ContactListInitEngine.mContactsList_sorted.get(i).toString());
		}
		Log.debug(TAG, "====End list all contacts====");
	}
	
	static class LoadContactsThread extends Thread
	{
		Thread mFillPinyinThread = null;
		
		public LoadContactsThread(Thread t)
		{
			mFillPinyinThread = t;
		}
		
		/**
		 * Polled on every cursor row, because provider queries do not react to Thread.interrupt.
		 */
		volatile boolean interrupt = false;
		
		@Override
		public void interrupt() 
		{
			interrupt = true;
			super.interrupt();
		}
		
		public void run() 
		{		
			Cursor c;
			
			// tGroups keeps display order: all contacts, favorites, custom groups in id order,
			// then ungrouped. allowedGroups holds the kept group row ids, and nGroups merges
			// same-titled groups across accounts; for example, "Work" with ids 7 and 12 becomes
			// one GroupData whose ids are [7, 12].
			final ArrayList<GroupData> tGroups = new ArrayList<GroupData>(); 
			final HashSet<Integer> allowedGroups = new HashSet<Integer>();
			final HashMap<String,GroupData> nGroups = new HashMap<String,GroupData>();
			
			// Synthetic groups use GroupHelper's negative ids: all contacts, favorites, and ungrouped,
			// which is appended last in step 4.
			GroupData tmpGroup = new GroupData();
			tmpGroup.title = mContext.getString(R.string.all_contacts);
			tmpGroup.id = GroupHelper.GROUP_ALL;
			tGroups.add(tmpGroup);
			
			tmpGroup = new GroupData();
			tmpGroup.title = mContext.getString(R.string.favorite_list_name);
			tmpGroup.id = GroupHelper.GROUP_FAV;
			tGroups.add(tmpGroup);
			
			//Step 1. Load the groups
			c = mContext.getContentResolver().query(
					ContactsContract.Groups.CONTENT_URI, 
					new String[] {
						ContactsContract.Groups._ID,
						ContactsContract.Groups.TITLE,
						ContactsContract.Groups.SYSTEM_ID,
						ContactsContract.Groups.ACCOUNT_NAME,
						ContactsContract.Groups.ACCOUNT_TYPE
					},
					ContactsContract.Groups.GROUP_VISIBLE + "=1 and " + ContactsContract.Groups.DELETED + "=0", 
					null, 
					ContactsContract.Groups._ID + " ASC");
			if(c!=null)
			{				
				if(c.moveToFirst())
				{
					GroupData g;
					
					do
					{
						if(interrupt)
						{							
							c.close();
							return;
						}
						
						// Groups with a system id are left out, so their memberships are also
						// ignored later.
						String system_id = c.getString(2);
						if(!TextUtils.isEmpty(system_id))
							continue;
						
						String title = c.getString(1);
						if("Starred in Android".equals(title))
							continue;
						
						Integer g_id = new Integer(c.getInt(0));
						allowedGroups.add(g_id);
						
						g = nGroups.get(title);
						if(g==null)
						{
							g = new GroupData();
							g.title = title;
							nGroups.put(title, g);
							tGroups.add(g);
						}						
						g.ids.add(g_id);
						g.account_names.add(c.getString(3));
						g.account_types.add(c.getString(4));
					}
					while(c.moveToNext());
				}
				
			}
			if(c!=null)
				c.close();
			
			//Step 2. Load the contacts		
			String whereArg = ContactsContract.Contacts.IN_VISIBLE_GROUP + "=1";
			// With the display option on, only contacts that have a phone number are loaded.
			if(SettingsUtil.getDisplayContactOption(mContext))
			{
				whereArg += " and " + ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1";
			}
			c = mContext.getContentResolver().query(
					ContactsContract.Contacts.CONTENT_URI, 
					new String[] {
						ContactsContract.Contacts._ID,
						ContactsContract.Contacts.DISPLAY_NAME,
						ContactsContract.Contacts.STARRED,
						ContactsContract.Contacts.PHOTO_ID
					},
					whereArg,
					null, 
					ContactsContract.Contacts._ID + " ASC");
			
			if(c!=null && c.moveToFirst())
			{			
				do
				{
					if(interrupt)
					{						
						c.close();
						return;
					}
					
					ContactData data = new ContactData();
										
					data.id = c.getLong(0);			
										
					data.name = c.getString(1);
					// A contact with no name gets the platform's unknown-name text, so pinyin and
					// sorting always have a name.
					if(TextUtils.isEmpty(data.name))
						data.name = ContactListInitEngine.mUnknowContactName;
					
					// The contact goes into the shared list before its fields are filled; the
					// pinyin thread reads only the name, which is already set. Both threads
					// take the list's lock, as the pinyin thread reads it while it grows.
					synchronized(ContactListInitEngine.mContactsList) {
						ContactListInitEngine.mContactsList.add(data);
					}
					
					data.isFav = c.getInt(2) != 0;
					if(data.isFav)
						ContactListInitEngine.favList.add(data);
					
					data.photoId = c.getLong(3);
				}
				while(c.moveToNext());
			}
			c.close();
			
			// Step 1 tells the pinyin thread that every contact has been added, and it starts
			// counting its last passes.
			loadContactsStep = 1;
			Log.plog(TAG, "Load contacts finished");
			
			//Step 3. Load the phone number
			c = mContext.getContentResolver().query(
					ContactsContract.Data.CONTENT_URI, 
					new String[] {
						ContactsContract.Data.CONTACT_ID,
						ContactsContract.CommonDataKinds.Phone.NUMBER,
						ContactsContract.CommonDataKinds.Phone.IS_PRIMARY,
						ContactsContract.Data.MIMETYPE		
					},
					ContactsContract.Data.IN_VISIBLE_GROUP + "=1 and " +
					"("+ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'" +
					" or "+ContactsContract.Data.MIMETYPE+"='" + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "')", 
					null, 
					ContactsContract.Data.CONTACT_ID + " ASC");
			// Rows come sorted by contact id, matching mContactsList. Phones and groups gather
			// until the id changes and are then stored on the matching contact, while list_id only
			// moves forward. For example, with list ids [3,5,9] and rows for 3, 4 and 9: the
			// switch to 4 stores contact 3, the switch to 9 finds 5 greater than 4 and drops
			// contact 4's data, and the final pass stores contact 9.
			ArrayList<String> phones = new ArrayList<String>();
			HashSet<Integer> groups = new HashSet<Integer>();
			// Starting at -1 makes the first row's flush find a larger id at index 0, which just
			// clears the empty buffers.
			long contact_id = -1;
			
			int list_id = 0;
			// The list no longer grows here, because all contacts were added in step 2.
			int size = ContactListInitEngine.mContactsList.size();
			if(c!=null && c.moveToFirst())
			{
				do
				{
					if(interrupt)
					{						
						c.close();
						return;
					}
					
					long c_id = c.getLong(0);
					if(contact_id!=c_id)
					{						
						ContactData data;
						for(int i = list_id;i<size;i++)
						{
							data = ContactListInitEngine.mContactsList.get(i);
							if(data.id == contact_id)
							{						
								data.phones = new String[phones.size()];
								phones.toArray(data.phones);
								phones.clear();
								
								// With no allowed memberships, data.groups is left unchanged.
								if(groups.size()>0)
								{
									data.groups = new Integer[groups.size()];
									groups.toArray(data.groups);
									groups.clear();
								}
								list_id = i+1;
								break;
							}
							else if(data.id > contact_id)
							{
								list_id = i;
								phones.clear();
								groups.clear();
								break;
							}
						}
						contact_id = c_id;
					}
					
					String mimetype = c.getString(3);				
					if(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimetype))
					{			
						String number_raw = c.getString(1);
						if(!TextUtils.isEmpty(number_raw))
						{
							boolean primary = c.getInt(2)!=0;
							// Numbers are kept as digits only, and duplicates are found with
							// checkIfPhoneNumberTheSame. A primary number is swapped to index 0;
							// for example, [111,222] plus primary 333 becomes [111,222,333] and
							// then [333,222,111].
							String number_digits = BasicUtils.extractDigitsFromPhoneNumber(number_raw);
							
				            boolean hasSameNumber = false;
				    		for(int i=0;i<phones.size();i++){
				    			if(BasicUtils.checkIfPhoneNumberTheSame(phones.get(i),number_digits)){
				    				hasSameNumber = true;
				    				// Move the primary number to the front
				    				if(i !=0 && primary){
				    					String tmp = phones.get(0);
				    					phones.set(0,phones.get(i));
				    					phones.set(i, tmp);
				    				}
				    				break;
				    			}
				    		}
				    		if(!hasSameNumber){
				    			phones.add(number_digits);
				    			int position = phones.size() - 1;
			    				if(position != 0 && primary)
			    				{
			    					String tmp = phones.get(0);
			    					phones.set(0,phones.get(position));
			    					phones.set(position,tmp);
			    				}
			    			}
						}
					}
					else if(ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE.equals(mimetype))
					{
						// Column 1 is the shared data1 column, which on membership rows holds the
						// group row id.
						int g_id = c.getInt(1);			
						Integer g = new Integer(g_id);
						if(allowedGroups.contains(g))
							groups.add(g);
					}
				}
				while(c.moveToNext());
			}
			c.close();
			
			// The last contact's data never meets an id change, so it is stored here after the
			// cursor ends.
			for(int i = list_id;i<size;i++)
			{
				ContactData data = ContactListInitEngine.mContactsList.get(i);
				if(data.id == contact_id)
				{						
					data.phones = new String[phones.size()];
					phones.toArray(data.phones);
					
					if(groups.size()>0)
					{
						data.groups = new Integer[groups.size()];
						groups.toArray(data.groups);
					}
				}
			}

			//Step 4. Init the ungrouped group list
			tmpGroup = new GroupData();
			tmpGroup.id = GroupHelper.GROUP_UNFILED;
			tmpGroup.title = mContext.getString(R.string.ungrouped_contacts);
			tGroups.add(tmpGroup);
			
			//If there is change,the interrupt will be set,break it.
			try
			{
				// Waits until the pinyin thread has sorted; if this thread is interrupted while
				// waiting, it returns without publishing.
				mFillPinyinThread.join();
			}
			catch(InterruptedException e)
			{
				return;
			}
			
			GroupHelper.groups = tGroups;
			
			Log.plog(TAG, "Load phones,groups finished");
			
			//Publish the loaded and sorted lists
			synchronized(Locker)
			{
				// favList was sorted by the pinyin thread and is cleared right after, so a copy is
				// published.
				mFavContactsList = (ArrayList<ContactData>)favList.clone();
				favList.clear();
				favList = null;
					
				mContactsList_sorted = tmpForSortingContactsList;					
				tmpForSortingContactsList = null;
			}		
			
			// Step 5 both allows the next reload and is the message code that listeners' handlers
			// receive.
			loadContactsStep = 5;
			ContactListInitEngine.notifyDataChanged(loadContactsStep);
		}
	}

	/**
	 * The loop runs while the step is below 3, and once the loader sets step 1 each pass adds one.
	 * So at least one full pass starts after every contact has been added; for example, 1 becomes
	 * 2 after the next pass and 3 after the one after.
	 */
	static class FillPinyinThread extends Thread
	{
		volatile boolean interrupt = false;
		
		@Override
		public void interrupt() 
		{
			interrupt = true;
			super.interrupt();
		}
		
		public void run() 
		{		
			int contact_size;
			
			// Each new pass restarts at the previous pass's last index, so one contact is
			// converted twice; for example, with 10 contacts the next pass starts at index 9.
			int lastId = 0;
			while(loadContactsStep<3)
			{
				if(interrupt)
				{
					HanziToPinyin.release();
					return;
				}
				
				// The size and the items are read under the list's lock, because the loader adds
				// under the same lock.
				synchronized(ContactListInitEngine.mContactsList) {
					contact_size = ContactListInitEngine.mContactsList.size();
				}
				for(int i=lastId;i<contact_size;i++)
				{
					ContactData data;
					synchronized(ContactListInitEngine.mContactsList) {
						data = ContactListInitEngine.mContactsList.get(i);
					}
					data.pinyin = HanziToPinyin.getPinyin(data.name, mContext);
					data.genT9();
				}
				
				if(contact_size > 0)
					lastId = contact_size-1;
				
				//Once the contacts are loaded, advance the step so the loop ends after a few more passes
				if(loadContactsStep>0)
				{
					loadContactsStep++;
				}
			}					
			
			Log.plog(TAG, "Fill pinyin finished");
			
			//The contact pinyin has been filled when condition(loadContactsStep<3) is false,
			//The pinyin db is no longer needed
			HanziToPinyin.release();
			
			loadContactsStep = 3;
			// Copies the list for sorting so that mContactsList keeps its id order.
			tmpForSortingContactsList = new ArrayList<ContactData>(ContactListInitEngine.mContactsList);
			
			Log.plog(TAG, "before sort");
			
			// Interruption is checked before each sort, and step 4 is not set if it is.
			if(interrupt) return;			
			if(favList!=null && favList.size()>0)
				Collections.sort(favList,ContactDataComparator.INSTANCE);
			
			Log.plog(TAG, "after fav sort");
			
			if(interrupt) return;
			Collections.sort(tmpForSortingContactsList,ContactDataComparator.INSTANCE);
			
			Log.plog(TAG, "after contacts sort");
			
			loadContactsStep = 4;
		}
	}
	
	/**
	 * A listener is stored once, with the Handler it returns at registration; later notifications
	 * go to that handler.
	 */
	public static void registerOnContactListChangedListener(OnContactListChangedListener l)
	{
		if(!mContactListChangedListeners.containsKey(l))
		{
			synchronized(mContactListChangedListeners)
			{
				if(!mContactListChangedListeners.containsKey(l))
					mContactListChangedListeners.put(l,l.getHandlerForContactListChanged());
			}
		}
	}
	
	public static void unRegisterOnContactListChangedListener(OnContactListChangedListener l)
	{
		synchronized(mContactListChangedListeners)
		{
			mContactListChangedListeners.remove(l);
		}
	}
	
	private static HashMap<OnContactListChangedListener,Handler> mContactListChangedListeners = new HashMap<OnContactListChangedListener,Handler>();
	
	//Fire to all listeners
	public static void notifyDataChanged(int status)
	{
		synchronized(mContactListChangedListeners)
		{
			Collection<Handler> c = mContactListChangedListeners.values();
			for(Handler h : c)
			{
				h.sendEmptyMessage(status);
			}			
		}
	}
	
	/**
	 * Does nothing when the engine was never inited. A pending reload is dropped and a running
	 * load is stopped and waited for before its lists and context go; clearing mContactsList and
	 * the step lets initContactEngine load again.
	 */
	public static void release()
	{
		if(mContext == null)
			return;

		handler.removeMessages(HANDLER_INIT_CONTACT_DATA);
		if(loadContactsThread != null)
		{
			loadContactsThread.interrupt();
			// Both threads are interrupted: the loader's join would otherwise wait for the pinyin
			// thread to finish sorting.
			fillPinyinThread.interrupt();
			try
			{
				loadContactsThread.join();
				fillPinyinThread.join();
			}
			catch(InterruptedException e)
			{
			}
		}
		loadContactsStep = -1;

		synchronized (Locker) {
			mContactsList_sorted = null;
		}
		mContactsList = null;
		mFavContactsList = null;
		synchronized(mContactListChangedListeners)
		{
			mContactListChangedListeners.clear();
		}
		
		// A single call removes both URI registrations, because the same observer was registered
		// for each.
		mContext.getContentResolver().unregisterContentObserver(mContactObserver);
		SettingsUtil.unregisterOnSharedPreferenceChangeListener(mContext, mContactObserver);

		mContactObserver = null;
		mContext = null;
	}

	/**
	 * Also true before the first load and after release, when the list is null.
	 */
	public static boolean isFavContactsListEmpty(){
		return mFavContactsList == null || mFavContactsList.isEmpty();
	}
	
	
	
	/**
	 * Content changes post a reload after 500 ms, while a change to the display-contacts setting
	 * posts one at once. Each callback posts its own message, and any that arrive mid-load are
	 * ignored by initContactData.
	 */
	static class ContactObserver extends ContentObserver implements SharedPreferences.OnSharedPreferenceChangeListener
	{

		public ContactObserver(Handler handler) 
		{
			super(handler);
		}
		
		@Override
		public void onChange(boolean selfChange)
		{
			super.onChange(selfChange);			
			handler.sendEmptyMessageDelayed(HANDLER_INIT_CONTACT_DATA, 500);
		}

		@Override
		public void onSharedPreferenceChanged(
				SharedPreferences sharedPreferences, String key) {
			if (SettingsUtil.KEY_DISPLAY_CONTACT.equals(key))
            {
               handler.sendEmptyMessage(HANDLER_INIT_CONTACT_DATA);
            }
		}
	}	
}
