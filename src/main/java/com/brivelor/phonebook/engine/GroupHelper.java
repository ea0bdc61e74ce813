/*
 * Manages contact groups against the Android contacts provider and the app's in-memory list of
 * loaded groups. A GroupData can stand for several provider group rows that share a title across
 * accounts, so renames, deletions and membership changes reach every row id it holds, and adding a
 * member first creates any missing per-account row. Favourites are handled through the contact's
 * starred flag, not membership rows. Membership edits are built as ContentProviderOperations and
 * applied in one batch by the edit dialog, while group creation, renaming and deletion write to
 * the provider immediately.
 */
package com.brivelor.phonebook.engine;

import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.brivelor.phonebook.FilterContactsListActivity;
import com.brivelor.phonebook.R;
import com.brivelor.phonebook.utils.BasicUtils;

import java.util.ArrayList;

public class GroupHelper {
	public static final String TAG = "GroupHelper";
    /**
     * Special group ids are negative so they cannot clash with provider group row ids;
     * showRenameGroupDialog relies on this to refuse any negative id.
     */
    public static final int GROUP_ALL = -1;
    public static final int GROUP_UNFILED = -2;
    public static final int GROUP_FAV = -3;
	/**
	 * Guards groups in getGroup and createLocalGroup; showEditGroupDialog reads the list without
	 * taking it.
	 */
	public static Object mLocker = new Object();
	
    /**
     * Loaded groups, addressed by list position: getGroup and the edit dialog index into this
     * list, not by provider id.
     */
    public static ArrayList<GroupData> groups = new ArrayList<GroupData>();
    
    /**
     * group_id is a position in groups, not a provider id, and out-of-range positions fall back to
     * the full sorted list. For All and Favourites the same list objects held by
     * ContactListInitEngine are returned, so changing the result changes those lists; other groups
     * get a new list in sorted order.
     */
    public static ArrayList<ContactData> getGroup(int group_id) {
		GroupData tmp;
		synchronized (mLocker) {
			if (group_id < 0 || group_id >= groups.size() || groups == null || groups.size() == 0)
				return ContactListInitEngine.mContactsList_sorted;
			
			// The entry is taken under the lock and the scan over all contacts runs outside it, so
			// mLocker is not held during filtering.
			tmp = groups.get(group_id);
		}

		if (tmp.id == GroupHelper.GROUP_ALL)
			return ContactListInitEngine.mContactsList_sorted;
		
		if (tmp.id == GroupHelper.GROUP_FAV)
			return ContactListInitEngine.mFavContactsList;

		ArrayList<ContactData> res = new ArrayList<ContactData>();
		for (ContactData c : ContactListInitEngine.mContactsList_sorted) {
			// Unfiled means no group rows and not starred, so a favourite never appears here even
			// when it has no groups.
			if (tmp.id == GroupHelper.GROUP_UNFILED){
				if (c.groups == null || c.groups.length == 0) {
					if(!c.isFav) res.add(c);
				}
			}else{
				if (isContactInGroup(c, tmp)) 
					res.add(c);
			}
		}
		return res;
    }
    
	/**
	 * Favourites is tested by the starred flag. Any other group matches when one of the contact's
	 * group row ids is among the group's row ids, so a group spanning several accounts matches
	 * through any of its rows. Returns false when either id list is null.
	 */
	public static boolean isContactInGroup(ContactData contact, GroupData group) {
		boolean res = false;
		if (group.id == GroupHelper.GROUP_FAV){
			res = contact.isFav;
		}else{
			if (contact.groups != null && group.ids != null) {
				for (Integer id : contact.groups) {
					if (group.ids.contains(id)){
						res = true;
						break;
					}
				}
			}
		}
		return res;
	}

