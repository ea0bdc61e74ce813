/*
 * Builds one list row in code and lets the adapter fill it through getters and show/hide calls.
 * The adapter rebinds the same view for different contacts, so each bind resets the header,
 * checkbox and call button. The call button later dials the numbers passed to showCallButton.
 */
package com.brivelor.phonebook;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivelor.phonebook.engine.ContactData;
import com.brivelor.phonebook.utils.BasicUtils;

/**
 * One contact row: an optional section header, then checkbox, photo, name, data line and call
 * button.
 */
public class ContactListItemView extends LinearLayout implements View.OnClickListener {
    private final TextView mHeader;
    private final CheckBox mCheckBox;
    private final ImageView mPhoto;
    private final TextView mName;
    private final TextView mData;
    private final ImageButton mCallButton;
    private final FrameLayout mCallFrame;
    private String[] mNumbers;

    public ContactListItemView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // Inflated against this view but not attached, so it takes LinearLayout params from the
        // layout file. addView then places it first, above the row.
        mHeader = (TextView) LayoutInflater.from(context).inflate(R.layout.list_section, this, false);
        addView(mHeader);

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        // 48 dp in pixels for the photo and call button; at density 2.0 that is 96 px.
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        mCheckBox = new CheckBox(context);
        // Neither clickable nor focusable, so taps on the row still reach the ListView's item
        // click. The adapter sets its state through setChecked.
        mCheckBox.setClickable(false);
        mCheckBox.setFocusable(false);
        row.addView(mCheckBox);
        mPhoto = new ImageView(context);
        row.addView(mPhoto, new LayoutParams(size, size));

        LinearLayout text = new LinearLayout(context);
        text.setOrientation(VERTICAL);
        mName = new TextView(context);
        mName.setTextSize(18);
        text.addView(mName);
        mData = new TextView(context);
        text.addView(mData);
        // Width 0 with weight 1 gives the text column all the width the checkbox, photo and call
        // button leave.
        row.addView(text, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        mCallButton = new ImageButton(context);
        mCallButton.setImageResource(R.drawable.call);
        // Not focusable, so the row stays selectable as a list item while the button still takes
        // clicks.
        mCallButton.setFocusable(false);
        mCallButton.setOnClickListener(this);
        // The button's word lies over it and takes no clicks.
        TextView word = new TextView(context);
        word.setText(R.string.menu_call);
        word.setTextColor(Color.BLACK);
        mCallFrame = new FrameLayout(context);
        mCallFrame.addView(mCallButton, new FrameLayout.LayoutParams(size, size));
        mCallFrame.addView(word, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        row.addView(mCallFrame);
        addView(row);
    }

    /**
     * Shows the header with this title, or hides it for null.
     */
    public void setSectionHeader(String title) {
        mHeader.setText(title);
        mHeader.setVisibility(title == null ? GONE : VISIBLE);
    }

    public TextView getSectionHeader() {
        return mHeader;
    }

    public TextView getNameTextView() {
        return mName;
    }

    public TextView getDataView() {
        return mData;
    }

    public ImageView getPhotoView() {
        return mPhoto;
    }

    public void showCheckbox(boolean show) {
        mCheckBox.setVisibility(show ? VISIBLE : GONE);
    }

    public void setChecked(boolean checked) {
        mCheckBox.setChecked(checked);
    }

    public void showCallButton(int id, String[] numbers) {
        // Kept for onClick. Each bind replaces it, so a reused row dials the current contact's
        // numbers.
        mNumbers = numbers;
        mCallButton.setId(id);
        mCallFrame.setVisibility(VISIBLE);
    }

    public void hideCallButton() {
        mCallFrame.setVisibility(GONE);
    }

    /**
     * The call button calls its one number at once, or lets the user pick one of several.
     */
    public void onClick(View v) {
        // A bare ContactData that carries only the stored numbers.
        ContactData numbers = new ContactData();
        numbers.phones = mNumbers;
        BasicUtils.callOrSmsContact(BasicUtils.ACTION_CALL, numbers, getContext());
    }
}
