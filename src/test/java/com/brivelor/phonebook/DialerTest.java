/*
 * Tests the keypad tab. openDialer launches the main activity and switches to the keypad; press
 * and longPress then click keys by view id, and digits reads the typed text. Searches run in the
 * background, so tests wait for them with awaitQueries or hold them with the latch from
 * holdQueries to catch a query still pending. The other tests check what the keys write and which
 * call or contact intents they start, including speed dial, the last number, the plus sign, an
 * IP-call prefix and key feedback.
 */
package com.brivelor.phonebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.brivelor.phonebook.utils.SettingsUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

public class DialerTest extends AppTest {
    /**
     * Set by openDialer and read by every other helper, so each test must call openDialer first.
     */
    private T9SearchContactsListActivity dialer;

    private void openDialer() {
        launch();
        main.findViewById(R.id.button_keyboard).performClick();
        dialer = (T9SearchContactsListActivity) main.getCurrentActivity();
    }

    private void press(int... keys) {
        for (int key : keys) {
            // Each click runs the key's handler in turn, as a tap would, so one, two, three types
            // 123.
            dialer.findViewById(key).performClick();
        }
    }

    private void longPress(int key) {
        dialer.findViewById(key).performLongClick();
    }

    private String digits() {
        return ((EditText) dialer.findViewById(R.id.digits)).getText().toString();
    }

    private ContactListItemView rowView(int position) {
        ListView list = dialer.getListView();
        // Builds a fresh row view for the position instead of reading a visible child, so rows off
        // screen can be checked as well.
        return (ContactListItemView) list.getAdapter().getView(position, null, list);
    }

    @Test
    public void keysFilterByNumberAndByT9NameWithHighlights() throws Exception {
        openDialer();
        // A number query (with 1) marks the numbers only.
        press(R.id.one, R.id.two, R.id.three);
        awaitQueries();
        assertEquals(Arrays.asList("Anna Lee", "张三", "重庆"), names(dialer.getListAdapter()));
        // 123 contains a 1, which carries no letters, so only numbers match. In row 2's number
        // "02368881234" the match sits at characters 7 to 9, marked as [7,10).
        assertEquals("[7,10)", marks(rowView(2).getDataView().getText()));
        assertEquals("", marks(rowView(0).getNameTextView().getText()));

        longPress(R.id.button_clear);
        press(R.id.nine, R.id.seven);
        awaitQueries();
        assertEquals(Arrays.asList("张三", "重庆"), names(dialer.getListAdapter()));
        // 97 matches the first letters of the first two characters of each name, so each of those
        // characters gets its own mark.
        assertEquals("[0,1)[1,2)", marks(rowView(0).getNameTextView().getText()));
        assertEquals("[0,1)[1,2)", marks(rowView(1).getNameTextView().getText()));

        // Cleared, the list reloads whole.
        longPress(R.id.button_clear);
        awaitQueries();
        // With the digits empty, a provider change must bring back the whole list, so both the
        // engine reload and the query after it are awaited.
        addContact("Dave");
        awaitReload();
        awaitQueries();
        assertEquals(Arrays.asList("Anna Lee", "Bob", "Carl", "Dave", "李四", "王 Wendy", "张三", "重庆",
                "007 Agent"), names(dialer.getListAdapter()));
    }

    @Test
    public void aNewerKeyCancelsTheQueryStillWaiting() throws Exception {
        openDialer();
        // Queries block on this latch until it is counted down. The finally block releases it so
        // later queries can finish even when an assertion fails.
        CountDownLatch go = holdQueries();
        try {
            press(R.id.two, R.id.six);
            // The query of "2", cancelled by "26", reports its cancel.
            idle();
            // The task now held is the one for "26"; the next key must cancel it before it runs.
            AsyncTask<?, ?, ?> waiting = dialer.mSearchEngine.runningTask;
            press(R.id.six);
            assertTrue(waiting.isCancelled());
        } finally {
            go.countDown();
        }
        awaitQueries();
        // Only the last query, 266, completes, and it matches one name whose letters spell 2-6-6.
        assertEquals(Arrays.asList("Anna Lee"), names(dialer.getListAdapter()));
    }

