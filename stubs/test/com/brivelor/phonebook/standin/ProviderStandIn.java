/*
 * Stand-in for the phone's contacts provider (com.android.contacts) and call log provider
 * (call_log), which exist only on a device. Registered once for each authority, it keeps that
 * provider's tables in an in-memory SQLite database and does the real work for the URIs, columns,
 * selections and sort orders the app sends: contacts, raw_contacts, data, groups and calls, each
 * also by id (contacts/5). Writes to the contacts provider notify Contacts and Groups, as the
 * real one does, so the app reloads its list.
 */
package com.brivelor.phonebook.standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

public class ProviderStandIn extends ContentProvider {
    private static final String[] SCHEMA = {
        "create table contacts (_id integer primary key autoincrement, display_name text,"
                + " starred integer default 0, photo_id integer default 0)",
        "create table raw_contacts (_id integer primary key autoincrement, contact_id integer,"
                + " account_name text, account_type text)",
        "create table data (_id integer primary key autoincrement, raw_contact_id integer,"
                + " contact_id integer, mimetype text, data1 text, is_primary integer default 0,"
                + " data15 blob, in_visible_group integer default 1)",
        "create table groups (_id integer primary key autoincrement, title text, system_id text,"
                + " account_name text, account_type text, group_visible integer default 1,"
                + " deleted integer default 0)",
        "create table calls (_id integer primary key autoincrement, number text, date integer,"
                + " type integer, name text)",
        // A data row belongs to the contact of its raw contact.
        "create trigger data_contact after insert on data when new.contact_id is null begin"
                + " update data set contact_id = (select contact_id from raw_contacts"
                + " where _id = new.raw_contact_id) where _id = new._id; end",
        "create view contacts_view as select contacts.*, 1 as in_visible_group,"
                + " exists (select 1 from data where data.contact_id = contacts._id and mimetype = '"
                + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "') as has_phone_number"
                + " from contacts",
    };

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        for (String sql : SCHEMA) {
            mDb.execSQL(sql);
        }
        return true;
    }

    @Override
    public void shutdown() {
        mDb.close();
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    /**
     * contacts/5 adds "_id = 5" to the selection, as a parameter.
     */
    private static String where(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2) {
            return selection;
        }
        return selection == null ? "_id = ?" : "(" + selection + ") and _id = ?";
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        if (uri.getPathSegments().size() < 2) {
            return selectionArgs;
        }
        return DatabaseUtils.appendSelectionArgs(selectionArgs,
                new String[] { String.valueOf(ContentUris.parseId(uri)) });
    }

    private void changed(Uri uri) {
        if (ContactsContract.AUTHORITY.equals(uri.getAuthority())) {
            getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
            getContext().getContentResolver().notifyChange(ContactsContract.Groups.CONTENT_URI, null);
        } else {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String table = table(uri);
        return mDb.query("contacts".equals(table) ? "contacts_view" : table, projection,
                where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mDb.insert(table(uri), null, values);
        changed(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mDb.update(table(uri), values, where(uri, selection), whereArgs(uri, selectionArgs));
        changed(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mDb.delete(table(uri), where(uri, selection), whereArgs(uri, selectionArgs));
        changed(uri);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
