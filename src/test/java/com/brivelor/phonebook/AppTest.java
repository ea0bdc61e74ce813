package com.brivelor.phonebook;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brivelor.phonebook.engine.ContactData;
import com.brivelor.phonebook.engine.ContactListInitEngine;
import com.brivelor.phonebook.standin.PhoneData;
import com.brivelor.phonebook.standin.PhoneLauncher;
import com.brivelor.phonebook.utils.SettingsUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Runs each test on the seeded provider stand-ins, with the app started as the launcher starts it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected PhoneData phone;
    protected MainActivity main;

    @Before
    public void installPhone() throws Exception {
        phone = PhoneData.install();
    }

    @After
    public void releasePhone() throws InterruptedException {
        // A load still running would go on over the next test's engine.
        awaitNoLoad();
        ContactListInitEngine.release();
        phone.shutdown();
    }

    protected MainActivity launch() {
        main = PhoneLauncher.launch();
        assertTrue("contacts loaded", ContactListInitEngine.mContactsList_sorted != null);
        return main;
    }

    protected static void awaitLoad(Runnable start) {
        assertTrue("contacts loaded", PhoneLauncher.awaitLoad(start));
    }

    /**
     * After a write: the provider's notification reloads the contacts half a second later.
     */
    protected static void awaitReload() {
        awaitLoad(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)));
    }

    /**
     * Waits, five seconds at the most, until no contact load is running.
     */
    protected static void awaitNoLoad() throws InterruptedException {
        for (int i = 0; i < 500 && PhoneLauncher.loading(); i++) {
            Thread.sleep(10);
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until the search engines' query tasks, which run one after another, have all run, then
     * delivers their results to the lists.
     */
    protected static void awaitQueries() throws Exception {
        FutureTask<Void> done = new FutureTask<Void>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(done);
        done.get(5, TimeUnit.SECONDS);
        idle();
    }

    /**
     * Holds back the search engines' query tasks, which run one after another, until the latch
     * returned is counted down.
     */
    protected static CountDownLatch holdQueries() {
        CountDownLatch go = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                go.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
        });
        return go;
    }

    protected static void addContact(String name) {
        ContentValues v = new ContentValues();
        v.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        resolver().insert(ContactsContract.Contacts.CONTENT_URI, v);
    }

    protected static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(SettingsUtil.SHARED_PREFERENCE, 0);
    }

    /**
     * The next Intent the app started, or null.
     */
    protected static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * A row as it shows: "header|name|data", the header empty where the row has none.
     */
    protected static String row(ListView list, int position) {
        ContactListItemView row = (ContactListItemView) list.getAdapter().getView(position, null, list);
        TextView header = row.getSectionHeader();
        return (header.getVisibility() == View.VISIBLE ? header.getText() : "") + "|"
                + row.getNameTextView().getText() + "|" + row.getDataView().getText();
    }

    /**
     * The highlighted ranges of a text, as [start, end) pairs.
     */
    protected static String marks(CharSequence text) {
        Spanned spanned = (Spanned) text;
        StringBuilder sb = new StringBuilder();
        for (ForegroundColorSpan span : spanned.getSpans(0, spanned.length(), ForegroundColorSpan.class)) {
            sb.append('[').append(spanned.getSpanStart(span)).append(',').append(spanned.getSpanEnd(span)).append(')');
        }
        return sb.toString();
    }

    /**
     * The names of the list's rows, in order.
     */
    protected static List<String> names(ListAdapter adapter) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((ContactData) adapter.getItem(i)).name);
        }
        return names;
    }

    protected static List<String> names(List<ContactData> contacts) {
        List<String> names = new ArrayList<String>();
        for (ContactData c : contacts) {
            names.add(c.name);
        }
        return names;
    }
}