    @Test
    public void deleteCallAndCallKey() throws Exception {
        openDialer();
        // A press on clear deletes one digit, so 55 becomes 5; a long press empties the field.
        press(R.id.five, R.id.five, R.id.button_clear);
        assertEquals("5", digits());
        longPress(R.id.button_clear);
        assertEquals("", digits());
        press(R.id.one, R.id.two, R.id.three, R.id.button_call);
        Intent call = started();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:123", call.getData().toString());
        // One press of the CALL key, down then up, calls once.
        dialer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CALL));
        dialer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CALL));
        assertEquals("tel:123", started().getData().toString());
        assertNull(started());
    }

    @Test
    public void longPressesFillSpeedDialLastNumberAndPlus() {
        prefs().edit().putString(SettingsUtil.KEY_SPEED_DIAL_2, "5550002").commit();
        openDialer();
        // A long press on 2 fills in the speed-dial number saved under KEY_SPEED_DIAL_2.
        longPress(R.id.two);
        assertEquals("5550002", digits());
        longPress(R.id.button_clear);
        // A long press on call with no digits fills in the last number from the call log.
        longPress(R.id.button_call);
        assertEquals("13912345678", digits());
        longPress(R.id.button_clear);
        // A long press on 0 types a plus sign.
        longPress(R.id.zero);
        assertEquals("+", digits());
    }

    @Test
    public void addContactOpensANewOrExistingContactWithTheDigits() {
        openDialer();
        press(R.id.add_contact);
        Intent insert = started();
        assertEquals(ContactsContract.Intents.Insert.ACTION, insert.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, insert.getData());
        press(R.id.five, R.id.add_contact);
        Intent edit = started();
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, edit.getAction());
        assertEquals("5", edit.getStringExtra(ContactsContract.Intents.Insert.PHONE));
    }

    @Test
    public void ipCallingPrefixesTheNumberUnlessToggledOff() {
        prefs().edit().putBoolean(SettingsUtil.KEY_IP_CALL, true)
                .putString(SettingsUtil.KEY_IP_NUMBER, "17951")
                .putString(SettingsUtil.KEY_IP_COUNTRY_CODE, "+86")
                .putString(SettingsUtil.KEY_IP_CITY_CODE, "010").commit();
        openDialer();
        assertEquals(View.VISIBLE, dialer.findViewById(R.id.ip_call).getVisibility());
        longPress(R.id.zero);
        press(R.id.eight, R.id.six, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six,
                R.id.seven, R.id.eight, R.id.button_call);
        // The typed "+8612345678" loses the country code +86 and gains the city code 010, since it
        // has none. The IP number 17951 then goes in front: 17951, 010, 12345678.
        assertEquals("tel:1795101012345678", started().getData().toString());

        longPress(R.id.button_clear);
        longPress(R.id.button_call);
        // A mobile number gets only the IP prefix, with no city code added.
        press(R.id.button_call);
        assertEquals("tel:1795113912345678", started().getData().toString());

        // Toggling ip_call selects the button and turns the prefix off, so the number is dialled
        // as typed.
        press(R.id.ip_call);
        assertTrue(dialer.findViewById(R.id.ip_call).isSelected());
        press(R.id.button_call);
        assertEquals("tel:13912345678", started().getData().toString());
    }

    @Test
    public void keysPlayAToneOrVibrateAsSet() {
        openDialer();
        press(R.id.five);
        // Key 5 plays tone type 5, the DTMF tone matching the digit.
        assertEquals(5, ShadowToneGenerator.getPlayedTones().get(0).type());

        prefs().edit().putString(SettingsUtil.KEY_PRESSED_FEEDBACK, "1").commit();
        main.findViewById(R.id.button_contacts).performClick();
        main.findViewById(R.id.button_keyboard).performClick();
        press(R.id.five);
        // With feedback set to "1", the press vibrates for 30 ms, and the tone count stays at the
        // single tone from before.
        assertEquals(30, shadowOf(dialer.mVibrator).getMilliseconds());
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
    }
}
