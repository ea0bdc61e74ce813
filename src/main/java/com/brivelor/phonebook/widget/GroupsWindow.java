/*
 * Shows a drop-down popup that lists contact groups. The groups layout is inflated into this view,
 * and this view becomes the popup's content. The parent activity handles item clicks and supplies
 * the context-menu view. A long press records the row in the static pos and opens that menu.
 * Dismissal resets the activity's expand button and flag. The add-group row closes the window and
 * asks for a name in a dialog.
 */
package com.brivelor.phonebook.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.brivelor.phonebook.ContactsListActivity;
import com.brivelor.phonebook.R;
import com.brivelor.phonebook.engine.GroupHelper;

public class GroupsWindow extends LinearLayout implements AdapterView.OnItemLongClickListener,
        PopupWindow.OnDismissListener {
    private final ContactsListActivity mParentActivity;
    private final LayoutInflater mInflater;
    private PopupWindow mPopupWindow;
    private ListView mList;
    /**
     * Row index of the last long-pressed group, public and static so it can be read without a
     * reference to this window. It stays -1 until the first long press.
     */
    public static int pos = -1;
    View context_menu_view = null;

    private LinearLayout mAddGroup;
    
    public GroupsWindow(ContactsListActivity activity) {
        super(activity);
        setClickable(true);
        mParentActivity = activity;
        // The activity's group_name view is borrowed to show the per-group context menu.
        context_menu_view = mParentActivity.group_name;
        mInflater = (LayoutInflater) mParentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mPopupWindow = new PopupWindow(mParentActivity);
        mPopupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        // Because the layout is attached to this view, inflate returns this itself, so the popup's
        // content view set below is this LinearLayout.
        View view = mInflater.inflate(R.layout.groups, this);
        mList = (ListView) view.findViewById(R.id.groups_list);
        mList.setDivider(mParentActivity.getResources().getDrawable(
                android.R.drawable.divider_horizontal_bright));

        // Item clicks go straight to the activity, so choosing a group is handled there.
        mList.setOnItemClickListener(activity);
        mList.setOnItemLongClickListener(this);
        mPopupWindow.setContentView(view);
        mPopupWindow.setBackgroundDrawable(null);
        mPopupWindow.setWindowLayoutMode(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setOnDismissListener(this);

        mAddGroup = (LinearLayout) view.findViewById(R.id.add_group);
        mAddGroup.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The popup is closed before the dialog appears, so the two windows are never
                // shown together.
                mParentActivity.closeGroupWindow();
                LayoutInflater factory = LayoutInflater.from(mParentActivity);
                final View textEntryView = factory.inflate(R.layout.alert_dialog_text_entry, null);
                final EditText group_name_edit = (EditText)textEntryView.findViewById(R.id.group_name_edit);
                new AlertDialog.Builder(mParentActivity)
                    .setTitle(R.string.alert_create_group)
                    .setView(textEntryView)
                    .setPositiveButton(mParentActivity.getString(android.R.string.ok), 
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        // The text is read only when OK is pressed and passed on as typed.
                        String name = group_name_edit.getText().toString();
                        GroupHelper.createLocalGroup(name);
                    }
                })
                    .setNegativeButton(mParentActivity.getString(android.R.string.cancel), null)
                    .show();
            }
        });
        setFocusable(true);
    }

    public void show(View anchor) {
        mPopupWindow.showAsDropDown(anchor);
        mList.setVisibility(VISIBLE);
    }

    public void show(View anchor, int xoff, int yoff) {
        mPopupWindow.showAsDropDown(anchor, xoff, yoff);
        mList.setVisibility(VISIBLE);
    }

    public void dismiss() {
        mPopupWindow.dismiss();
    }

    public ListView getList() {
        return mList;
    }

    public void setGroupsAdapter(BaseAdapter adapter) {
        if (mList != null) {
            mList.setAdapter(adapter);
        }
    }

    public boolean isShowing() {
        return mPopupWindow.isShowing();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
            long id) {
        // pos is set first so it already holds this row when the menu opens.
        pos = position;
        context_menu_view.showContextMenu();
        // Returning true consumes the press so it is not also treated as a click.
        return true;
    }

    @Override
    public void onDismiss() {
        // Restore the folded button image and clear mIsExpand, so the activity sees the window as
        // closed however it was dismissed.
        mParentActivity.mExpandButton.setImageDrawable(mParentActivity.getResources().
                getDrawable(R.drawable.group_fold_released));
        mParentActivity.mIsExpand = false;
    }
}
