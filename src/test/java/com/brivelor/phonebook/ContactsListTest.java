/*
 * Drives the contacts tab of the launched main activity. It covers the rows, section letters and
 * pinned header of the contact list, the reload after a provider write, the row tap and call
 * button, and the long-press menu. It also covers the group filter that a contact picked from
 * outside joins. Every test reaches the list through contacts() and reads rows back through the
 * shared row and names helpers, so each depends on the contacts seeded when the fixture installs
 * the phone.
 */
package com.brivelor.phonebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brivelor.phonebook.utils.SettingsUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

public class ContactsListTest extends AppTest {

    private ContactsListActivity contacts() {
        // Valid only after launch() and while the contacts tab is current; on any other tab the
        // cast fails.
        return (ContactsListActivity) main.getCurrentActivity();
    }

    @Test
    public void favouritesFirstThenLetterSectionsWithNumbersAndPhotos() throws Exception {
        // Favourites show as a section only with groups off.
        prefs().edit().putBoolean(SettingsUtil.KEY_ENABLE_GROUP, false).commit();
        // A photo data row is inserted for raw contact 3, and its new id is stored as that
        // contact's PHOTO_ID before launch, so the list loads with exactly one real photo.
        ContentValues photo = new ContentValues();
        photo.put(ContactsContract.Data.RAW_CONTACT_ID, 3);
        photo.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
        photo.put(ContactsContract.CommonDataKinds.Photo.PHOTO, Files.readAllBytes(Paths.get("res/drawable/call.png")));
        long photoId = ContentUris.parseId(resolver().insert(ContactsContract.Data.CONTENT_URI, photo));
        ContentValues annaPhoto = new ContentValues();
        annaPhoto.put(ContactsContract.Contacts.PHOTO_ID, photoId);
        resolver().update(ContactsContract.Contacts.CONTENT_URI.buildUpon().appendPath("3").build(), annaPhoto, null, null);

        launch();
        ListView list = contacts().getListView();
        String[] rows = new String[list.getAdapter().getCount()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = row(list, i);
        }
        // Each row reads as header, name and first number joined by '|'. A blank header means the
        // row shares the section above, and a contact without a number ends in '|'. Favourites
        // come first under one header, Chinese names file under their pinyin letter, and a name
        // starting with a digit goes under '#'.
        assertEquals(Arrays.asList("Favourites|Bob|5559876", "|张三|13912345678", "A|Anna Lee|5551234",
                "B|Bob|5559876", "C|Carl|", "L|李四|13800001111", "W|王 Wendy|5552468",
                "Z|张三|13912345678", "|重庆|02368881234", "#|007 Agent|555007"), Arrays.asList(rows));
        ContactListItemView anna = (ContactListItemView) list.getAdapter().getView(2, null, list);
        ContactListItemView bob = (ContactListItemView) list.getAdapter().getView(0, null, list);
        // A row without a photo falls back to the default picture resource, while contact 3's row
        // is drawn from the inserted bytes.
        assertEquals(R.drawable.ic_contact_list_picture, shadowOf(bob.getPhotoView().getDrawable()).getCreatedFromResId());
        assertNotEquals(R.drawable.ic_contact_list_picture, shadowOf(anna.getPhotoView().getDrawable()).getCreatedFromResId());

        // The index holds one entry per section, with the star standing for favourites; each
        // letter appears once even where several rows share it.
        assertEquals("[\u2605, A, B, C, L, W, Z, #]", Arrays.toString(((BaseContactListActivity.BaseContactItemListAdapter) list.getAdapter()).getSections()));
        PinnedHeaderListView pinned = (PinnedHeaderListView) list;
        assertEquals("Favourites", ((TextView) pinned.getPinnedHeader()).getText().toString());
        // Position 5 is the first row under L, so once the list settles the pinned header switches
        // to that section.
        list.setSelection(5);
        idle();
        assertEquals("L", ((TextView) pinned.getPinnedHeader()).getText().toString());
    }