	/**
	 * Finds or makes the provider group with this title in the given account and returns its row
	 * id. A row with an empty account type matches only when account_type is empty too; other rows
	 * need both account name and type equal. A found row is set visible; otherwise a new visible
	 * row is inserted and its id read from the last segment of the returned URI, e.g.
	 * .../groups/42 gives 42.
	 */
	public static int createGroup(String group_name, String account_name, String account_type) {
		int group_id = -1;
		ContentValues values = new ContentValues();
		values.put(Groups.GROUP_VISIBLE, true);
		
		Cursor cursor = ContactListInitEngine.mContext.getContentResolver().query(Groups.CONTENT_URI, new String[] {
				Groups._ID, // 0
				Groups.ACCOUNT_NAME, Groups.ACCOUNT_TYPE },
				Groups.TITLE + "=?", new String[] { group_name }, null);
		
		if (cursor != null && cursor.moveToFirst()) {
			do {
				String type = cursor.getString(2);
				if (TextUtils.isEmpty(type)) {
					if (TextUtils.isEmpty(account_type)) {
						group_id = cursor.getInt(0);
						break;
					}
				} else {
					String account = cursor.getString(1);
					if (account.equals(account_name) && type.equals(account_type)) {
						group_id = cursor.getInt(0);
						break;
					}
				}

			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		// -1 here means no row with this title matched the account.
		if (group_id == -1) {
			values.put(Groups.TITLE, group_name);
			values.put(Groups.ACCOUNT_NAME, account_name);
			values.put(Groups.ACCOUNT_TYPE, account_type);
			Uri u = ContactListInitEngine.mContext.getContentResolver()
					.insert(Groups.CONTENT_URI, values);
			group_id = Integer.parseInt(u.getLastPathSegment());
		} else {
			ContactListInitEngine.mContext.getContentResolver().update(
					Groups.CONTENT_URI, values, Groups._ID + "=" + group_id,
					null);
		}
		return group_id;
	}

	/**
	 * Creates a group with no account (null name and type), refusing empty names and titles
	 * already in groups; the check and the insert both run under mLocker. groups itself is not
	 * updated here.
	 */
	public static void createLocalGroup(String group_name) {
		if(TextUtils.isEmpty(group_name)){
			BasicUtils.showToast(R.string.group_null_name);
			return;
		}

		synchronized (mLocker) {
			for(GroupData g:groups){
				if(group_name.equals(g.title)){
					BasicUtils.showToast(R.string.group_already_exist);
					return;
				}
			}

			createGroup(group_name, null, null);
		}
	}

	/**
	 * Sets the new title on every provider row behind group, e.g. ids [3, 7] give the selection "
	 * _id in (3,7)". The in-memory groups list is not changed.
	 */
	public static void renameGroup(GroupData group, String group_name) {
		if(TextUtils.isEmpty(group_name)){
			BasicUtils.showToast(R.string.group_null_name);
			return;
		}
		ContentValues values = new ContentValues();
		values.put(Groups.TITLE, group_name);
		StringBuilder sb = new StringBuilder();
		sb.append(" _id in (");
		for (int i=0; i<group.ids.size();i++) {
			if(i>0) sb.append(',');
			sb.append(group.ids.get(i).intValue());
		}
		sb.append(')');
		ContactListInitEngine.mContext.getContentResolver().update(
				Groups.CONTENT_URI, values, sb.toString(), null);
	}

	/**
	 * Deletes every provider group row behind group, using the same id-list selection as
	 * renameGroup.
	 */
	public static void removeGroup(GroupData group) {
		StringBuilder sb = new StringBuilder();
		sb.append(" _id in (");
		for (int i=0; i<group.ids.size();i++) {
			if(i>0) sb.append(',');
			sb.append(group.ids.get(i).intValue());
		}
		sb.append(')');
		ContactListInitEngine.mContext.getContentResolver().delete(
				Groups.CONTENT_URI, sb.toString(), null);
	}
    
    /**
     * Lists the raw contacts merged into the aggregated contact, with the account each belongs to.
     * Membership rows are stored per raw contact, so adding to a group works at this level.
     * Returns an empty list if the query gives no cursor.
     */
    public static ArrayList<RawContact> getRawContact(Context context,
			ContactData contact) {
		ArrayList<RawContact> res = new ArrayList<RawContact>();
		Cursor cursor = context.getContentResolver().query(
				RawContacts.CONTENT_URI, new String[] { RawContacts._ID,
						RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE },
				RawContacts.CONTACT_ID + "=?",
				new String[] { String.valueOf(contact.id) }, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				RawContact r = new RawContact();
				r.id = cursor.getLong(0);
				r.account_name = cursor.getString(1);
				r.account_type = cursor.getString(2);
				res.add(r);
			}
			cursor.close();
		}
		return res;
	}

	/**
	 * Builds, without applying, the operation that takes contact out of group. For Favourites it
	 * clears the starred flag; otherwise it deletes the contact's membership data rows that point
	 * at any of the group's row ids.
	 */
	public static ContentProviderOperation removeContactFromGroup(ContactData contact, GroupData group) {
		ContentProviderOperation operation;
		
		if (group.id == GROUP_FAV) {
			Uri selectedUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.id);
			operation = ContentProviderOperation.newUpdate(selectedUri)
							.withValue(ContactsContract.Contacts.STARRED,0)
							.build();	
		}else{			
			StringBuilder sb = new StringBuilder();
			for (int i=0; i<group.ids.size();i++) {
				if(i>0) sb.append(',');
				sb.append(group.ids.get(i).intValue());
			}
			operation = ContentProviderOperation
					.newDelete(ContactsContract.Data.CONTENT_URI)
					.withSelection(
							Data.MIMETYPE + "='"
									+ GroupMembership.CONTENT_ITEM_TYPE
									+ "' and " + Data.CONTACT_ID + " =? "+"and "+GroupMembership.GROUP_ROW_ID+" in ("+sb.toString()+")",
							new String[] { Long.toString(contact.id) })
					.build();
		}
		return operation;
	}

