/*
 * Checks the recent-calls tab. The clock is pinned before the phone fixture is installed, and the
 * tab is opened from the main toolbar. Each row's name, number, call-type icon and date are read
 * back through two small view helpers. A tap on a row is then shown to start a call to that row's
 * number.
 */
package com.brivelor.phonebook;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class CallLogTest extends AppTest {
    /**
     * Read once per test instance from the real calendar, so the pinned date and the expected "Dec
     * 31" label stay in step whatever the current year is.
     */
    private final int year = Calendar.getInstance().get(Calendar.YEAR);

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int icon(View row) {
        // Compares call types by the drawable resource id Robolectric recorded when the icon was
        // set, not by pixels.
        return shadowOf(((ImageView) row.findViewById(R.id.call_type_icon)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Seeds the calls at noon on 1 January of next year: the call from 30 minutes ago is today's,
     * the one from 1500 minutes ago is last year's, whatever the wall clock says.
     */
    @Before
    @Override
    public void installPhone() throws Exception {
        // Runs before super.installPhone() so that anything the fixture stores relative to now is
        // relative to this pinned noon.
        SystemClock.setCurrentTimeMillis(new GregorianCalendar(year + 1, Calendar.JANUARY, 1, 12, 0).getTimeInMillis());
        super.installPhone();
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
        // A call from today shows only its time: noon minus 30 minutes is 11:30, formatted with a
        // narrow no-break space before AM.
        assertEquals("11:30\u202fAM", text(zhang, R.id.date));
        assertEquals(R.drawable.ic_call_log_list_outgoing_call, icon(list.getAdapter().getView(1, null, list)));
        View missed = list.getAdapter().getView(2, null, list);
        assertEquals("5550000", text(missed, R.id.line1));
        assertEquals(R.drawable.ic_call_log_list_missed_call, icon(missed));
        // 1500 minutes is 25 hours, so the call falls at 11:00 on 31 December of the previous
        // year; an older day shows a date instead of a time.
        assertEquals("Dec 31, " + year, text(missed, R.id.date));

        // Row 1 is the outgoing call, and tapping it starts ACTION_CALL straight to its number
        // rather than opening the dialer.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        Intent call = started();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5551234", call.getData().toString());
    }
}
