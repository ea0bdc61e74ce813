/*
 * Queries the call log once in onCreate and hands the cursor to a ResourceCursorAdapter, which
 * binds each row's name or number, time and call-type icon. With autoRequery on, the adapter
 * requeries when the log changes, and it owns the cursor until onDestroy swaps in null. Each
 * resume clears the missed-calls notification. A tap reads the number from the row's cursor and
 * starts a call.
 */
package com.brivelor.phonebook;

import android.app.ListActivity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog.Calls;
import android.text.TextUtils;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.brivelor.phonebook.utils.BasicUtils;

/**
 * The call-log tab: recent calls, newest first; tapping one calls that number back.
 */
public class RecentCallsListActivity extends ListActivity {
    /**
     * _ID comes first because CursorAdapter needs an _id column. The index constants below follow
     * this column order.
     */
    static final String[] CALL_LOG_PROJECTION = new String[] {
            Calls._ID, Calls.NUMBER, Calls.DATE, Calls.TYPE, Calls.CACHED_NAME };
    static final int NUMBER_COLUMN_INDEX = 1;
    static final int DATE_COLUMN_INDEX = 2;
    static final int CALL_TYPE_COLUMN_INDEX = 3;
    static final int CALLER_NAME_COLUMN_INDEX = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recent_calls);
        Cursor cursor = getContentResolver().query(Calls.CONTENT_URI, CALL_LOG_PROJECTION, null,
                null, Calls.DATE + " DESC");
        setListAdapter(new RecentCallsAdapter(this, cursor));
    }

    @Override
    protected void onResume() {
        super.onResume();
        BasicUtils.cancelMissedCallsNotification(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((CursorAdapter) getListAdapter()).changeCursor(null);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // getItem returns the adapter's cursor moved to that row, so the number is read straight
        // from it.
        Cursor cursor = (Cursor) getListAdapter().getItem(position);
        BasicUtils.startCall(this, cursor.getString(NUMBER_COLUMN_INDEX));
    }

    private static final class RecentCallsAdapter extends ResourceCursorAdapter {
        RecentCallsAdapter(Context context, Cursor cursor) {
            super(context, R.layout.recent_calls_list_item, cursor, true);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            String number = cursor.getString(NUMBER_COLUMN_INDEX);
            // CACHED_NAME may be empty or null; the first line then shows the number instead.
            String name = cursor.getString(CALLER_NAME_COLUMN_INDEX);
            ((TextView) view.findViewById(R.id.line1)).setText(TextUtils.isEmpty(name) ? number : name);
            ((TextView) view.findViewById(R.id.number)).setText(number);
            ((TextView) view.findViewById(R.id.date)).setText(BasicUtils.formatTimeStampString(
                    context, cursor.getLong(DATE_COLUMN_INDEX), false));
            int icon;
            // Any type other than incoming or outgoing, missed included, gets the missed-call
            // icon.
            switch (cursor.getInt(CALL_TYPE_COLUMN_INDEX)) {
            case Calls.INCOMING_TYPE:
                icon = R.drawable.ic_call_log_list_incoming_call;
                break;
            case Calls.OUTGOING_TYPE:
                icon = R.drawable.ic_call_log_list_outgoing_call;
                break;
            default:
                icon = R.drawable.ic_call_log_list_missed_call;
                break;
            }
            ((ImageView) view.findViewById(R.id.call_type_icon)).setImageResource(icon);
        }
    }
}
