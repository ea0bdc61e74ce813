/*
 * Shows the right-hand compound drawable from the layout only while the field is empty, toggling
 * it in the pre-draw pass.
 */
package com.brivelor.phonebook.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;

public class SearchEditText extends EditText {
    private boolean mMagnifyingGlassShown;
    private Drawable mMagnifyingGlass;

    public SearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMagnifyingGlassShown = true;
        // Index 2 is the right drawable; it is kept so it can be restored after being cleared.
        mMagnifyingGlass = getCompoundDrawables()[2];
    }

    @Override
    public boolean onPreDraw() {
        boolean result = true;
        boolean empty = TextUtils.isEmpty(getText());
        if (mMagnifyingGlassShown != empty) {
            mMagnifyingGlassShown = empty;

            if (mMagnifyingGlassShown) {
                setCompoundDrawables(null, null, mMagnifyingGlass, null);
            } else {
                setCompoundDrawables(null, null, null, null);
            }

            // False cancels this draw pass so the view is laid out again with the changed
            // drawables.
            result = false;
        } else {
            result = super.onPreDraw();
        }

        return result;
    }

}