	/**
	 * Appends to the caller's batch: starring for Favourites, otherwise one membership insert per
	 * raw contact.
	 */
	public static void addContactDataToGroup(ArrayList<ContentProviderOperation> operation, ContactData contact, GroupData group){
		if (group.id == GROUP_FAV) {
			Uri selectedUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.id);
			operation.add(ContentProviderOperation.newUpdate(selectedUri)
							.withValue(ContactsContract.Contacts.STARRED,1)
							.build());
		}else { 
			ArrayList<RawContact> contacts = getRawContact(ContactListInitEngine.mContext, contact);
			addContactsToGroup(operation, contacts, group);
		}
	}
	
	/**
	 * For each raw contact, picks the group row in that raw contact's account using the same
	 * empty-type rule as createGroup; group.ids, account_types and account_names are read as
	 * parallel lists by index.
	 */
	public static void addContactsToGroup(
			ArrayList<ContentProviderOperation> operation,
			ArrayList<RawContact> contacts, GroupData group) {
		for (RawContact r : contacts) {
			int group_id = -1;
			for (int i = 0; i < group.ids.size(); i++) {
				String type = group.account_types.get(i);
				if (TextUtils.isEmpty(r.account_type)) {
					if (TextUtils.isEmpty(type)) {
						group_id = group.ids.get(i);
						break;
					}
				} else if(type!=null && r.account_type.equals(type)
						&& r.account_name.equals(group.account_names.get(i))) {
					group_id = group.ids.get(i);
					break;
				}
			}
			// No row of this group exists in the raw contact's account, so one is created at once
			// rather than in the batch. For example, a group held only locally gets a new row with
			// the same title in a synced raw contact's account. The new id is not added to
			// group.ids, so a later raw contact in that account reaches it through createGroup's
			// title lookup.
			if (group_id == -1) {
				group_id = createGroup(group.title, r.account_name,
						r.account_type);
			}

			// Only queued; the membership exists once the caller applies the batch.
			operation.add(ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValue(Data.RAW_CONTACT_ID, r.id)
					.withValue(GroupMembership.GROUP_ROW_ID, group_id)
					.withValue(Data.MIMETYPE,
							GroupMembership.CONTENT_ITEM_TYPE).build());
		}
	}

	/**
	 * Shows a multi-choice dialog of the contact's memberships. The first and last entries of
	 * groups are left out, so item i stands for groups.get(i+1). checkedItems keeps the starting
	 * state and afterSetItems the user's choices; on OK only items that differ become changes.
	 */
	public static void showEditGroupDialog(final Context context, final ContactData contact){
		final int length = groups.size()-2;
		final CharSequence[] items = new CharSequence[length];
		final boolean[] checkedItems = new boolean[length];
		final boolean[] afterSetItems = new boolean[length];
		for(int i= 1; i< groups.size()-1; i++){
			items[i-1] = groups.get(i).title;
			checkedItems[i-1] = isContactInGroup(contact, groups.get(i));
			afterSetItems[i-1] = checkedItems[i-1];
		}
		new AlertDialog.Builder(context)
		.setTitle(contact.name)
		.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
				ArrayList<RawContact> contacts = null;
				ArrayList<ContentProviderOperation> operation = new ArrayList<ContentProviderOperation>();
				for (int i = 0; i <items.length; i++) {
					if (afterSetItems[i] != checkedItems[i]) {
						if (afterSetItems[i]){
							// Starring goes straight through BasicUtils.setIsFavContact instead of
							// the batch, while other additions and all removals are queued.
							if(groups.get(i+1).id == GROUP_FAV)
								BasicUtils.setIsFavContact(context, contact.id, true);
							else{
								// Raw contacts are queried at most once per OK, and only when a
								// non-favourite group is added.
								if(contacts == null )
									contacts = getRawContact(context,  contact);
								addContactsToGroup(operation, contacts, groups.get(i+1));
							}
						}
						else
							operation.add(removeContactFromGroup(contact, groups.get(i+1)));
					}
				}
				
				if (operation.size()>0) {
					try {
						// All queued membership changes are applied together in one batch under
						// the contacts authority.
						context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operation);
					} catch (RemoteException e) {
					} catch (OperationApplicationException e) {
					}
				}
		    }
		})
		.setNegativeButton(context.getString(android.R.string.cancel), null)
		.setMultiChoiceItems(items, afterSetItems, new DialogInterface.OnMultiChoiceClickListener() {
			    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
			    	// Records each toggle so the OK handler can compare it against checkedItems.
			    	afterSetItems[which] = isChecked;
			    }
		})
		.create().show();
	}
	
    /**
     * Opens FilterContactsListActivity in edit-group mode, passing group_id as an extra.
     */
    public static void launchEditGroupMembers(Context context, int group_id) {
        Intent intent = new Intent(context,
                FilterContactsListActivity.class);
        intent.putExtra(FilterContactsListActivity.EXTRAS_MODE,
                FilterContactsListActivity.MODE_EDIT_GROUP);
        intent.putExtra(FilterContactsListActivity.EXTRAS_GROUP_ID, group_id);
        context.startActivity(intent);
	}

	public static void showRenameGroupDialog(final Context context, final GroupData currentGroup) {
		// Negative ids are the built-in All, Unfiled and Favourites entries, which have no
		// provider rows to rename.
		if(currentGroup.id < 0){
			BasicUtils.showToast(R.string.cannot_edit_system_group);
			return;
		}
		LayoutInflater factory = LayoutInflater.from(context);
		final View textEntryView = factory.inflate(
				R.layout.alert_dialog_text_entry, null);
		final EditText group_name_edit = (EditText) textEntryView.findViewById(R.id.group_name_edit);
		group_name_edit.setText(currentGroup.title);
		// Prefilled with the current title and fully selected, so typing replaces it.
		group_name_edit.selectAll();
		new AlertDialog.Builder(context)
		    .setTitle(R.string.alert_rename_group)
		    .setView(textEntryView)
		    .setPositiveButton(context.getString(android.R.string.ok),new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		            String name = group_name_edit.getText().toString();
		            // renameGroup rejects an empty name with a toast.
		            renameGroup(currentGroup, name);
		        }
		    })
		    .setNegativeButton(context.getString(android.R.string.cancel), null)
		    .show();
	}
}
