package com.brivelor.phonebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.brivelor.phonebook.engine.ContactListInitEngine;
import com.brivelor.phonebook.engine.GroupData;
import com.brivelor.phonebook.engine.GroupHelper;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LaunchTest extends AppTest {

    @Test
    public void launchShowsContactsTabAndLoadsContacts() {
        launch();
        assertEquals(3, main.getTabWidget().getTabCount());
        assertEquals(2, main.getTabHost().getCurrentTab());
        assertTrue(main.getCurrentActivity() instanceof ContactsListActivity);
        Intent service = shadowOf(main.getApplication()).getNextStartedService();
        assertEquals(BackgroundService.class.getName(), service.getComponent().getClassName());

        assertEquals(Arrays.asList("Anna Lee", "Bob", "Carl", "李四", "张三", "重庆", "007 Agent"),
                names(ContactListInitEngine.mContactsList_sorted));
        assertEquals(Arrays.asList("Bob", "张三"), names(ContactListInitEngine.mFavContactsList));
        List<String> groups = new ArrayList<String>();
        for (GroupData g : GroupHelper.groups) {
            groups.add(g.title);
        }
        assertEquals(Arrays.asList("All contacts", "Favourites", "Friends", "Family", "Ungrouped"), groups);
        assertEquals("[13800001111, 01062345678]",
                Arrays.toString(ContactListInitEngine.mContactsList_sorted.get(3).phones));
    }
}
