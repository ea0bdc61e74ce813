/*
 * Tests the main activity's tab host and the static contact engine behind it. Launch shows three
 * tabs with contacts current, starts BackgroundService, and fills the engine's sorted, favourite
 * and group lists. One test drives ContactListInitEngine.release against a pending reload and a
 * running one, holding a database transaction to keep the loader busy. The others follow the
 * toolbar buttons through the tabs and keypad states, and check which tab each outside intent
 * opens.
 */
package com.brivelor.phonebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProviderClient;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.brivelor.phonebook.engine.ContactListInitEngine;
import com.brivelor.phonebook.engine.GroupData;
import com.brivelor.phonebook.engine.GroupHelper;
import com.brivelor.phonebook.standin.PhoneLauncher;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainActivityTest extends AppTest {

    @Test
    public void launchShowsContactsTabAndLoadsContacts() {
        launch();
        assertEquals(3, main.getTabWidget().getTabCount());
        // Tab 2 is contacts; the toolbar test later returns to the same index.
        assertEquals(2, main.getTabHost().getCurrentTab());
        assertTrue(main.getCurrentActivity() instanceof ContactsListActivity);
        // The started service is read back from the application's queue of started services.
        Intent service = shadowOf(main.getApplication()).getNextStartedService();
        assertEquals(BackgroundService.class.getName(), service.getComponent().getClassName());

        assertEquals(Arrays.asList("Anna Lee", "Bob", "Carl", "李四", "王 Wendy", "张三", "重庆",
                "007 Agent"), names(ContactListInitEngine.mContactsList_sorted));
        assertEquals(Arrays.asList("Bob", "张三"), names(ContactListInitEngine.mFavContactsList));
        List<String> groups = new ArrayList<String>();
        for (GroupData g : GroupHelper.groups) {
            groups.add(g.title);
        }
        assertEquals(Arrays.asList("All contacts", "Favourites", "Friends", "Family", "Ungrouped"), groups);
        // The primary number first, '-' taken out; the T9 keys follow the pinyin.
        assertEquals("[13800001111, 01062345678]",
                Arrays.toString(ContactListInitEngine.mContactsList_sorted.get(3).phones));
        // t9 holds one array per character of the name, each with the keys of that character's
        // pinyin: 5-4 and 7-4.
        assertEquals("[[54], [74]]", Arrays.deepToString(ContactListInitEngine.mContactsList_sorted.get(3).t9));
    }

    @Test
    public void releaseDropsAPendingReloadAndStopsARunningLoad() throws Exception {
        launch();
        // The change reaches the engine, which reloads half a second later.
        addContact("Dave");
        idle();
        ContactListInitEngine.release();
        // release ran before the 600 ms wait, so the scheduled reload never fires, and the engine
        // stays stale until the explicit init below loads again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        awaitLoad(() -> ContactListInitEngine.initContactEngine(main.getApplicationContext()));

        // The loader waits for the database, which this thread holds, while release runs.
        ContentProviderClient contacts = resolver().acquireContentProviderClient(ContactsContract.AUTHORITY);
        // The provider's private mDb field is read by reflection so this thread can open a
        // transaction that the loader's query has to wait behind.
        SQLiteDatabase db = ReflectionHelpers.getField(contacts.getLocalContentProvider(), "mDb");
        contacts.close();
        db.beginTransaction();
        Thread release = new Thread(ContactListInitEngine::release);
        try {
            addContact("Eve");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            // Eve's change starts a reload that blocks on the transaction, so a load is running
            // when release starts.
            assertTrue(PhoneLauncher.loading());
            release.start();
            // Polls every 10 ms, at most 500 times, until release is waiting for the load to stop
            // or has ended, and only then lets the transaction commit so the loader can go on.
            for (int i = 0; i < 500 && release.getState() != Thread.State.WAITING
                    && release.getState() != Thread.State.TERMINATED; i++) {
                Thread.sleep(10);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // The 5-second bound keeps a stuck release from hanging the test.
        release.join(5000);
        awaitNoLoad();
        awaitLoad(() -> ContactListInitEngine.initContactEngine(main.getApplicationContext()));
        // A fresh init sees the 8 seeded contacts plus the two added, 10 in all.
        assertEquals(10, ContactListInitEngine.mContactsList_sorted.size());
    }

    @Test
    public void toolbarSwitchesTabsAndFoldsTheKeypad() {
        launch();
        View calllog = main.findViewById(R.id.button_calllog);
        View contacts = main.findViewById(R.id.button_contacts);
        calllog.performClick();
        assertTrue(main.getCurrentActivity() instanceof RecentCallsListActivity);
        assertTrue(calllog.isSelected());
        assertFalse(contacts.isSelected());
        contacts.performClick();
        assertEquals(2, main.getTabHost().getCurrentTab());
        assertTrue(contacts.isSelected());
        assertFalse(calllog.isSelected());

        View keyboard = main.findViewById(R.id.button_keyboard);
        keyboard.performClick();
        T9SearchContactsListActivity dialer = (T9SearchContactsListActivity) main.getCurrentActivity();
        // With the keypad open the status is 1. BACK with digits typed folds the pad to status 2
        // and hides it, and the keyboard button brings it back.
        assertEquals(1, main.mKeyboardStatus);
        dialer.findViewById(R.id.five).performClick();
        dialer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(2, main.mKeyboardStatus);
        assertEquals(View.GONE, dialer.findViewById(R.id.dialpad).getVisibility());
        keyboard.performClick();
        assertEquals(1, main.mKeyboardStatus);
        assertEquals(View.VISIBLE, dialer.findViewById(R.id.dialpad).getVisibility());

        // Once the digits are cleared, BACK sets status 0 and returns to the contacts tab.
        dialer.findViewById(R.id.button_clear).performClick();
        dialer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(0, main.mKeyboardStatus);
        assertTrue(main.getCurrentActivity() instanceof ContactsListActivity);
    }

    @Test
    public void outsideIntentsOpenTheirTabs() {
        launch();
        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:5551234"));
        Intent calls = new Intent(Intent.ACTION_VIEW).setType(CallLog.Calls.CONTENT_TYPE);
        Intent callButton = new Intent(Intent.ACTION_CALL_BUTTON);
        for (Intent intent : Arrays.asList(dial, calls, callButton)) {
            // Each outside intent must resolve to MainActivity through its declared intent
            // filters.
            ResolveInfo target = main.getPackageManager().resolveActivity(intent, 0);
            assertEquals(MainActivity.class.getName(), target.activityInfo.name);
        }

        // A dial intent opens tab 0 with the tel: number in the digits field.
        main.onNewIntent(dial);
        assertEquals(0, main.getTabHost().getCurrentTab());
        assertEquals("5551234",
                ((TextView) main.getCurrentActivity().findViewById(R.id.digits)).getText().toString());
        main.onNewIntent(calls);
        assertTrue(main.getCurrentActivity() instanceof RecentCallsListActivity);
        main.onNewIntent(callButton);
        assertTrue(main.getCurrentActivity() instanceof T9SearchContactsListActivity);
    }
}
