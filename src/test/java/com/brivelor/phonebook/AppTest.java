package com.brivelor.phonebook;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListAdapter;

import com.brivelor.phonebook.engine.ContactData;
import com.brivelor.phonebook.engine.ContactListInitEngine;
import com.brivelor.phonebook.standin.PhoneData;
import com.brivelor.phonebook.standin.PhoneLauncher;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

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
    public void releasePhone() {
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

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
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
