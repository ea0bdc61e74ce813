/*
 * Tests the group member editor. openFriends launches the main activity, asks GroupHelper to start
 * the editor for group 2, and builds that started intent into a controlled activity so the test
 * can pause, resume or destroy it. Rows are toggled with tap, and friends reads membership
 * straight from the provider to check what OK or Cancel wrote. Further tests cover the keypad
 * filter, cancelling a pending search on close, and the rename dialog behind the title bar.
 */
package com.brivelor.phonebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.brivelor.phonebook.engine.GroupHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class GroupMembersTest extends AppTest {
    /**
     * Kept beside the activity so tests can step its lifecycle, such as pause then resume, or
     * pause, stop and destroy.
     */
    private ActivityController<FilterContactsListActivity> controller;
    private FilterContactsListActivity editor;

    /**
     * Opens the member editor on Friends (Anna Lee, 张三) as the group menu does.
     */
    private ListView openFriends() throws Exception {
        launch();
        GroupHelper.launchEditGroupMembers(main.getCurrentActivity(), 2);
        // The editor is built from the intent GroupHelper started, not launched by the main
        // activity, and setup takes it to the resumed state.
        controller = Robolectric.buildActivity(FilterContactsListActivity.class, started()).setup();
        editor = controller.get();
        awaitQueries();
        return editor.getListView();
    }

    private static void tap(ListView list, int position) {
        // Passes a freshly built row view and uses the position as the id as well; the editor's
        // item-click handling toggles the tick.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /**
     * The contact ids in Friends (group row 1), as the provider has them.
     */
    private static List<Long> friends() {
        List<Long> ids = new ArrayList<Long>();
        // Selects the contact ids of group-membership rows whose data1 is "1", sorted by contact
        // id so the asserted lists compare in order.
        Cursor c = resolver().query(ContactsContract.Data.CONTENT_URI,
                new String[] { ContactsContract.Data.CONTACT_ID }, "mimetype = ? and data1 = ?",
                new String[] { ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, "1" },
                ContactsContract.Data.CONTACT_ID);
        while (c.moveToNext()) {
            ids.add(c.getLong(0));
        }
        // The ids are copied out before the cursor is closed.
        c.close();
        return ids;
    }

    @Test
    public void okWritesOnlyTheTickedDifference() throws Exception {
        ListView list = openFriends();
        assertEquals("Edit group : Friends", ((android.widget.TextView) editor.findViewById(R.id.group_name)).getText().toString());
        // Current members come first under their own header, followed by all contacts by letter;
        // row 3 is not a member.
        assertEquals("Group members|Anna Lee|5551234", row(list, 0));
        assertEquals("|张三|13912345678", row(list, 1));
        assertEquals("B|Bob|5559876", row(list, 3));
        // Ticking non-member contact 5 and unticking member contact 3 means OK must take
        // membership from 1 and 3 to 1 and 5, and nothing else.
        tap(list, 3);
        tap(list, 0);
        // Switching away and back keeps the ticks.
        controller.pause().resume();
        editor.findViewById(R.id.button_ok).performClick();
        assertTrue(editor.isFinishing());
        assertEquals(Arrays.asList(1L, 5L), friends());
    }

    @Test
    public void cancelWritesNothing() throws Exception {
        ListView list = openFriends();
        tap(list, 3);
        editor.findViewById(R.id.button_cancel).performClick();
        assertTrue(editor.isFinishing());
        // Cancel finishes the editor with membership still 1 and 3, despite the tick.
        assertEquals(Arrays.asList(1L, 3L), friends());
    }

    @Test
    public void closingCancelsAQueryStillWaiting() throws Exception {
        openFriends();
        CountDownLatch go = holdQueries();
        try {
            // Opening the keypad and pressing 2 starts a search that stays blocked on the latch.
            editor.findViewById(R.id.button_keyboard).performClick();
            editor.findViewById(R.id.two).performClick();
            AsyncTask<?, ?, ?> waiting = editor.mSearchEngine.runningTask;
            // Destroying the editor must cancel that task; the finally block releases the latch
            // either way.
            controller.pause().stop().destroy();
            assertTrue(waiting.isCancelled());
        } finally {
            go.countDown();
        }
    }

    @Test
    public void keypadFiltersByT9AndTitleBarRenames() throws Exception {
        ListView list = openFriends();
        editor.findViewById(R.id.button_keyboard).performClick();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.t9_keyboard).getVisibility());
        editor.findViewById(R.id.two).performClick();
        editor.findViewById(R.id.six).performClick();
        awaitQueries();
        assertEquals("26", ((EditText) editor.findViewById(R.id.digits)).getText().toString());
        // Under "26" the member header is gone and only the two names whose letters start 2-6
        // remain.
        assertEquals("|Anna Lee|5551234", row(list, 0));
        assertEquals("|Bob|5559876", row(list, 1));
        assertEquals(2, list.getAdapter().getCount());
        Spanned name = (Spanned) ((ContactListItemView) list.getAdapter().getView(0, null, list))
                .getNameTextView().getText();
        // Only what the keys matched is coloured: a single span ending at character 2, covering
        // the two letters typed.
        ForegroundColorSpan[] spans = name.getSpans(0, name.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        assertEquals(2, name.getSpanEnd(spans[0]));

        // Tapping the title bar opens the rename dialog, prefilled with the current group name.
        editor.findViewById(R.id.group_title_bar).performClick();
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Friends", ((EditText) rename.findViewById(R.id.group_name_edit)).getText().toString());
    }
}
