/*
 * Opens SettingsActivity, taps preferences by their place in its list and types values into their
 * dialogs. It then checks the summaries and the values that SettingsUtil reads back. Other tests
 * check the defaults stored when the screen opens, the contact list reload after the number-only
 * option is tapped, and the main screen's options menu starting search and settings.
 */
package com.brivelor.phonebook;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.brivelor.phonebook.engine.ContactListInitEngine;
import com.brivelor.phonebook.utils.SettingsUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;

import java.util.Arrays;

public class SettingsTest extends AppTest {
    /**
     * Each test sets this before tap or edit uses it.
     */
    private SettingsActivity settings;

    /**
     * Taps the preference in the settings list.
     */
    private Preference tap(String key) {
        Preference preference = settings.findPreference(key);
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        // Rows are compared by identity, so a key that is not in the list clicks nothing, and its
        // preference is returned without being tapped.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                list.performItemClick(null, i, adapter.getItemId(i));
            }
        }
        return preference;
    }

    /**
     * Taps an EditTextPreference, types the value into its dialog and presses OK.
     */
    private CharSequence edit(String key, String value) {
        EditTextPreference preference = (EditTextPreference) tap(key);
        preference.getEditText().setText(value);
        ((AlertDialog) preference.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets queued main-thread work finish before the summary is read.
        idle();
        return preference.getSummary();
    }

    @Test
    public void editsShowAsSummariesAndAreStored() {
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("5550002", edit(SettingsUtil.KEY_SPEED_DIAL_2, "5550002"));
        // Speed-dial numbers are read back by their key digit, given as a char.
        assertEquals("5550002", SettingsUtil.getSpeedDialNumber(settings, '2'));

        // One tap switches IP calling on, which getIPCallOption confirms below.
        tap(SettingsUtil.KEY_IP_CALL);
        assertEquals("17951", edit(SettingsUtil.KEY_IP_NUMBER, "17951"));
        assertEquals("+1", edit(SettingsUtil.KEY_IP_COUNTRY_CODE, "+1"));
        assertEquals("0755", edit(SettingsUtil.KEY_IP_CITY_CODE, "0755"));
        assertEquals(true, SettingsUtil.getIPCallOption(settings));
        assertEquals("17951", SettingsUtil.getIPCallNumber(settings));
        assertEquals("+1", SettingsUtil.getCountryCode(settings));
        assertEquals("0755", SettingsUtil.getCityCode(settings));
    }

    @Test
    public void onlyContactsWithNumbersReloadsTheList() {
        launch();
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The tap runs inside awaitLoad, so the assertion sees the reloaded list. Carl, who shows
        // up in the search test, is not in it.
        awaitLoad(() -> tap(SettingsUtil.KEY_DISPLAY_CONTACT));
        assertEquals(Arrays.asList("Anna Lee", "Bob", "李四", "王 Wendy", "张三", "重庆", "007 Agent"),
                names(ContactListInitEngine.mContactsList_sorted));
    }

    @Test
    public void defaultsAreStoredWhenTheScreenOpens() {
        // No value is entered: opening the screen alone stores +86 and 010.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("+86", SettingsUtil.getCountryCode(settings));
        assertEquals("010", SettingsUtil.getCityCode(settings));
    }

    @Test
    public void optionsMenuOpensSearchAndSettings() {
        launch();
        Activity contacts = main.getCurrentActivity();
        RoboMenu menu = new RoboMenu(contacts);
        contacts.onCreateOptionsMenu(menu);
        // Three items. Each click is checked through the intent that the activity started last.
        assertEquals(3, menu.size());
        shadowOf(contacts).clickMenuItem(R.id.menu_search);
        assertEquals(SearchContactsListActivity.class.getName(), started().getComponent().getClassName());
        shadowOf(contacts).clickMenuItem(R.id.menu_settings);
        assertEquals(SettingsActivity.class.getName(), started().getComponent().getClassName());
    }
}
