/*
 * Types into the search screen's field and checks which contacts appear. A contact found by
 * several fields shows as one row, and the test checks which spans are highlighted in the name and
 * data lines; marks writes each span as a half-open range. The second test destroys the screen
 * before news of a finished load reaches it.
 */
package com.brivelor.phonebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;

public class SearchTest extends AppTest {

    @Test
    public void typedTextFindsNamesAndOtherFieldsMergedAndHighlighted() throws Exception {
        launch();
        SearchContactsListActivity search = Robolectric.buildActivity(SearchContactsListActivity.class).setup().get();
        EditText field = search.findViewById(R.id.search_src_text);
        ListView list = search.getListView();

        field.setText("example");
        awaitQueries();
        assertEquals(Arrays.asList("张三", "Anna Lee", "Carl"), names(list.getAdapter()));
        ContactListItemView zhang = (ContactListItemView) list.getAdapter().getView(0, null, list);
        assertEquals("zhangsan@example.com", zhang.getDataView().getText().toString());
        // zhangsan@ is 9 characters long, so example spans 9 to 16.
        assertEquals("[9,16)", marks(zhang.getDataView().getText()));

        // Found by pinyin and by email: one row.
        field.setText("anna");
        awaitQueries();
        assertEquals(Arrays.asList("Anna Lee"), names(list.getAdapter()));
        ContactListItemView anna = (ContactListItemView) list.getAdapter().getView(0, null, list);
        assertEquals("[0,4)", marks(anna.getNameTextView().getText()));
        assertEquals("[0,4)", marks(anna.getDataView().getText()));

        // Pinyin letters over a mixed name.
        field.setText("ww");
        awaitQueries();
        assertEquals(Arrays.asList("王 Wendy"), names(list.getAdapter()));
        // Each w matches one initial: 王 at 0 and Wendy at 2, past the space.
        assertEquals("[0,1)[2,3)", marks(((ContactListItemView) list.getAdapter().getView(0, null, list))
                .getNameTextView().getText()));

        field.setText("");
        // Pressing Done with an empty field closes the screen.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(search.isFinishing());
    }

    @Test
    public void closingWithAReloadStillToComeIsQuiet() throws Exception {
        launch();
        ActivityController<SearchContactsListActivity> search =
                Robolectric.buildActivity(SearchContactsListActivity.class).setup();
        addContact("Dave");
        // Advances the main looper by 600 ms, so any work that the insert queued or delayed can
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // The load ends and tells the screen, which closes before the news comes in.
        awaitNoLoad();
        search.pause().stop().destroy();
        // Messages still queued after destroy are delivered here. The test asserts nothing, so it
        // passes only if none of them throws.
        idle();
    }
}