    @Test
    public void listReloadsWhenTheProviderChanges() {
        launch();
        addContact("Dave");
        awaitReload();
        // Groups keep their default here, so no favourites section is listed and the names are
        // just the sorted contacts, now including the added one.
        assertEquals(Arrays.asList("Anna Lee", "Bob", "Carl", "Dave", "李四", "王 Wendy", "张三", "重庆",
                "007 Agent"), names(contacts().getListAdapter()));
    }

    @Test
    public void tapOpensTheContactAndTheCallButtonCalls() {
        launch();
        ListView list = contacts().getListView();
        // Row 0 is contact 3. The intents are compared through toUri so that action, data and
        // flags must all match.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(new Intent(Intent.ACTION_VIEW, ContactsContract.Contacts.CONTENT_URI.buildUpon()
                .appendPath("3").build()).toUri(0), started().toUri(0));

        View anna = list.getAdapter().getView(0, null, list);
        // In a row, button1 is the call button; a contact with a single number is called at once.
        anna.findViewById(android.R.id.button1).performClick();
        assertEquals("tel:5551234", started().getData().toString());
        View li = list.getAdapter().getView(3, null, list);
        // Row 3 has two numbers, so the call button first asks which one, and item 1 picks the
        // second.
        li.findViewById(android.R.id.button1).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent call = started();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:01062345678", call.getData().toString());
    }

    @Test
    public void longPressMenuCallsTextsAndEditsGroups() {
        launch();
        ListView list = contacts().getListView();
        // Anna Lee, Bob, Carl are on screen.
        list.showContextMenuForChild(list.getChildAt(0));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The long-press menu has three entries, used below by position: 0 calls, 1 texts and 2
        // edits groups.
        assertEquals(3, menu.getListView().getCount());
        shadowOf(menu).clickOnItem(1);
        // Texting starts SENDTO with an smsto: URI and FLAG_ACTIVITY_NEW_TASK.
        assertEquals(new Intent(Intent.ACTION_SENDTO, android.net.Uri.parse("smsto:5551234"))
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).toUri(0), started().toUri(0));

        // Call on Bob, who has one number, calls it at once.
        list.showContextMenuForChild(list.getChildAt(1));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent call = started();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5559876", call.getData().toString());

        // Edit groups lists Favourites, Friends, Family: Bob joins Family.
        list.showContextMenuForChild(list.getChildAt(1));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        AlertDialog groups = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(3, groups.getListView().getCount());
        shadowOf(groups).clickOnItem(2);
        // Ticking item 2 and pressing OK writes the membership. The filter is applied only after
        // the reload, so the new member is seen.
        groups.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitReload();
        // Position 3 of the groups popup is Family; the filtered list now holds its two earlier
        // members plus the one just added.
        contacts().mGroupsWindow.getList().performItemClick(null, 3, 0);
        assertEquals(Arrays.asList("Anna Lee", "Bob", "李四"), names(contacts().getListAdapter()));
    }

    @Test
    public void pickedContactJoinsTheShownGroup() throws Exception {
        launch();
        contacts().mGroupsWindow.getList().performItemClick(null, 3, 0);
        assertEquals("Family", contacts().group_name.getText().toString());
        Intent bob = new Intent().setData(ContactsContract.Contacts.CONTENT_URI.buildUpon().appendPath("5").build());
        // A cancelled pick must not write, even though it carries a contact URI.
        contacts().onActivityResult(0, Activity.RESULT_CANCELED, bob);
        // A write would reload the list half a second later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // Checks that no load is in progress after the wait, so the unchanged list is not merely a
        // reload still to come.
        awaitNoLoad();
        idle();
        assertEquals(Arrays.asList("Anna Lee", "李四"), names(contacts().getListAdapter()));
        // Only RESULT_OK adds contact 5 to the shown group, after which the list reloads with
        // three members.
        contacts().onActivityResult(0, Activity.RESULT_OK, bob);
        awaitReload();
        assertEquals(Arrays.asList("Anna Lee", "Bob", "李四"), names(contacts().getListAdapter()));
    }
}
