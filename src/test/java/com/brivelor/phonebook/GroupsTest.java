/*
 * Tests the group features of the contacts tab: the groups popup and its filtering, creating a
 * group, and the rename, delete and edit-members entries of the group menu. groups() reads titles
 * from the static GroupHelper.groups list, and pick clicks a popup row by position. enter types
 * into whichever dialog is newest and confirms it. Writes show up in the lists only after the
 * reload that awaitReload waits for.
 */
package com.brivelor.phonebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.brivelor.phonebook.engine.GroupData;
import com.brivelor.phonebook.engine.GroupHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GroupsTest extends AppTest {

    private ContactsListActivity contacts() {
        return (ContactsListActivity) main.getCurrentActivity();
    }

    private static List<String> groups() {
        List<String> titles = new ArrayList<String>();
        // GroupHelper.groups is static, so the titles reflect the most recent reload.
        for (GroupData g : GroupHelper.groups) {
            titles.add(g.title);
        }
        return titles;
    }

    private void pick(int position) {
        // Clicks the popup's list directly with a null view, whether or not the popup is showing.
        contacts().mGroupsWindow.getList().performItemClick(null, position, 0);
    }

    /**
     * Types the name into the open dialog's text entry and presses OK.
     */
    private static void enter(String name) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.group_name_edit)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the dialog's click handling and any toast run before the caller checks them.
        idle();
    }

    @Test
    public void popupListsTheGroupsAndPickingOneFilters() {
        launch();
        contacts().group_name.performClick();
        assertTrue(contacts().mGroupsWindow.isShowing());
        ListAdapter popup = contacts().mGroupsWindow.getList().getAdapter();
        // The popup holds the two built-in groups, the two user groups, and Ungrouped last at
        // position 4.
        assertEquals(5, popup.getCount());
        assertEquals("Ungrouped", ((GroupData) popup.getItem(4)).title);

        pick(2);
        assertFalse(contacts().mGroupsWindow.isShowing());
        assertEquals("Friends", contacts().group_name.getText().toString());
        assertEquals(Arrays.asList("Anna Lee", "张三"), names(contacts().getListAdapter()));
        pick(1);
        // Position 1 is Favourites; position 4 lists only the contacts that belong to none of the
        // other groups.
        assertEquals(Arrays.asList("Bob", "张三"), names(contacts().getListAdapter()));
        pick(4);
        assertEquals(Arrays.asList("Carl", "王 Wendy", "重庆", "007 Agent"), names(contacts().getListAdapter()));
    }

    @Test
    public void newGroupRefusesAnEmptyOrExistingName() {
        launch();
        contacts().group_name.performClick();
        contacts().mGroupsWindow.findViewById(R.id.add_group).performClick();
        // The add button dismisses the popup before the name dialog opens.
        assertFalse(contacts().mGroupsWindow.isShowing());
        // An empty name and a copy of an existing title are each rejected with a toast, and
        // neither creates a group.
        enter("");
        assertEquals("Enter a group name.", ShadowToast.getTextOfLatestToast());
        contacts().mGroupsWindow.findViewById(R.id.add_group).performClick();
        enter("Friends");
        assertEquals("A group of that name exists already.", ShadowToast.getTextOfLatestToast());
        contacts().mGroupsWindow.findViewById(R.id.add_group).performClick();
        enter("Work");
        awaitReload();
        // The new group is placed after the existing user groups and before Ungrouped.
        assertEquals(Arrays.asList("All contacts", "Favourites", "Friends", "Family", "Work", "Ungrouped"), groups());
    }

    @Test
    public void groupMenuRenamesDeletesAndEditsMembers() {
        launch();
        pick(2);
        // The group menu opens on the picked group, and its items are clicked by the activity's
        // MENU_ constants used as positions.
        contacts().mExpandButton.showContextMenu();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(ContactsListActivity.MENU_RENAME_GROUP);
        enter("Pals");
        awaitReload();
        assertEquals(Arrays.asList("All contacts", "Favourites", "Pals", "Family", "Ungrouped"), groups());

        contacts().mExpandButton.showContextMenu();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(ContactsListActivity.MENU_DELETE_GROUP);
        // Delete asks for confirmation first, and its positive button carries out the delete.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitReload();
        assertEquals(Arrays.asList("All contacts", "Favourites", "Family", "Ungrouped"), groups());

        contacts().mExpandButton.showContextMenu();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(ContactsListActivity.MENU_EDIT_GROUP);
        Intent edit = started();
        assertEquals(FilterContactsListActivity.class.getName(), edit.getComponent().getClassName());
        // The editor receives the current group's id in EXTRAS_GROUP_ID; -1 is only the default
        // this check uses if the extra is missing.
        assertEquals(2, edit.getIntExtra(FilterContactsListActivity.EXTRAS_GROUP_ID, -1));
    }

    @Test
    public void builtInGroupsAreRefused() {
        launch();
        // At launch the built-in first group is shown. The options-menu edit entry refuses it with
        // a dialog, while the rename helper refuses the same group with a toast.
        shadowOf(contacts()).clickMenuItem(R.id.menu_edit_group);
        assertEquals("A built-in group cannot be edited.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        GroupHelper.showRenameGroupDialog(contacts(), GroupHelper.groups.get(0));
        assertEquals("A built-in group cannot be edited.", ShadowToast.getTextOfLatestToast());
    }
}
