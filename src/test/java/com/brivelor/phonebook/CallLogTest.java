package com.brivelor.phonebook;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivelor.phonebook.utils.BasicUtils;

import org.junit.Test;

public class CallLogTest extends AppTest {

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int icon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.call_type_icon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void recentCallsNewestFirstAndTapCallsBack() {
        launch();
        main.findViewById(R.id.button_calllog).performClick();
        RecentCallsListActivity log = (RecentCallsListActivity) main.getCurrentActivity();
        ListView list = log.getListView();
        assertEquals(3, list.getAdapter().getCount());

        View zhang = list.getAdapter().getView(0, null, list);
        assertEquals("张三", text(zhang, R.id.line1));
        assertEquals("13912345678", text(zhang, R.id.number));
        assertEquals(R.drawable.ic_call_log_list_incoming_call, icon(zhang));
        long date = ((Cursor) list.getAdapter().getItem(0)).getLong(RecentCallsListActivity.DATE_COLUMN_INDEX);
        assertEquals(BasicUtils.formatTimeStampString(log, date, false), text(zhang, R.id.date));
        assertEquals(R.drawable.ic_call_log_list_outgoing_call, icon(list.getAdapter().getView(1, null, list)));
        View missed = list.getAdapter().getView(2, null, list);
        assertEquals("5550000", text(missed, R.id.line1));
        assertEquals(R.drawable.ic_call_log_list_missed_call, icon(missed));

        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        Intent call = started();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5551234", call.getData().toString());
    }
}
