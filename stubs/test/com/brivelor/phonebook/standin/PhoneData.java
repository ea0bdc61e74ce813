/*
 * Test-host helper, not app code: registers the provider stand-ins with Robolectric and fills
 * them from a data file (stubs/phone.txt, or the file the system property phonebook.data names).
 * The file's form is in its own header and in the README.
 */
package com.brivelor.phonebook.standin;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.os.SystemClock;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystem;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;

public class PhoneData {
    public static final String DEFAULT_FILE = "stubs/phone.txt";

    private final ProviderStandIn mContacts;
    private final ProviderStandIn mCallLog;

    private PhoneData() {
        mContacts = Robolectric.setupContentProvider(ProviderStandIn.class, ContactsContract.AUTHORITY);
        mCallLog = Robolectric.setupContentProvider(ProviderStandIn.class, CallLog.AUTHORITY);
    }

    /**
     * Registers both providers and seeds them from the file the property phonebook.data names, or
     * from stubs/phone.txt.
     */
    public static PhoneData install() throws IOException {
        PhoneData phone = new PhoneData();
        phone.seed(System.getProperty("phonebook.data", DEFAULT_FILE));
        return phone;
    }

    public void shutdown() {
        mContacts.shutdown();
        mCallLog.shutdown();
    }

    private void seed(String file) throws IOException {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        HashMap<String, Long> groups = new HashMap<String, Long>();
        // The app reads Robolectric's clock, which starts in 1970, and this class the wall clock:
        // move Robolectric's on to the wall clock (it stays where a test set it later) and date
        // the calls on it, so that a call from minutes ago is today's to the app.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        long now = ShadowSystem.currentTimeMillis();
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = (line + "|||||").split("\\|", -1);
            ContentValues v = new ContentValues();
            switch (f[0].trim()) {
            case "group":
                v.put(ContactsContract.Groups.TITLE, f[1].trim());
                groups.put(f[1].trim(), ContentUris.parseId(
                        resolver.insert(ContactsContract.Groups.CONTENT_URI, v)));
                break;
            case "contact":
                v.put(ContactsContract.Contacts.DISPLAY_NAME, f[1].trim());
                v.put(ContactsContract.Contacts.STARRED, "1".equals(f[2].trim()) ? 1 : 0);
                v.put(ContactsContract.RawContacts.CONTACT_ID, ContentUris.parseId(
                        resolver.insert(ContactsContract.Contacts.CONTENT_URI, v)));
                v.remove(ContactsContract.Contacts.DISPLAY_NAME);
                v.remove(ContactsContract.Contacts.STARRED);
                long rawId = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, v));
                addData(resolver, rawId, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, f[3].split(","));
                addData(resolver, rawId, CommonDataKinds.Email.CONTENT_ITEM_TYPE, f[4].split(","));
                for (String group : f[5].split(",")) {
                    if (!group.trim().isEmpty()) {
                        addData(resolver, rawId, CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE,
                                new String[] { String.valueOf(groups.get(group.trim())) });
                    }
                }
                break;
            case "call":
                v.put(CallLog.Calls.NUMBER, f[1].trim());
                v.put(CallLog.Calls.TYPE, Integer.parseInt(f[2].trim()));
                v.put(CallLog.Calls.DATE, now - Long.parseLong(f[3].trim()) * 60000);
                v.put(CallLog.Calls.CACHED_NAME, f[4].trim());
                resolver.insert(CallLog.Calls.CONTENT_URI, v);
                break;
            default:
                throw new IOException("Unknown record in " + file + ": " + line);
            }
        }
    }

    private static void addData(ContentResolver resolver, long rawId, String mimetype, String[] values) {
        for (String value : values) {
            if (value.trim().isEmpty()) {
                continue;
            }
            ContentValues v = new ContentValues();
            v.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
            v.put(ContactsContract.Data.MIMETYPE, mimetype);
            v.put(ContactsContract.Data.DATA1, value.trim());
            resolver.insert(ContactsContract.Data.CONTENT_URI, v);
        }
    }
}
